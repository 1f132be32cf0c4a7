/*
 * Process-wide entry point that forwards tag handling to a fixed list of tag processors: an
 * experiment-tag processor followed by a strategy-tag processor. init must run before any other
 * call, because the experiment-tag methods dereference mExpTagProcessor, which stays null until
 * then. Key-based dealTag calls fan out to both processors in list order. The remaining methods go
 * only to the experiment-tag processor.
 */
package com.minovex.abtest.business.tag;

import com.minovex.abtest.model.AbInitParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AbTagManager {

    /**
     * Kept separately because the experiment-tag methods need its concrete type, while the list
     * only exposes BaseTagProcessor.
     */
    private ExpTagProcessor mExpTagProcessor;
    private final List<BaseTagProcessor> mBaseTagProcessorList = new ArrayList<>();

    private AbTagManager() {
    }

    public void init(AbInitParams abInitParams) {
        mExpTagProcessor = new ExpTagProcessor(abInitParams);
        // A second init call appends another pair, so each later dealTag would reach two
        // processors of each kind.
        mBaseTagProcessorList.add(mExpTagProcessor);
        mBaseTagProcessorList.add(new StrategyTagProcessor(abInitParams));
    }

    public void dealTag(String key) {
        for (BaseTagProcessor tagProcessor : mBaseTagProcessorList) {
            tagProcessor.dealTag(key);
        }
    }

    public void dealTag(Map<String, Object> keyMap) {
        for (BaseTagProcessor tagProcessor : mBaseTagProcessorList) {
            tagProcessor.dealTag(keyMap);
        }
    }

    public void addExpTags(Collection<String> expTags) {
        mExpTagProcessor.addExpTags(expTags);
    }

    public void addExpTag(String expTag) {
        mExpTagProcessor.addExpTag(expTag);
    }

    public Set<String> getAllExpTag() {
        return mExpTagProcessor.getAllExpTag();
    }

    public void clearAllExpTag() {
        mExpTagProcessor.clearAllExpTag();
    }

    public String getCacheDyeingTag(String tagType) {
        return mExpTagProcessor.getCacheDyeingTag(tagType);
    }

    public void cacheLastDyeingTag(String tagType, String expTag) {
        mExpTagProcessor.cacheLastDyeingTag(tagType, expTag);
    }

    public String getLastDyeingTag(String tagType) {
        return mExpTagProcessor.getLastDyeingTag(tagType);
    }


    public static AbTagManager get() {
        return Holder.instance;
    }

    /**
     * The nested holder class is initialised on the first call to get(), and JVM class
     * initialisation guarantees a single instance.
     */
    private static final class Holder {
        private static final AbTagManager instance = new AbTagManager();
    }
}
