/*
 * Stand-in for Capacitor's Bridge: holds the activity's web view, which is all MainActivity asks of
 * it.
 */
package com.getcapacitor;

import android.webkit.WebView;

public class Bridge {

    private final WebView webView;

    public Bridge(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }
}
