/*
 * Robolectric tests that drive the Bridge's cast calls from start to finish. search runs
 * videoCastSearch, advances the main looper 5 s, then reads the routes the app passed to
 * window.aftervideoCastSearch and maps each route name to its id. castTo uses that map to select a
 * named receiver and load a live stream on it. Receivers are found among the MediaRouter
 * providers, and the tests switch them off to check how search and select react. Session state is
 * read back through the shared CastContext's SessionManager and its RemoteMediaClient.
 */
package com.example.teste123;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.mediarouter.media.MediaRouter;

import com.example.teste123.stubs.CastReceivers;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.example.teste123.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CastTest {

    /**
     * The shared CastContext belongs to the whole application, so a session started from one
     * activity is visible here; MainActivityTest relies on this to check that a second launch ends
     * an earlier session.
     */
    static SessionManager sessions() {
        return CastContext.getSharedInstance(app()).getSessionManager();
    }

    static CastReceivers receivers() {
        // Scans every registered MediaRouter provider and returns the first whose instance is a
        // CastReceivers; if none is registered the test fails at once.
        for (MediaRouter.ProviderInfo provider : MediaRouter.getInstance(app()).getProviders()) {
            if (provider.getProviderInstance() instanceof CastReceivers) {
                return (CastReceivers) provider.getProviderInstance();
            }
        }
        throw new AssertionError("no Cast receivers");
    }

    /** videoCastSearch, then the routes the page receives after 5 s, by name. */
    static JSONObject search(MainActivity activity) throws Exception {
        bridge(activity).videoCastSearch();
        // Search results arrive asynchronously; advancing the main looper by 5000 ms of fake time
        // lets the scan finish and post its page callback before the last evaluated script is
        // read.
        idle(5000);
        // lastCall asserts that the last script was the aftervideoCastSearch call, so a search
        // that never reports fails here instead of returning stale data.
        JSONObject found = new JSONObject(lastCall(activity, "aftervideoCastSearch"));
        JSONObject byName = new JSONObject();
        JSONArray routes = found.optJSONArray("routes");
        // A missing "routes" array, as in the "{}" the page gets when no receiver is on, yields an
        // empty object instead of an exception.
        for (int i = 0; routes != null && i < routes.length(); i++) {
            // Two routes with the same name would keep only the later id; for example, routes
            // [{"name":"Bedroom TV","id":"x"}] become {"Bedroom TV":"x"}.
            byName.put(routes.getJSONObject(i).getString("name"), routes.getJSONObject(i).getString("id"));
        }
        return byName;
    }

    static void castTo(MainActivity activity, String receiver) {
        try {
            // getString throws JSONException when the named receiver was not found, so a missing
            // receiver fails the test here.
            bridge(activity).videoCastSelect(search(activity).getString(receiver), "https://cdn.example/live/one.m3u8", "Channel One", "News");
        } catch (Exception e) {
            // Rethrown as AssertionError so callers need no throws clause and the failure keeps
            // the original cause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void searchReportsReceiversThatAreOn() throws Exception {
        MainActivity activity = launch().get();
        JSONObject found = search(activity);
        // Exactly the two receivers that are on are reported, and the default local route must not
        // be offered as a cast target.
        assertEquals(2, found.length());
        assertTrue(found.has("Living Room TV") && found.has("Bedroom TV"));
        assertFalse(found.toString().contains("DEFAULT_ROUTE"));

        receivers().switchOff("Living Room TV");
        receivers().switchOff("Bedroom TV");
        // The returned map is ignored; the check is on the raw argument text, which must be an
        // empty JSON object when no receiver is on.
        search(activity);
        assertEquals("{}", lastCall(activity, "aftervideoCastSearch"));
    }

    @Test
    public void selectStartsSessionAndLoadsTheStream() {
        MainActivity activity = launch().get();
        MainActivity.JavaScriptInterface bridge = bridge(activity);
        // Video is shown first so the test can then see casting hide the local player view and
        // leave the local player idle.
        bridge.videoShow(true);
        assertFalse(bridge.isVideoCasting());
        castTo(activity, "Living Room TV");

        PlayerView playerView = activity.findViewById(R.id.player_view);
        assertEquals(Player.STATE_IDLE, playerView.getPlayer().getPlaybackState());
        assertNotEquals(android.view.View.VISIBLE, playerView.getVisibility());
        assertEquals("Living Room TV", MediaRouter.getInstance(activity).getSelectedRoute().getName());
        assertTrue(bridge.isVideoCasting());
        RemoteMediaClient client = sessions().getCurrentCastSession().getRemoteMediaClient();
        assertMedia(client, "https://cdn.example/live/one.m3u8", "Channel One", "News");
        assertTrue(client.isPlaying());
        // A live stream is expected to start at position 0 on the receiver.
        assertEquals(0, client.getApproximateStreamPosition());
        // "true" is the argument the app passes to window.onCast after a successful start.
        assertEquals("true", lastCall(activity, "onCast"));

        // With a session already running, the new stream must load on the same RemoteMediaClient,
        // so the same client object is checked again.
        bridge.videoCastPlay("https://cdn.example/live/two.m3u8", "Channel Two", "Film", 0);
        assertMedia(client, "https://cdn.example/live/two.m3u8", "Channel Two", "Film");

        // Stopping ends the session and clears the client's media, after which isVideoCasting
        // reports false.
        bridge.videoCastStop();
        assertNull(sessions().getCurrentCastSession());
        assertNull(client.getMediaInfo());
        assertFalse(bridge.isVideoCasting());
    }

    /**
     * Every cast load must be HLS (application/x-mpegURL) of live stream type, with the channel as
     * title and the programme as subtitle.
     */
    private static void assertMedia(RemoteMediaClient client, String url, String channel, String programme) {
        MediaInfo media = client.getMediaInfo();
        assertEquals(url, media.getContentId());
        assertEquals("application/x-mpegURL", media.getContentType());
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, media.getStreamType());
        assertEquals(channel, media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals(programme, media.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
    }

    @Test
    public void selectOfUnknownIdDoesNothing() throws Exception {
        MainActivity activity = launch().get();
        search(activity);
        // The last evaluated script is captured by reference; assertSame afterwards proves no
        // script at all was evaluated for an unknown id, not even an onCast call.
        String before = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        bridge(activity).videoCastSelect("no-such-route", "https://cdn.example/live/one.m3u8", "Channel One", "News");
        assertNull(sessions().getCurrentCastSession());
        // The selected route must stay the default one, so nothing was routed away from the
        // device.
        assertTrue(MediaRouter.getInstance(activity).getSelectedRoute().isDefault());
        assertSame(before, shadowOf(webView(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void selectOfReceiverSwitchedOffAfterSearchFails() throws Exception {
        MainActivity activity = launch().get();
        JSONObject found = search(activity);
        // The id was valid when the search ran; switching the receiver off afterwards must make
        // the selection fail, which reaches the page as onCast(false) and leaves no session.
        receivers().switchOff("Bedroom TV");
        bridge(activity).videoCastSelect(found.getString("Bedroom TV"), "https://cdn.example/live/one.m3u8", "Channel One", "News");
        assertEquals("false", lastCall(activity, "onCast"));
        assertNull(sessions().getCurrentCastSession());
    }

    @Test
    public void castStopOnTvDoesNothing() {
        // In TV mode videoCastStop must return without finishing the activity.
        MainActivity activity = launchOnTv().get();
        bridge(activity).videoCastStop();
        assertFalse(activity.isFinishing());
    }
}
