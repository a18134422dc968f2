package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the OneSignal push SDK's entry point (OneSignal is not served here): it registers
 * this device once under the app id and keeps the player id it was given.
 */
public class OneSignal {

    private static Context appContext;
    private static String appId;

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setAppId(String id) {
        appId = id;
    }

    /** The device's subscription; null until initWithContext and setAppId have been called. */
    public static OSDeviceState getDeviceState() {
        if (appContext == null || appId == null) {
            return null;
        }
        SharedPreferences store = appContext.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
        String userId = store.getString(appId, null);
        if (userId == null) {
            // The id is made locally; OneSignal's comes from its server registration.
            userId = UUID.randomUUID().toString();
            store.edit().putString(appId, userId).apply();
        }
        return new OSDeviceState(userId);
    }
}
