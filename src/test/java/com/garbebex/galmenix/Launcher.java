/*
 * The app's start: `mvn -B test -Dtest=Launcher` (add -Dnight=true for night mode) starts
 * MainActivity under Robolectric, takes it through a pause and resume, and prints what its user
 * would see change. It is named so that the default test pass leaves it out.
 */
package com.garbebex.galmenix;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        if (Boolean.getBoolean("night")) RuntimeEnvironment.setQualifiers("+night");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause().resume();
        MainActivity activity = controller.get();
        WebView webView = MainActivityTest.webViewOf(activity);
        int orientation = activity.getRequestedOrientation();
        System.out.println("requested orientation: "
                + (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "portrait" : orientation));
        System.out.println("page loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("user agent: " + webView.getSettings().getUserAgentString());
        System.out.println("last script: " + shadowOf(webView).getLastEvaluatedJavascript());
    }
}
