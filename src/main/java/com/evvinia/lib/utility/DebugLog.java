/*
 * Decides from each message's location prefix whether it should be logged, then sends it to up to
 * three outputs: logcat when its level is within maxLevel, the shared callback's report(), and a
 * daily text file when allLogging is set. The public log methods fix the level (error 0, info 1,
 * warning 5, debug 10) and all funnel into dispatch. The static flags are global state that the
 * enable methods or callers set directly, and every later call reads them.
 */
package com.evvinia.lib.utility;

import android.util.Log;

import java.util.Calendar;

// util tools to use with debug logging
public class DebugLog {

  // target specific types of logs when needed
  public static boolean resolveLogging = false;
  public static boolean syncLogging = false;
  public static boolean cloudLogging = false;
  public static boolean driveLogging = false;
  public static boolean networkLogging = false;
  public static boolean imageLogging = false;
  public static boolean backupLogging = false;
  public static boolean imageTrace = false;
  public static boolean databaseLogging = false;
  public static boolean fileLogging = false;
  public static boolean moveLogging = false;
  public static boolean startLogging = false;
  public static boolean infoLogging = false;
  public static boolean parseLogging = false;
  public static boolean itemEditLogging = false;
  public static boolean cursorLogging = false;
  /**
   * Besides opening most categories in dispatch, this flag is what turns on the daily file write.
   */
  public static boolean allLogging = false;
  public static int maxLevel = 99;              // default to allow all logging

  // object to report logging events
  public static CopyProgress callback = null;

  // enable all logging for troubleshooting
  public static void enableAll() {
    resolveLogging = true;
    syncLogging = true;
    cloudLogging = true;
    driveLogging = true;
    networkLogging = true;
    imageLogging = true;
    imageTrace = true;
    databaseLogging = true;
    fileLogging = true;
    moveLogging = true;
    parseLogging = true;
    infoLogging = true;
    itemEditLogging = true;
    cursorLogging = true;
    startLogging = true;
    backupLogging = true;
    allLogging = true;
    maxLevel = 99;
  }

  /**
   * Leaves resolve, cursor and imageTrace untouched, but because allLogging becomes true, sync,
   * start and the other categories that also accept allLogging are still opened.
   */
  public static void enableCore() {
    cloudLogging = true;
    driveLogging = true;
    imageLogging = true;
    databaseLogging = true;
    fileLogging = true;
    moveLogging = true;
    parseLogging = true;
    infoLogging = true;
    itemEditLogging = true;
    backupLogging = true;
    allLogging = true;
    maxLevel = 99;
  }

  // enable minimal logging for troubleshooting
  public static void enableMinimal() {
    // Setting allLogging here also opens every category that accepts allLogging and starts file
    // output, so this covers more than cursors and databases.
    cursorLogging = true;
    databaseLogging = true;
    allLogging = true;
    maxLevel = 99;
  }

  /**
   * Location must be non-null. Prefixes are compared in lower case, so "IMAGE" and "image" fall
   * into the same category. A location that matches no check is allowed.
   */
  private static void dispatch(String location, String message, int level, boolean include_file) {
    location = location.toLowerCase();
    if (level > 0) {
      // report only if enabled
      boolean allow = true;
      // Unlike most categories, resolve and the cursor, item edit and info checks ignore
      // allLogging.
      if (location.startsWith("resolve")) {
        allow = resolveLogging;
      }
      if (location.startsWith("sync")) {
        allow = syncLogging || allLogging;
      }
      if (location.startsWith("cloud")) {
        allow = cloudLogging || allLogging;
      }
      if (location.startsWith("drive")) {
        allow = driveLogging || allLogging;
      }
      // Network messages are gated by cloudLogging or networkLogging, not by allLogging.
      if (location.startsWith("network")) {
        allow = cloudLogging || networkLogging;
      }
      if (location.startsWith("image")) {
        allow = imageLogging || imageTrace;
      }
      if (location.startsWith("file")) {
        allow = fileLogging || allLogging;
      }
      if (location.startsWith("database")) {
        allow = databaseLogging || allLogging;
      }
      if (location.startsWith("start")) {
        allow = startLogging || allLogging;
      }
      if (location.startsWith("db")) {
        allow = databaseLogging || allLogging;
      }
      if (location.startsWith("backup")) {
        allow = backupLogging || allLogging;
      }
      if (location.startsWith("quick cursor")) {
        allow = cursorLogging;
      }
      if (location.startsWith("get item")) {
        allow = cursorLogging;
      }
      if (location.startsWith("item edit")) {
        allow = itemEditLogging;
      }
      if (location.startsWith("move")) {
        allow = moveLogging || allLogging;
      }
      if (location.startsWith("info")) {
        allow = infoLogging;
      }
      // The checks run in order and the last match wins, so "sync parse" is decided by
      // parseLogging alone.
      if (location.contains("parse")) {
        allow = parseLogging;
      }
      if (!allow) return;
    }

    // Level 0 skips the category checks above, so errors always reach this point. maxLevel limits
    // only logcat: with maxLevel 5, a debug call (10) is kept out of logcat but still reaches the
    // callback and the file.
    if (level <= maxLevel) logToLogcat(location, message);

    try {
      // The callback receives level and message as fields before report() is called, so concurrent
      // callers share one object.
      if (callback!=null) {
        callback.level = level;
        callback.message = location.toLowerCase() + " - "+message;
        callback.report();
      }
    } catch (Exception e2) {
      // Goes straight to logcat rather than through dispatch, so a failing callback cannot
      // recurse.
      logToLogcat("logging","log callback error: "+e2.getMessage());
    }

    // include_file true suppresses the file write; logDebugNoFile relies on this.
    if (allLogging && !include_file) writeToFile(location,message);
  }

  public static void logInfo(String location, String message) {
    dispatch(location, message, 1, false);
  }

  public static void logDebug(String location, String message) {
    dispatch(location, message, 10, false);
  }

  public static void logDebugNoFile(String location, String message) {
    dispatch(location, message,10,true);
  }

  public static void logError(String location, String message) {
    // Level 0 bypasses all category filtering in dispatch.
    dispatch(location, message, 0, false);
  }

  public static void logWarning(String location, String message) {
    dispatch(location, message, 5, false);
  }

  private static void logToLogcat(String location, String message) {
    try {
      // Every level is written at debug priority, tagged with the short app name.
      Log.d(AppInfo.appNameShort, location.toLowerCase() + " - " + message);
    } catch (Exception e) {
    }
  }

  private static void writeToFile(String location, String message) {
    try {

      // The app name doubles as a readiness check; exceptions below are swallowed so logging never
      // throws.
      if (AppInfo.appNameShort==null) return;

      Calendar date = DateUtil.currentCalendar();
      String dateString = DateUtil.formatDate(date)+"";
      String timeString = DateUtil.formatTime(date)+"";
      String appNameLowCase = AppInfo.appNameShort.toLowerCase().replace(" ","");
      // One file per date under logsPath, each line tab-separated: time, location, message.
      FileHelper.appendText(FileHelper.logsPath+dateString+".txt", timeString+"\t"+location.toLowerCase()+"\t"+message+"\n");

    } catch (Exception e) {
    }
  }

  // Names other callers use for the members above.
  public static void log(String location, String message) { logDebug(location, message); }
  public static void info(String location, String message) { logInfo(location, message); }
}
