/*
 * Creates the one shared storage instance and also publishes it as SafHelper.instance.
 */
package app.cache;

public class SafStorage extends DocumentCache {
    public static int maxRetries = 30;

    public final static SafStorage instance = new SafStorage();

    static {
        SafHelper.instance = instance;
    }
}
