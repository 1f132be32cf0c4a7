/*
 * Base for tag handlers built on the init params, with dealTag for one key read or for a map of
 * keys read.
 */
package com.minovex.abtest.business.tag;

import com.minovex.abtest.model.AbInitParams;

import java.util.Map;

public abstract class BaseTagProcessor {
    private final AbInitParams mAbInitParams;

    public BaseTagProcessor(AbInitParams abInitParams) {
        mAbInitParams = abInitParams;
    }

    public AbInitParams getAbInitParams() {
        return mAbInitParams;
    }

    public abstract void dealTag(String key);

    public abstract void dealTag(Map<String, Object> keyMap);
}
