package com.ralvimex.drive.appcontroller;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.ralvimex.drive.receivers.ConnectivityReceiver;

/** The app's Application: gives the code that has no Context of its own the application's. */
public class MyApplication extends Application {

    /**
     * Null until onCreate runs, and getInstance returns whatever is here.
     */
    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Connectivity changes reach only receivers registered at run time.
        registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void setConnectivityListener(ConnectivityReceiver.ConnectivityListener listener) {
        // A single static slot: each call replaces the previous listener, and passing null
        // silences connectivity updates.
        ConnectivityReceiver.connectivityListener = listener;
    }

    public static MyApplication getInstance() {
        return instance;
    }
}
