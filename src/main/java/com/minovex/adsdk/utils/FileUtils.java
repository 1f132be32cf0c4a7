/*
 * Reads asset or local files fully into UTF-8 strings and writes strings to local files. The read
 * methods return null instead of throwing on any failure. Both share readAll, which copies the
 * stream in 8 KB chunks.
 */
package com.minovex.adsdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.minovex.adsdk.common.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {
    private static final String TAG = "ADSDK_FileUtils";

    /**
     * Null when the name is empty or the asset can't be read.
     */
    public static String readAssetFileContent(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            return null;
        }
        // try-with-resources closes the asset stream even when reading fails.
        try (InputStream in = context.getAssets().open(fileName)) {
            return readAll(in);
        } catch (Throwable e) {
            LogUtil.e(TAG, "readAssetFileContent fail: " + fileName, e);
            return null;
        }
    }

    /**
     * Null when the file does not exist or can't be read.
     */
    public static String readLocalFileContent(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        } catch (Throwable e) {
            LogUtil.e(TAG, "readLocalFileContent fail: " + file, e);
            return null;
        }
    }

    /**
     * Creates the parent folders when missing.
     */
    public static void saveLocalFile(File file, String content) {
        File parent = file.getParentFile();
        // The mkdirs result is not checked; if it fails, opening the stream below throws and the
        // failure is logged.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // FileOutputStream truncates an existing file, so the content replaces it rather than
        // appending.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Only IOException is caught here; other exceptions, such as a null content, reach the
            // caller.
            LogUtil.e(TAG, "saveLocalFile fail: " + file, e);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // The bytes are decoded once at the end, so a multi-byte UTF-8 character split across two
        // 8192-byte reads is still decoded correctly.
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
