/*
 * Drawer activity whose content is a list. Every setContentView overload places the given view
 * inside a fixed wrapper layout and then looks for an AbsListView with android.R.id.list, sending
 * its clicks to hooks that subclasses can override. It also records the applied theme in a
 * ThemeSnapshot. After any activity result it compares that snapshot with ThemeUtils.currentTheme;
 * on a change it saves instance state, hands the retained state to ThemeUtils and restarts itself.
 * With listMode off, the drawer is locked closed and the toolbar's navigation button acts as back;
 * with listMode on, back may jump to restartClass.
 */
package app.drawer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

public abstract class ListDrawerActivity extends DrawerActivity
		implements AbsListView.OnItemLongClickListener, AdapterView.OnItemClickListener {

	protected ThemeSnapshot themeSnapshot = new ThemeSnapshot();
	/**
	 * loadThemeState sets this to false when it finds retained state and to true otherwise.
	 */
	protected boolean defaultContent = true;
	/**
	 * Set just before a theme restart begins.
	 */
	protected boolean restarting = false;

	/**
	 * initDrawer reads this during setContentView, so it must be set before then to change drawer
	 * locking; handleBack reads it on each press.
	 */
	public boolean listMode = false;
	protected AbsListView listView = null;

	/**
	 * listView stays null when the id is missing or the view is not an AbsListView; setListAdapter
	 * then does nothing and getListAdapter returns null.
	 */
	private void setupListView() {
		View view = findViewById(android.R.id.list);
		if(!(view instanceof AbsListView)) {
			return;
		}

		listView = (AbsListView)view;
		listView.setFastScrollEnabled(false);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setEmptyView(findViewById(android.R.id.empty));
	}

	/**
	 * A static field, so all instances share the same back target.
	 */
	public static Class<?> restartClass;

	/**
	 * Only the simple names after the last dot are compared, so classes sharing a simple name
	 * count as the same screen. Example: target a.b.Home with current ui.Home returns false and
	 * nothing starts. Otherwise cls starts with the drawer ids, no animation and CLEAR_TOP,
	 * receives this activity's saved state as the options bundle, and activity finishes.
	 */
	protected boolean restartInto(Activity activity, Class<?> cls) {

		if(cls == null) {
			return(false);
		}
		if(activity == null) {
			return(false);
		}
		String[] classNameParts;
		String targetName;
		String currentName;

		classNameParts = cls.getName().split("\\.");
		targetName = classNameParts[classNameParts.length - 1];
		classNameParts = activity.getLocalClassName().split("\\.");
		currentName = classNameParts[classNameParts.length - 1];

		// already showing the target activity
		if(targetName.equals(currentName)) {
			return(false);
		}

		Intent intent = new Intent(activity, cls);
		putDrawerState(intent);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Bundle bundle = new Bundle();
		// Through DrawerActivity, onSaveInstanceState writes the drawer ids into this bundle.
		onSaveInstanceState(bundle);

		activity.startActivity(intent, bundle);
		activity.overridePendingTransition(0, 0);
		activity.finish();
		return(true);
	}


	public void setListAdapter(ListAdapter adapter) {
		if(listView == null) {
			return;
		}
		listView.setAdapter(adapter);
	}

	@Override
	protected boolean handleBack() {
		if(closeDrawerIfOpen()) {
			return(true);
		}

		if (listMode) {
			if (restartInto(this, restartClass)) {
				return (true);
			}
		}
		if(handleExtraBack()) {
			return(true);
		}

		return(super.handleBack());
	}

	/**
	 * Subclasses return true to consume the back press before the platform back runs.
	 */
	protected boolean handleExtraBack() {
		return(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Returning from any activity is the point where a theme chosen elsewhere is detected.
		applyThemeChange();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate, since setTheme must come before views are
		// created. A null saved state falls back to the bundle that a theme restart nested in the
		// intent extras.
		ThemeUtils.applyTheme(this, themeSnapshot);
		savedInstanceState = ThemeUtils.getSavedBundle(getIntent(), savedInstanceState);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminate(true);

	}

	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The adapter view argument is replaced by the stored listView.
		onListItemSelected(getListView(), view, position, id);
	}

	protected void onListItemSelected(AbsListView absListView, View view, int position, long id) {

	}

	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		return(onListItemLongSelected(getListView(), view, position , id));
	}

	/**
	 * Returns false so long presses are not consumed by default.
	 */
	protected boolean onListItemLongSelected(AbsListView absListView, View view, int position, long id) {
		return(false);
	}

	@Override
	protected void initDrawer() {
		super.initDrawer();

		// Outside list mode the drawer cannot be opened, and both toolbar navigation and toolbar
		// menu clicks use the same handlers as the action bar.
		if(!listMode) {
			if (drawerLayout != null) {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
			if (toolbar != null) {
				setDisplayHomeAsUp(true);

				toolbar.setNavigationOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleBack();
					}
				});

				toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						return(onOptionsItemSelected(item));
					}
				});
			}
		}
	}


	/**
	 * Returns whether a restart was started; the options menu is invalidated in both cases.
	 */
	protected boolean applyThemeChange() {
		boolean changed = false;
		if(ThemeUtils.applyThemeIfChanged(this, themeSnapshot)) {
			changed = true;
			logDebug("Theme", "restart for theme");
			restartForTheme();
		}
		invalidateOptionsMenu();
		return(changed);
	}

	@Override
	public void setContentView(int resId) {
		// The layout is inflated without a parent and passed on as a view, so resource layouts
		// take the same wrapping path.
		setContentView(View.inflate(this, resId, null));
	}

	/**
	 * The saved bundle travels in the intent extras to onCreate, while the retained object waits
	 * in ThemeUtils' map, keyed by class name, for loadThemeState.
	 */
	protected void restartForTheme() {
		Bundle bundle = new Bundle();
		onSaveInstanceState(bundle);
		restarting = true;
		ThemeUtils.recreateWithState(this, bundle, onRetainCustomNonConfigurationInstance());
	}

	/**
	 * The platform's retained non-configuration object wins; otherwise the entry stored by a theme
	 * restart is used, and any exception while reading it counts as no state. The stored entry is
	 * removed either way, so a second call returns only the non-configuration object or null.
	 */
	protected ThemeState loadThemeState() {
		ThemeState state = null;

		Object obj = getLastCustomNonConfigurationInstance();
		if (obj != null) {
			state = (ThemeState)obj;
		} else {
			try {
				state = (ThemeState) ThemeUtils.getSavedState(this);
			} catch (Exception e) {

			}
		}

		if(state != null){
			defaultContent = false;
		} else {
			defaultContent = true;
		}

		ThemeUtils.forgetState(this);
		return(state);
	}

	/**
	 * Each alias below calls loadThemeState, so each call also clears the stored entry and resets
	 * defaultContent.
	 */
	protected ThemeState readSavedState() {
		return(loadThemeState());
	}

	protected ThemeState getSavedState() {
		return(loadThemeState());
	}

	protected ThemeState getRetainedState() {
		return(loadThemeState());
	}

	protected ThemeState getRetainedData() {
		return(loadThemeState());
	}

	protected ThemeState getSavedBundle() {
		return(loadThemeState());
	}

	protected ThemeState restoreThemeState() {
		return(loadThemeState());
	}

	/**
	 * The state handed across a restart is the first non-null one of the hooks below; screens
	 * override one of them.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		Object state = saveState();
		if(state == null) {
			state = saveInstanceState();
		}
		if(state == null) {
			state = saveInstanceData();
		}
		if(state == null) {
			state = createRetainedState();
		}
		if(state == null) {
			state = retainInstanceData();
		}
		return(state);
	}

	public Object saveState() {
		return(null);
	}

	public Object saveInstanceState() {
		return(null);
	}

	public Object saveInstanceData() {
		return(null);
	}

	public Object createRetainedState() {
		return(null);
	}

	public Object retainInstanceData() {
		return(null);
	}

	public AbsListView getListView2() {
		return(getListView());
	}

	public AbsListView getItemListView() {
		return(getListView());
	}

	public ListAdapter getListAdapter() {
		if(listView == null) {
			return(null);
		}

		return(listView.getAdapter());
	}

	public AbsListView getListView() {
		return listView;
	}

	@Override
	public void setContentView(View view) {
		// The wrapper layout replaces any current content and the given view becomes the content
		// frame's only child; the list is looked up after insertion, so a list inside the view is
		// found.
		super.setContentView(LayoutIds.contentLayout);

		FrameLayout frameLayout = (FrameLayout) findViewById(ViewIds.contentId);
		if(frameLayout != null) {
			frameLayout.removeAllViews();
			frameLayout.addView(view);
		}
		setupListView();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
		// The layout params are dropped; the view is wrapped like any other.
		setContentView(view);
	}
}
