package com.pelrizo.droidlib.base;

import android.app.Application;

/**
 * Keeps the running Application, so library code can reach a Context.
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
