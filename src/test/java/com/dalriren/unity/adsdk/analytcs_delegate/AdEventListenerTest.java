/*
 * Sends events through AdEventListener.sendEvent with a USD 1.5 revenue bundle. It checks which
 * platforms get each event, and under what name, by reading the lines logged under the
 * AnalyzeManager tag. Other tests call CustomEventHelper directly to probe its routing rules: a
 * live-day window, media-source tags, a list of grt events also sent to AppsFlyer, and a Facebook
 * grt name chosen per country. send() clears the log before each event, so sent() returns only
 * that event's deliveries.
 */
package com.dalriren.unity.adsdk.analytcs_delegate;

import static com.drarania.unity.analytics.AnalyticsTest.assertDelivered;
import static com.drarania.unity.analytics.AnalyticsTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** CustomEventHelper's state is static: each test sets what it relies on. */
@RunWith(RobolectricTestRunner.class)
public class AdEventListenerTest {

    /**
     * With no country rule matching, this name adds a Facebook fb_mobile_purchase before the event
     * itself, as the first assert of eachKindOfEventIsRouted and the US case in
     * deviceCountryPicksTheFacebookGrtName show.
     */
    private static final String FB_NAME = "grt_10_adsvalue_1000"; // from the manifest

    private Application mApp;
    private AdEventListener mListener;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        mListener = new AdEventListener();
        // Drops lines logged during setup so the first log check in a test starts empty.
        ShadowLog.clear();
    }

    private static Bundle revenue() {
        Bundle bundle = new Bundle();
        bundle.putString("currency", "USD");
        bundle.putDouble("value", 1.5);
        return bundle;
    }

    /** Deliveries as "Platform event", params left out. */
    private static List<String> sent() {
        // A line such as "Facebook fb_mobile_purchase valueToSum=1.5 {fb_currency=USD, ...}" is
        // cut before " {", and its valueToSum suffix is removed, leaving "Facebook
        // fb_mobile_purchase"; a line without " {" would make substring throw.
        return ShadowLog.getLogsForTag("AnalyzeManager").stream()
                .map(l -> l.msg.substring(0, l.msg.indexOf(" {")).replaceAll(" valueToSum=.*", ""))
                .collect(Collectors.toList());
    }

    private List<String> send(String eventName) {
        // Clearing first keeps the previous send's lines out of the returned list.
        ShadowLog.clear();
        mListener.sendEvent(mApp, eventName, revenue());
        return sent();
    }

    @Test
    public void eachKindOfEventIsRouted() {
        // Names grt_af_custom as the AppsFlyer custom event for live days 0 to 7; live day 3 falls
        // inside, so ad_impression below also reaches AppsFlyer.
        CustomEventHelper.initCustomGrtData("grt_af_custom", 0, 7);
        CustomEventHelper.setLiveDay(3);

        mListener.sendEvent(mApp, FB_NAME, revenue());
        List<String> lines = logs("AnalyzeManager");
        assertDelivered(lines, "Facebook fb_mobile_purchase valueToSum=1.5 {", "fb_currency=USD", "value=1.5");
        // Order matters: the purchase conversion comes first, then the event itself on Facebook,
        // Firebase and Server.
        assertEquals(List.of("Facebook fb_mobile_purchase", "Facebook " + FB_NAME, "Firebase " + FB_NAME,
                "Server " + FB_NAME), sent());

        // ad_impression goes only to AppsFlyer, renamed to grt_af_custom, and to Firebase; neither
        // Facebook nor Server receives it.
        assertEquals(List.of("AppsFlyer grt_af_custom", "Firebase ad_impression"), send("ad_impression"));
        lines = logs("AnalyzeManager");
        assertDelivered(lines, "AppsFlyer grt_af_custom {", "af_currency=USD", "af_revenue=1.5");
        // Revenue is mapped to af_revenue only on the AppsFlyer line; the Firebase line at index 1
        // must not carry it.
        assertFalse(lines.get(1).contains("af_revenue"));

        // A property set once is attached to later events, so the Facebook level_up line carries
        // ab_group=B.
        mListener.setEventProperty(mApp, "ab_group", "B");
        assertEquals(List.of("Facebook level_up", "Firebase level_up", "Server level_up"), send("level_up"));
        assertTrue(ShadowLog.getLogsForTag("AnalyzeManager").get(0).msg.contains("ab_group=B"));
    }

    @Test
    public void afListedGrtEventAlsoGoesToAppsFlyer() {
        CustomEventHelper.setGrtAFEventNames("[\"grt_20_listed\"]");
        CustomEventHelper.setGrtAFEventNames("[]"); // keeps the list

        // A listed grt event gets an AppsFlyer delivery ahead of the usual three; an unlisted grt
        // event gets no AppsFlyer delivery.
        assertEquals(List.of("AppsFlyer grt_20_listed", "Facebook grt_20_listed", "Firebase grt_20_listed",
                "Server grt_20_listed"), send("grt_20_listed"));
        assertEquals(List.of("Facebook grt_21_other", "Firebase grt_21_other", "Server grt_21_other"),
                send("grt_21_other"));
    }

    @Test
    public void deviceCountryPicksTheFacebookGrtName() {
        TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        // The lower-case SIM ISO "br" must match the "BR" key used below.
        shadowOf(tm).setSimCountryIso("br");
        CustomEventHelper.addFacebookGrtData("BR", "grt_7_br");
        // A second name for the same country does not replace the first: grt_7_br still triggers
        // the purchase conversion and grt_8_br does not.
        CustomEventHelper.addFacebookGrtData("BR", "grt_8_br");

        // Only the name stored for BR triggers the conversion; the default FB_NAME no longer does
        // while the country is BR.
        assertTrue(send("grt_7_br").contains("Facebook fb_mobile_purchase"));
        assertFalse(send("grt_8_br").contains("Facebook fb_mobile_purchase"));
        assertFalse(send(FB_NAME).contains("Facebook fb_mobile_purchase"));

        // With no rule for "us", the default name applies again.
        shadowOf(tm).setSimCountryIso("us");
        assertTrue(send(FB_NAME).contains("Facebook fb_mobile_purchase"));
    }

    @Test
    public void liveDayRangeIsInclusive() {
        // The window runs from day 2 to day 5.
        CustomEventHelper.initCustomGrtData("grt_af_custom", 2, 5);
        boolean[] allowed = new boolean[7];
        for (int day = 0; day < allowed.length; day++) {
            CustomEventHelper.setLiveDay(day);
            allowed[day] = CustomEventHelper.isAfCustomGrtEvent();
        }
        // Both ends are included: days 2, 3, 4 and 5 give true, days 0, 1 and 6 give false.
        assertEquals("[false, false, true, true, true, true, false]", java.util.Arrays.toString(allowed));
    }

    @Test
    public void mediaSourceTagModeVersusAllChannels() {
        CustomEventHelper.setLiveDay(1);
        // Tag mode: only media sources in the JSON list qualify.
        CustomEventHelper.initCustomGrtData("grt_af_custom", "[\"googleadwords_int\"]", 0, 7);
        CustomEventHelper.setMediaSource("googleadwords_int");
        assertTrue(CustomEventHelper.isAfCustomGrtEvent());
        // The match is case-sensitive, so a source differing only in case fails.
        CustomEventHelper.setMediaSource("GoogleAdwords_int");
        assertFalse(CustomEventHelper.isAfCustomGrtEvent());

        // With no list given, every channel qualifies, including the mismatched source set above.
        CustomEventHelper.initCustomGrtData("grt_af_custom", 0, 7);
        assertTrue(CustomEventHelper.isAfCustomGrtEvent());

        // Back to tag mode: all-channel mode dropped the tags and "[]" sets none.
        CustomEventHelper.setMediaSource("googleadwords_int");
        CustomEventHelper.initCustomGrtData("grt_af_custom", "[]", 0, 7);
        assertFalse(CustomEventHelper.isAfCustomGrtEvent());
    }
}
