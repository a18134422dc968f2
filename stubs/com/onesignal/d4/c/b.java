package com.onesignal.d4.c;

/**
 * Stand-in for OneSignal's influence channel (OneSignal is not served; the SDK's internal name is
 * kept): where an influence came from, an in-app message or a notification.
 */
public enum b {
    IAM,
    NOTIFICATION
}
