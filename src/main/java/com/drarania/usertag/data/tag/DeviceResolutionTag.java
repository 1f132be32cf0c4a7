/*
 * Classifies by the shorter screen side, whatever the orientation. For example, 480x800 gives LOW,
 * 720x1280 gives MEDIUM and 1080x2400 gives HIGH.
 */
package com.drarania.usertag.data.tag;

/**
 * Resolution class by the screen's short side in pixels.
 */
public enum DeviceResolutionTag implements ITag {
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high");

    private final String mName;

    DeviceResolutionTag(String name) {
        mName = name;
    }

    @Override
    public String getName() {
        return mName;
    }

    public static DeviceResolutionTag of(int width, int height) {
        int shortSide = Math.min(width, height);
        if (shortSide < 720) {
            return LOW;
        }
        return shortSide < 1080 ? MEDIUM : HIGH;
    }
}
