/*
 * Stores the application Context in a static field when the process starts, so package code can
 * reach it through getContext() without passing a Context.
 */
package com.mivorio.dev585695.app721998;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application Context for the helpers whose static methods take none
 * (ConnectivityHelper, AudioCacheMap's directory). Set before any screen or service runs.
 */
public class MivorioApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Returns null until onCreate has run.
     */
    static Context getContext() {
        return context;
    }
}
