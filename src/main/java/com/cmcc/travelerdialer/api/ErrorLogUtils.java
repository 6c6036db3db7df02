/*
 * Logs an exception at error level by appending its message to a StringBuilder the caller built,
 * which is left modified.
 */
package com.cmcc.travelerdialer.api;

import android.util.Log;

public abstract class ErrorLogUtils {
  public static void logError(Exception ex, StringBuilder msg, String logTag) {
    msg.append(ex.getMessage());
    Log.e(logTag, msg.toString());
  }

}
