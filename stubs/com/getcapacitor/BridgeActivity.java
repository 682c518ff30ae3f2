/*
 * Stand-in for Capacitor's BridgeActivity, whose Android library cannot be built here: a plain
 * Activity whose onCreate makes the web view (JavaScript on), shows it, wraps it in a Bridge and
 * loads the app's page from the assets. It has only what MainActivity uses.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {

    private static final String START_PAGE = "file:///android_asset/public/index.html";

    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new Bridge(webView);
        webView.loadUrl(START_PAGE);
    }
}
