/*
 * A WebView renderer-gone call with null detail must be reported as handled, set the tracker's
 * renderProcessGone flag, and log under WebViewRenderException a message containing the client's
 * class name.
 */
package com.fyber.inneractive.sdk.measurement.tracker;

import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RenderProcessGoneTest {

    @Test
    public void rendererGoneTellsTrackerAndIsHandled() {
        f tracker = new f();
        c client = new c(tracker);

        assertTrue(client.onRenderProcessGone(new WebView(RuntimeEnvironment.getApplication()), null));
        assertTrue(tracker.renderProcessGone);
        assertTrue(ShadowLog.getLogsForTag("WebViewRenderException").get(0).msg.contains(c.class.getName()));
    }
}
