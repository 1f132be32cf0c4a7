/*
 * Mutable holder for what is known about one ad, first when it fills and later when it is shown,
 * including networks, ad unit ids, value and click status. It has no logic of its own:
 * AdRecordFactory builds it from an AdUnit or from JSON, and AdRecordConvert moves it to the shown
 * state and writes it out as JSON.
 */
package com.minovex.adsdk.algorithm;

public class AdRecord {

    private String mSecId;
    private String mAdUnitId;
    private String mPrimaryNetwork;
    private String mAdShowId;
    private String mSecondaryNetwork;
    private String mSecondaryAdUnitId;
    /**
     * Value copied from the AdUnit; when read back from JSON that lacks this key it becomes NaN.
     */
    private double mAdValue;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis when the show is recorded, or 0 when
     * read from JSON without ts.
     */
    private long mShowTs;

    /**
     * Null until set; AdRecordFactory leaves it null for records built from an AdUnit with FILLED.
     */
    private AdState mState;
    private boolean mClicked;


    public String getAdShowId() {
        return mAdShowId;
    }

    public void setAdShowId(String adShowId) {
        mAdShowId = adShowId;
    }

    public String getSecId() {
        return mSecId;
    }

    public void setSecId(String secId) {
        mSecId = secId;
    }

    public String getPrimaryNetwork() {
        return mPrimaryNetwork;
    }

    public void setPrimaryNetwork(String primaryNetwork) {
        mPrimaryNetwork = primaryNetwork;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public boolean isClicked() {
        return mClicked;
    }

    public void setClicked(boolean clicked) {
        mClicked = clicked;
    }

    public String getSecondaryNetwork() {
        return mSecondaryNetwork;
    }

    public void setSecondaryNetwork(String secondaryNetwork) {
        mSecondaryNetwork = secondaryNetwork;
    }

    public String getSecondaryAdUnitId() {
        return mSecondaryAdUnitId;
    }

    public void setSecondaryAdUnitId(String secondaryAdUnitId) {
        mSecondaryAdUnitId = secondaryAdUnitId;
    }

    public double getAdValue() {
        return mAdValue;
    }

    public void setAdValue(double adValue) {
        mAdValue = adValue;
    }

    public enum AdState {
        FILLED, SHOWN
    }

    public long getShowTs() {
        return mShowTs;
    }

    public void setShowTs(long showTs) {
        mShowTs = showTs;
    }


    public AdState getState() {
        return mState;
    }

    public void setState(AdState state) {
        mState = state;
    }


}
