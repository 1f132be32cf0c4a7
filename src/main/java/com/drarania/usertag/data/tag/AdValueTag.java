/*
 * Classifies by impression count and average eCPM: 0 impressions gives NONE, below 5 gives LOW, 5
 * up to below 20 gives MEDIUM, and 20 or more gives HIGH.
 */
package com.drarania.usertag.data.tag;

/**
 * Ad value class by the user's average impression eCPM (USD).
 */
public enum AdValueTag implements ITag {
    NONE("none"),
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high");

    private final String mName;

    AdValueTag(String name) {
        mName = name;
    }

    @Override
    public String getName() {
        return mName;
    }

    public static AdValueTag of(int impressions, double averageEcpm) {
        if (impressions == 0) {
            return NONE;
        }
        if (averageEcpm < 5) {
            return LOW;
        }
        return averageEcpm < 20 ? MEDIUM : HIGH;
    }
}
