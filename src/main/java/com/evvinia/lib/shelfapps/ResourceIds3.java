package com.evvinia.lib.shelfapps;

final public class ResourceIds3
{
    // compiled resource id
    public final static int resourceId = 2131623936;
}
