package com.google.firebase.perf.network;

/**
 * Stand-in for Firebase Performance Monitoring's URL connection wrapper (firebase-perf is not
 * served here): it records nothing and hands the connection back unchanged.
 */
public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
