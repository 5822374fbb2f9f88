package com.mivorio.dev455392.app959679;

import android.app.Application;

/** The app: sets up the settings that are read without a Context. */
public class MivorioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CachePreferences.init(this);
    }
}
