/*
 * Robolectric tests of how MainActivity sets itself up at launch and of the Bridge calls that act
 * on the window, views, WebView client and outside intents. Each test launches through Harness and
 * then acts either on the WebViewClient taken from the shadow WebView or on the Bridge. It checks
 * the effect on views, window flags, loaded URLs, started intents or the last evaluated script.
 * Cast state is shared with CastTest through its static helpers, and the hand-built
 * WebResourceRequest and WebResourceError objects feed the client callbacks.
 */
package com.example.teste123;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.mediarouter.media.MediaRouter;

import com.example.teste123.stubs.CastReceivers;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import static com.example.teste123.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchOnPhoneSetsUpPageAndPlayerAndEndsEarlierCastSession() {
        // ANDROID_ID is set before launch so that getDeviceID can be compared with a known value.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        MainActivity first = launch().get();
        // This session is started from a first activity; launching a second activity must end it,
        // which is checked at the end of the test.
        CastTest.castTo(first, "Living Room TV");
        assertNotNull(CastTest.sessions().getCurrentCastSession());

        MainActivity activity = launch().get();
        ShadowWebView web = shadowOf(webView(activity));
        assertEquals(MAIN_URL, web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface("Bridge"));
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
        assertTrue(webView(activity).getSettings().getDomStorageEnabled());
        PlayerView playerView = activity.findViewById(R.id.player_view);
        assertNotNull(playerView.getPlayer());
        // The player exists from launch but stays invisible, without the built-in controller,
        // until the page asks to show video.
        assertEquals(View.INVISIBLE, playerView.getVisibility());
        assertFalse(playerView.getUseController());
        // Keep-screen-on must be set on the window at launch.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("a1b2c3", bridge(activity).getDeviceID());
        assertFalse(bridge(activity).isDeviceTv());
        assertNull(CastTest.sessions().getCurrentCastSession());
    }

    @Test
    public void launchOnTvLeavesCastAlone() {
        // Clearing MediaRouter's static global discards its provider list, so any CastReceivers
        // provider found below could only come from this TV launch.
        ReflectionHelpers.setStaticField(MediaRouter.class, "sGlobal", null);
        MainActivity activity = launchOnTv().get();
        assertEquals(MAIN_URL, shadowOf(webView(activity)).getLastLoadedUrl());
        assertTrue(bridge(activity).isDeviceTv());
        for (MediaRouter.ProviderInfo provider : MediaRouter.getInstance(activity).getProviders()) {
            assertFalse(provider.getProviderInstance() instanceof CastReceivers);
        }
    }

    @Test
    public void restoredActivitySetsUpAgainAndReleasesTheOldPlayer() {
        ActivityController<MainActivity> controller = launch();
        ExoPlayer old = player(controller.get());
        // recreate destroys the running instance and builds a new one from its saved state; the
        // old ExoPlayer must be released, and the new instance must load the page and build its
        // own player.
        controller.recreate();
        MainActivity activity = controller.get();
        assertTrue(old.isReleased());
        assertEquals(MAIN_URL, shadowOf(webView(activity)).getLastLoadedUrl());
        assertNotNull(bridge(activity));
        assertNotNull(player(activity));
        // Pausing and resuming the recreated activity must complete without error.
        controller.pause().resume();
    }

    @Test
    public void backKeyGoesToThePage() {
        MainActivity activity = launch().get();
        // Back is handed to the page's onBackKeyDown with no arguments, shown as "" by lastCall,
        // instead of finishing the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("", lastCall(activity, "onBackKeyDown"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rotationKeepsTheActivityAndTogglesSystemBars() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        assertTrue(barsVisible(activity));
        // The qualifier switches orientation to landscape, and configurationChange delivers it to
        // the running instance; assertSame shows the activity handles the change without being
        // recreated. Landscape hides the system bars and portrait shows them again.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertSame(activity, controller.get());
        assertFalse(barsVisible(activity));
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertTrue(barsVisible(activity));
    }

    private static boolean barsVisible(MainActivity activity) {
        // The bars count as visible only when every system-bar type is among the requested visible
        // types.
        int types = WindowInsets.Type.systemBars();
        return (activity.getWindow().getInsetsController().getRequestedVisibleTypes() & types) == types;
    }

    @Test
    public void outsideMainFrameLinksOpenOutside() {
        MainActivity activity = launch().get();
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A main-frame link to another host is overridden (true) and opened outside through an
        // ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/page", true)));
        assertOpenedOutside("https://other.example/page");
        // A path that leaves android_asset through ".." is also treated as outside.
        assertTrue(client.shouldOverrideUrlLoading(web, request("file:///android_asset/../data/x.html", true)));
        // Pages on the main page's host and the bundled index.html stay in the WebView, as does
        // any request that is not for the main frame, whatever its host.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://media.example/Customers/other.html", true)));
        assertFalse(client.shouldOverrideUrlLoading(web, request("file:///android_asset/index.html", true)));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://other.example/frame", false)));
    }

    @Test
    public void loadErrorAsksThePageThenFallsBackToTheAsset() throws Exception {
        MainActivity activity = launch().get();
        WebView web = webView(activity);
        ShadowWebView shadow = shadowOf(web);
        // The description contains quotes, so the next line checks that it reaches the page as a
        // JSON string literal with the quotes escaped.
        shadow.getWebViewClient().onReceivedError(web, request(MAIN_URL, true), error("net \"down\""));
        assertEquals("\"net \\\"down\\\"\"", lastCall(activity, "onReceivedError"));
        // The page's reply comes back through the evaluateJavascript callback. A "null" reply
        // leaves MAIN_URL as the last loaded URL, while "false" loads the bundled index.html
        // asset.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(MAIN_URL, shadow.getLastLoadedUrl());
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("file:///android_asset/index.html", shadow.getLastLoadedUrl());
        // Opening the asset proves index.html is really packaged, so the fallback points at an
        // existing file.
        app().getAssets().open("index.html").close();
    }

    @Test
    public void viewSizeFullScreenAndBackground() {
        MainActivity activity = launch().get();
        MainActivity.JavaScriptInterface bridge = bridge(activity);
        PlayerView playerView = activity.findViewById(R.id.player_view);
        // videoShow switches the player view between VISIBLE and INVISIBLE, not GONE.
        bridge.videoShow(true);
        assertEquals(View.VISIBLE, playerView.getVisibility());
        bridge.videoShow(false);
        assertEquals(View.INVISIBLE, playerView.getVisibility());

        // In portrait, "FILL" still gives FIT; only in landscape does "FILL" give FILL, and "ZOOM"
        // there gives FIT.
        bridge.videoSize("FILL");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, playerView.getResizeMode());
        RuntimeEnvironment.setQualifiers("+land");
        bridge.videoSize("FILL");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView.getResizeMode());
        bridge.videoSize("ZOOM");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, playerView.getResizeMode());

        // setFullScreen sets and clears FLAG_FULLSCREEN on the window attributes.
        bridge.setFullScreen(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        bridge.setFullScreen(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View layout = activity.findViewById(R.id.ConstraintLayout);
        // "#80000000" parses to the ARGB int 0x80000000, black at half alpha.
        bridge.setBackgroundColor("#80000000");
        assertEquals(0x80000000, ((ColorDrawable) layout.getBackground()).getColor());
        // Color.parseColor throws on the UI thread; the background stays
        assertThrows(IllegalArgumentException.class, () -> bridge.setBackgroundColor("not a colour"));
        assertEquals(0x80000000, ((ColorDrawable) layout.getBackground()).getColor());
    }

    @Test
    public void openUrlReloadAndExit() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        MainActivity.JavaScriptInterface bridge = bridge(activity);
        // The "_blank" target opens the URL outside through an ACTION_VIEW intent in a new task.
        bridge.openURL("https://other.example/help", "_blank");
        assertOpenedOutside("https://other.example/help");
        // With checkActivities on, starting an intent that nothing resolves throws inside the app;
        // the call must handle that and leave no started activity behind.
        shadowOf(app()).checkActivities(true);
        bridge.openURL("nothing-handles-this://x", "_blank");
        assertNull(shadowOf(app()).getNextStartedActivity());

        // Loading the asset puts the WebView where a load error would leave it; tryReload must
        // bring it back to MAIN_URL.
        webView(activity).loadUrl("file:///android_asset/index.html");
        bridge.tryReload();
        assertEquals(MAIN_URL, shadowOf(webView(activity)).getLastLoadedUrl());

        bridge.exitApp();
        assertTrue(activity.isFinishing());
        // exitApp only finishes the activity; the player is released once the controller has
        // driven it through destroy.
        controller.pause().stop().destroy();
        assertTrue(player(activity).isReleased());
    }

    @Test
    public void macAddressReaders() throws Exception {
        MainActivity activity = launch().get();
        // With no ro.boot.mac property the reader returns ""; once the property is set, its value
        // is returned unchanged.
        assertEquals("", activity.get_MacAddress_FiberHome());
        ShadowSystemProperties.override("ro.boot.mac", "00:1A:2B:3C:4D:5E");
        assertEquals("00:1A:2B:3C:4D:5E", activity.get_MacAddress_FiberHome());

        // The expected result comes from the host JVM's own network interfaces: a MAC is expected
        // only if some interface is up, is not loopback and has a hardware address, and then it
        // must be six upper-case hex pairs joined by hyphens.
        boolean any = false;
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            any |= nif.isUp() && !nif.isLoopback() && nif.getHardwareAddress() != null;
        }
        String mac = MainActivity.get_MacAddress_Infomir();
        assertEquals(any, mac != null);
        assertTrue(mac == null || mac.matches("([0-9A-F]{2}-){5}[0-9A-F]{2}"));
    }

    private static void assertOpenedOutside(String url) {
        // Takes the next started intent off the shadow application's queue, so each call checks a
        // different intent.
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(url), opened.getData());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Builds a request in which only the URL and the main-frame flag vary; the client under test
     * reads just these.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static WebResourceError error(String description) {
        // Only the description matters to the tests; it is what the app forwards to the page.
        return new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return description; }
        };
    }
}
