/*
 * Layout resource id that ListDrawerActivity inflates around its content.
 */
package app.drawer;

public final class LayoutIds {
    public LayoutIds() {
    }

    public static final int contentLayout = 2131492894;
}
