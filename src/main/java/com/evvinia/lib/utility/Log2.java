package com.evvinia.lib.utility;

/** DebugLog under another name. */
public class Log2 extends DebugLog {
}
