package com.evvinia.lib.centraldata;

import android.content.Context;

/**
 * Work run when the periodic alarm fires (AppActionService.alarmCallback).
 */
public interface AlarmCallback {
    boolean invoke(Context context);
}
