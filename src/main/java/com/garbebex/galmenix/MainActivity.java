/*
 * Capacitor bridge activity that fixes the screen orientation before creation and matches the web
 * view's look to the system night mode each time the activity starts or resumes. setDarkMode reads
 * the night bits of uiMode, then sets force-dark (API 29 and up), toggles a 'dark' class on the
 * page body and edits a user-agent suffix, writing the user agent back once at the end.
 * setOrientation is static and takes any Activity.
 */
package com.garbebex.galmenix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    void setDarkMode() {
        // Masking keeps only the night bits, so the switch sees YES, NO or UNDEFINED and ignores
        // other uiMode flags.
        int nightModeFlags = getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;

        WebSettings settings = bridge.getWebView().getSettings();
        String user_agent = settings.getUserAgentString();

        switch (nightModeFlags){
            case Configuration.UI_MODE_NIGHT_YES:
                // setForceDark exists only from API 29 (Q), so older devices rely on the body
                // class alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    settings.setForceDark(WebSettings.FORCE_DARK_ON);
                }

                // mark the page so its CSS can apply the dark theme
                bridge.getWebView().evaluateJavascript("document.body.classList.toggle('dark', true);", null);
                // add the attribute once, dropping any copy left by an earlier pass.
                user_agent = user_agent.replace(" AndroidDarkMode", "") + " AndroidDarkMode";
                break;

            case Configuration.UI_MODE_NIGHT_NO:
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
            default:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    settings.setForceDark(WebSettings.FORCE_DARK_OFF);
                }

                // Removing the suffix undoes an earlier dark pass; if it is absent, replace
                // returns the string unchanged.
                user_agent = user_agent.replace(" AndroidDarkMode", "");
                bridge.getWebView().evaluateJavascript("document.body.classList.toggle('dark', false);", null);
                break;
        }

        // Both branches only edit the local string, so this single write applies either result.
        settings.setUserAgentString(user_agent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation is requested before super.onCreate runs the bridge setup.
        setOrientation(this);
        super.onCreate(savedInstanceState);
    }

    public static void setOrientation(Activity activity) {

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            // no fixed orientation on API 26
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setDarkMode();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running again on resume applies a theme change made while the activity was in the
        // background.
        setDarkMode();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // keep the newest intent as the activity's current one
        setIntent(intent);
        super.onNewIntent(intent);
    }


}
