package com.ralvimex.drive.utilities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.models.LocationHolder;

import java.util.Calendar;
import java.util.Date;

public class ErrorLogger {
  private static FirebaseAnalytics firebaseAnalytics;
  // The last token the fetch delivered; the fetch completes after it returns.
  private static final String[] fcmTokenStr = new String[1];

  /**
   * Counts whole elapsed hours, truncated. Example: 5,400,000 ms gives 1. Timestamps in the future
   * give zero or negative values.
   */
  public static int hoursSince(long lastModified) {
    Date date = new Date(lastModified);
    long timeMs = Calendar.getInstance().getTime().getTime() - date.getTime();
    return (int) (timeMs / (3600 * 1000));
  }

  /** Whole seconds since the given epoch milliseconds. */
  public static long elapsedSince(long since) {
    return (System.currentTimeMillis() - since) / 1000;
  }

  public static String getAppVersion(Context context) {
    String versionName = "";
    try {
      versionName = context.getPackageManager()
              .getPackageInfo(context.getPackageName(), 0).versionName;
      // Strips letters and hyphens, so "1.4.2-beta" becomes "1.4.2".
      versionName = versionName.replaceAll("[a-zA-Z]|-", "");
      Log.e("getAppVersion-->" + versionName, "int--->" + versionName);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return versionName;
  }

  public static String getFcmToken() {
    Task<String> tokenTask = FirebaseMessaging.getInstance().getToken();
    tokenTask.addOnCompleteListener(new OnCompleteListener<String>() {
      @Override public void onComplete(Task<String> task) {
        if (task.isSuccessful()) {
          fcmTokenStr[0] = task.getResult();
        }
      }
    });
    // A fetch that has already completed (a token the device holds) gives its token at once;
    // else the token an earlier fetch stored, which is null until the first fetch completes.
    return tokenTask.isSuccessful() ? tokenTask.getResult() : fcmTokenStr[0];
  }

  public static void init(Context context) {
    // Must be called before logError. Otherwise the null field throws inside its try and the
    // event is dropped.
    if (firebaseAnalytics == null) {
      firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }
  }

  public static void logError(String method, String taskId, String errorMessage) {
    try {
      Bundle params = new Bundle();
      params.putString("id", taskId);
      params.putString("http_code", "400");
      // Location is sent as "lat|lon" and the timestamp as epoch milliseconds. http_code and
      // status are fixed values.
      params.putString("location", LocationHolder.latitude + "|" + LocationHolder.longitude);
      params.putString("timestamp", String.valueOf(new Date().getTime()));
      params.putString("error_message", errorMessage);
      params.putString("status", "error");
      firebaseAnalytics.logEvent(method, params);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
