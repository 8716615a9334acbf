/*
 * Robolectric tests of the Bridge's local player calls against HLS playlists served by an
 * in-process HTTP server on a loopback port. setUp registers fake AVC and AAC decoders with the
 * shadow codec list. It then maps request paths to a three-segment VOD playlist, a multivariant
 * playlist with audio and subtitle renditions, and their segments, starts the server and launches
 * the activity. tearDown releases the player and stops the server. Playback loads on real threads,
 * so await alternates fake looper steps with real sleeps until a condition holds, and
 * options/option filter the JSON from videoTracksInfo.
 */
package com.example.teste123;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import static com.example.teste123.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Bridge's player calls on a real HLS stream served from 127.0.0.1, with fake decoders standing in for the device's. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Three 4.0 s entries that all point at seg.ts, separated by discontinuities, so the stream
     * lasts 12000 ms, the duration the seek test expects.
     */
    private static final String VOD = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-PLAYLIST-TYPE:VOD\n"
            + "#EXTINF:4.0,\nseg.ts\n#EXT-X-DISCONTINUITY\n#EXTINF:4.0,\nseg.ts\n#EXT-X-DISCONTINUITY\n#EXTINF:4.0,\nseg.ts\n#EXT-X-ENDLIST\n";
    /**
     * Two audio renditions (pt default, en not) and one subtitle rendition, plus two video
     * variants at 200000 and 400000 bps; the track test expects both variants as quality options
     * in that order.
     */
    private static final String MULTIVARIANT = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Portugues\",LANGUAGE=\"pt\",DEFAULT=YES,AUTOSELECT=YES,URI=\"aud_pt.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=NO,AUTOSELECT=YES,URI=\"aud_en.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",NAME=\"Portugues\",LANGUAGE=\"pt\",DEFAULT=YES,AUTOSELECT=YES,URI=\"sub.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=200000,RESOLUTION=64x36,CODECS=\"avc1.42c00a,mp4a.40.2\",AUDIO=\"aud\",SUBTITLES=\"sub\"\nlow.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=128x72,CODECS=\"avc1.42c00a,mp4a.40.2\",AUDIO=\"aud\",SUBTITLES=\"sub\"\nhigh.m3u8\n";

    private HttpServer server;
    private String base;
    private ActivityController<MainActivity> controller;
    private MainActivity.JavaScriptInterface bridge;

    @Before
    public void setUp() throws Exception {
        // Clearing the decoder cache makes media3 query the codec list again, so it sees the
        // decoders added below rather than results cached earlier.
        MediaCodecUtil.clearDecoderInfoCache();
        MediaCodecInfo.CodecProfileLevel baseline = new MediaCodecInfo.CodecProfileLevel();
        baseline.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        // Baseline profile at a high level, so the fake decoder is reported as able to take the
        // AVC video used here.
        baseline.level = MediaCodecInfo.CodecProfileLevel.AVCLevel62;
        addDecoder("fake.avc", MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 128, 72))
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {baseline})
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}),
                (in, out) -> out.put(in));
        addDecoder("fake.aac", MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1)), (in, out) -> {
            // The audio codec consumes the whole input buffer and writes 2048 zero bytes every
            // time, so the audio renderer always has output to advance on.
            in.position(in.limit());
            out.put(new byte[2048]);
        });

        Map<String, byte[]> files = new HashMap<>();
        files.put("/seg.ts", resource("seg.ts"));
        files.put("/aud.ts", resource("aud.ts"));
        // The same VOD body is served under four paths, so tests can switch between streams and
        // both variants of the multivariant playlist resolve.
        for (String name : new String[] {"/vod.m3u8", "/other.m3u8", "/low.m3u8", "/high.m3u8"}) {
            files.put(name, VOD.getBytes());
        }
        // Both audio playlists reuse the VOD timeline but point at aud.ts.
        files.put("/aud_pt.m3u8", VOD.replace("seg.ts", "aud.ts").getBytes());
        files.put("/aud_en.m3u8", VOD.replace("seg.ts", "aud.ts").getBytes());
        // A single 12 s subtitle segment covers the whole 12000 ms stream.
        files.put("/sub.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:12\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:12.0,\nsub.vtt\n#EXT-X-ENDLIST\n").getBytes());
        files.put("/sub.vtt", "WEBVTT\n\n00:00:00.000 --> 00:00:03.000\nola\n".getBytes());
        files.put("/main.m3u8", MULTIVARIANT.getBytes());
        // Binding to port 0 lets the system choose a free port; base is then built from the bound
        // port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // An unknown path gets 404 with length -1, meaning no body; playerErrorReachesThePage
            // relies on this.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        controller = launch();
        bridge = bridge(controller.get());
    }

    private static void addDecoder(String name, MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities,
            ShadowMediaCodec.CodecConfig.Codec codec) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities.build()).build());
        // Robolectric's codec config takes input and output buffer sizes, here 100_000 bytes each,
        // and the function that turns input into output.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, codec));
    }

    private static byte[] resource(String name) throws Exception {
        // Segments are read from test resources under /hls.
        try (InputStream in = PlayerTest.class.getResourceAsStream("/hls/" + name)) {
            return in.readAllBytes();
        }
    }

    @After
    public void tearDown() {
        // Skips the release when setUp failed before the activity was launched.
        if (controller != null) {
            player().release();
        }
        // Lets main-looper work queued by the release run before the server goes away.
        idle(100);
        server.stop(0);
    }

    private Player player() {
        return Harness.player(controller.get());
    }

    /** Runs the main looper until the condition holds, for at most 10 s of real time. */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The limit is in real time because loading happens on real threads; each round advances
        // fake time by 100 ms, then sleeps 10 ms of real time.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            idle(100);
            Thread.sleep(10);
        }
    }

    /** The options of videoTracksInfo of one type. */
    private JSONArray options(String type) {
        JSONArray found = new JSONArray();
        try {
            // A reply without an "options" array counts as empty instead of failing.
            JSONArray options = new JSONObject(bridge.videoTracksInfo()).optJSONArray("options");
            for (int i = 0; options != null && i < options.length(); i++) {
                if (options.getJSONObject(i).getString("type").equals(type)) {
                    found.put(options.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return found;
    }

    private JSONObject option(String type, String value) {
        JSONArray options = options(type);
        for (int i = 0; i < options.length(); i++) {
            // Returns the first option of the type whose value matches, or null when none does.
            if (options.optJSONObject(i).optString("value").equals(value)) {
                return options.optJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void videoPlayPlaysSeeksAndSwitches() throws Exception {
        bridge.videoPlay(base + "vod.m3u8", 0);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.player_view).getVisibility());
        // One quality option shows the single video variant of vod.m3u8 was decoded and listed.
        await("playing with the video decoded", () -> bridge.isVideoPlaying() && options("quality").length() == 1);
        long start = bridge.videoCurrentPosition();
        // The position must grow by at least 1000 ms, proving playback advances and has not only
        // started.
        await("position grows", () -> bridge.videoCurrentPosition() >= start + 1000);

        // The second stream is asked to start at 5000 ms, so the position once it plays must be at
        // least that.
        bridge.videoPlay(base + "other.m3u8", 5000);
        await("playing the second stream", () -> bridge.isVideoPlaying()
                && player().getCurrentMediaItem().localConfiguration.uri.toString().equals(base + "other.m3u8"));
        assertTrue(bridge.videoCurrentPosition() >= 5000);
    }

    @Test
    public void pauseResumeStop() throws Exception {
        bridge.videoPlay(base + "vod.m3u8", 0);
        await("playing", bridge::isVideoPlaying);
        bridge.videoPause();
        assertFalse(bridge.isVideoPlaying());
        bridge.videoResume();
        await("playing again", bridge::isVideoPlaying);
        bridge.videoStop();
        assertFalse(bridge.isVideoPlaying());
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
    }

    @Test
    public void videoGoToSeeksRelativelyWithinTheContent() throws Exception {
        bridge.videoPlay(base + "vod.m3u8", 0);
        await("duration known", () -> bridge.isVideoPlaying() && bridge.videoDuration() > 0);
        // 12000 ms is the sum of the three 4.0 s entries.
        assertEquals(12000, bridge.videoDuration());
        bridge.videoPause();
        long at = bridge.videoCurrentPosition();

        // videoGoTo moves by seconds from the current position and replies with min, cur and max
        // in ms; for example, paused at 1500, videoGoTo(2) gives cur 3500. A jump of -45 clamps to
        // 0, and one of 600 clamps to the 12000 ms duration.
        JSONObject forward = new JSONObject(bridge.videoGoTo(2));
        assertEquals(0, forward.getLong("min"));
        assertEquals(at + 2000, forward.getLong("cur"));
        assertEquals(12000, forward.getLong("max"));
        assertEquals(at + 2000, bridge.videoCurrentPosition());
        assertEquals(0, new JSONObject(bridge.videoGoTo(-45)).getLong("cur"));
        assertEquals(0, bridge.videoCurrentPosition());
        assertEquals(12000, new JSONObject(bridge.videoGoTo(600)).getLong("cur"));
        // Only a lower bound is checked for the player's actual position after the jump to the
        // end.
        assertTrue(bridge.videoCurrentPosition() >= 11000);

        bridge.videoPlay(base + "other.m3u8", 0);
        // the new playlist is not loaded yet, so its duration is unknown
        assertEquals(3000, new JSONObject(bridge.videoGoTo(3)).getLong("cur"));
        await("playing the new stream", bridge::isVideoPlaying);
        assertTrue(bridge.videoCurrentPosition() >= 3000);
    }

    @Test
    public void tracksAreListedForcedAndBackToAutomatic() throws Exception {
        bridge.videoPlay(base + "main.m3u8", 0);
        await("tracks listed", () -> bridge.isVideoPlaying() && options("quality").length() == 2 && option("audio", "en") != null);
        JSONArray quality = options("quality");
        // Each value is the bandwidth, followed by the width and height, with the options in
        // ascending bandwidth.
        assertEquals("200000|64|36", quality.getJSONObject(0).getString("value") + "|"
                + quality.getJSONObject(0).getString("width") + "|" + quality.getJSONObject(0).getString("height"));
        assertEquals("400000|128|72", quality.getJSONObject(1).getString("value") + "|"
                + quality.getJSONObject(1).getString("width") + "|" + quality.getJSONObject(1).getString("height"));
        // pt is the DEFAULT=YES rendition, so it is the active audio at start.
        assertTrue(option("audio", "pt").getBoolean("active"));
        assertFalse(option("audio", "en").getBoolean("active"));
        assertNotNull(option("legend", "pt"));

        JSONObject en = option("audio", "en");
        // The last argument true forces the chosen track; false hands the choice back to automatic
        // selection, which picks pt again.
        bridge.videoTrackChange(en.getInt("group"), en.getInt("index"), true);
        await("en active", () -> bridge.isVideoPlaying() && option("audio", "en").optBoolean("active"));
        bridge.videoTrackChange(en.getInt("group"), en.getInt("index"), false);
        await("pt active again", () -> bridge.isVideoPlaying() && option("audio", "pt").optBoolean("active"));
        String before = bridge.videoTracksInfo();
        // An out-of-range group must change nothing; idling 500 ms gives any change time to appear
        // before the comparison.
        bridge.videoTrackChange(99, 0, true);
        idle(500);
        assertEquals(before, bridge.videoTracksInfo());
    }

    @Test
    public void playerErrorReachesThePage() throws Exception {
        // missing.m3u8 is not in the file map, so the server answers 404, and the page's message
        // must contain "|" and that status code.
        bridge.videoPlay(base + "missing.m3u8", 0);
        // String.valueOf keeps the check from failing on a null script before anything has been
        // evaluated.
        await("onVideoError", () -> String.valueOf(shadowOf(webView(controller.get()))
                .getLastEvaluatedJavascript()).contains("onVideoError"));
        String message = lastCall(controller.get(), "onVideoError");
        assertTrue(message, message.contains("|") && message.contains("404"));
    }

    @Test
    public void backgroundStopsAndResumesPlayback() throws Exception {
        // Pausing and resuming with nothing loaded must leave the player idle.
        controller.pause();
        controller.resume();
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());

        bridge.videoPlay(base + "vod.m3u8", 0);
        await("playing", bridge::isVideoPlaying);
        controller.pause();
        // Going to the background stops playback, and resuming must start it again without another
        // videoPlay.
        assertFalse(bridge.isVideoPlaying());
        controller.resume();
        await("playing after resume", bridge::isVideoPlaying);
    }
}
