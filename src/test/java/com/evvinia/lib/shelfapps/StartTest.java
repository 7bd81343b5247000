/*
 * Checks the app's launch path and home screen under Robolectric: the start screen's steps of
 * consent, opt-in dialogs and an optional password up to home, plus the drawer and options-menu
 * entries, the backup-folder prompt, a theme change and deep links. Before each test, newProcess
 * resets every static non-final field of the start, state and home classes to 0, false or null and
 * marks a restart needed. That makes each launch behave as a fresh process, and tests call it
 * again midway to simulate a second launch. Launching and walking the start steps go through
 * AppStartRunner, and dialogs are found with ShelfListTest.dialog.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import app.drawer.ThemeUtils;
import app.drawer.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** As a new process: the once-a-process state of the start and home screens begins again, settings are read anew. */
	@Before
	public void newProcess() throws Exception {
		// Only static non-final fields are reset; a static field of another primitive type, such
		// as long, would be given null, which Field.set rejects with IllegalArgumentException.
		for (Class<?> c : new Class<?>[]{ShelfAppStart.class, AppState.class, ShelfAppHome.class})
			for (Field f : c.getDeclaredFields())
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, f.getType() == int.class ? (Object) 0 : f.getType() == boolean.class ? (Object) false : null);
				}
		ShelfSettings.setRestartNeeded(app, true);
	}

	private static void assertOpens(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	/**
	 * Sets up the screen from the intent, then idles so work it posts while starting has run
	 * before the caller looks.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		AppStartRunner.idle();
		return activity;
	}

	private static Menu drawer(Activity screen) {
		return ((NavigationView) screen.findViewById(ViewIds.navigationViewId)).getMenu();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void launchWalksTheStartupStepsToHomeOnAFirstAndALaterRun() throws Exception {
		// walk returns the intent the start screen finally started; on a first run it is home, and
		// the consent dialog is the only dialog shown.
		ActivityController<? extends Activity> start = AppStartRunner.launch();
		Intent home = AppStartRunner.walk(start);
		assertOpens(ShelfAppHome.class, home);
		assertTrue(start.get().isFinishing());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> text(R.string.consentTitle).equals(String.valueOf(shadowOf(d).getTitle()))));
		ShelfAppHome screen = open(ShelfAppHome.class, home);
		assertEquals(text(R.string.home_title), screen.getSupportActionBar().getTitle());
		assertEquals(text(R.string.home_shelves), AppStartRunner.texts(((ViewGroup) screen.findViewById(R.id.hubRows)).getChildAt(0)));

		// a later run asks nothing again
		int dialogs = ShadowDialog.getShownDialogs().size();
		// The dialog count is taken before relaunching, so the second run must request no
		// permission and add no dialog.
		newProcess();
		start = AppStartRunner.launch();
		assertOpens(ShelfAppHome.class, AppStartRunner.walk(start));
		assertNull(shadowOf(start.get()).getLastRequestedPermission());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void optInDialogsComeOneAtATimeAndATapMovesOn() throws Exception {
		AppStartRunner.startToHome();
		// The three upgrade flags make the next launch show their opt-in dialogs one after
		// another: action bar, then compact views after its positive button, then sound after a
		// tap, and only then home.
		ShelfSettings.prefs(app).edit().putBoolean("pref_action_bar_upgrade", true).putBoolean("pref_compact_views_upgrade", true)
				.putBoolean("pref_sound_enabled_upgrade", true).commit();
		newProcess();
		ActivityController<? extends Activity> start = AppStartRunner.launch();
		AppStartRunner.idle();
		AlertDialog actionBar = ShelfListTest.dialog(text(R.string.actionBarTitle));
		assertEquals(text(R.string.actionBarTitle), shadowOf(actionBar).getTitle());
		actionBar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStartRunner.idle();
		assertEquals(text(R.string.compactViewsTitle), shadowOf(ShelfListTest.dialog(text(R.string.compactViewsTitle))).getTitle());

		start.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0)); // a tap
		AppStartRunner.idle();
		assertEquals(text(R.string.soundTitle), shadowOf(ShelfListTest.dialog(text(R.string.soundTitle))).getTitle());
		assertOpens(ShelfAppHome.class, AppStartRunner.walk(start));
	}

	/** Enters a password on the screen the start asked for and presses its button. */
	private AppPassword enterPassword(Intent ask, String password) {
		// Clicks every Button child of the field's parent, so any other button placed beside the
		// field would fire too.
		assertOpens(AppPassword.class, ask);
		AppPassword screen = open(AppPassword.class, ask);
		TextView field = screen.findViewById(ResourceIds.passwordEdit);
		field.setText(password);
		ViewGroup form = (ViewGroup) field.getParent();
		for (int i = 0; i < form.getChildCount(); i++)
			if (form.getChildAt(i) instanceof Button)
				form.getChildAt(i).performClick();
		return screen;
	}

	/** Sets the password on the settings screen and starts the app anew. */
	private ActivityController<? extends Activity> launchWithPassword(String password) throws Exception {
		// The password is stored through the settings screen's preference, then newProcess clears
		// the statics so the launch reads it as a new process would.
		ShelfPreferences settings = open(ShelfPreferences.class, null);
		((EditTextPreference) settings.findPreference("pref_password")).setText(password);
		newProcess();
		return AppStartRunner.launch();
	}

	/** The start screen gets the password screen's answer as it comes back to the front. */
	private static void answer(ActivityController<? extends Activity> start, Intent ask, Activity screen) {
		// The start screen is paused and stopped before the result arrives, and restarted and
		// resumed only if the result did not finish it.
		start.pause().stop();
		shadowOf(start.get()).receiveResult(ask, shadowOf(screen).getResultCode(), null);
		if (!start.get().isFinishing())
			start.restart().resume();
	}

	@Test
	public void theRightPasswordLetsTheUserIn() throws Exception {
		ActivityController<? extends Activity> start = launchWithPassword("1234");
		Intent ask = AppStartRunner.walk(start);
		// The right password finishes the password screen, and feeding its result code back lets
		// the start walk on to home.
		AppPassword screen = enterPassword(ask, "1234");
		assertTrue(screen.isFinishing());
		answer(start, ask, screen);
		assertOpens(ShelfAppHome.class, AppStartRunner.walk(start));
	}

	@Test
	public void thePasswordIsAskedAtEachLaunchAndTheStepsAfterItRunOnce() throws Exception {
		// With both permissions already granted, the start asks for neither; consent shows once in
		// the run, and after the start is destroyed a new launch asks for the password again.
		shadowOf(app).grantPermissions("android.permission.CAMERA", "android.permission.POST_NOTIFICATIONS"); // allowed before
		ActivityController<? extends Activity> start = launchWithPassword("1234");
		Intent ask = AppStartRunner.walk(start);
		answer(start, ask, enterPassword(ask, "1234"));
		assertOpens(ShelfAppHome.class, AppStartRunner.walk(start));
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> text(R.string.consentTitle).equals(String.valueOf(shadowOf(d).getTitle()))).count());

		start.pause().stop().destroy(); // the start screen finished on opening home; the app is launched again
		assertOpens(AppPassword.class, AppStartRunner.walk(AppStartRunner.launch()));
	}

	@Test
	public void aWrongPasswordIsRefusedAndCancelClosesTheApp() throws Exception {
		ActivityController<? extends Activity> start = launchWithPassword("1234");
		Intent ask = AppStartRunner.walk(start);
		// A wrong password keeps the screen open with the incorrect-password toast; leaving it by
		// back gives a result that finishes the start, so walk finds nothing started.
		AppPassword screen = enterPassword(ask, "4321");
		assertFalse(screen.isFinishing());
		assertEquals(text(R.string.passwordIncorrect), ShadowToast.getTextOfLatestToast());

		screen.onBackPressed();
		answer(start, ask, screen);
		assertTrue(start.get().isFinishing());
		assertNull(AppStartRunner.walk(start));
	}

	@Test
	public void eachDrawerEntryOpensItsScreen() throws Exception {
		Intent home = AppStartRunner.startToHome().getIntent();
		// Entries and screens pair by index, and each entry is tried from a home set up anew from
		// the same intent; only the list is checked for the drawer's way back home.
		int[] entries = {ResourceIds.navList, ResourceIds.navSearch, ResourceIds.navShare, ResourceIds.navPreferences};
		Class<?>[] screens = {ShelfList.class, ShelfItemSearch.class, ShelfShare.class, ShelfPreferences.class};
		for (int i = 0; i < entries.length; i++) {
			ShelfAppHome screen = open(ShelfAppHome.class, home);
			screen.onNavigationItemSelected(drawer(screen).findItem(entries[i]));
			Intent next = shadowOf(screen).getNextStartedActivity();
			assertOpens(screens[i], next);
			Activity opened = open(screens[i].asSubclass(Activity.class), next);
			assertFalse(opened.isFinishing());
			if (opened instanceof ShelfList) {
				((ShelfList) opened).onNavigationItemSelected(drawer(opened).findItem(ResourceIds.navHome));
				assertOpens(ShelfAppHome.class, shadowOf(opened).getNextStartedActivity());
			}
		}
	}

	@Test
	public void homeAsksForTheBackupFolderItCannotReach() throws Exception {
		ShelfAppHome home = AppStartRunner.startToHome().get();
		for (int i = 0; i < 25; i++)
			AppStartRunner.idle(); // the first startup check runs 2 s after the home shows
		AlertDialog prompt = ShelfListTest.dialog(text(R.string.backupAccessTitle));
		assertEquals(text(R.string.backupAccessTitle), shadowOf(prompt).getTitle());
		// The prompt's positive button leads to the backup settings screen.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStartRunner.idle();
		assertOpens(ShelfPreferencesBackup.class, shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void theOptionsMenuInfoEntriesOpenTheirPages() throws Exception {
		ShelfAppHome home = AppStartRunner.startToHome().get();
		Menu options = ((Toolbar) home.findViewById(ViewIds.toolbarId)).getMenu();
		String[] pages = {"about", "help", "privacy", "support"};
		// Picker positions pair by index with pages. Positions 0 and 1 show about and help as
		// dialogs and start nothing, while 3 and 5 start an intent that wraps the target in
		// EXTRA_INTENT. The privacy target is checked by its data string, support by its first
		// email address.
		int[] entries = {0, 1, 3, 5};
		for (int i = 0; i < entries.length; i++) {
			home.onOptionsItemSelected(options.findItem(ResourceIds.actionSearchType));
			AlertDialog picker = ShelfListTest.dialog(text(R.string.findByTitle));
			assertEquals(text(R.string.findByTitle), shadowOf(picker).getTitle());
			shadowOf(picker).clickOnItem(entries[i]);
			AppStartRunner.idle();
			Intent page = shadowOf(home).getNextStartedActivity();
			if (i < 2) {
				assertNull(page);
				AlertDialog info = ShelfListTest.dialog(text(i == 0 ? R.string.aboutTitle : R.string.helpTitle));
				assertTrue(info.isShowing());
				// Dismissed so the next lookup, which skips hidden dialogs, does not find this
				// one.
				info.dismiss();
				continue;
			}
			Intent target = page.getParcelableExtra(Intent.EXTRA_INTENT);
			if (pages[i].equals("privacy"))
				assertTrue(target.getDataString().contains("privacypolicy"));
			else
				assertEquals("support@mail.example", target.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		}
	}

	@Test
	public void aThemeChangeRestartsTheScreenWithItsState() throws Exception {
		ShelfAppHome home = AppStartRunner.startToHome().get();
		assertFalse(ThemeUtils.isContextDark(home));
		home.onNavigationItemSelected(drawer(home).findItem(ResourceIds.navPreferences));
		Intent ask = shadowOf(home).getNextStartedActivity();
		ShelfPreferences settings = open(ShelfPreferences.class, ask);
		settings.finish();
		shadowOf(home).receiveResult(ask, Activity.RESULT_OK, null);
		// Coming back from settings with nothing changed leaves home running, while the same
		// result after the theme is set to Dark finishes home. A new home is then started, with a
		// dark background whose red channel is under 100 and with home still checked in the
		// drawer.
		assertFalse(home.isFinishing()); // no change, no restart

		((ListPreference) open(ShelfPreferences.class, ask).findPreference("pref_main_theme")).setValue("Dark");
		shadowOf(home).receiveResult(ask, Activity.RESULT_OK, null);
		assertTrue(home.isFinishing());
		ShelfAppHome restarted = open(ShelfAppHome.class, shadowOf(home).getNextStartedActivity());
		int background = ThemeUtils.getThemeColor(restarted, android.R.attr.colorBackground, 0xffffffff);
		assertTrue(android.graphics.Color.red(background) < 100);
		assertTrue(drawer(restarted).findItem(ResourceIds.navHome).isChecked());
	}

	@Test
	public void aDeepLinkOpensTheSearch() throws Exception {
		// The first two links must resolve to the handler, which finishes and starts the search
		// with the query extra; the third link's host is refused and nothing is started.
		String[] links = {"shelves://search?query=dune", "https://www.shelves.com/shelves/search?query=dune", "https://www.example.com/shelves/search?query=dune"};
		for (String link : links) {
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
			Activity handler = open(DeepLinkHandler.class, view);
			assertTrue(handler.isFinishing());
			Intent search = shadowOf(handler).getNextStartedActivity();
			if (link.contains("example")) {
				assertNull(search); // another site's link is not ours
				continue;
			}
			assertEquals(DeepLinkHandler.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
			assertOpens(ShelfItemSearch.class, search);
			assertEquals("dune", search.getStringExtra("query"));
			assertFalse(open(ShelfItemSearch.class, search).isFinishing());
		}
	}
}
