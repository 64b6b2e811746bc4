package com.mivorio.dev842139.app975206;

import android.app.Application;
import android.content.Context;

/**
 * The app; keeps its context for the parts that are called without one (network and storage
 * checks, the cache directory, playlist expansion).
 */
public class MivorioApplication extends Application {
    private static Context context;

    static Context get() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set when the process starts, before any activity or service is created; get returns null
        // until then.
        context = getApplicationContext();
    }
}
