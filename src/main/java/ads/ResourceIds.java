/*
 * Holds one integer resource id, set once by a static initializer.
 */
package ads;

/**
 * Resource ids
 */
public final class ResourceIds {
    public static final int resourceId;
    static {
        resourceId = 2131296322;
    }
}
