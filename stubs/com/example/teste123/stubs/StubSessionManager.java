/*
 * Stand-in for the SessionManager that Google Play services' Cast module runs on a device: a plain
 * subclass of the real class, overriding only what MainActivity calls. Selecting a receiver's
 * route starts a session to it; ending one stops the receiver and puts MediaRouter back on the
 * device.
 */
package com.example.teste123.stubs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

public class StubSessionManager extends SessionManager {

    private final Context context;
    private final CastOptions options;
    private final List<SessionManagerListener<Session>> listeners = new ArrayList<>();
    private StubCastSession current;

    StubSessionManager(Context context, CastOptions options) {
        super(null, context);
        this.context = context;
        this.options = options;
    }

    @Override
    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.remove(listener);
    }

    @Override
    public CastSession getCurrentCastSession() {
        return current;
    }

    /** Called when the receiver's route is selected. */
    void start(CastReceivers.Receiver receiver) {
        String id = UUID.randomUUID().toString();
        StubCastSession session = new StubCastSession(context,
                CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId()), id, options, receiver);
        tell(listener -> listener.onSessionStarting(session));
        if (!receiver.on) {
            // A start to a switched-off receiver always reports NETWORK_ERROR in this stub,
            // whereas the real SessionManager passes on the error code of the failed connection.
            tell(listener -> listener.onSessionStartFailed(session, CastStatusCodes.NETWORK_ERROR));
            // after MediaRouter has finished selecting the route
            new Handler(Looper.getMainLooper()).post(this::backToDevice);
            return;
        }
        current = session;
        tell(listener -> listener.onSessionStarted(session, id));
    }

    @Override
    public void endCurrentSession(boolean stopCasting) {
        StubCastSession session = current;
        if (session == null) {
            return;
        }
        tell(listener -> listener.onSessionEnding(session));
        if (stopCasting) {
            session.receiver.stop();
        }
        current = null;
        // Every end is reported with SUCCESS in this stub, whereas the real SessionManager gives
        // the code of whatever ended the session.
        tell(listener -> listener.onSessionEnded(session, CastStatusCodes.SUCCESS));
        backToDevice();
    }

    private void tell(Consumer<SessionManagerListener<Session>> event) {
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
            event.accept(listener);
        }
    }

    private void backToDevice() {
        MediaRouter.getInstance(context).getDefaultRoute().select();
    }
}
