/*
 * Task posted for a later run; when it fires, it moves to the activity's UI thread and selects a
 * drawer item.
 */
package app.drawer;

class DelayedSelect implements Runnable {
	final DrawerActivity drawer;
	final int itemId;
	final boolean navigate;

	DelayedSelect(DrawerActivity drawerActivity, int itemId, boolean navigate) {
		this.drawer = drawerActivity;
		this.itemId = itemId;
		this.navigate = navigate;
	}

	public void run() {
		drawer.runOnUiThread(new SelectRunnable(this));
	}
}
