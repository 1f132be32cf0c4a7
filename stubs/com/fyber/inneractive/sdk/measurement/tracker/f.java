// Stand-in for the ad network SDK's measurement tracker that the WebView client c reports to.
package com.fyber.inneractive.sdk.measurement.tracker;

import android.util.Log;

public class f {
    public boolean renderProcessGone;

    public void a(boolean gone) {
        renderProcessGone = gone;
        Log.i("tracker.f", "renderer gone: " + gone);
    }
}
