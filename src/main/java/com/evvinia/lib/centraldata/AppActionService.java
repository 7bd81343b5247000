/*
 * Runs alarm work on a background thread through JobIntentService. enqueueAlarmWork queues an
 * intent, and onHandleWork passes it to dispatchAlarmAction. When the intent's "action" extra
 * equals "alarm", ignoring case, the shared static alarmCallback is invoked. If the callback is
 * not set when the work arrives, the work is only logged.
 */
package com.evvinia.lib.centraldata;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.DebugLog;

public class AppActionService extends JobIntentService {

    /**
     * Shared by every caller. While it is null, alarm work is logged and dropped.
     */
    public static AlarmCallback alarmCallback = null;

    public static void invokeAlarmCallback(Context context)
    {
        DebugLog.logDebug("ALARM", "Check Alarm Actions");
        // An exception from the callback is caught and logged, so one failing callback does not
        // end the job.
        if(alarmCallback!=null)
            try
            {
                alarmCallback.invoke(context);
            }
            catch(Exception ex) { DebugLog.logDebug("ALARM", "No alarm callback failed"); }
        else
            DebugLog.logDebug("ALARM", "No alarm callback set");
    }

    protected static void dispatchAlarmAction(Context context, Intent intent)
    {
        AppInfo.init(context);
        // The intent must carry a non-null "action" extra, because the comparison below is called
        // on it.
        String action = intent.getStringExtra("action");
        DebugLog.logDebug("ALARM", "Check Alarm: " + action);
        if(action.equalsIgnoreCase("alarm"))
        {
            invokeAlarmCallback(context);
        }
    }

    public static void enqueueAlarmWork(Context context, Intent work) {
        DebugLog.logWarning("Alarm", "alarm work queued");
        // Job id 1 must stay the same for every enqueue of this service class.
        JobIntentService.enqueueWork(context, AppActionService.class, 1, work);
    }

    @Override
    protected void onHandleWork(Intent intent)
    {
        dispatchAlarmAction(this, intent);
    }

}
