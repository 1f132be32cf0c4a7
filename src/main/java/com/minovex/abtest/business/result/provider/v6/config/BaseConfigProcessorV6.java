/*
 * Shared file handling for the V6 config processors. The asset named by the init params is the
 * bundled default, and one file under filesDir holds the stored config. Subclasses choose a config
 * and pass it with the user-tag data to calculate, which hands only its V6 part to AbCenterHelper.
 * The stored versionCode is what the remote fetch and the processors compare against.
 */
package com.minovex.abtest.business.result.provider.v6.config;

import com.drarania.abcenter.AbCenterHelper;
import com.drarania.abcenter.bridge.AbUserTagData;
import com.drarania.abcenter.model.AbTotalConfig;
import com.drarania.abcenter.model.v6.AbResult;
import com.minovex.abtest.model.AbInitParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and saves the AB configs: the default asset and the stored copy
 * (filesDir/ab_test/v6/ab_config.json).
 */
public abstract class BaseConfigProcessorV6 {
    private static final String CONFIG_PATH = "ab_test/v6/ab_config.json";

    private final AbInitParams mAbInitParams;
    private final AbCenterHelper mAbCenterHelper;

    public BaseConfigProcessorV6(AbInitParams abInitParams, AbCenterHelper abCenterHelper) {
        mAbInitParams = abInitParams;
        mAbCenterHelper = abCenterHelper;
    }

    protected AbResult calculate(AbTotalConfig config, AbUserTagData tag) {
        return mAbCenterHelper.calculateAbResult(config.getAbConfigV6(), tag);
    }

    /**
     * Throws when the asset is missing or no JSON object.
     */
    protected AbTotalConfig getAssetConfig() throws Exception {
        // The whole asset is read as UTF-8 before parsing, and try-with-resources closes the
        // stream.
        try (InputStream in = mAbInitParams.getContext().getAssets().open(mAbInitParams.getDefaultConfigFileName())) {
            return AbTotalConfig.getFromJson(readAll(in));
        }
    }

    /**
     * Null when nothing is stored.
     */
    protected AbTotalConfig getStoredConfig() throws Exception {
        File file = getStoredFile();
        // A missing file gives null, not an exception; a present but unreadable file throws.
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return AbTotalConfig.getFromJson(readAll(in));
        }
    }

    protected void saveConfig(AbTotalConfig config) throws Exception {
        File file = getStoredFile();
        // Creates ab_test/v6 on the first save. FileOutputStream truncates, so the new JSON fully
        // replaces the old one.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(config.toJson().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * versionCode of the stored copy, 0 when there is none.
     */
    public long getStoredVersionCode() throws Exception {
        AbTotalConfig config = getStoredConfig();
        // With 0, any remote versionCode above 0 counts as newer.
        return config == null ? 0 : config.getVersionCode();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // read returns -1 at the end. Bytes are joined before decoding, so a UTF-8 character split
        // across buffers still decodes correctly.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private File getStoredFile() {
        return new File(mAbInitParams.getContext().getFilesDir(), CONFIG_PATH);
    }
}
