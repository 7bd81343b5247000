package com.evvinia.lib.utility;

/** DateUtil under the name AppInfo uses. */
public class Calendars extends DateUtil {
}
