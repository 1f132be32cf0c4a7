/*
 * Collects one bidding round as two parallel lists, one of network names and one of ecpms, both
 * filled by addBidResult, plus a winner set on its own; toString renders both parts for logs.
 */
package com.minovex.adsdk.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The bids of one bidding round and its winner, told to every bidder after the round.
 */
public class ResponseBidResult {
    private static final String TAG = "ADSDK_ResponseBidResult";

    /**
     * Index i here and in mBidEcpms describe the same bid, and only addBidResult appends, which
     * keeps the two lists the same length.
     */
    private final List<String> mBidPlatforms = new ArrayList<>();
    private final List<Double> mBidEcpms = new ArrayList<>();
    private String mWinPlatform;
    private double mWinEcpm;

    public void addBidResult(String platformName, double ecpm) {
        mBidPlatforms.add(platformName);
        mBidEcpms.add(ecpm);
    }

    public void setWinPlatform(String winPlatform) {
        mWinPlatform = winPlatform;
    }

    public void setWinEcpm(double winEcpm) {
        mWinEcpm = winEcpm;
    }

    public String getWinPlatform() {
        return mWinPlatform;
    }

    public double getWinEcpm() {
        return mWinEcpm;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("bids[");
        for (int i = 0; i < mBidPlatforms.size(); i++) {
            builder.append(i == 0 ? "" : ", ").append(mBidPlatforms.get(i)).append('=').append(mBidEcpms.get(i));
        }
        builder.append(']');
        // The winner part is left out until setWinPlatform has given a non-null name; e.g. bids
        // a=1.5 and b=2.0 with winner b print "bids[a=1.5, b=2.0] win b=2.0".
        if (mWinPlatform != null) {
            builder.append(" win ").append(mWinPlatform).append('=').append(mWinEcpm);
        }
        return builder.toString();
    }
}
