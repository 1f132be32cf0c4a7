/*
 * Contract for turning a user's A/B tag data into an ad configuration result and for deciding
 * whether that user is in the algorithm flow domain.
 */
package com.minovex.adsdk.core.config.processor;

import com.drarania.abcenter.bridge.AbUserTagData;
import com.minovex.adsdk.core.config.model.AdConfigResult;

public interface IConfigProcessor {
    /**
     *
     * @return null if result is wrong
     */
    AdConfigResult getAdConfigResult(AbUserTagData abUserTagData) throws Throwable;
    boolean isAlgorithmDomain(AbUserTagData abUserTagData) throws Throwable;
}
