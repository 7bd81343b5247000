// Stand-in for the Start.io (StartApp) SDK's Ad (com.startapp.sdk.adsbase).
package com.startapp.sdk.adsbase;

public abstract class Ad {
    protected String errorMessage = null;

    public String getErrorMessage() {
        return errorMessage;
    }
}
