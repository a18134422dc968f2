package com.onesignal;

/**
 * Stand-in for OneSignal's API response handler (OneSignal is not served; the SDK's internal name
 * is kept). The outcome repository interface only names it as a parameter type.
 */
public interface u2 {
}
