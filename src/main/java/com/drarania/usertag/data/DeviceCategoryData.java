/*
 * Pairs the phone or tablet tag with its name, which the dispatcher uses as the value.
 */
package com.drarania.usertag.data;

import com.drarania.usertag.data.tag.DeviceCategoryTag;

public class DeviceCategoryData {

    private final DeviceCategoryTag mTag;
    private final String mValue;

    public DeviceCategoryData(DeviceCategoryTag tag, String value) {
        mTag = tag;
        mValue = value;
    }

    public DeviceCategoryTag getTag() {
        return mTag;
    }

    public String getValue() {
        return mValue;
    }
}
