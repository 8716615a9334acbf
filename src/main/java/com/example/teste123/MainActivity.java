/*
 * Hosts a web page in a transparent WebView layered over a Media3 ExoPlayer view, and lets the
 * page drive playback, track choice, video sizing, window flags and Google Cast through a
 * JavaScript object exposed as "Bridge". Events flow back the other way: the activity runs guarded
 * scripts such as window.onVideoError, window.onCast and window.aftervideoCastSearch, and each
 * runs only if the page defines that function. Bridge methods arrive on a WebView background
 * thread, so each one posts its work with runOnUiThread. Getters that return a value block on a
 * CountDownLatch until the UI thread has filled a shared result field. Casting needs a fixed
 * order: videoCastSearch collects routes for five seconds, then videoCastSelect picks one and
 * registers the session listener, then onSessionStarted loads the stored stream on the receiver.
 */
package com.example.teste123;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaRouter.RouteInfo;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state shared by the lifecycle callbacks, the player listener, the WebView client, the
 * cast callbacks and the bridge. The bridge writes myVideo, myChannel and myPgm, and these are
 * read again later when a cast session starts or changes content.
 */
public class MainActivity extends AppCompatActivity  {


    /**
     * Used as the log tag for every Log.d call in this class.
     */
    private final String AppName = "MEDIA PLAYER";
    /**
     * Page loaded at startup and by tryReload. Its scheme, host and port also decide in isAppPage
     * which main-frame navigations stay inside the WebView.
     */
    private final String mainURL = "https://media.example/Customers/app/v2/index.html?logo=https://media.example/Customers/brand/logov2.png&customer_id=YOUR_CUSTOMER_ID";
    private PlayerView playerView;
    private ExoPlayer player;
    private Activity activity;
    private WebView webView;
    private CastContext mcastContext;
    private CastSession mcastSession;
    /**
     * Resize mode chosen through videoSize; onCreateAfter resets it to fit.
     */
    private int mySize = AspectRatioFrameLayout.RESIZE_MODE_FIT;
    /**
     * Last stream URL given by videoPlay, videoCastPlay or videoCastSelect. startCastSession loads
     * it on the receiver, so it must be set before a session starts.
     */
    private String myVideo = "";
    /**
     * Channel and program text that buildMediaInfo puts into the cast title and subtitle. Only
     * videoCastPlay and videoCastSelect set them.
     */
    private String myChannel = "";
    private String myPgm = "";
    private MediaRouteSelector selector;
    private MediaRouter router;
    private MediaRouter.Callback callback;
    /**
     * Cast routes found by the current search, with no two sharing an id. videoCastSearch clears
     * the list, and videoCastSelect looks ids up in it.
     */
    private List<RouteInfo> routes = new ArrayList<RouteInfo>();
    private SessionManager sessionManager;
    /**
     * Route that cast() selects. updateRoutes points it at each newly added route, and
     * videoCastSelect then overwrites it with the route the page chose.
     */
    private RouteInfo myRoute;
    /**
     * Settings.Secure.ANDROID_ID, handed to the page by getDeviceID. It stays the empty string if
     * the lookup threw.
     */
    private String myDeviceID = "";
    /**
     * JSON description of the current tracks, rebuilt on each onTracksChanged and returned as-is
     * by videoTracksInfo. It is the empty string until the first track change.
     */
    private String js_info = "";
    private ConstraintLayout mConstraintLayout;
    private String mac_address = "";
    private WindowInsetsControllerCompat windowInsetsController;
    /**
     * Set only when onPause stopped a video that was actually playing, so onResume restarts
     * playback just in that case and clears the flag again.
     */
    private boolean isPlaying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Log.d(AppName,"onCreate:  INICIO");

        // This insets controller is reused by updateSystemBarsVisibility here and on every
        // configuration change.
        windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());

        // With this behavior, hidden system bars reappear briefly after a swipe from the screen
        // edge and then hide again, so landscape stays immersive.
        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        updateSystemBarsVisibility();


        Log.d(AppName,"onCreate");


        // All setup, including the player, the WebView bridge and Cast, runs on every creation,
        // also when the system restores the activity from saved state.
        {

            activity = this;
            // The back callback is created enabled and is never disabled, so the back key never
            // finishes the activity by itself. The page's window.onBackKeyDown decides what
            // happens, and if the page defines none, nothing happens.
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    runOnUiThread(()->{
                        Log.d(AppName, "Enviando onBackPressed para o webview");
                        webView.evaluateJavascript("if(typeof window.onBackKeyDown == \"function\"){window.onBackKeyDown()}", result ->{
                            Log.d(AppName, "onBackKeyDown: "+result);
                        });
                    });
                }
            });


            try {
                // The null and non-null branches log the same text. Any exception leaves
                // myDeviceID at its initial empty string.
                myDeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                if(myDeviceID != null){
                    Log.d(AppName, "deviceID: " + myDeviceID);
                }else{
                    Log.d(AppName, "deviceID: "+myDeviceID);
                }
            } catch (Exception e){
                Log.d(AppName,"Exception getting deviceID: "+e);
            }


            mConstraintLayout = findViewById(R.id.ConstraintLayout);

            // Keeps the screen on for as long as this window is shown, because video can play for
            // a long time without any touch input.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));


            playerView = findViewById(R.id.player_view);

            webView = findViewById(R.id.webview);
            // Gives the WebView input focus so key events, such as the D-pad on a TV, go to the
            // page.
            webView.requestFocus();
            // fully transparent white, so the player below the page stays visible
            webView.setBackgroundColor(0x00FFFFFF);
            WebSettings mSetting = webView.getSettings();
            // The page needs DOM storage and JavaScript. Only the methods marked
            // @JavascriptInterface in the bridge object are callable from the page as
            // window.Bridge.
            mSetting.setDomStorageEnabled(true);
            mSetting.setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new JavaScriptInterface(), "Bridge");
            // Replaces the whole default user agent with a fixed string, so the server sees that
            // string instead of the device's own.
            webView.getSettings().setUserAgentString("user-agent-string WebView");
            webView.setWebViewClient(new CustomWebViewClient());
            webView.loadUrl(mainURL);


            // The player view starts hidden and without Media3's built-in controls. The page draws
            // all controls, and videoPlay or videoShow make the view visible.
            playerView.setVisibility(View.INVISIBLE);
            playerView.setUseController(false);

            player = new ExoPlayer.Builder(activity).build();
            player.addListener(new Player.Listener() {
                @Override
                public void onPlayerError(PlaybackException err){

                    // Joins the error message and its cause's message with "|". A missing cause
                    // yields the text "null" after the bar. JSONObject.quote turns the text into a
                    // JavaScript string literal, so quotes inside a message cannot break the
                    // injected script.
                    Throwable cause = err.getCause();
                    String erro = err.getMessage() + "|" + (cause == null ? null : cause.getMessage());
                    Log.d(AppName,"ERRO "+erro);
                    Log.d(AppName, "Enviando onVideoError para o webview");
                    Log.d(AppName, "if(typeof window.onVideoError == \"function\"){window.onVideoError("+JSONObject.quote(erro)+")}");
                    webView.evaluateJavascript("if(typeof window.onVideoError == \"function\"){window.onVideoError("+JSONObject.quote(erro)+")}", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            Log.d(AppName, "onVideoError: "+s);
                        }
                    });

                }
                @Override
                public void onTimelineChanged(Timeline timeline, int reason) {
                    Log.d(AppName,"onTimelineChanged: "+reason);
                }
                @Override
                public void onIsLoadingChanged(boolean isLoading) {
                    Log.d(AppName,"onIsLoadingChanged: "+isLoading);
                }

                @Override
                public void onTracksChanged(Tracks tracks) {
                    // Builds {"options":[...]} with one entry per track in each supported audio,
                    // video or text group. append creates the array on its first call, so when
                    // there are no such tracks the result is just "{}".
                    JSONObject jsonObject = new JSONObject();

                    for (int i = 0; i < tracks.getGroups().size(); i++) {
                        if(tracks.getGroups().get(i).isSupported()) {
                            // These values are reset for each group. w and h stay "" for audio and
                            // text tracks.
                            boolean selected = false;
                            String type = "";
                            String group = "";
                            String w = "";
                            String h = "";
                            int groupType = tracks.getGroups().get(i).getType();

                            for (int g = 0; g < tracks.getGroups().get(i).length; g++) {

                                selected = tracks.getGroups().get(i).isTrackSelected(g);
                                if(groupType == C.TRACK_TYPE_AUDIO){
                                    // For audio, the value is the format's language tag. If that
                                    // tag is null, JSONObject.put removes the key, so the entry
                                    // then has no "value" field.
                                    group = tracks.getGroups().get(i).getTrackFormat(g).language;
                                    type = "audio";
                                }
                                if(groupType == C.TRACK_TYPE_VIDEO){
                                    // For video, the value is the bitrate in bits per second,
                                    // written as a string. An unknown bitrate or size comes out as
                                    // "-1" (Format.NO_VALUE).
                                    group = String.valueOf(tracks.getGroups().get(i).getTrackFormat(g).bitrate);
                                    w = String.valueOf(tracks.getGroups().get(i).getTrackFormat(g).width);
                                    h = String.valueOf(tracks.getGroups().get(i).getTrackFormat(g).height);
                                    type = "quality";
                                }
                                if(groupType == C.TRACK_TYPE_TEXT){
                                    group = tracks.getGroups().get(i).getTrackFormat(g).language;
                                    type = "legend";
                                }
                                // C.TRACK_TYPE_AUDIO, VIDEO and TEXT are 1, 2 and 3, so this range
                                // check keeps exactly those three types. Metadata and other group
                                // types are skipped.
                                if(groupType >= C.TRACK_TYPE_AUDIO && groupType <= C.TRACK_TYPE_TEXT) {
                                    JSONObject jsonObject2 = new JSONObject();
                                    try {
                                        // The page passes "group" and "index" back to
                                        // videoTrackChange. They stay meaningful only while the
                                        // player's current Tracks are unchanged.
                                        jsonObject2.put("group",i);
                                        jsonObject2.put("index", g);
                                        jsonObject2.put("type", type);
                                        jsonObject2.put("value", group);
                                        jsonObject2.put("width",w);
                                        jsonObject2.put("height",h);
                                        jsonObject2.put("active", selected);
                                        jsonObject.append("options", jsonObject2);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    Log.d(AppName, "-------------------> " + groupType + "|" + selected + "|" + tracks.getGroups().get(i).getTrackFormat(g).bitrate + "|" + tracks.getGroups().get(i).getTrackFormat(g).language);

                                }
                            }
                        }

                    }
                    // The whole snapshot is replaced each time, never merged, so options from
                    // earlier media disappear.
                    js_info = jsonObject.toString();

                    Log.d(AppName, jsonObject.toString());
                }

            });

            // Resets mySize to fit. It does not touch playerView itself.
            onCreateAfter();

            playerView.setPlayer(player);

            // Cast is prepared only when the device is not in TV mode, so on a TV sessionManager
            // stays null. Ending with stopCasting true makes the app start with no receiver still
            // playing an earlier stream.
            if (isRunningOnTV(this) != true) {
                Log.d(AppName, "Prepare CAST variables");
                mcastContext = CastContext.getSharedInstance(activity);
                if(mcastContext == null){
                    Log.d(AppName,"nulo mcastContext");
                }
                sessionManager = mcastContext.getSessionManager();
                if(sessionManager == null){
                    Log.d(AppName,"nulo sessionManager");
                }else{
                    Log.d(AppName,"fechar sessão anterior");
                    sessionManager.endCurrentSession(true);
                    // Reads the session manager again after ending the old session. Cast calls
                    // later in this class use this field.
                    sessionManager = mcastContext.getSessionManager();
                }
            }

        }
    }

    /**
     * Hides the status and navigation bars in landscape and shows them in portrait or an undefined
     * orientation. It is called at creation and again on each configuration change.
     */
    private void updateSystemBarsVisibility() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        }else if( orientation == Configuration.ORIENTATION_PORTRAIT) {
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars());
        }else{
                windowInsetsController.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // stop() frees the decoder but keeps the media item set by videoPlay. That lets onResume
        // prepare and play the same stream again without the page calling videoPlay.
        if(player.isPlaying()){
            Log.d(AppName,"onPause() -> Stop Video");
            isPlaying = true;
            player.stop();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        if(isPlaying){
            Log.d(AppName,"onResume() -> Start Video");
            isPlaying = false;
            // The view is made visible again even if the page had hidden it with videoShow(false)
            // before the pause.
            playerView.setVisibility(View.VISIBLE);
            player.prepare();
            player.play();
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // After release the player cannot be used again. A new one exists only if onCreate runs
        // again.
        player.release();
        if(sessionManager != null){
            sessionManager.removeSessionManagerListener(sessionManagerListener);
        }
    }



    /**
     * Only resets the stored resize mode. The mode reaches playerView only when videoSize runs.
     */
    public void onCreateAfter(){ mySize = AspectRatioFrameLayout.RESIZE_MODE_FIT; }
    /**
     * Logs page loads and keeps the app's own pages inside the WebView. Other top-level
     * navigations are sent to outside apps, and load errors are reported to the page.
     */
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(AppName,"abrindo pagina "+url);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(AppName,"pagina finalizada "+url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Returning false lets the WebView load the request itself. That happens for every
            // subframe request and for app pages, so only main-frame navigations elsewhere become
            // ACTION_VIEW intents.
            if (!request.isForMainFrame() || isAppPage(uri)) {
                return false;
            }
            Log.d(AppName,"abrindo externamente "+uri);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The application context is not an activity, so startActivity needs
                // FLAG_ACTIVITY_NEW_TASK. If no app can handle the URL, the failure is logged and
                // the navigation is still cancelled by returning true.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            } catch (Exception e) {
                Log.d(AppName,"Exception opening url: "+e);
            }
            return true;
        }

        /**
         * A file URL counts as an app page only under /android_asset/ and without "..". Any other
         * URL must match mainURL's scheme and host (ignoring case) and its port, where both ports
         * are -1 when absent. So the same host on another path matches, while the same host over
         * plain http does not.
         */
        private boolean isAppPage(Uri uri) {
            if (uri == null || uri.getScheme() == null) {
                return false;
            }
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                String path = uri.getPath();
                return path != null && path.startsWith("/android_asset/") && !path.contains("..");
            }
            Uri main = Uri.parse(mainURL);
            return main.getScheme().equalsIgnoreCase(uri.getScheme())
                    && main.getHost() != null
                    && main.getHost().equalsIgnoreCase(uri.getHost())
                    && main.getPort() == uri.getPort();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This fires for failed subresources as well as the main page, and each failure is
            // reported to the page.
            super.onReceivedError(view, request, error);

            String erro = error.getDescription().toString();
            Log.d(AppName, "Enviando onReceivedError(xxx) para o webview");
            webView.evaluateJavascript("if(typeof window.onReceivedError == \"function\"){window.onReceivedError("+JSONObject.quote(erro)+")}", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Log.d(AppName, "onReceivedError: "+s);
                    // The script's result is "false" only when the page's onReceivedError returned
                    // false. If the page has no such function, the if statement yields undefined,
                    // which arrives as "null", and the bundled asset page is not loaded.
                    if("false".equals(s)) {
                        webView.loadUrl("file:///android_asset/index.html");
                    }
                }
            });


        }
    }

    /**
     * Returns true only when the UI mode type is television. A missing UiModeManager gives false.
     */
    private boolean isRunningOnTV(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }


    /**
     * CAST CODE
     */
    private final class MyCallback extends MediaRouter.Callback {
        /**
         * Ignores null routes and the route whose id is "DEFAULT_ROUTE", and adds a route only if
         * its id is not already in routes. Setting i to routes.size() ends the scan at the first
         * duplicate.
         */
        private void updateRoutes(String source, RouteInfo route) {
            if (route != null) {
                if(route.getId().equals("DEFAULT_ROUTE")){
                    return;
                }


                boolean addRoute = true;
                for(int i=0;i<routes.size();i++) {
                    RouteInfo myRouteInfo = routes.get(i);
                    if (myRouteInfo.getId().equals(route.getId())) {
                        addRoute = false;
                        i = routes.size();
                    }
                }
                if(addRoute == true) {
                    myRoute = route;
                    routes.add(route);
                    Log.d(AppName, "ROUTE: " + source+ ": " + route.getName());
                }
            }
        }
        @Override
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
            updateRoutes("onRouteAdded", route);
        }
        /**
         * Routes that disappear during a search stay in the list until the next videoCastSearch
         * clears it.
         */
        @Override
        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }
        @Override
        public void onRouteChanged(MediaRouter router, RouteInfo route) {
            updateRoutes("onRouteChanged", route);
        }
    }

    /**
     * Needs router and myRoute to be non-null, which videoCastSearch and videoCastSelect provide.
     * The result of selecting the route arrives through sessionManagerListener.
     */
    private void cast(){
        Log.d(AppName, "VAI SELECIONAR A ROTA: "+myRoute.getName());
        router.selectRoute(myRoute);
    }

    /**
     * Registered by videoCastSelect and removed in onDestroy. Most callbacks only log. A failed
     * start reports onCast(false) to the page, and a successful start loads the stream on the
     * receiver.
     */
    private final SessionManagerListener<Session> sessionManagerListener = new SessionManagerListener<Session>()
        {
            public void onSessionEnded(Session session, int error){
                Log.d(AppName, "ALEX onSessionEnded: "+error);
            }
            public void onSessionEnding(Session session){
                Log.d(AppName, "ALEX onSessionEnding");
            }

        public void onSessionResumeFailed(Session session, int error){
                Log.d(AppName, "ALEX onSessionResumeFailed: "+error);
        }

        public void onSessionResumed(Session session, boolean success){
                Log.d(AppName, "ALEX onSessionResumed: "+ success);
        }

        public void onSessionResuming(Session session, String id){
                Log.d(AppName, "ALEX onSessionResuming: "+id);
        }

        public void onSessionStartFailed(Session session, int error){
            Log.d(AppName, "ALEX onSessionStartFailed: "+error);
            webView.evaluateJavascript("if(typeof window.onCast == \"function\"){window.onCast(false)}", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Log.d(AppName, "onCast: "+s);
                }
            });
        }


        // Reads the session that has just started, so startCastSession can reach its
        // RemoteMediaClient.
        public void onSessionStarted(Session session, String id){
                Log.d(AppName, "ALEX onSessionStarted: "+ id);
                mcastSession = sessionManager.getCurrentCastSession();
                startCastSession();
            }

        public void onSessionStarting(Session session){
                Log.d(AppName, "ALEX onSessionStarting");
        }

        public void onSessionSuspended(Session session, int reason){
                Log.d(AppName, "ALEX onSessionSuspended");
        }
    };

    /**
     * With a session, it loads myVideo on the receiver with autoplay from position 0 and reports
     * onCast(true) to the page. Without a session it only reports onCast(false).
     */
    private void startCastSession(){
        Log.d(AppName,"startCastSession Start");
        if(mcastSession != null) {
            RemoteMediaClient remoteMediaClient = mcastSession.getRemoteMediaClient();

            MediaLoadOptions mediaLoadOptions = new MediaLoadOptions.Builder()
                    .setAutoplay(true)
                    .setPlayPosition(0)
                    .build();
            remoteMediaClient.load(buildMediaInfo(myVideo), mediaLoadOptions);
            Log.d(AppName,"startCastSession End");

            Log.d(AppName, "Enviando onCast(true) para o webview");
            webView.evaluateJavascript("if(typeof window.onCast == \"function\"){window.onCast(true)}", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Log.d(AppName, "onCast: "+s);
                }
            });

        }else{
            Log.d(AppName,"------------------- CAST IS NULL ----------------");
            Log.d(AppName,"startCastSession");
            Log.d(AppName,"------------------- CAST IS NULL ----------------");
            Log.d(AppName, "Enviando onCast(false) para o webview");
            webView.evaluateJavascript("if(typeof window.onCast == \"function\"){window.onCast(false)}", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Log.d(AppName, "onCast: "+s);
                }
            });
        }
    }

    /**
     * Build the MediaInfo for casting the given HLS live stream,
     * with the current channel as title and program as subtitle.
     * @return MediaInfo
     */
    private MediaInfo buildMediaInfo(String myUrl) {

        // The title and subtitle come from fields the bridge set, not from the URL. The URL
        // becomes the content id, typed as an HLS playlist and marked as a live stream.
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, myChannel);
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, myPgm);
       return new MediaInfo
                    .Builder(myUrl)
                    .setContentType("application/x-mpegURL")
                    .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                    .setMetadata(movieMetadata)
                    .build();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies system bar visibility for the new orientation. The video resize mode is not
        // reapplied here.
        updateSystemBarsVisibility();

        Log.d(AppName, "sam <----- newConfig.keyboardHidden: "+newConfig.keyboardHidden);
    }



    /**
     * Reads the "ro.boot.mac" system property by reflection, because android.os.SystemProperties
     * is not public API. The method is static, so the receiver passed to invoke is ignored. Any
     * failure returns "".
     */
    public String get_MacAddress_FiberHome() {

        try {
            Class c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            String mac = (String) get.invoke(c, "ro.boot.mac");
            Log.d(AppName, "MAC: " + mac);
            return mac;
        } catch (Exception e) {
            Log.d(AppName, "MAC ERROR: " + e);
            return "";
        }

    }

    /**
     * Returns the hardware address of the first interface that is up, is not loopback and has one.
     * Each byte becomes two uppercase hex digits, joined by "-". Negative bytes print unsigned, so
     * the bytes 0x0A and 0xFF give "0A-FF". It returns null when no interface qualifies or an
     * exception occurs.
     */
    public static String get_MacAddress_Infomir(){

        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.isUp() || nif.isLoopback()) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    continue;
                }

                StringBuilder res1 = new StringBuilder();
                for (int i = 0; i < macBytes.length; i++) {
                    res1.append(String.format("%02X%s", macBytes[i], (i < macBytes.length - 1) ? "-" : ""));
                }
                return res1.toString();
            }
        } catch (Exception ignored) {
        }
        return null;
    }







    /**
     * The page calls these methods on a WebView background thread, not the UI thread. That is why
     * each method posts its player and view work with runOnUiThread.
     */
    public class JavaScriptInterface{


        /**
         * Shared result slots. The UI thread writes them and the calling thread reads them after
         * latch.await, so concurrent getters use the same slot.
         */
        Boolean value = false;
        long value_long = 0;

        @JavascriptInterface
        public boolean isVideoPlaying(){
            // The await can complete because the caller is a WebView thread while the UI thread
            // runs the posted task. An interrupt returns whatever value already holds.
            CountDownLatch latch1 = new CountDownLatch(1);
            runOnUiThread(()->{
                value = player.isPlaying();
                Log.d(AppName, "isVideoPlaying(): "+value);
                latch1.countDown();
            });
            try {
                latch1.await();
            } catch (InterruptedException e) {
                if(e.getMessage() != null) {
                    Log.d(AppName, e.getMessage());
                }
            }
            return  value;
        }


        @JavascriptInterface
        public void exitApp(){
            Log.d(AppName, "Exiting Application");
            // Finishes the activity and also removes its task from the recents list.
            finishAndRemoveTask();
        }


        @JavascriptInterface
        public void setBackgroundColor(String color){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and a set of named colors.
                    // The color fills the layout behind the player and the transparent WebView.
                    mConstraintLayout.setBackgroundColor(Color.parseColor(color));
                }
            });
        }

        @JavascriptInterface
        public String videoTracksInfo(){
            // Returns the last snapshot written by onTracksChanged, without touching the player,
            // so no UI-thread hop is needed.
            return js_info;
        }

        @JavascriptInterface
        public void videoTrackChange(int group, int track, boolean enable){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(AppName,"videoTrackChange start: group "+group+" track "+track+" enable "+enable);
                    Tracks tracks = player.getCurrentTracks();
                    try{
                        if(enable){
                            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                                    .setTrackTypeDisabled(tracks.getGroups().get(group).getType(), false)
                                    .setOverrideForType(new TrackSelectionOverride(tracks.getGroups().get(group).getMediaTrackGroup(), track))
                                    .build());
                        }else {
                            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                                    .clearOverrides()
                                    .build());
                        }
                    }catch(Exception e){
                        Log.d(AppName,"videoTrackChange error: "+e.getMessage());
                    }
                    Log.d(AppName,"videoTrackChange end: group "+group+" track "+track+" enable "+enable);
                }
            });
        }
        @JavascriptInterface
        public void tryReload(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reloads the start page, replacing whatever page or fallback asset is
                    // showing.
                    webView.loadUrl(mainURL);
                }
            });
        }

        @JavascriptInterface
        public void setFullScreen(boolean fullscreen){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!fullscreen) {
                        // Adds or clears the legacy window fullscreen flag. The bars shown or
                        // hidden through windowInsetsController are handled separately by
                        // orientation.
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }else{
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                }
            });
        }

        @JavascriptInterface
        public void videoPlay(String myVideo, int start_position){
            runOnUiThread(()->{
                    Log.d(AppName, "videoPlay function");
                    try {
                        // Only a playing video is stopped here. A paused one is simply replaced by
                        // setMediaItem below.
                        if(player.isPlaying() == true){
                            Log.d(AppName, "Closing video (if running): "+myVideo);
                            player.stop();
                            playerView.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e){
                        Log.d(AppName,"Exception 1: "+e);
                    }

                    MainActivity.this.myVideo = myVideo;
                    Log.d(AppName, "Starting video: "+myVideo);

                    try {
                        playerView.setPlayer(player);
                        // The MIME type is forced to M3U8, so every URL is handled as HLS whatever
                        // its extension.
                        MediaItem mediaItem = new MediaItem.Builder()
                                .setUri(Uri.parse(myVideo))
                                .setMimeType(MimeTypes.APPLICATION_M3U8)
                                .build();

                        player.setMediaItem(mediaItem);
                        player.prepare();
                        if(start_position > 0){
                            player.seekTo(start_position);
                        }
                        player.play();
                        playerView.setVisibility(View.VISIBLE);

                    } catch (Exception e){
                        Log.d(AppName,"Exception 2: "+e);
                    }
            });
        }

        @JavascriptInterface
        public void videoSize(String mode){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (mode) {
                        case "FILL":
                            mySize = AspectRatioFrameLayout.RESIZE_MODE_FILL;
                            Log.d(AppName,"RESIZE_MODE_FILL");
                            break;
                        default:
                            mySize = AspectRatioFrameLayout.RESIZE_MODE_FIT;
                            Log.d(AppName,"RESIZE_MODE_FIT");
                            break;
                    }
                    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    }else{
                        playerView.setResizeMode(mySize);
                    }

                }
            });
        }

        @JavascriptInterface
        public long videoCurrentPosition(){
            // Reset first so a call never returns a value left by another getter. The position is
            // in milliseconds.
            value_long = 0;
            CountDownLatch latch = new CountDownLatch(1);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            value_long = player.getCurrentPosition();
                            Log.d(AppName, "Current position video: "+value_long);
                            latch.countDown();
                        } catch (Exception e){
                            Log.d(AppName,"Error: "+e);
                        }
                    }
                });
            try {
                latch.await();
            } catch (InterruptedException e) {
                if(e.getMessage() != null) {
                    Log.d(AppName, e.getMessage());
                }
            }
        return value_long;
        }

        @JavascriptInterface
        public long videoDuration(){
            // getDuration returns C.TIME_UNSET (Long.MIN_VALUE + 1) while the duration is unknown,
            // and the page receives that number unchanged.
            value_long = 0;
            CountDownLatch latch = new CountDownLatch(1);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        value_long = player.getDuration();
                        Log.d(AppName, "Video duration: "+value_long);
                        latch.countDown();
                    } catch (Exception e){
                        Log.d(AppName,"Error: "+e);
                    }
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                if(e.getMessage() != null) {
                    Log.d(AppName, e.getMessage());
                }
            }
            return value_long;
        }

        @JavascriptInterface
        public void openURL(String url, String target){
            runOnUiThread(()->{
                Context ctx = getApplicationContext();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    ctx.startActivity(intent);
                } catch (Exception e) {
                    Log.d(AppName,"Exception opening url: "+e);
                }
            });
        }

        /**
         * Relative seek: seconds is an offset from the current position and may be negative. The
         * target is clamped to [0, content duration], and only to 0 while the duration is unknown
         * (C.TIME_UNSET). Example: at 30000 ms, seconds = -45 gives
         * -15000, clamped to 0. At 30000 ms with a 70000 ms duration, seconds = 60 gives 90000,
         * clamped to 70000. Returns {"min":0,"cur":target,"max":duration} in milliseconds.
         */
        @JavascriptInterface
        public String videoGoTo(long seconds){
            JSONObject jsonObject = new JSONObject();
            CountDownLatch latch1 = new CountDownLatch(1);
            runOnUiThread(()->{
                Log.d(AppName, "Backwarding/Forwarding video: "+seconds+" seconds");
                try {
                    long currentPosition = player.getCurrentPosition();
                    long videoDuration = player.getContentDuration();
                    long miliseconds = (seconds*1000);
                    long go_to = currentPosition + miliseconds;
                    Log.d(AppName,"currentPosition: "+currentPosition);
                    Log.d(AppName,"Duration: "+videoDuration);
                    Log.d(AppName,"miliseconds: "+miliseconds);
                    if(go_to < 0){
                        go_to = 0;
                    }else if(videoDuration != C.TIME_UNSET && go_to > videoDuration){
                        go_to = videoDuration;
                    }
                    Log.d(AppName,"GOTO: "+go_to);
                    jsonObject.put("min", 0);
                    jsonObject.put("cur", go_to);
                    jsonObject.put("max", videoDuration);
                    player.seekTo(go_to);
                    latch1.countDown();
                } catch (Exception e){
                    Log.d(AppName,"Error: "+e);
                }
            });
            try {
                latch1.await();
            } catch (InterruptedException e) {
                if(e.getMessage() != null) {
                    Log.d(AppName, e.getMessage());
                }
            }
            return jsonObject.toString();
        }

        @JavascriptInterface
        public void videoStop(){
            runOnUiThread(()->{
                    Log.d(AppName, "Stopping video");
                    try {
                        player.stop();
                        Log.d(AppName, "Video stoped");
                    } catch (Exception e){
                        Log.d(AppName,"Error: "+e);
                    }
            });
        }

        @JavascriptInterface
        public String getDeviceID() {
            // Returns the ANDROID_ID read in onCreate, or the empty string if that read failed.
            return myDeviceID;
        }

        @JavascriptInterface
        public void videoPause() {
            runOnUiThread(()->{
                Log.d(AppName, "Pausing video");
                    try {
                        player.pause();
                        Log.d(AppName, "Video paused");
                    } catch (Exception e){
                        Log.d(AppName,"Error: "+e);
                    }
            });
        }

        @JavascriptInterface
        public void videoResume() {
            runOnUiThread(()->{
                Log.d(AppName, "Resuming video");
                    try {
                        player.play();
                        Log.d(AppName, "Video resumed");
                    } catch (Exception e){
                        Log.d(AppName,"Error: "+e);
                    }

            });
        }

        @JavascriptInterface
        public void videoCastPlay(String video, String channel, String program, int start_at) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Log.d(AppName, "Video Change");

                    myVideo = video;
                    myChannel = channel;
                    myPgm = program;
                    Log.d(AppName,myVideo+"|"+myChannel+"|"+myPgm);
                    MediaLoadOptions mediaLoadOptions = new MediaLoadOptions.Builder()
                            .setAutoplay(true)
                            .setPlayPosition(0)
                            .build();
                    mcastSession.getRemoteMediaClient().load(buildMediaInfo(myVideo), mediaLoadOptions);
                }
            });
        }

        @JavascriptInterface
        public void videoShow(boolean show) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                        if(show){
                            Log.d(AppName, "Show video");
                            playerView.setVisibility(View.VISIBLE);
                        }else{
                            Log.d(AppName, "Hide video");
                            playerView.setVisibility(View.INVISIBLE);
                        }
                }
            });
        }

        @JavascriptInterface
        public boolean isDeviceTv() {
            CountDownLatch latch = new CountDownLatch(1);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    value = isRunningOnTV(activity);
                    Log.d(AppName, "isDeviceTv: "+value);
                    latch.countDown();
                }
            });
            try{latch.await();}catch (InterruptedException e){}
            return value;
        }

        @JavascriptInterface
        public boolean isVideoCasting() {

            CountDownLatch latch = new CountDownLatch(1);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    router = MediaRouter.getInstance(activity);
                    RouteInfo routeInfo = router.getSelectedRoute();
                    Log.d(AppName, "isVideoCasting -> "+routeInfo.getName());
                    Log.d(AppName, "isBluetooth -> "+routeInfo.isBluetooth());
                    if(routeInfo.isDefault()){
                        Log.d(AppName, "isVideoCasting -> Screen is not casting");
                        value = false;
                    }else if(routeInfo.isBluetooth()){
                        value = false;
                        Log.d(AppName, "isVideoCasting -> Screen is not casting");
                    }else{
                        value = true;
                        Log.d(AppName, "isVideoCasting -> Screen is casting");
                    }
                    Log.d(AppName, "isVideoCasting(): "+value);
                    latch.countDown();
                }
            });
            try{latch.await();}catch (InterruptedException e){}
            return value;
        }

        @JavascriptInterface
        public void videoCastStop() {



            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(sessionManager != null){
                        sessionManager.endCurrentSession(true);
                    }
                }
            });


        }

        @JavascriptInterface
        public void videoCastSearch() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    routes.clear();
                    Log.d(AppName, "Procurar dispositivos");

                    selector = new MediaRouteSelector.Builder()
                            .addControlCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO)
                            .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                            .build();

                    router = MediaRouter.getInstance(activity);

                    callback = new MyCallback();

                    router.addCallback(selector, callback, MediaRouter.CALLBACK_FLAG_FORCE_DISCOVERY);

                    // collect the discovered routes for 5 seconds, then report them to the page
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Log.d(AppName, "Parar de procurar dispositivos");
                            router.removeCallback(callback);


                            JSONObject jsonObject = new JSONObject();
                            try {
                                for(int i=0;i<routes.size();i++) {
                                    RouteInfo route = routes.get(i);
                                    Log.d(AppName, route.getId()+"|"+route.getName());
                                    JSONObject jsonObject2 = new JSONObject();
                                    jsonObject2.put("id", route.getId());
                                    jsonObject2.put("name", route.getName());
                                    jsonObject.append("routes", jsonObject2);
                                }
                                Log.d(AppName, "----------------");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.d(AppName, "xxxxxxxxxx"+jsonObject.toString());


                            Log.d(AppName, "Enviando aftervideoCastSearch para o webview");
                            // The JSON is inserted as a JavaScript object literal, shaped as
                            // {"routes":[{"id":...,"name":...}]}. With no routes found, the page
                            // receives {}.
                            webView.evaluateJavascript("if(typeof window.aftervideoCastSearch == \"function\"){window.aftervideoCastSearch("+jsonObject.toString()+")}", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    Log.d(AppName, "aftervideoCastSearch: "+s);
                                }
                            });


                        }
                    }, 5000);
                }
            });


        }

        @JavascriptInterface
        public void videoCastSelect(String routeID, String url, String channel, String pgm) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(AppName, "videoCastSelect: routeID: "+routeID);
                    myVideo = url;
                    Log.d(AppName, "videoCastSelect: myVideo: "+myVideo);
                    myChannel = channel;
                    myPgm = pgm;
                    RouteInfo route;
                    for (int i=0; i < routes.size(); i++) {
                        route = routes.get(i);

                        Log.d(AppName, "A: "+route.getId());
                        Log.d(AppName, "B: "+routeID);


                        if(routeID.equals(route.getId())){
                            Log.d(AppName, "Selected route: "+route.getId()+"|"+route.getName());

                            myRoute = route;

                            // This runs on the UI thread, so runOnUiThread inside videoStop and
                            // videoShow runs their work immediately, before the route is selected.
                            videoStop();
                            videoShow(false);

                            Log.d(AppName, "VAI INICIAR sessionManagerListener");
                            // The listener must be registered before cast(), otherwise
                            // onSessionStarted would not see the new session and the stream would
                            // never load.
                            sessionManager.addSessionManagerListener(sessionManagerListener);

                            Log.d(AppName, "VAI INICIAR mcastSession");
                            mcastSession = sessionManager.getCurrentCastSession();

                            cast();

                            // Stops the loop after the first route with a matching id.
                            i = routes.size();
                        }
                    }
                }
            });
        }

    }





}
