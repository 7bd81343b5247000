/*
 * Base activity that wires up a toolbar, a drawer layout and a navigation view, and tracks the
 * checked drawer item as selectedId and the item before it as previousId. Each setContentView
 * overload calls initDrawer afterwards, which finds the views and attaches listeners. Taps in the
 * drawer arrive through onNavigationItemSelected; selections made in code go through
 * selectItemDelayed, which posts a DelayedSelect that moves to the UI thread and calls selectItem.
 * Both ids travel in saved-instance bundles and in extras put on each started intent, so onCreate
 * restores them before the drawer is built.
 */
package app.drawer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public abstract class DrawerActivity extends androidx.appcompat.app.AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener {
	/**
	 * The bundle path and the intent-extra path share these keys, so a saved state and a started
	 * screen's extras are read the same way.
	 */
	private static final String DRAWER_SELECTED_ID = "DRAWER_SELECTED_ID";
	private static final String DRAWER_PREVIOUS_ID = "DRAWER_PREVIOUS_ID";

	/**
	 * This flag gates logDebug for the whole package; ThemeUtils also logs through it.
	 */
	private static boolean debugLogging = true;

	protected Toolbar toolbar;
	protected NavigationView navigationView;
	protected DrawerLayout drawerLayout;
	protected ActionBarDrawerToggle drawerToggle;

	/**
	 * 0 means no selection: initDrawer and refreshDrawer skip re-checking, and selectItem replaces
	 * an itemId of 0 with selectedId.
	 */
	protected int selectedId = 0;
	protected int previousId = 0;

	/**
	 * onKeyDown sets this only for key code 4, so onKeyUp runs handleBack only for a down followed
	 * by an up of that key, not for a lone up event.
	 */
	private boolean backKeyDown = false;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler();

	static void logDebug(String tag, String message) {
		if (!debugLogging) {
			return;
		}

		Log.d(tag, message);
	}

	/**
	 * Returns true only when the start-side drawer was open and a close was requested, which lets
	 * back handling stop at that point.
	 */
	protected boolean closeDrawerIfOpen() {
		if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
			return (true);
		}
		return (false);
	}


	/**
	 * Back handling has two steps: an open drawer is closed and the press is consumed; otherwise
	 * the platform back runs and false is returned. Subclasses override this to add steps in
	 * between.
	 */
	protected boolean handleBack() {
		if(closeDrawerIfOpen()) {
			return(true);
		}

		super.onBackPressed();
		return(false);
	}


	/**
	 * Called for a drawer tap, and also from selectItem when andActivate is true.
	 */
	protected abstract void onDrawerItemSelected(MenuItem menuItem);

	protected void selectCurrentItem() {
		// The current item is re-checked after a delay and is not activated.
		selectItemDelayed(selectedId, false);
	}

	/**
	 * Intent extras are read only when there is no bundle. Missing extras give 0. For example,
	 * bundle selected 5 and an intent without extras ends as 5.
	 */
	protected void readDrawerState(Bundle bundle) {
		if(bundle != null) {

			selectedId = bundle.getInt(DRAWER_SELECTED_ID, 0);
			previousId = bundle.getInt(DRAWER_PREVIOUS_ID, 0);
		}

		Intent intent = getIntent();
		if(bundle == null && intent != null) {
			selectedId = intent.getIntExtra(DRAWER_SELECTED_ID, 0);
			previousId = intent.getIntExtra(DRAWER_PREVIOUS_ID, 0);
		}
	}

	/**
	 * An itemId of 0 means reselect the current item. A different id shifts selectedId into
	 * previousId before any view checks, so the ids change even when the navigation view or the
	 * menu item is absent. Example: with selectedId 7, selectItem(3, true) leaves previousId 7 and
	 * selectedId 3, then checks item 3 and calls onDrawerItemSelected.
	 */
	protected void selectItem(int itemId, boolean andActivate) {

		if(itemId == 0) {
			itemId = selectedId;
		}

		// The same id leaves previousId untouched, so reselecting keeps the earlier item.
		if(itemId != selectedId) {
			previousId = selectedId;
			selectedId = itemId;
		}

		if(navigationView == null) {
			return;
		}

		Menu menu = navigationView.getMenu();
		if(menu == null) {
			return;
		}

		if(menu.size() <= 0) {
			return;
		}

		MenuItem item = menu.findItem(itemId);

		if(item == null) {
			return;
		}

		// Only an item that was found gets checked and, when andActivate is true, activated.
		item.setChecked(true);

		if(andActivate) {
			onDrawerItemSelected(item);
		}
	}

	@SuppressLint("MethodNotUsed")
	protected void selectItemDelayed(int itemId, boolean andActivate) {
		// The menu lookup happens only after 100 ms, on the UI thread by way of DelayedSelect, so
		// a menu inflated in the meantime is the one searched.
		handler.postDelayed(new DelayedSelect(this, itemId, andActivate), 100);
	}

	@SuppressLint("MethodNotUsed")
	public void selectPrevious() {
		selectItemDelayed(previousId, false);
	}


	protected void setDisplayHomeAsUp(boolean canGoBack) {
		// getSupportActionBar is used only when a toolbar exists, since initDrawer installs the
		// toolbar as the action bar only then.
		if(toolbar != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(canGoBack);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}


	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The toggle exists only when initDrawer found both a drawer layout and a toolbar.
		if(drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}


	protected void onCreate(Bundle savedInstanceState) {
		// The ids are read before anything else, so when a subclass later calls setContentView,
		// initDrawer sees the restored selectedId.
		readDrawerState(savedInstanceState);
		super.onCreate(savedInstanceState);
	}


	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Any other key clears the flag.
		backKeyDown = (keyCode == 4);
		return(super.onKeyDown(keyCode, keyEvent));
	}


	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		// An up event without a matching down falls through to default handling.
		if((keyCode == 4) && backKeyDown) {
			handleBack();
			return(true);
		}

		backKeyDown = false;
		return(super.onKeyUp(keyCode, keyEvent));
	}


	/**
	 * The tapped id becomes selectedId even if it is unchanged, in which case previousId ends up
	 * equal to selectedId. The drawer closes before the subclass hook runs.
	 */
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		menuItem.setChecked(true);
		previousId = selectedId;
		selectedId = menuItem.getItemId();
		if(drawerLayout != null) {
			drawerLayout.closeDrawer(GravityCompat.START);
		}

		onDrawerItemSelected(menuItem);

		return(true);
	}


	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The toolbar's home button goes through the same back chain as the back key.
		if(menuItem.getItemId() == android.R.id.home) {
			handleBack();
			return(true);
		}

		return(super.onOptionsItemSelected(menuItem));
	}


	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		readDrawerState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}


	public void onSaveInstanceState(Bundle outState) {
		writeDrawerState(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Any lookup can return null, and each step checks only the views it needs, so a layout
	 * without a drawer or a toolbar still works. The toggle needs both the drawer layout and the
	 * toolbar.
	 */
	protected void initDrawer() {
		toolbar = (Toolbar) findViewById(ViewIds.toolbarId);
		drawerLayout = (DrawerLayout) findViewById(ViewIds.drawerLayoutId);
		navigationView = (NavigationView) findViewById(ViewIds.navigationViewId);

		if(toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setElevation(0.0F);
		}
		if(navigationView != null) {
			navigationView.setNavigationItemSelectedListener(this);
		}
		if((drawerLayout != null) && (toolbar != null)) {
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, DrawerStrings.openDrawerDesc, DrawerStrings.closeDrawerDesc);
			if((drawerToggle != null) && (drawerLayout != null)) {
				drawerLayout.setDrawerListener(drawerToggle);
				drawerToggle.syncState();
			}
		}

		// A restored non-zero selection is checked again after a delay, once the views exist.
		if(selectedId != 0) {
			selectCurrentItem();
		}
	}

	/**
	 * Fills the navigation view from a menu resource and checks the selected item again. openNow
	 * also opens the drawer.
	 */
	protected void setupDrawer(int menuResId, boolean openNow) {
		if(navigationView != null) {
			// The menu is cleared first so that repeated calls do not stack items from earlier
			// inflations.
			navigationView.getMenu().clear();
			navigationView.inflateMenu(menuResId);
		}
		refreshDrawer();
		if(openNow && (drawerLayout != null)) {
			drawerLayout.openDrawer(GravityCompat.START);
		}
	}

	protected void refreshDrawer() {
		if(navigationView != null) {
			navigationView.invalidate();
		}
		// Only a real selection is re-checked after the invalidation.
		if(selectedId != 0) {
			selectCurrentItem();
		}
	}

	protected ActionBar getActionBarOrNull() {
		return(getSupportActionBar());
	}

	protected void putDrawerState(Intent intent) {
		// A null intent is ignored, as a null bundle is in writeDrawerState.
		if(intent == null) {
			return;
		}

		intent.putExtra(DRAWER_SELECTED_ID, selectedId);
		intent.putExtra(DRAWER_PREVIOUS_ID, previousId);
	}

	protected void writeDrawerState(Bundle bundle) {
		if(bundle == null) {
			return;
		}

		bundle.putInt(DRAWER_SELECTED_ID, selectedId);
		bundle.putInt(DRAWER_PREVIOUS_ID, previousId);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Each overload runs initDrawer after the layout is attached, so the lookups can find the
		// views.
		super.setContentView(layoutResID);
		initDrawer();
	}

	@Override
	public void startActivity(Intent intent, Bundle bundle) {
		// The ids are put both in the intent extras and in the options bundle; a null options
		// bundle is skipped.
		putDrawerState(intent);
		writeDrawerState(bundle);

		super.startActivity(intent, bundle);
	}

	@Override
	public void onRestoreInstanceState(Bundle bundle, PersistableBundle persistentState) {
		readDrawerState(bundle);
		super.onRestoreInstanceState(bundle, persistentState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle persistentState) {
		writeDrawerState(outState);
		super.onSaveInstanceState(outState, persistentState);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		initDrawer();
	}

	@Override
	public void startActivity(Intent intent) {
		// This overload has no options bundle, so only the extras carry the ids.
		putDrawerState(intent);
		super.startActivity(intent);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
		super.setContentView(view, layoutParams);
		initDrawer();
	}
}
