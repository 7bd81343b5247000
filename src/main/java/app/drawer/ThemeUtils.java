/*
 * Process-wide theme registry and helpers. A static index, currentTheme, picks one entry from four
 * parallel arrays of names, styles, accents and dark flags; applyTheme and applyThemeIfChanged
 * compare it with a per-activity ThemeSnapshot. Theme restarts go through recreateWithState, which
 * nests the saved bundle in the intent extras and keeps a retained object in a static map keyed by
 * activity class name until forgetState removes it. The resolve methods read one theme attribute,
 * recycle the TypedArray and fall back to a default on failure.
 */
package app.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import java.util.HashMap;

public class ThemeUtils {

	/**
	 * Keys are class names, so two instances of one activity class share a single entry;
	 * storeState replaces it and forgetState removes it.
	 */
	private static HashMap<String, Object> savedStates = new HashMap<String, Object>();
	/**
	 * Index i in this array lines up with index i in the style, accent and dark arrays.
	 */
	public static final String[] themeNames= {
		"Light", "Dark", "Monochrome Light", "Monochrome Dark",
	};
	private static final int[] themeStyles = {
			ThemeStyles.lightTheme,
			ThemeStyles.darkTheme,
			ThemeStyles.monochromeLightTheme,
			ThemeStyles.monochromeDarkTheme,
	};


	private static final int[] themeAccents = {
		ThemeStyles.lightAccent,
		ThemeStyles.darkAccent,
		ThemeStyles.monochromeLightAccent,
		ThemeStyles.monochromeDarkAccent
	};

	private static final boolean[] darkThemes = {
			false, true, false, true
	};

	/**
	 * The indexed getters treat a value at or past an array's length as index 0, or in
	 * isContextDark as the background colour.
	 */
	public static int currentTheme = 0;
	public static String currentThemeName = themeNames[0];

	/**
	 * A non-null bundle is returned as is; the nested bundle from the extras is used only when
	 * there is no saved state.
	 */
	public static Bundle getSavedBundle(Intent intent, Bundle bundle) {
		if(bundle == null) {
			if(intent.hasExtra("theme_bundle_key")) {
				return (intent.getBundleExtra("theme_bundle_key"));
			}
		}
		return(bundle);
	}

	public static void forgetState(Activity activity) {
		String key = activity.getClass().getName();
		if(savedStates.containsKey(key)) {
			savedStates.remove(key);
		}
	}

	public static void recreateWithState(Activity activity, Bundle bundle, Object object) {
		Bundle outer = new Bundle();
		// The saved state is nested under one key, so putExtras in restartActivity adds a single
		// extra instead of merging every saved key into the intent.
		outer.putBundle("theme_bundle_key", bundle);
		storeState(activity, object);
		restartActivity(activity, outer);
	}

	public static int getThemeColor(Context context, int attr, int fallback) {
		return(resolveThemeColor(context.getTheme(), attr, fallback));
	}

	/**
	 * A missing attribute yields the fallback through getColor's default, and any exception
	 * returns the fallback unchanged.
	 */
	public static int resolveThemeColor(Resources.Theme theme, int attr, int fallback) {
		TypedArray obtainStyledAttributes = null;
		try {
			obtainStyledAttributes = theme.obtainStyledAttributes(new int[]{attr});
			fallback = obtainStyledAttributes.getColor(0, fallback);
		} catch (Exception e) {
		} finally {
			if (obtainStyledAttributes != null) {
				obtainStyledAttributes.recycle();
			}
		}
		return (fallback);
	}

	public static Drawable getThemeDrawable(Context context, int attr, int fallback) {
		return(resolveThemeDrawable(context.getTheme(), attr, fallback));
	}

	/**
	 * The fallback resource is loaded only when reading throws, and only if it is non-zero; a
	 * missing attribute without an exception returns whatever getDrawable gives.
	 */
	public static Drawable resolveThemeDrawable(Resources.Theme theme, int attr, int fallback) {
		Drawable drawable = null;
		TypedArray obtainStyledAttributes = null;
		try {
			obtainStyledAttributes = theme.obtainStyledAttributes(new int[]{attr});
			drawable = obtainStyledAttributes.getDrawable(0);
		} catch (Exception e) {
			DrawerActivity.logDebug("get draw error", e.getMessage());
			e.printStackTrace();
			if (fallback != 0) {
				drawable = theme.getDrawable(fallback);
			}
		} finally {
			if (obtainStyledAttributes != null) {
				obtainStyledAttributes.recycle();
			}
		}
		return (drawable);
	}


	public static int getThemeResourceId(Context context, int attr, int fallback) {

		return(resolveThemeResourceId(context.getTheme(), attr, fallback));
	}

	public static int resolveThemeResourceId(Resources.Theme theme, int attr, int fallback) {
		TypedArray obtainStyledAttributes = null;
		try {
			obtainStyledAttributes = theme.obtainStyledAttributes(new int[]{attr});
			// If the attribute is absent, getResourceId returns the fallback.
			fallback = obtainStyledAttributes.getResourceId(0, fallback);
		} catch (Exception e) {

			DrawerActivity.logDebug("get draw error", e.getMessage());
			e.printStackTrace();
		} finally {
			if (obtainStyledAttributes != null) {
				obtainStyledAttributes.recycle();
			}
		}
		return (fallback);
	}


	/**
	 * Reads without removing; the entry stays until forgetState or the next storeState.
	 */
	public static Object getSavedState(Activity activity) {
		String key = activity.getClass().getName();
		if(savedStates.containsKey(key)) {
			return(savedStates.get(key));
		}

		return(null);
	}

	public static int getContrastColor(Context context) {
		// Dark contexts get the first constant and light ones the second.
		return(isContextDark(context)?0xffffffff:0xff000000);
	}

	public static int getTextColor(Context context) {
		return(getContrastColor(context));
	}

	public static Drawable getIcon(Context context, int attr, int fallback) {
		return(getThemeDrawable(context, attr, fallback));
	}

	public static Drawable getThemedDrawable(Context context, int attr, int fallback) {
		return(getThemeDrawable(context, attr, fallback));
	}

	/**
	 * An out-of-range index falls back to the first accent; for example, currentTheme 4 returns
	 * themeAccents[0].
	 */
	public static int getCurrentAccent() {
		if(currentTheme >= themeAccents.length) {
			return(themeAccents[0]);
		} else {
			return(themeAccents[currentTheme]);
		}
	}

	/**
	 * Matching ignores case and stops at the first hit; an unknown or null name returns 0, the
	 * same as the first theme. Example: "dark" returns 1.
	 */
	public static int indexOfThemeName(String name) {
		int index = 0;

		for(index = 0; index < themeNames.length; index++){

			if(themeNames[index].equalsIgnoreCase(name)) {
				return(index);
			}
		}

		return(0);
	}

	public static int getCurrentThemeStyle() {
		if(currentTheme >= themeStyles.length) {
			return(themeStyles[0]);
		}

		return(themeStyles[currentTheme]);
	}

	public static boolean isContextDark(Context context) {
		if(currentTheme >= darkThemes.length) {
			// An unlisted index reads the background colour, using the second constant when the
			// attribute cannot be read.
			return(isColorDark(getThemeColor(context, android.R.attr.colorBackground, 0xFF000000)));
		}

		return(darkThemes[currentTheme]);
	}

	/**
	 * A colour is dark when each channel is at most 180 and the integer mean is at most 100.
	 * Example: (120, 90, 90) has mean 100 and is dark; (200, 0, 0) is not, because red exceeds
	 * 180.
	 */
	private static boolean isColorDark(int color) {
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		if (b <= 180 && r <= 180 && g <= 180) {
			return ((r + g + b) / 3) <= 100;
		}
		return false;
	}

	private static void storeState(Activity activity, Object state) {
		forgetState(activity);

		String key = activity.getClass().getName();
		savedStates.put(key, state);
	}

	public static void recreateActivity(Activity activity) {
		restartActivity(activity, null);
	}

	/**
	 * The activity's own intent is reused with any extras added. The transition is overridden
	 * around both finish and start so neither step animates.
	 */
	public static void restartActivity(Activity activity, Bundle bundle) {
		Intent intent = activity.getIntent();
		if (bundle != null) {
			intent.putExtras(bundle);
		}

		activity.overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.finish();

		activity.overridePendingTransition(0, 0);
		activity.startActivity(intent);
	}

	public static void applyTheme(ContextThemeWrapper activity, ThemeSnapshot themeSnapshot) {
		// The index is recorded even when activity is null, so the next comparison sees it as
		// applied.
		themeSnapshot.appliedTheme = currentTheme;
		if(activity != null) {
			activity.setTheme(getCurrentThemeStyle());
		}
	}


	public static boolean applyThemeIfChanged(ContextThemeWrapper activity, ThemeSnapshot themeSnapshot) {
		// Only a mismatch reapplies the theme; the caller decides whether to restart.
		if(themeSnapshot.appliedTheme != currentTheme) {
			applyTheme(activity, themeSnapshot);
			DrawerActivity.logDebug("Theme", "theme change detected");
			return(true);
		}

		return(false);
	}


	public static void selectTheme(int index) {
		// The name is read first, so an index outside themeNames throws before currentTheme
		// changes. Running activities notice the change only when applyThemeChange runs.
		currentThemeName = themeNames[index];
		currentTheme = index;
		DrawerActivity.logDebug("Theme", "set theme: " + currentThemeName);
	}
}
