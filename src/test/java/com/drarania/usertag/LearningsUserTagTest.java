/*
 * Exercises the LearningsUserTag API directly after an init that fixes the install time at 1000.
 * Listeners, plain or registered under a key, get the current data as soon as they are added and
 * then one call per change until they are removed with the matching key. The tests also cover
 * matching tags against the device's current ones, the luid surviving a state reset, and the
 * refresh sent when an observed activity comes back to the foreground.
 */
package com.drarania.usertag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentCallbacks2;

import com.drarania.usertag.af.AfData;
import com.drarania.usertag.data.tag.AdValueTag;
import com.drarania.usertag.data.tag.DeviceCategoryTag;
import com.drarania.usertag.data.tag.DeviceResolutionTag;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LearningsUserTagTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        UserTagTestState.reset();
        // Each test starts from reset shared state and an install time of 1000, which the first
        // listener call later reports.
        LearningsUserTag.init(new UserTagInitParameter.Builder(mApp).setInstallTime(1000L).build());
    }

    /** Listeners (plain and keyed) get the current data at once and each update after. */
    @Test
    public void listenersAddedLateGetCurrentDataThenUpdates() {
        // AF data set before any listener exists must still reach each listener at once on add.
        LearningsUserTag.setAfData(Map.of("media_source", "fb"));
        List<UserTagData> plain = new ArrayList<>();
        List<UserTagData> keyed = new ArrayList<>();
        List<AfData> af = new ArrayList<>();
        UserTagUpdateListener plainListener = plain::add;
        UserTagUpdateListener keyedListener = keyed::add;
        LearningsUserTag.addUserTagUpdateListener(plainListener);
        LearningsUserTag.addUserTagUpdateListener("ab", keyedListener);
        LearningsUserTag.addAfDataUpdateListener(af::add);
        assertEquals("fb", plain.get(0).getInnerTagData().getMediaSource());
        assertEquals("fb", keyed.get(0).getInnerTagData().getMediaSource());
        assertEquals("fb", af.get(0).getMediaSource());
        assertEquals(Map.of("media_source", "fb"), LearningsUserTag.getAfData().getAllData());

        LearningsUserTag.addLocalTag("payer", "true");
        // Two calls: one on add, one for the payer change.
        assertEquals(2, plain.size());
        assertEquals("true", keyed.get(1).getLocalTagData().getAllTagData().get("payer"));
        LearningsUserTag.removeUserTagUpdateListener(plainListener);
        // Removing under the wrong key "other" leaves the keyed listener registered, so it grows
        // to 3 while the removed plain one stays at 2.
        LearningsUserTag.removeUserTagUpdateListener("other", keyedListener);
        LearningsUserTag.addLocalTag("payer", "false");
        assertEquals(2, plain.size());
        assertEquals(3, keyed.size());
        // Only the matching key removes it; the next change leaves keyed at 3.
        LearningsUserTag.removeUserTagUpdateListener("ab", keyedListener);
        LearningsUserTag.addLocalTag("payer", "true");
        assertEquals(3, keyed.size());
        // The install time given to init stays the first one.
        assertEquals(1000L, plain.get(0).getInnerTagData().getFirstInstallTime());
    }

    @Test
    public void isMatchComparesEachTagWithTheCurrentOneOfItsKind() {
        assertTrue(LearningsUserTag.isMatch(DeviceCategoryTag.PHONE));
        // isMatch is true only when every given tag equals the current one of its kind; one
        // mismatch, such as AdValueTag.HIGH here, makes it false.
        assertTrue(LearningsUserTag.isMatch(DeviceCategoryTag.PHONE, DeviceResolutionTag.LOW, AdValueTag.NONE));
        assertFalse(LearningsUserTag.isMatch(DeviceCategoryTag.TABLET));
        assertFalse(LearningsUserTag.isMatch(DeviceCategoryTag.PHONE, AdValueTag.HIGH));
    }

    /** The luid is made once and kept; a listener hears it at once. */
    @Test
    public void luidIsKept() throws Exception {
        List<String> heard = new ArrayList<>();
        // The listener hears the luid once, at once. After the reset, getLuid still returns the
        // same value, so the luid is stored rather than rebuilt.
        LearningsUserTag.addLuidListener(mApp, heard::add);
        UserTagTestState.reset();
        assertEquals(heard, List.of(LearningsUserTag.getLuid(mApp)));
    }

    /** Back from the background, an observed activity refreshes the listeners; an ignored one does not. */
    @Test
    public void foregroundRefreshSkipsIgnoredActivities() {
        List<UserTagData> updates = new ArrayList<>();
        LearningsUserTag.addUserTagUpdateListener(updates::add);
        LearningsUserTag.addDisObserveActivity(UserTagDebugActivity.class);
        // TRIM_MEMORY_UI_HIDDEN puts the app in the background. The ignored debug activity then
        // adds nothing beyond the call made on add.
        mApp.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        Robolectric.buildActivity(UserTagDebugActivity.class).setup();
        assertEquals(1, updates.size());
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The first Unity activity brings one refresh; the second finds the app already in the
        // foreground, so the total is 2.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        assertEquals(2, updates.size());
    }
}
