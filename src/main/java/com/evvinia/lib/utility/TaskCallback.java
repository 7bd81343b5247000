package com.evvinia.lib.utility;

/**
 * The result of a background task and its completion hook. CopyProgress is the implementation
 * callers pass in.
 */
public abstract class TaskCallback {

    public int resultCode;
    public String resultMessage = null;

    public abstract void onComplete();
}
