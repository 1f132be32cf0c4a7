/*
 * Pairs the ad value tag with the average impression eCPM it was derived from.
 */
package com.drarania.usertag.data;

import com.drarania.usertag.data.tag.AdValueTag;

public class AdValueData {

    private final AdValueTag mTag;
    private final double mValue;

    public AdValueData(AdValueTag tag, double value) {
        mTag = tag;
        mValue = value;
    }

    public AdValueTag getTag() {
        return mTag;
    }

    public double getValue() {
        return mValue;
    }
}
