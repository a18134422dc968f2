package com.onesignal.f4.b;

/**
 * Stand-in for OneSignal's outcome event parameters (OneSignal is not served; the SDK's internal
 * name is kept). The outcome repository interface only names it as a parameter type.
 */
public class b {
}
