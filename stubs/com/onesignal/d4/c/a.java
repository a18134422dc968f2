package com.onesignal.d4.c;

/**
 * Stand-in for OneSignal's influence record (OneSignal is not served; the SDK's internal name is
 * kept). The outcome repository interface only names it as a list element type.
 */
public class a {
}
