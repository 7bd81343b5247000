// Stand-in for the Start.io (StartApp) SDK's SDKAdPreferences (com.startapp.sdk.adsbase).
package com.startapp.sdk.adsbase;

public class SDKAdPreferences {
    private int age;

    public SDKAdPreferences setAge(int age) {
        this.age = age;
        return this;
    }
}
