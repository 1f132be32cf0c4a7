/*
 * When a WebView's render process is lost, passes this client to WebViewRenderException.notify,
 * then calls a(true) on the f given to the constructor.
 */
package com.fyber.inneractive.sdk.measurement.tracker;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarania.WebViewRenderException;

public final class c extends WebViewClient {
    public final f a;

    public c(f tracker) {
        this.a = tracker;
    }

    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        WebViewRenderException.notify(this);
        this.a.a(true);
        // Returning true tells Android the loss was handled, so the app process is not killed.
        return true;
    }
}
