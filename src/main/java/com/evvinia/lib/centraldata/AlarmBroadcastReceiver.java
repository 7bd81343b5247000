/*
 * Schedules, cancels and receives an inexact repeating alarm that broadcasts back to this
 * receiver. startAlarm first notifies AppHooks, then schedules with the static delay and period.
 * stopAlarm rebuilds an equal PendingIntent so AlarmManager can find and cancel the scheduled one.
 * Each broadcast initialises AppInfo in onReceive and hands control to CentralData.scheduleAlarm.
 * The action string comes from AppInfo.packageName, so that must be set before any intent is
 * built.
 */
package com.evvinia.lib.centraldata;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.StringUtil;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "ALARM";

    /**
     * Both values are in milliseconds and are read on each startAlarm call, so a change only
     * affects the next scheduling. For example, 15 * 60 * 1000 = 900000 ms.
     */
    public static long alarmIntervalMs = 15 * 60 * 1000; // Delay before the first alarm (15 minutes)
    public static long alarmPeriodMs = 60 * 60 * 1000; // Repeat period (one hour)

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent buildAlarmIntent(Context context) {
        // FLAG_CANCEL_CURRENT replaces any existing PendingIntent for the same request code and
        // intent. FLAG_IMMUTABLE is added only from API 23, the level where that flag exists.
        int pendingFlags = StringUtil.isSdkAtLeast(Build.VERSION_CODES.M) ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE | 0x20 : PendingIntent.FLAG_CANCEL_CURRENT | 0x20;

        //Build our Alarm intent
        Class<?> sendingClass = AlarmBroadcastReceiver.class;
        Intent intent = new Intent(context, sendingClass);
        String alarmAction = AppInfo.packageName + ".start";
        intent.setAction(alarmAction);

        DebugLog.logDebug(TAG, "alarm intent set " + intent.getAction());
        // The fixed request code and the same component and action make every call build an equal
        // intent. AlarmManager.cancel matches alarms by an equal intent, so the PendingIntent
        // rebuilt in stopAlarm finds the alarm that scheduleAlarm set.
        return PendingIntent.getBroadcast(context.getApplicationContext(), 10100, intent, pendingFlags);
    }

    public static void registerAlarmReceiver(Activity activity)
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppInfo.packageName + ".start");
        activity.registerReceiver(null, intentFilter);
    }

    protected static void scheduleAlarm(Context context, long alarmRunTime, long alarmPeriod) {
        // ELAPSED_REALTIME counts from boot, including time asleep, so the start is now plus the
        // delay. With the default delay, the first alarm falls about 900000 ms after this call.
        long alarmStartTime = SystemClock.elapsedRealtime() + alarmRunTime;

        // Build the PendingIntent action
        PendingIntent alarmIntent = buildAlarmIntent(context);

        AlarmManager alarmManager = getAlarmManager(context);

        // setInexactRepeating lets the system batch deliveries, so times are approximate. The
        // non-wakeup ELAPSED_REALTIME type does not wake a sleeping device; a due alarm waits
        // until the device is awake.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, alarmStartTime, alarmPeriod, alarmIntent);
    }

    public static void startAlarm(Context context) {
        AppHooks.instance.onAlarmStarted(context);
        DebugLog.logDebug(TAG, "alarm started " + alarmIntervalMs + " @ " + alarmPeriodMs);
        scheduleAlarm(context, alarmIntervalMs, alarmPeriodMs);
    }

    public static void stopAlarm(Context context) {
        DebugLog.logDebug(TAG, "alarm stopped");
        PendingIntent alarmIntent = buildAlarmIntent(context);
        getAlarmManager(context).cancel(alarmIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        //Ensure AppInfo is initialised
        DebugLog.logDebug(TAG, "Broadcast Received");
        // A broadcast can start the process cold, so AppInfo is initialised before anything reads
        // its package data.
        AppInfo.init(context);

        CentralData.scheduleAlarm(context, false);
    }

}
