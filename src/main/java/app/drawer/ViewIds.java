/*
 * View ids looked up by DrawerActivity.initDrawer and by ListDrawerActivity.setContentView.
 */
package app.drawer;

public final class ViewIds {
	public ViewIds() {
	}

	public static final int drawerLayoutId = 2131296489;
	public static final int navigationViewId = 2131296709;
	public static final int contentId = 2131296968;
	public static final int toolbarId = 2131297029;
}
