package com.evvinia.lib.centraldata;

import android.content.Context;

/**
 * An AlarmCallback whose work is written as run(Context).
 */
public interface BackgroundJob extends AlarmCallback {
    boolean run(Context context);

    @Override
    default boolean invoke(Context context) {
        return run(context);
    }
}
