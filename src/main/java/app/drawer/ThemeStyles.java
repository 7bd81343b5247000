package app.drawer;

import com.evvinia.lib.shelfapps.R;

/**
 * App themes and their accent themes, in ThemeUtils.themeNames order.
 */
public final class ThemeStyles {
	public static final int lightTheme = R.style.DrawerTheme_Light;
	public static final int darkTheme = R.style.DrawerTheme_Dark;
	public static final int monochromeLightTheme = R.style.DrawerTheme_MonochromeLight;
	public static final int monochromeDarkTheme = R.style.DrawerTheme_MonochromeDark;

	public static final int lightAccent = R.style.DrawerAccent_Light;
	public static final int darkAccent = R.style.DrawerAccent_Dark;
	public static final int monochromeLightAccent = R.style.DrawerAccent_MonochromeLight;
	public static final int monochromeDarkAccent = R.style.DrawerAccent_MonochromeDark;
}
