/*
 * Resource ids for the drawer toggle's open and close descriptions.
 */
package app.drawer;

public final class DrawerStrings {
    public DrawerStrings() {
    }

    public static final int closeDrawerDesc = 2131756059;

    public static final int openDrawerDesc = 2131756060;
}
