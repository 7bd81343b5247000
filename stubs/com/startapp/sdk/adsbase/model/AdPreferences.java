// Stand-in for the Start.io (StartApp) SDK's AdPreferences (com.startapp.sdk.adsbase.model).
package com.startapp.sdk.adsbase.model;

public class AdPreferences {
    private int age;

    public AdPreferences setAge(int age) {
        this.age = age;
        return this;
    }
}
