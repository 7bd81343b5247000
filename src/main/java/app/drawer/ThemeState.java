package app.drawer;

import java.util.HashMap;

/**
 * Object handed across a theme restart. loadThemeState casts the stored state to this type.
 */
public class ThemeState {
	public long savedAt = 0;
	public Object payload = null;
	public HashMap<String, Object> extras = new HashMap<String, Object>();

	// Other names the screens use: values is the same map as extras; id, data and objects are
	// kept by the screens that write them, like savedAt and payload.
	public HashMap<String, Object> values = extras;
	public long id = 0;
	public Object data = null;
	public Object objects = null;
}
