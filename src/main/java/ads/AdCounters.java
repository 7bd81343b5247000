/*
 * Tracks a named shown count whose start value is restored on reset only a limited number of
 * times, and fetches the default SharedPreferences for this slot on first use.
 */
package ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AdCounters {
	public final String name;
	public int shownCount = 0;				// used to track counts
	public Advert advert = null;
	public SharedPreferences prefs = null;
	private int baseCount = 0;
	private int resetsLeft = 0;

	public AdCounters(String name1) {
		name = name1;
	}

	public void resetCounters(boolean load) {
		if (load) {
			AdManager.log(name + " counters reset to " + baseCount);
			shownCount = baseCount;
			// Trace after setStartCount(5): the first reset restores 5 and leaves 1, the second
			// restores 5, leaves 0 and clears the base, and the third sets 0.
			if (--resetsLeft <= 0) baseCount = 0;   // only start 3 times
		}
		advert = null;
	}

	public void initPrefs(Context c1) {
		resetCounters(true);
		// Fetched only once; an exception is swallowed, which leaves prefs null so the next call
		// tries again.
		if (prefs == null) {
			try {
				prefs = PreferenceManager.getDefaultSharedPreferences(c1);
				AdManager.log(name + " counters pref set");
			} catch (Exception e1) {
			}
		}
	}

	public void setStartCount(int t1) {
		AdManager.log(name + " counters start set to " + t1);
		shownCount = t1;
		baseCount = t1;
		resetsLeft = 2;     // 3 times in total
	}

}
