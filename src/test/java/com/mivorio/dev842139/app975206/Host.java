package com.mivorio.dev842139.app975206;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The part of Android that Robolectric leaves to the test: the app's services are created, bound
 * with their own binders, handed the intents the app starts them with, and destroyed when a
 * started one stops itself (stopSelf(), or stopSelf(id) for its latest start).
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> lastStart = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    private int startId;

    Host() {
        bindable(AudioService.class, "com.mivorio.dev842139.app975206.audio.action.START");
        bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
    }

    private void bindable(Class<? extends Service> cls, String action) {
        bound.add(cls.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls),
                new ComponentName(app, cls), service(cls).onBind(null));
    }

    /** The running instance of a service class, created on first use. */
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls.getName(), controller);
        }
        return cls.cast(controller.get());
    }

    /** Ends the app's services as the end of its process does. */
    void close() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Delivers the intents started so far, without waiting for their work. */
    void deliver() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            lastStart.put(name, ++startId);
            service(Class.forName(name).asSubclass(Service.class)).onStartCommand(intent, 0, startId);
        }
    }

    /**
     * Delivers started intents and runs the main thread until no started service is at work and
     * nothing has happened for a while (at most ten seconds).
     */
    void settle() throws Exception {
        int quiet = 0;
        for (int round = 0; round < 500 && quiet < 10; round++) {
            boolean busy = shadowOf(app).peekNextStartedService() != null;
            deliver();
            for (String name : new ArrayList<>(services.keySet())) {
                ShadowService shadow = shadowOf(services.get(name).get());
                int stopId = shadow.getStopSelfId();
                if (!bound.contains(name)) {
                    // A started service is at work until it stops itself.
                    if (shadow.isStoppedBySelf() && (stopId == 0 || stopId == lastStart.get(name))) {
                        services.remove(name).destroy();
                    }
                    busy = true;
                }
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
