/*
 * Pairs the resolution class with the raw size text, for example "1080x2400".
 */
package com.drarania.usertag.data;

import com.drarania.usertag.data.tag.DeviceResolutionTag;

public class DeviceResolutionData {

    private final DeviceResolutionTag mTag;
    private final String mValue;

    public DeviceResolutionData(DeviceResolutionTag tag, String value) {
        mTag = tag;
        mValue = value;
    }

    public DeviceResolutionTag getTag() {
        return mTag;
    }

    public String getValue() {
        return mValue;
    }
}
