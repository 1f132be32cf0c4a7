/*
 * Every public stats method starts its Bundle from one of four helpers, adds its own fields and
 * passes it to sendEvent: configParams, errorParams, placementParams, or unitParams, which builds
 * on placementParams. The helpers read the session id, position, show id and request id from
 * StatsIdStore, and the placements and units from DataRepository. When DataRepository does not
 * know a unit, that unit's events carry only sid and ad_unit_id.
 */
package com.minovex.adsdk.core;

import android.os.Bundle;

import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.IAdEventListener;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.core.config.AdConfigManager;
import com.minovex.adsdk.impression.AdRevenueManager;

/**
 * The SDK's analytics events. Each is built here and handed to the game's IAdEventListener;
 * events of an ad unit carry its placement, network, config ids and the current position and
 * show id (the AB tag goes with every event as the "adAbTestTag" event property). Without a
 * listener the events are only logged.
 */
public class Stats {
    private static final String TAG = "ADSDK_Stats";

    /**
     * Volatile, so a listener set on one thread is seen by events sent from any other; before
     * setAdEventListener is called, and after it is called with null, events are only logged.
     */
    private static volatile IAdEventListener sAdEventListener;

    public static void setAdEventListener(IAdEventListener adEventListener) {
        sAdEventListener = adEventListener;
    }

    public static void sendEvent(String eventName, Bundle bundle) {
        // The bundle's string form is built only when logging is on.
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, eventName + " " + bundle);
        }
        // Read once into a local, so a concurrent setAdEventListener(null) between the null check
        // and the call cannot cause a NullPointerException.
        IAdEventListener listener = sAdEventListener;
        if (listener != null) {
            // The listener gets the Application context from AppStatus and runs on whichever
            // thread sent the event.
            listener.sendEvent(AppStatus.getInstance().getApplication(), eventName, bundle);
        }
    }

    // region sdk

    public static void statsCoreInit() {
        Bundle bundle = configParams();
        bundle.putInt("config_type", AdConfigManager.get().getConfigType());
        sendEvent("adsdk_init", bundle);
    }

    public static void statsCoreInitError(int errorCode, String errorMsg) {
        sendEvent("adsdk_init_error", errorParams(errorCode, errorMsg));
    }

    public static void statsCoreUpdate() {
        sendEvent("adsdk_config_update", configParams());
    }

    public static void statsConfigUpdateError(int errorCode, String errorMsg) {
        sendEvent("adsdk_config_update_error", errorParams(errorCode, errorMsg));
    }

    public static void statsPriceUpdateError(int errorCode, String errorMsg) {
        sendEvent("adsdk_price_update_error", errorParams(errorCode, errorMsg));
    }

    // endregion

    // region bidding

    public static void statsAdBidRequest(String adUnitId, String requestId) {
        sendEvent("ad_bid_request", unitParams(adUnitId, requestId));
    }

    public static void statsAdBidError(String adUnitId, String requestId, long duration, AdError error) {
        Bundle bundle = unitParams(adUnitId, requestId);
        bundle.putLong("duration", duration);
        putError(bundle, error);
        sendEvent("ad_bid_error", bundle);
    }

    public static void statsAdBidResponse(String adUnitId, String requestId, long duration, Bundle adValueData) {
        Bundle bundle = unitParams(adUnitId, requestId);
        bundle.putLong("duration", duration);
        putValue(bundle, adValueData);
        sendEvent("ad_bid_response", bundle);
    }

    /**
     * winAdUnit and its price are null when no unit bid at or above its floor.
     */
    public static void statsAdBidResult(PlacementAdUnit placementAdUnit, String requestId, AdUnit winAdUnit, Bundle winPrice) {
        // Built from an empty Bundle rather than from placementParams, so this event has no sid,
        // position or show id.
        Bundle bundle = new Bundle();
        bundle.putString("placement_id", placementAdUnit.getPlacementId());
        bundle.putString("request_id", requestId);
        // With no winner the id field is the string "void", and because winPrice is then null,
        // putValue adds no value or currency.
        bundle.putString("win_ad_unit_id", winAdUnit != null ? winAdUnit.getAdUnitId() : "void");
        putValue(bundle, winPrice);
        sendEvent("ad_bid_result", bundle);
    }

    // endregion

    // region load

    public static void statsNetworkRequest(String adUnitId, String requestId) {
        sendEvent("ad_request", unitParams(adUnitId, requestId));
    }

    public static void statsADFill(String adUnitId, String requestId, long duration, Bundle adValueData) {
        Bundle bundle = unitParams(adUnitId, requestId);
        bundle.putLong("duration", duration);
        putValue(bundle, adValueData);
        sendEvent("ad_fill", bundle);
    }

    public static void statsADFillError(String adUnitId, String requestId, AdError error, long duration) {
        Bundle bundle = unitParams(adUnitId, requestId);
        bundle.putLong("duration", duration);
        putError(bundle, error);
        sendEvent("ad_fill_error", bundle);
    }

    // endregion

    // region show

    public static void statsADReady(String placementId, String adUnitId, boolean isReady) {
        statsADReady(placementId, adUnitId, isReady, null);
    }

    /**
     * reason tells why a valid ad is not ready, e.g. "shield".
     */
    public static void statsADReady(String placementId, String adUnitId, boolean isReady, String reason) {
        // Without a unit id, only placement fields are sent; with one, unitParams gets a null
        // requestId and fills in the unit's current request id from StatsIdStore.
        Bundle bundle = adUnitId != null ? unitParams(adUnitId, null) : placementParams(placementId);
        bundle.putBoolean("ready", isReady);
        if (reason != null) {
            bundle.putString("reason", reason);
        }
        sendEvent("ad_ready", bundle);
    }

    public static void statsAdShowTiming(String placementId) {
        sendEvent("ad_show_timing", placementParams(placementId));
    }

    public static void statsADShow(String adUnitId, String requestId) {
        sendEvent("ad_show", unitParams(adUnitId, requestId));
    }

    public static void statsADShowError(String adUnitId, String requestId, Bundle adValueData) {
        Bundle bundle = unitParams(adUnitId, requestId);
        putValue(bundle, adValueData);
        sendEvent("ad_show_error", bundle);
    }

    public static void statsADShowCallBackReceived(String adUnitId, String requestId, Bundle adValueData) {
        Bundle bundle = unitParams(adUnitId, requestId);
        putValue(bundle, adValueData);
        sendEvent("ad_show_callback", bundle);
    }

    public static void statsMediationCallbackReceived(String adUnitId, String requestId, Bundle adValueData) {
        Bundle bundle = unitParams(adUnitId, requestId);
        putValue(bundle, adValueData);
        sendEvent("ad_mediation_callback", bundle);
    }

    public static void statsADClick(String adUnitId, String requestId, Bundle adValueData) {
        Bundle bundle = unitParams(adUnitId, requestId);
        putValue(bundle, adValueData);
        sendEvent("ad_click", bundle);
    }

    public static void statsADClose(String adUnitId, String requestId, Bundle adValueData) {
        Bundle bundle = unitParams(adUnitId, requestId);
        putValue(bundle, adValueData);
        // Milliseconds since the show timestamp that StatsIdStore keeps for this unit; e.g. shown
        // at 10000 and closed at 25500 gives 15500.
        bundle.putLong("show_duration", System.currentTimeMillis() - StatsIdStore.get().getShowTimestamp(adUnitId));
        sendEvent("ad_close", bundle);
    }

    public static void statsADRewardCallbackReceived(String adUnitId, String requestId, Bundle adValueData) {
        Bundle bundle = unitParams(adUnitId, requestId);
        putValue(bundle, adValueData);
        sendEvent("ad_reward", bundle);
    }

    public static void statsBannerDuration(String placementId, long duration) {
        Bundle bundle = placementParams(placementId);
        bundle.putLong("duration", duration);
        sendEvent("ad_banner_duration", bundle);
    }

    // endregion

    private static Bundle configParams() {
        // Config events carry the session id and the strategy summary from DataRepository, but no
        // placement or unit fields.
        Bundle bundle = new Bundle();
        bundle.putString("sid", StatsIdStore.get().getSid());
        bundle.putString("strategy", DataRepository.get().getAllStrategyInfo());
        return bundle;
    }

    private static Bundle errorParams(int errorCode, String errorMsg) {
        Bundle bundle = new Bundle();
        bundle.putString("sid", StatsIdStore.get().getSid());
        bundle.putInt("error_code", errorCode);
        bundle.putString("error_msg", errorMsg);
        return bundle;
    }

    private static Bundle placementParams(String placementId) {
        StatsIdStore store = StatsIdStore.get();
        // Position is read first because the show id is looked up by both placement and position.
        String position = store.getPosition(placementId);
        Bundle bundle = new Bundle();
        bundle.putString("sid", store.getSid());
        bundle.putString("placement_id", placementId);
        PlacementAdUnit placementAdUnit = DataRepository.get().getPlacementAdUnit(placementId);
        // ad_type is left out for a placement that DataRepository does not hold.
        if (placementAdUnit != null) {
            bundle.putString("ad_type", placementAdUnit.getAdType().getName());
        }
        bundle.putString("position", position);
        bundle.putString("show_id", store.getShowId(placementId, position));
        return bundle;
    }

    /**
     * requestId null: the unit's current one.
     */
    private static Bundle unitParams(String adUnitId, String requestId) {
        AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
        // For an unknown unit the requestId argument is dropped, and no placement, request,
        // platform or config fields are sent.
        if (adUnit == null) {
            Bundle bundle = new Bundle();
            bundle.putString("sid", StatsIdStore.get().getSid());
            bundle.putString("ad_unit_id", adUnitId);
            return bundle;
        }
        // Starts from the placement fields of the unit's own placement, so sid, position and show
        // id match the placement-level events of that placement.
        Bundle bundle = placementParams(adUnit.getPlacementId());
        bundle.putString("ad_unit_id", adUnitId);
        bundle.putString("request_id", requestId != null ? requestId : StatsIdStore.get().getRequestId(adUnitId));
        bundle.putString("platform", adUnit.getPlatform().getName());
        bundle.putString("unit_ad_type", adUnit.getAdType().getName());
        // group_type is added only after the unit has been assigned a group type; until then the
        // key is absent.
        if (adUnit.getAdGroupType() != null) {
            bundle.putString("group_type", adUnit.getAdGroupType().getName());
        }
        bundle.putString("group_name", adUnit.getGroupName());
        bundle.putInt("priority", adUnit.getPriority());
        bundle.putString("strategy_id", adUnit.getStrategyId());
        bundle.putString("domain_id", adUnit.getDomainId());
        bundle.putString("plan_id", adUnit.getPlanId());
        bundle.putString("segment", adUnit.getSegmentMsg());
        return bundle;
    }

    /**
     * The revenue fields of an event, "value" and "currency"; none for null data.
     */
    public static void putValue(Bundle bundle, Bundle adValueData) {
        if (adValueData == null) {
            return;
        }
        // value comes from AdRevenueManager.getAdValue; currency falls back to "USD" when the data
        // holds no currency string.
        bundle.putDouble("value", AdRevenueManager.getAdValue(adValueData));
        bundle.putString("currency", adValueData.getString("currency", "USD"));
    }

    private static void putError(Bundle bundle, AdError error) {
        // error must not be null here; its code and message are copied as they are.
        bundle.putInt("error_code", error.getCode());
        bundle.putString("error_msg", error.getMessage());
    }
}
