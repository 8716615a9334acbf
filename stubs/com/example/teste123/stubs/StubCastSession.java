/*
 * Stand-in for a CastSession of Google Play services' Cast module: a plain subclass of the real
 * class whose RemoteMediaClient talks to the receiver the session was started to.
 */
package com.example.teste123.stubs;

import android.content.Context;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;

public class StubCastSession extends CastSession {

    final CastReceivers.Receiver receiver;
    private final RemoteMediaClient client;

    StubCastSession(Context context, String category, String sessionId, CastOptions options,
            CastReceivers.Receiver receiver) {
        super(context, category, sessionId, options, null, null);
        this.receiver = receiver;
        this.client = new Client(receiver);
    }

    @Override
    public RemoteMediaClient getRemoteMediaClient() {
        return client;
    }

    /** Stand-in for the RemoteMediaClient: load hands the media to the receiver, the getters read it back. */
    static class Client extends RemoteMediaClient {

        private final CastReceivers.Receiver receiver;

        Client(CastReceivers.Receiver receiver) {
            super(new com.google.android.gms.cast.internal.zzar(null));
            this.receiver = receiver;
        }

        @Override
        public PendingResult<MediaChannelResult> load(MediaInfo mediaInfo, MediaLoadOptions options) {
            receiver.load(mediaInfo, options.getPlayPosition(), options.getAutoplay());
            return null;
        }

        @Override
        public MediaInfo getMediaInfo() {
            return receiver.media;
        }

        @Override
        public long getApproximateStreamPosition() {
            return receiver.position;
        }

        @Override
        public boolean isPlaying() {
            return receiver.playing;
        }
    }
}
