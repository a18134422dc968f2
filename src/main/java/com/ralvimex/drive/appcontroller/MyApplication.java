package com.ralvimex.drive.appcontroller;

import android.app.Application;

/** The app's Application: gives the code that has no Context of its own the application's. */
public class MyApplication extends Application {

    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }
}
