/*
 * Theme index applied to one activity; -1 until applyTheme records it.
 */
package app.drawer;

public class ThemeSnapshot {
	public int appliedTheme;

	public ThemeSnapshot() {
		appliedTheme = -1;
	}
}
