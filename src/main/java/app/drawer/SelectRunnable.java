/*
 * Runs on the UI thread and passes the fields of a DelayedSelect to selectItem.
 */
package app.drawer;

class SelectRunnable implements Runnable {
	final DelayedSelect delayed;

	SelectRunnable(DelayedSelect delayed) {

		this.delayed = delayed;
	}

	public void run() {
		delayed.drawer.selectItem(delayed.itemId, delayed.navigate);
	}
}
