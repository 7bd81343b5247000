/*
 * Base activity for the shelf screens, built on the drawer activity. On create, resume and restart
 * it reloads settings and puts its callbackHandler into the static sharedHandler. Background work
 * can then post CopyProgress messages to whichever screen was most recently brought forward. The
 * handler passes each result on the UI thread to handleResult, which subclasses extend and fall
 * back to. Dialogs opened here are kept in dialog or currentDialog so that pause and destroy can
 * close them. Many protected methods are alternate names that forward to one implementation, so a
 * screen may override whichever name it uses.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.drawer.ListDrawerActivity;
import app.init.StartupHelper;
import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.centraldata.CentralData;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.UiUtils;

public abstract class ActivityBase extends ListDrawerActivity
{
    /**
     * Static, so it holds the handler of whichever instance last ran onCreate, onResume or
     * onRestart; a later screen replaces an earlier one's handler.
     */
    public static Handler sharedHandler;
    protected String screenName = "screen-home";
    /**
     * Lets the anonymous handler and runnables below refer to the screen without writing
     * ActivityBase.this.
     */
    protected ActivityBase activity = this;
    protected AlertDialog dialog = null;
    /**
     * Read only by showInterstitialOnReturn; it is false unless a screen sets it, so no advert is
     * tried by default.
     */
    protected boolean showInterstitial = false;

    /**
     * Hook called from onNewIntent after setIntent; the base ignores the intent and returns false.
     */
    protected boolean handleIntent(Intent intent)
    {
        return false;
    }

    /**
     * Each dismissal has its own try, so a failure on the first dialog does not stop the second
     * from being closed. A field is cleared only after its dismiss returns, so a dialog whose
     * dismiss throws stays referenced and is tried again on the next call.
     */
    protected void dismissDialog()
    {
        if (dialog != null)
        {
            try
            {
                dialog.dismiss();
                dialog = null;
            }
            catch (Exception ex)
            {
                //do nothing with it
            }
        }
        if (currentDialog != null)
        {
            try
            {
                currentDialog.dismiss();
                currentDialog = null;
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Adds one navigation row tagged with rowTag. When the looked-up string is empty, the title
     * view is hidden instead of shown blank. With show false the row is still added, as GONE, so
     * it can later be found by its tag and made visible.
     */
    protected void addListRow(LinearLayout nav, String rowTag, int StringId, int thumbId, boolean show)
    {
        View row = getLayoutInflater().inflate(LayoutIds.navRow, null);
        row.setTag(rowTag);
        String toastValue = LanguageStrings.getStringById(this, StringId);
        TextView title = (TextView) row.findViewById(ResourceIds.rowText);
        if (toastValue.length() == 0) title.setVisibility(View.GONE);
        title.setText(toastValue);
        ImageView icon = (ImageView) row.findViewById(ResourceIds.rowIcon);
        icon.setImageResource(thumbId);
        row.setVisibility((show ? View.VISIBLE : View.GONE));
        nav.addView(row);
    }

    /**
     * Expects msg.obj to be a CopyProgress; any other object fails the cast and lands in the
     * catch, which shows a toast and logs instead of crashing.
     */
    @SuppressLint("HandlerLeak")
    protected Handler callbackHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                final CopyProgress result = (CopyProgress) msg.obj;
                // Dispatches on the UI thread because handleResult may open dialogs.
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        handleResult(result);
                    }
                });

            }
            catch (Exception e) {
                UiUtils.showToastResource(activity, StringIds.callbackError);
                DebugLog.logDebug("callback", "callback error " + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns true when the result was consumed. A null result counts as consumed. Unknown codes
     * return false, so an overriding screen can call this first and then handle its own codes.
     */
    protected boolean handleResult(CopyProgress result)
    {
        if (result == null) return true;
        switch (result.code)
        {
            // menu action result: show the follow-up dialog
            case 10271:
                // The dialog is stored in the dialog field so that dismissDialog can close it on
                // pause or destroy.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        dialog = ShelfDialogs.handleMenuAction(activity, callbackHandler, result, screenName);
                    }
                });
                return true;
            case 10222:
                // Passes the result's payload and status to the help-page opener.
                ShelfDialogs.openHelpPage(this, result.payload, result.status);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Startup helpers and settings run before super.onCreate, so they are in place before the
        // parent's creation code runs.
        StartupHelper.initAll(this);
        ShelfSettings.initSettings(this);
        super.onCreate(savedInstanceState);
        sharedHandler  = callbackHandler;
        ShelfSettings.reloadAll(this);
        super.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.setProgressBarIndeterminate(true);
        // The keep-screen-on preference is read only here, at creation.
        if (AppPrefs.keepScreenOn)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Closes any tracked dialog so that none stays attached to a destroyed window.
        dismissDialog();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent comes first, so getIntent inside handleIntent returns the new intent and not
        // the one the screen started with.
        setIntent(intent);
        handleIntent(intent);
        super.onNewIntent(intent);
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        dismissDialog();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Puts back this screen's handler and reloads settings, since another screen may have
        // replaced both while this one was in the background.
        sharedHandler  = callbackHandler;
        ShelfSettings.initSettings(this);
        // Advert views are refreshed, with force set, only when the advert flag check returns
        // true.
        if (CentralData.refreshAdvertFlag(this))
        {
            CentralData.updateAdvertViews(this, true, null);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        sharedHandler  = callbackHandler;
        ShelfSettings.initSettings(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        int id = aItem.getItemId();
        // Handled items return true and others go to the parent. The search-type picker is stored
        // in dialog so it can be dismissed later.
        if (id == ResourceIds.actionSearchType)
        {
            dialog = ShelfDialogs.showSearchTypePicker(this, callbackHandler);
        }
        else if (id == ResourceIds.actionPreferences)
        {
            ShelfDialogs.openPreferences(this);
        }
        else
        {
            return super.onOptionsItemSelected(aItem);
        }
        return true;
    }

    public void showInterstitialOnReturn()
    {
        DebugLog.logDebug("ADS", "return from page - check inter");
        // Nothing happens when the advert flag check returns true. Otherwise, with
        // showInterstitial set, the advert helper gets a runnable that opens the purchase screen
        // with request code 10104, which comes back to onActivityResult.
        if (CentralData.refreshAdvertFlag(this)) return;
        final ActivityBase base = this;
        Runnable purchase = new Runnable()
        {
            @Override
            public void run()
            {
                base.startActivityForResult(new Intent(base, ShelfPreferencesIAP.class), 10104);
            }
        };
        if (showInterstitial)
        {
            CentralData.maybeShowAdvert(this, purchase);
        }
    }

    public void openPurchase()
    {
        // Calls openPurchaseIfNeeded with force set to false.
        openPurchaseIfNeeded(false);
    }

    public void openPurchaseIfNeeded(boolean force)
    {
        // The advert helper gets the force flag and a runnable that opens the purchase screen for
        // request code 10104; whether the runnable runs is decided inside
        // CentralData.updateAdvertViews.
        Runnable purchase = new Runnable()
        {
            final ActivityBase activity = (ActivityBase)ActivityBase.this;
            @Override
            public void run()
            {
                activity.startActivityForResult(new Intent(activity, ShelfPreferencesIAP.class), 10104);
            }
        };
        CentralData.updateAdvertViews(this, force, purchase);
    }

    @Override
    protected void onDrawerItemSelected(MenuItem menuItem)
    {
        // The home, list, search and share items restart into their screen. Preferences and the
        // search-type picker open over the current screen, so selectPrevious moves the drawer
        // highlight back to the item that was active. Other ids are ignored.
        int id = menuItem.getItemId();
        if(id == ResourceIds.navHome)
        {
            restartInto(this, ShelfAppHome.class);
        }
        else if(id == ResourceIds.navList)
        {
            restartInto(this, ShelfList.class);
        }
        else if(id == ResourceIds.navSearch)
        {
            restartInto(this, ShelfItemSearch.class);
        }
        else if(id == ResourceIds.navShare)
        {
            restartInto(this, ShelfShare.class);
        }
        else if(id == ResourceIds.navPreferences)
        {
            ShelfDialogs.openPreferences(this);
            selectPrevious();
        }
        else if(id == ResourceIds.actionSearchType)
        {
            dialog = ShelfDialogs.showSearchTypePicker(this, callbackHandler);
            selectPrevious();
        }
    }

    /**
     * A second tracked dialog, for the screens that keep theirs under this name.
     */
    protected AlertDialog currentDialog = null;
    /**
     * True until a screen finds retained state, so a fresh start loads from scratch. Each screen
     * keeps its own name for it.
     */
    protected boolean restoring = true;
    protected boolean needReload = true;
    protected boolean needsInitialLoad = true;
    /**
     * Set when the screen is finished only to be restarted with a new theme, so the screen keeps
     * its running work.
     */
    protected boolean changingConfig = false;
    protected boolean skipCleanup = false;

    @Override
    protected void restartForTheme()
    {
        // Both flags are set before the parent restarts the screen, so they are already true when
        // the restart begins.
        changingConfig = true;
        skipCleanup = true;
        super.restartForTheme();
    }

    protected void reloadLayout()
    {
        restartForTheme();
    }

    protected boolean isRedirecting()
    {
        // Returns the inherited restarting flag.
        return restarting;
    }

    /**
     * closeDialog and dismissDialogs both close the two tracked dialogs through dismissDialog.
     */
    protected void closeDialog()
    {
        dismissDialog();
    }

    protected void dismissDialogs()
    {
        dismissDialog();
    }

    protected ActionBar getHeaderBar()
    {
        return getActionBarOrNull();
    }

    protected void updateOptionsMenu()
    {
        invalidateOptionsMenu();
    }

    /**
     * Back goes through handleBackKey, so screens may override either name.
     */
    @Override
    protected boolean handleBack()
    {
        return handleBackKey();
    }

    protected boolean handleBackKey()
    {
        return super.handleBack();
    }

    /**
     * The extra back action follows the same pairing: handleExtraBack forwards to onBackAction,
     * which reaches the parent's handling unless a screen overrides it.
     */
    @Override
    protected boolean handleExtraBack()
    {
        return onBackAction();
    }

    public boolean onBackAction()
    {
        return super.handleExtraBack();
    }

    /**
     * Run on return from the settings screen or the item editor. The base shows no data, so
     * there is nothing to reload; screens override one of the names.
     */
    protected void refreshAfterSettings()
    {
        refreshShelf();
    }

    /**
     * Empty in the base. Overriding it covers every refresh name here, because onSettingsApplied,
     * openSearchNoop and refreshAfterResult all forward to refreshAfterSettings, which calls this
     * method unless a screen overrides refreshAfterSettings itself.
     */
    protected void refreshShelf()
    {
    }

    protected void onSettingsApplied()
    {
        refreshAfterSettings();
    }

    protected void openSearchNoop()
    {
        refreshAfterSettings();
    }

    protected void refreshAfterResult()
    {
        refreshAfterSettings();
    }
}
