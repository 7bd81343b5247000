package com.evvinia.lib.centraldata;

/**
 * The central settings under another name: the static state of AppPrefs.
 */
public class CentralSettings extends AppPrefs {
}
