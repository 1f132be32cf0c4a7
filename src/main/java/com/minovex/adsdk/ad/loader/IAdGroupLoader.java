/*
 * Entry points and callbacks of a group loader: start loading, take bid and load results, reload
 * for a reason, react to a shown ad.
 */
package com.minovex.adsdk.ad.loader;

import android.os.Bundle;

public interface IAdGroupLoader {

    void load();

    void onLoadSuccess(String adUnitId);

    void onLoadBiddingSuccess(String adUnitId, Bundle priceBundle);

    void onLoadBiddingFail(String adUnitId);

    void reload(String adUnitId, ReloadOpportunity reloadOpportunity);

    void onAdShow(String adUnitId);

}
