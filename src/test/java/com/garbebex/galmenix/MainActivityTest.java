/*
 * Robolectric tests of MainActivity running on the BridgeActivity stub. They check that it asks
 * for portrait orientation, that night mode adds the user-agent suffix exactly once and day mode
 * strips it, that the page gets a matching dark-class script, and that a new intent replaces the
 * current one. webViewOf is shared with Launcher to reach the bridge's web view.
 */
package com.garbebex.galmenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The leading space is part of what is appended to and searched for in the user agent.
     */
    private static final String SUFFIX = " AndroidDarkMode";

    @Test
    public void startsInPortrait() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "night")
    public void nightModeAddsTheSuffixOnceAndMarksThePageDark() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A second resume must not add the suffix again.
        controller.pause().resume();
        WebView webView = webViewOf(controller.get());
        String userAgent = webView.getSettings().getUserAgentString();
        // Equal first and last indexes mean at most one copy. The next check puts it at the very
        // end, which also fails when it is missing (index -1).
        assertEquals(userAgent.indexOf(SUFFIX), userAgent.lastIndexOf(SUFFIX));
        assertEquals(userAgent.length() - SUFFIX.length(), userAgent.indexOf(SUFFIX));
        assertEquals("document.body.classList.toggle('dark', true);",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    @Config(qualifiers = "notnight")
    public void dayModeDropsTheSuffixAndMarksThePageLight() {
        // Created but not started, so the suffix can be planted before start and resume, and its
        // removal then checked.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        WebView webView = webViewOf(controller.get());
        webView.getSettings().setUserAgentString("Agent" + SUFFIX);
        controller.start().resume();
        assertFalse(webView.getSettings().getUserAgentString().contains(SUFFIX));
        assertEquals("document.body.classList.toggle('dark', false);",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void newIntentBecomesTheCurrentOne() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        controller.newIntent(intent);
        // Android's getIntent keeps returning the launch intent unless setIntent is called, so
        // this holds only if the activity passes the new intent on.
        assertSame(intent, controller.get().getIntent());
    }

    /** The web view that the bridge shows as the activity's content. */
    static WebView webViewOf(Activity activity) {
        // BridgeActivity sets the web view as the content view, so it is the first child of the
        // content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
