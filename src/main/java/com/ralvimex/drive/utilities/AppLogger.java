/*
 * Routes log calls to Android's Log at error, info or debug level, printing only while the static
 * ApiConstants.debugEnabled flag is true. setDebugEnabled writes that flag, and error and log
 * simply forward to logError and logInfo.
 */
package com.ralvimex.drive.utilities;

import android.util.Log;

import app.core.shared.ids.ApiConstants;

public class AppLogger {

  public static void setDebugEnabled(boolean debugEnabled) {
    ApiConstants.debugEnabled = debugEnabled;
  }

  public static void logError(String tag, String log) {
    if (ApiConstants.debugEnabled) {
      Log.e(tag, log);
    }
  }

  public static void logInfo(String tag, String log) {
    if (ApiConstants.debugEnabled) {
      Log.i(tag, log);
    }
  }

  public static void error(String tag, String log) {
    logError(tag, log);
  }

  public static void log(String tag, String log) {
    logInfo(tag, log);
  }

  public static void debug(String tag, String log) {
    if (ApiConstants.debugEnabled) {
      Log.d(tag, log);
    }
  }
}
