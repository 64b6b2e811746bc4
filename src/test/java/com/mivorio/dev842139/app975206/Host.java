package com.mivorio.dev842139.app975206;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * The part of Android that Robolectric leaves to the test: the app's services are created, bound
 * with their own binders, and handed the intents the app starts them with.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    Host() {
        bindable(AudioService.class, "com.mivorio.dev842139.app975206.audio.action.START");
        bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
    }

    private void bindable(Class<? extends Service> cls, String action) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls),
                new ComponentName(app, cls), service(cls).onBind(null));
    }

    /** The one instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls.getName());
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls.getName(), service);
        }
        return (T) service;
    }

    /** Delivers started intents and runs the main thread until nothing has happened for a while. */
    void settle() throws Exception {
        int quiet = 0;
        for (int round = 0; round < 500 && quiet < 10; round++) {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            }
            if (!ShadowLooper.shadowMainLooper().isIdle()) {
                busy = true;
                ShadowLooper.idleMainLooper();
            }
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }
}
