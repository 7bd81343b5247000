/*
 * Plain holder for one option's text, hint and state flags.
 */
package com.evvinia.lib.shelfapps;

public class ValueOption {
    public String text = "";
    public String hint = "";
    public boolean checked = false;
    public boolean selected = false;
    public boolean enabled = true;
}
