/*
 * Represents a chain of ad unit groups that share one group type and placement id, linked through
 * mNextAdGroup as a singly linked list. addNextAdGroup finds the tail with getLastAdGroup and
 * appends a new group there. sortByPrice reorders a waterfall group's own units by ecpm, highest
 * first.
 */
package com.minovex.adsdk.core;

import com.drarania.abcenter.util.CheckUtil;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.core.config.AdPriceManager;

import java.util.Collections;
import java.util.List;

public class AdGroup {

    private static final String TAG = "ADSDK_AdGroup";
    private final AdGroupType mAdGroupType;
    private final String mPlacementId;
    /**
     * Holds the caller's list itself, so sortByPrice reorders that same list in place.
     */
    private final List<AdUnit> mAdUnits;

    private AdGroup mNextAdGroup;

    public AdGroup(AdGroupType adGroupType, String placementId, List<AdUnit> adUnits) {
        mAdGroupType = adGroupType;
        mPlacementId = placementId;
        mAdUnits = adUnits;
    }

    public AdGroupType getAdGroupType() {
        return mAdGroupType;
    }

    public String getPlacementId(){
        return mPlacementId;
    }

    public List<AdUnit> getAdUnits() {
        return mAdUnits;
    }

    public void addNextAdGroup(List<AdUnit> adUnits) {
        // Null or empty lists are ignored, so this method never appends an empty group.
        if (CheckUtil.isListNullOrEmpty(adUnits)) return;
        getLastAdGroup().setNextAdGroup(new AdGroup(mAdGroupType,mPlacementId, adUnits));
    }

    public void setNextAdGroup(AdGroup nextAdGroup) {
        mNextAdGroup = nextAdGroup;
    }

    public AdGroup getNextAdGroup() {
        return mNextAdGroup;
    }

    public AdGroup getLastAdGroup(){
        // Follows next links until it reaches a group with no successor, which is this group when
        // nothing has been appended.
        AdGroup adGroup = this;
        while (true){
            if(adGroup.getNextAdGroup() != null){
                adGroup = adGroup.getNextAdGroup();
            }else {
                break;
            }
        }
        return adGroup;
    }


    public void sortByPrice(){
        // Non-waterfall groups are left untouched, and only this group's units are sorted, not
        // those of later groups in the chain.
        if(mAdGroupType != AdGroupType.WATERFALL) return;
        // Runs before sorting so that the order uses whatever ecpm values this call leaves on each
        // unit.
        AdPriceManager.get().updateAdEcpm(mAdUnits);
        Collections.sort(mAdUnits, (adUnit1, adUnit2) -> {

            // Sorts descending by ecpm: 1.0, 5.0, 2.5 becomes 5.0, 2.5, 1.0. Ties return 0 and
            // keep their earlier order because Collections.sort is stable.
            if (adUnit1.getEcpm() == adUnit2.getEcpm()) {
                return 0;
            } else {
                return adUnit1.getEcpm() < adUnit2.getEcpm() ? 1 : -1;
            }
        });

        if (LogUtil.isShowLog()) {
            for (AdUnit adUnit : mAdUnits
            ) {
                LogUtil.i(TAG, "waterFall sortAdUnitByPrice adUnit  :" + adUnit.getPlatform() + "  :  " + adUnit.getAdUnitId() + " ecpm :" + adUnit.getEcpm());
            }
        }

    }

}
