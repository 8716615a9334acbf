/*
 * Static helpers shared by the Robolectric tests. They launch MainActivity from the package's
 * launcher intent, optionally in TV UI mode, and reach its WebView, its ExoPlayer and the "Bridge"
 * JavaScript interface. They also parse the last script the app evaluated and advance the main
 * looper in fake time. Every helper works on the Robolectric application, and the UI mode set by
 * launchOnTv is not undone here.
 */
package com.example.teste123;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.webkit.WebView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launches MainActivity as Android does and plays the page's part through the "Bridge" object. */
final class Harness {

    /**
     * The URL the app must load first in its WebView; tests compare getLastLoadedUrl against it.
     */
    static final String MAIN_URL = "https://media.example/Customers/app/v2/index.html?logo=https://media.example/Customers/brand/logov2.png&customer_id=YOUR_CUSTOMER_ID";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ActivityController<MainActivity> launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup() drives the activity through create, start, resume and visible, so the returned
        // activity is already resumed.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    static ActivityController<MainActivity> launchOnTv() {
        // The UI mode is set before launch so the activity already sees a television when it
        // starts.
        shadowOf((UiModeManager) app().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        return launch();
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    static ExoPlayer player(MainActivity activity) {
        return (ExoPlayer) ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    static MainActivity.JavaScriptInterface bridge(MainActivity activity) {
        // Yields null when no interface named "Bridge" was added to the WebView.
        return (MainActivity.JavaScriptInterface) shadowOf(webView(activity)).getJavascriptInterface("Bridge");
    }

    /** The argument text of the page's handler in the last script the app evaluated. */
    static String lastCall(MainActivity activity, String handler) {
        // The app wraps every handler call in a typeof guard. For example, for handler "onCast"
        // the script if(typeof window.onCast == "function"){window.onCast(true)} yields "true",
        // and a call with no arguments yields "".
        String js = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        String call = "{window." + handler + "(";
        // The assertion message is the script itself, so a mismatch shows what was actually
        // evaluated.
        assertTrue(js, js.startsWith("if(typeof window." + handler + " == \"function\")" + call) && js.endsWith(")}"));
        // Takes the text after "{window.<handler>(" and drops the final ")}", which leaves the
        // argument list.
        return js.substring(js.indexOf(call) + call.length(), js.length() - 2);
    }

    static void idle(long ms) {
        // idleFor advances the paused looper's clock and runs the tasks that fall due in that
        // span, without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
