/*
 * Stand-in for the Cast receivers on the network ("Living Room TV" and "Bedroom TV") and for the
 * route provider through which Google Play services' Cast module publishes them to MediaRouter.
 * While discovery is requested, the receivers that are switched on are published as remote
 * playback routes in the Cast category of the app's receiver id; selecting one starts a session.
 */
package com.example.teste123.stubs;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastOptions;

import java.util.Arrays;
import java.util.List;

public class CastReceivers extends MediaRouteProvider {

    /** One receiver: it holds what it was last sent. */
    static class Receiver {
        final String id;
        final String name;
        boolean on = true;
        MediaInfo media;
        long position;
        boolean playing;

        Receiver(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void load(MediaInfo media, long position, boolean autoplay) {
            this.media = media;
            this.position = position;
            this.playing = autoplay;
        }

        void stop() {
            load(null, 0, false);
        }
    }

    private final List<Receiver> receivers = Arrays.asList(
            new Receiver("living-room", "Living Room TV"), new Receiver("bedroom", "Bedroom TV"));
    private final IntentFilter filter = new IntentFilter();
    private final StubSessionManager sessions;

    CastReceivers(Context context, CastOptions options, StubSessionManager sessions) {
        super(context);
        this.sessions = sessions;
        filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        filter.addCategory(CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId()));
    }

    /** Like pulling the receiver's plug: the next discovery misses it and a session to it fails. */
    public void switchOff(String name) {
        for (Receiver receiver : receivers) {
            if (receiver.name.equals(name)) {
                receiver.on = false;
            }
        }
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        if (request == null) {
            return;
        }
        MediaRouteProviderDescriptor.Builder descriptor = new MediaRouteProviderDescriptor.Builder();
        for (Receiver receiver : receivers) {
            if (receiver.on) {
                descriptor.addRoute(new MediaRouteDescriptor.Builder(receiver.id, receiver.name)
                        .addControlFilter(filter)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                        .build());
            }
        }
        setDescriptor(descriptor.build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        for (Receiver receiver : receivers) {
            if (receiver.id.equals(routeId)) {
                return new RouteController() {
                    @Override
                    public void onSelect() {
                        sessions.start(receiver);
                    }
                };
            }
        }
        return null;
    }
}
