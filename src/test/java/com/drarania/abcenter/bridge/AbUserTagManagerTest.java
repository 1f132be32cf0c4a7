/*
 * Checks AbUserTagManager against the user-tag SDK. It covers the snapshot the manager builds, the
 * change callbacks it raises, and how a flow-domain tag reaches both the snapshot and the user-tag
 * data. The shared user-tag state is reset before each test so values start from the same
 * defaults.
 */
package com.drarania.abcenter.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarania.usertag.LearningsUserTag;
import com.drarania.usertag.UserTagTestState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AbUserTagManagerTest {

    @Before
    public void setUp() throws Exception {
        UserTagTestState.reset();
    }

    /** Before the SDK's init: a full snapshot; later updates reach the observer, flow domains show. */
    @Test
    public void snapshotObserveAndFlowDomainBeforeInit() throws Exception {
        AbUserTagData before = AbUserTagManager.get().generaAbUserTagData();
        assertEquals("phone", before.getDeviceCategory());
        assertEquals("", before.getMediaSource());
        assertEquals("1.14.1", before.getFirstAppVersion());
        assertEquals(LearningsUserTag.getLuid(RuntimeEnvironment.getApplication()), before.getUserId());

        List<AbUserTagData> changes = new ArrayList<>();
        AbUserTagManager.get().observeAbUserTagChange(changes::add);
        // Registering an observer does not replay the current data.
        assertEquals(0, changes.size());

        LearningsUserTag.setAfData(Map.of("media_source", "googleadwords_int"));
        AbUserTagManager.get().setMoFlowDomainTag(Map.of("mo_flow_domain", "algorithm"));
        // Four updates but three callbacks: setting the same flow-domain map again raises no
        // change, so index 2 is the user id change.
        AbUserTagManager.get().setMoFlowDomainTag(Map.of("mo_flow_domain", "algorithm"));
        LearningsUserTag.setUserId("player-7");
        assertEquals(3, changes.size());
        assertEquals("googleadwords_int", changes.get(0).getMediaSource());
        assertEquals("player-7", changes.get(2).getUserId());

        AbUserTagData after = AbUserTagManager.get().generaAbUserTagData();
        assertEquals(Map.of("mo_flow_domain", "algorithm"), after.getOriginMoFlowDomainData());
        JSONObject json = new JSONObject(after.toJson(RuntimeEnvironment.getApplication()));
        assertEquals("player-7", json.getString("userId"));
        assertEquals("algorithm", json.getJSONObject("moFlowDomainData").getString("mo_flow_domain"));
        // Only the sign of deviceRam is checked, since its value depends on the device.
        assertTrue(json.getDouble("deviceRam") >= 0);
        // The flow-domain tag set through the manager is also written into the user-tag SDK's
        // inner data.
        assertEquals(Map.of("mo_flow_domain", "algorithm"),
                LearningsUserTag.getUserTagData().getInnerTagData().getMoFlowDomainData());
    }
}
