/*
 * Stand-in for Google Play services' Cast module (a Robolectric shadow of the real CastContext):
 * on a device Play services builds CastContext; Robolectric has no Play services, so the real
 * getSharedInstance throws. This does what Play services does at that point: it loads the
 * OptionsProvider named by the app's manifest meta-data, hands out one CastContext, and adds the
 * receivers on the network (CastReceivers) to MediaRouter as Play services' route provider does.
 */
package com.example.teste123.stubs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionManager;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = CastContext.class, isInAndroidSdk = false)
public class ShadowCastContext {

    private static CastContext instance;
    private static Context instanceApp;
    private StubSessionManager sessionManager;

    @Implementation
    protected void __constructor__(Context context, CastOptions options, List providers,
            com.google.android.gms.internal.cast.zzbx router, com.google.android.gms.cast.internal.zzn client) {
    }

    @Implementation
    protected static synchronized CastContext getSharedInstance(Context context) {
        Context app = context.getApplicationContext();
        // one instance a process; under Robolectric each test has a new application
        if (instanceApp != app) {
            CastOptions options;
            try {
                Bundle meta = app.getPackageManager()
                        .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
                String name = meta == null ? null : meta.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY);
                if (name == null) {
                    throw new IllegalStateException("no OptionsProvider in the manifest's meta-data "
                            + CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY);
                }
                OptionsProvider provider = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
                options = provider.getCastOptions(app);
            } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("cannot load the OptionsProvider", e);
            }
            CastContext castContext = Shadow.newInstance(CastContext.class,
                    new Class<?>[] {Context.class, CastOptions.class, List.class,
                            com.google.android.gms.internal.cast.zzbx.class, com.google.android.gms.cast.internal.zzn.class},
                    new Object[] {app, options, null, null, null});
            ShadowCastContext shadow = Shadow.extract(castContext);
            shadow.sessionManager = new StubSessionManager(app, options);
            // a new process has a new MediaRouter: drop the one left by an earlier application
            ReflectionHelpers.setStaticField(MediaRouter.class, "sGlobal", null);
            MediaRouter.getInstance(app).addProvider(new CastReceivers(app, options, shadow.sessionManager));
            instance = castContext;
            instanceApp = app;
        }
        return instance;
    }

    @Implementation
    protected SessionManager getSessionManager() {
        return sessionManager;
    }
}
