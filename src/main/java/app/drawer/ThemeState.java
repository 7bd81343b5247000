package app.drawer;

import java.util.HashMap;

/**
 * Object handed across a theme restart. loadThemeState casts the stored state to this type.
 */
public class ThemeState {
	public long savedAt = 0;
	public Object payload = null;
	public HashMap<String, Object> extras = new HashMap<String, Object>();
}
