/*
 * Runs the screen that connects this app to another device over Wi‑Fi (method 1) or Bluetooth
 * (method 2), then starts copy, sync, backup and restore actions against that device. Progress
 * lives in static fields of ConnectionManager and ConnectManager. The stage number picks the
 * layout that refreshStage inflates into contentLayout, and updateView repaints texts, panels and
 * the progress bar from the same fields. Each user choice opens a dialog tagged with a
 * CopyProgress request code, and the answer comes back through callbackHandler into handleResult.
 * handleResult then opens the next dialog or calls a ConnectManager start method, so a flow such
 * as copy-all is a chain of request codes. Running actions report on the same handler, and
 * handleResult turns those reports into status text, stage redraws or a return to the device list.
 */
package com.evvinia.lib.shelfapps;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.centraldata.ShelfTypeResolver;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.NetworkUtils;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.UiUtils;

import ads.AdManager;
import app.bluetooth.BluetoothUtil;
import app.bluetooth.ConnectionManager;
import app.bluetooth.DeviceInfo;
import app.bluetooth.LocalNetwork;
import app.bluetooth.NetworkClient;
import app.bluetooth.NetworkSettings;
import app.drawer.ThemeState;

import java.util.ArrayList;

/**
 * Activity for the whole connect flow. It is also the click listener of the stage-2 device list,
 * which setupList attaches.
 */
public class ConnectDevices extends ActivityBase implements AdapterView.OnItemClickListener {
    
    /**
     * Receives the devices picked in the Bluetooth scan dialog. Because the class is not static,
     * each device goes to the activity instance that created the receiver.
     */
    public class BluetoothDevicesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the device-selected action is handled; any other action is ignored.
            if(BluetoothUtil.ACTION_DEVICE_SELECTED.equals(action)) {
                BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra(BluetoothUtil.EXTRA_DEVICE);
                DebugLog.logDebug("Networking", new StringBuilder("bluetooth device received: ").append(NetworkClient.describeName(device)).append(":").append(NetworkClient.describeAddress(device)).toString());
                // onReceive runs on the main thread for a receiver registered this way, so the
                // hand-off to onDeviceFound happens there.
                ConnectDevices.this.onDeviceFound(device);
            }
        }
    }

    /**
     * One receiver shared across instances. registerBluetoothReceiver reuses it while it exists,
     * and unregisterBluetoothReceiver sets it back to null. It holds a reference to the activity
     * that created it.
     */
    private static BroadcastReceiver bluetoothReceiver = null;
    /**
     * Holder that inflateStage empties and refills for each stage. updateView and setupList look
     * up the progress, action and list views inside it. It is null until onCreate has set the
     * content view, so refreshStage must not run before that.
     */
    private LinearLayout contentLayout = null;
    /**
     * Counts stop presses while an action runs at stage 11. From the second press on, disconnect
     * passes suspend=true to cancelAction. refreshStage resets the count to 0 whenever a stage is
     * drawn.
     */
    private int stopRequestCount = 0;
 
    /**
     * Pushes the localized string for every known label and button id through LanguageStrings.
     * inflateStage brings in fresh views for each stage, so it calls this again after every
     * inflate; applyWindowFlags calls it too.
     */
    private void applyLabels() {
        LanguageStrings.setActivityText(this, ResourceIds.copySyncText, StringIds.copySyncHint, 0);
        LanguageStrings.setActivityText(this, ResourceIds.copySyncButton, StringIds.copySyncLabel, 0);
        LanguageStrings.setActivityText(this, ResourceIds.copyAllText, StringIds.copyAllHint, 0);
        LanguageStrings.setActivityText(this, ResourceIds.copyAllButton, StringIds.copyAllLabel, 0);
        LanguageStrings.setActivityText(this, android.R.id.empty, StringIds.emptyList, 0);
        LanguageStrings.setActivityText(this, ResourceIds.emptyListText, StringIds.emptyList, 0);
        LanguageStrings.setActivityText(this, ResourceIds.disconnectButton, StringIds.disconnectLabel, 0);
        LanguageStrings.setActivityText(this, ResourceIds.copyShelfText, StringIds.copyShelfHint, 0);
        LanguageStrings.setActivityText(this, ResourceIds.copyShelfButton, StringIds.copyShelfLabel, 0);
        LanguageStrings.setActivityText(this, ResourceIds.backupText, StringIds.backupHint, 0);
        LanguageStrings.setActivityText(this, ResourceIds.backupButton, StringIds.backupLabel, 0);
        LanguageStrings.setActivityText(this, ResourceIds.restoreText, StringIds.restoreHint, 0);
        LanguageStrings.setActivityText(this, ResourceIds.restoreButton, StringIds.restoreLabel, 0);
        LanguageStrings.setActivityText(this, ResourceIds.newActionButton, StringIds.newActionLabel, 0);
        LanguageStrings.setActivityText(this, ResourceIds.newActionText, StringIds.newActionHint, 0);
        LanguageStrings.setActivityText(this, ResourceIds.wifiButton, StringIds.wifiLabel, 0);
        LanguageStrings.setActivityText(this, ResourceIds.wifiText, StringIds.wifiHint, 0);
        LanguageStrings.setActivityText(this, ResourceIds.bluetoothButton, StringIds.bluetoothLabel, 0);
        LanguageStrings.setActivityText(this, ResourceIds.bluetoothText, StringIds.bluetoothHint, 0);
        LanguageStrings.setActivityText(this, ResourceIds.restoreOtherButton, StringIds.restoreOtherLabel, 0);
        LanguageStrings.setActivityText(this, ResourceIds.restoreOtherText, StringIds.restoreOtherHint, 0);
        LanguageStrings.setActivityText(this, ResourceIds.pingButton, StringIds.pingLabel, 0);
        LanguageStrings.setActivityText(this, ResourceIds.pingText, StringIds.pingHint, 0);
        LanguageStrings.setActivityText(this, ResourceIds.scanButton, StringIds.scanLabel, 0);
        LanguageStrings.setActivityText(this, ResourceIds.scanText, StringIds.scanHint, 0);
        LanguageStrings.setActivityText(this, ResourceIds.waitButton, StringIds.waitLabel, 0);
        LanguageStrings.setActivityText(this, ResourceIds.waitText, StringIds.waitHint, 0);
        LanguageStrings.setActivityText(this, ResourceIds.addressButton, StringIds.addressLabel, 0);
        LanguageStrings.setActivityText(this, ResourceIds.addressText, StringIds.addressHint, 0);
        LanguageStrings.setActivityText(this, ResourceIds.noticeTitle, StringIds.noticeTitle, 0);
        LanguageStrings.setActivityText(this, ResourceIds.noticeText, StringIds.noticeText, 0);
    }
    
    /**
     * Runs on the action-finished report (10242). Only when actionState is 2, the state
     * updateStatusText labels as stopped, does it start async deletes of the "restore" and "sync"
     * folders under syncPath. Every other state leaves those files in place.
     */
    private void enableRestoreAndSync() {
        int i = ConnectManager.actionState;
        if(i != 2) {
            return;
        }
        FileHelper.deleteFilesAsync(FileHelper.joinPath(FileHelper.syncPath, "restore"), true);
        FileHelper.deleteFilesAsync(FileHelper.joinPath(FileHelper.syncPath, "sync"), true);
    }

    /**
     * OK/Cancel dialog answered under request code 10243. handleResult reads the code given here
     * back from progress.id and goes on only when the answer is yes (which == 1).
     */
    private void showConfirmDialog(int code, String title, String message) {
        CopyProgress pending = new CopyProgress(code, 10243, "", this.callbackHandler);
        this.dialog = UiUtils.showOkCancelDialog(this, title, message, pending);
    }
    
    /**
     * Entry point for backup (100), restore (200) and restore-from-shelf (250). Backup goes
     * straight to the sync prompt with enable=false. Both restore kinds first show a replace-data
     * warning through showConfirmDialog. Any other code does nothing.
     */
    private void handleBackupRequest(int i, String string) {
        switch(i) {
            case 100: {
                this.showSyncPrompt(false);
                break;
            }
            case 200: {
                this.showConfirmDialog(200, LanguageStrings.getStringById(this, StringIds.restoreTitle), LanguageStrings.getStringById(this, StringIds.replaceDataMessage));
                break;
            }
            case 250: {
                this.showConfirmDialog(250, LanguageStrings.getStringById(this, StringIds.restoreOtherTitle), LanguageStrings.getStringById(this, StringIds.replaceDataMessage));
                break;
            }
        }
    }
    
    /**
     * Uses the client type of the device picked at stage 2, so the other-app warning in
     * sendActionRequest depends on what kind of app the remote side runs. selectedDevice must be
     * set before this is called.
     */
    private void sendCopyAction(int code, String title, String label) {
        this.sendActionRequest(code, title, label, ConnectionManager.selectedDevice.clientType);
    }
    
    /**
     * When the given client type equals this app's shelfType, the action continues at once in
     * handleCopyResult. Otherwise a warning asks first; it is built from otherAppMessage with
     * {app} replaced by this app's name. The answer comes back as 10244 carrying the code and
     * label, and only a yes continues into handleCopyResult. Example: copy-all (300) to a device
     * of another type shows the warning, and yes then opens the copy-all confirmation.
     */
    private void sendActionRequest(int code, String title, String label, int clientType) {
        if(clientType == AppPrefs.shelfType) {
            this.handleCopyResult(code, label);
            return;
        }
        else {
            String message = LanguageStrings.getStringById(this, StringIds.otherAppMessage);
            message = message.replace("{app}", LanguageStrings.getStringById(this, StringIds.appName));
            CopyProgress pending = new CopyProgress(code, 10244, "", this.callbackHandler);
            // The label travels on the dialog's CopyProgress so handleResult can pass it on. For
            // restore-from-shelf it is the chosen shelf's name.
            pending.label = label;
            this.dialog = UiUtils.showOkCancelDialog(this, title, message, pending);
        }
    }
    
    /**
     * Swaps the stage's layout into contentLayout and relabels it, then overrides the stop button
     * and its hint. At stage 11 they read as stopping the action; elsewhere they read as
     * disconnecting. disconnect checks the same stage, so the label always matches what a press
     * does.
     */
    private void inflateStage(int i) {
        this.contentLayout.removeAllViews();
        View view = this.getLayoutInflater().inflate(i, null);
        this.contentLayout.addView(view);
        this.applyLabels();
        Button button = (Button)view.findViewById(ResourceIds.stopButton);
        // The stop button, its hint and the restore-other views are absent from some stage
        // layouts. The null checks let one method serve every layout.
        if(button != null) {
            if(ConnectionManager.stage == 11) {
                button.setText(LanguageStrings.getStringById(this, StringIds.stopActionLabel));
            }
            else {
                button.setText(LanguageStrings.getStringById(this, StringIds.disconnectLabel));
            }
        }
        TextView textView = (TextView)view.findViewById(ResourceIds.stopText);
        if(textView != null) {
            if(ConnectionManager.stage == 11) {
                textView.setText(LanguageStrings.getStringById(this, StringIds.stopActionHint));
            }
            else {
                textView.setText(LanguageStrings.getStringById(this, StringIds.disconnectHint));
            }
        }
        // hasShelves scans syncPath again on every inflate. The restore-other button and its hint
        // show only when at least one shelf entry is found there.
        boolean b = this.hasShelves();
        View view0 = view.findViewById(ResourceIds.restoreOtherButton);
        if(view0 != null) {
            view0.setVisibility(b?View.VISIBLE:View.GONE);
        }
        View view1 = view.findViewById(ResourceIds.restoreOtherText);
        if(view1 != null) {
            int visibility = b?View.VISIBLE:View.GONE;
            view1.setVisibility(visibility);
        }
    }
    
    /**
     * Draws the screen for ConnectionManager.stage. It picks a layout and message, stores the
     * expanded action text in traceText, inflates, repaints, and at stage 2 binds the device list.
     * Stage 1 never draws and leaves through returnToChoice instead.
     */
    private void refreshStage() {
        String action = null;
        // A fresh stage starts a new count, so stop presses made during an earlier stage don't
        // count toward the suspend in disconnect.
        this.stopRequestCount = 0;
        // With no method chosen, any stage beyond 1 but a local action's stage 11 ends in
        // returnToChoice, which finishes the activity.
        if(ConnectionManager.method == 0 && ConnectionManager.stage > 1 && ConnectionManager.stage != 11) {
            this.returnToChoice(false);
            return;
        }
        String message = "";
        int layout = 0;
        switch(ConnectionManager.stage) {
            case 0: {
                layout = LayoutIds.stageLayout;
                String text = LanguageStrings.getStringById(this, StringIds.idleMessage);
                action = LanguageStrings.getStringById(this, StringIds.readyAction);
                message = text;
                break;
            }
            case 1: {
                DebugLog.logDebug("networking", "select method stage - return to choice");
                this.returnToChoice(false);
                return;
            }
            // Device-list stage. Method 1 gets the Wi‑Fi wording; any other method gets the
            // Bluetooth wording.
            case 2: {
                layout = LayoutIds.deviceListLayout;
                int messageId = 0;
                if (ConnectionManager.method == 1) {
                    messageId = StringIds.chooseWifiDeviceMessage;
                }
                else {
                    messageId = StringIds.chooseBluetoothDeviceMessage;
                }
                message = LanguageStrings.getStringById(this, messageId);
                action = LanguageStrings.getStringById(this, StringIds.readyAction);
                break;
            }
            // Ping stage, entered from pingDevice. While the screen is here, updateView shows the
            // devices found so far in the progress text.
            case 3: {
                layout = LayoutIds.stageLayout;
                String text = null;
                if(ConnectionManager.method == 1) {
                    text = LanguageStrings.getStringById(this, StringIds.pingWifiMessage);
                }
                else {
                    text = LanguageStrings.getStringById(this, StringIds.pingBluetoothMessage);
                }
                message = text;
                action = LanguageStrings.getStringById(this, StringIds.pingAction);
                break;
            }
            case 4: {
                layout = LayoutIds.stageLayout;
                message = LanguageStrings.getStringById(this, StringIds.waitMessage);
                action = LanguageStrings.getStringById(this, StringIds.waitAction);
                break;
            }
            case 5: {
                layout = LayoutIds.stageLayout;
                message = LanguageStrings.getStringById(this, StringIds.connectingMessage);
                action = LanguageStrings.getStringById(this, StringIds.connectingAction);
                break;
            }
            case 6: {
                layout = LayoutIds.stageLayout;
                message = LanguageStrings.getStringById(this, StringIds.stageSixMessage);
                action = LanguageStrings.getStringById(this, StringIds.stageSixAction);
                break;
            }
            case 7: {
                layout = LayoutIds.stageLayout;
                message = LanguageStrings.getStringById(this, StringIds.stageSevenMessage);
                action = LanguageStrings.getStringById(this, StringIds.stageSevenAction);
                break;
            }
            // Connected stage. Its layout carries the buttons that lead into sendCopyAction and
            // handleBackupRequest.
            case 10: {
                DebugLog.logDebug("networking", "connected");
                layout = LayoutIds.connectedLayout;
                message = LanguageStrings.getStringById(this, StringIds.connectedMessage);
                action = LanguageStrings.getStringById(this, StringIds.readyAction);
                break;
            }
            case 11: {
                // Shows the ended layout when the step or the state is 2 or 3, and the running
                // layout otherwise. Example: state 300 at step 351 still shows the running layout,
                // while step 3 with any state shows the ended one. This stage sets no action text,
                // so traceText keeps what updateStatusText last wrote.
                int step = ConnectManager.actionStep;
                if(step != 2 && ConnectManager.actionState != 2 && ConnectManager.actionStep != 3 && ConnectManager.actionState != 3) {
                    layout = LayoutIds.stageLayout;
                    message = LanguageStrings.getStringById(this, StringIds.actionRunningMessage);
                }
                else {
                    layout = LayoutIds.actionEndedLayout;
                    message = LanguageStrings.getStringById(this, StringIds.actionEndedMessage);
                }
                break;
            }
        }
        // Stage 11 leaves action null, so the status line from updateStatusText is kept rather
        // than overwritten.
        if(action != null) {
            // Placeholders are expanded before storing. Because {action} expands to the old
            // traceText, the previous action text can carry into the new one.
            ConnectionManager.traceText = this.expandPlaceholders(action);
        }
        // The message is written before the new layout is inflated; stageMessageText is looked up
        // in the whole activity window.
        TextView textView = (TextView)this.findViewById(ResourceIds.stageMessageText);
        if(message != null && textView != null) {
            String text = this.expandPlaceholders(message);
            textView.setText((CharSequence)text);
        }
        // updateView must follow the inflate, because it looks up the action text, progress bar
        // and progress text inside the new layout.
        this.inflateStage(layout);
        this.updateView();
        // setupList needs the device ListView, which only the stage-2 layout brings, so it runs
        // last and only at that stage.
        if(ConnectionManager.stage == 2) {
            this.setupList();
        }
    }
    
    /**
     * Fills three parallel lists, one entry per shelf found under syncPath, so index i of names,
     * labels and types always describes the same shelf. Only entries that listEntries returns with
     * a leading "/" are considered, and the slash is dropped.
     */
    private void collectShelves(ArrayList<String> names, ArrayList<String> labels, ArrayList<Integer> types) {
        String[] entries = FileHelper.listEntries(FileHelper.syncPath);
        for(int j = 0; j < entries.length; j++) {
            if(entries[j].startsWith("/")) {
                String name = entries[j].substring(1);
                // The name must contain "_shelf_-", and the part before the first dash decides the
                // type. Example: "books_shelf_-2" has its first dash at index 12, so
                // "books_shelf_" goes to resolveShelfType and the label reads "books shelf -2".
                if(name.matches(".*?_shelf_-.*")) {
                    int dash = name.indexOf('-');
                    // A name that begins with a dash, such as "-x_shelf_-1", has its first dash at
                    // index 0 and is skipped.
                    if(dash > 0) {
                        int type = ShelfTypeResolver.resolveShelfType(name.substring(0,dash));
                        names.add(name);
                        labels.add(name.replace('_',' '));
                        types.add(Integer.valueOf(type));
                    }
                }
            }
        }
    }
    
    /**
     * True when collectShelves finds at least one entry. The labels and types it also builds are
     * discarded.
     */
    private boolean hasShelves() {
        ArrayList<String> list = new ArrayList<String>();
        ArrayList<String> labels = new ArrayList<String>();
        ArrayList<Integer> types = new ArrayList<Integer>();
        this.collectShelves(list, labels, types);
        return list.size() > 0;
    }
    
    /**
     * Creates the shared receiver if needed and registers it for the device-selected action only.
     * A failure is logged and swallowed, so the caller carries on; trouble shows only if the scan
     * dialog itself cannot be shown.
     */
    private void registerBluetoothReceiver() {
        try {
            if(bluetoothReceiver == null) {
                bluetoothReceiver = new BluetoothDevicesReceiver();
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothUtil.ACTION_DEVICE_SELECTED);
            this.registerReceiver(bluetoothReceiver, filter);
            DebugLog.logDebug("Networking", "bluetooth devices receiver started");
        }
        catch(Exception e) {
            DebugLog.logDebug("Networking", new StringBuilder("bluetooth devices receiver start failed: ").append(e.getMessage()).toString());
        }
    }
    
    /**
     * A fresh start (restoring set, or stage 0) prepares a new action, empties the device list and
     * sets the action back to 0 before drawing. Otherwise the stage left by an earlier instance is
     * redrawn as it is. onDestroy resets the stage to 0 only when the activity is finishing and
     * skipCleanup is unset.
     */
    private void startConnection() {
        if(restoring || ConnectionManager.stage == 0) {
            restoring = false;
            ConnectManager.prepareAction();
            ConnectionManager.devices.clear();
            ConnectManager.setAction(0);
        }
        this.refreshStage();
    }
    
    /**
     * Unregisters the shared receiver if there is one. The exception unregisterReceiver throws for
     * a receiver not registered with this context is ignored. The field is cleared either way, so
     * the next register creates a new receiver.
     */
    private void unregisterBluetoothReceiver() {
        BroadcastReceiver broadcastReceiver = bluetoothReceiver;
        if(broadcastReceiver != null) {
            try {
                this.unregisterReceiver(broadcastReceiver);
            }
            catch(Exception ignoredException) {
            }
            bluetoothReceiver = null;
        }
        DebugLog.logDebug("Networking", "bluetooth devices receiver stopped");
    }
    
    /**
     * Replaces {client} with the selected device's name, then {action} with the current traceText.
     * String.replace rejects null, so both must be non-null here.
     */
    private String expandPlaceholders(String string) {
        string = string.replace("{client}", ConnectionManager.selectedDevice.getName());
        return string.replace("{action}", ConnectionManager.traceText);
    }

    /**
     * Result of the shelf picker (10181). which starts at -1 in showShelfPicker, and a negative
     * value means nothing was picked. items holds the shelf names and extras the parallel shelf
     * types, so the picked shelf's own type decides whether sendActionRequest shows the other-app
     * warning. The connected device's type plays no part here.
     */
    private void onShelfChosen(CopyProgress progress) {
        int i = progress.which;
        if(i < 0) {
            return;
        }
        String[] names = (String[])progress.items;
        Integer integer = (Integer)((ArrayList)progress.extras).get(i);
        this.sendActionRequest(250, LanguageStrings.getStringById(this, StringIds.restoreOtherTitle), names[i], integer);
    }

    /**
     * Decides where to go after leaving a stage. With no method the activity finishes; with a live
     * connection it goes to stage 10; otherwise it goes to the device list at stage 2. The flag is
     * handed unchanged to moveToStageAndReset.
     */
    private void returnToChoice(boolean b) {
        DebugLog.logDebug("Networking", "RETURN TO CHOICE method=" + ConnectionManager.method);
        if (ConnectionManager.method == 0) {
            DebugLog.logDebug("Networking", "no method - finish");
            this.finish();
        } else if (ConnectionManager.isConnected()) {
            DebugLog.logDebug("Networking", "main method - connected");
            ConnectionManager.moveToStageAndReset(10, b);
        } else {
            DebugLog.logDebug("Networking", "main method - not connected");
            ConnectionManager.moveToStageAndReset(2, b);
        }
    }

    /**
     * Second question of the backup and copy-all chains, answered under 10199. enable picks the
     * message and becomes mode, and cancel records the answer to showSyncPrompt as option.
     * handleResult then calls startSync(mode == 1, option == 1, yes), and the cancel button starts
     * nothing. Example: copy-all confirmed, then no, then yes gives startSync(true, false, TRUE).
     */
    private void showBluetoothPrompt(boolean enable, boolean cancel) {
        final CopyProgress pending = new CopyProgress(0, 10199, "", callbackHandler);
        pending.which = -1;
        pending.mode = enable ? 1 : 0;
        pending.option = cancel ? 1 : 0;
        int message = enable ? StringIds.copyAllOptionsMessage : StringIds.backupOptionsMessage;
        dialog = UiUtils.showAlertDialogWithNegative(
                this,
                LanguageStrings.getStringById(this, StringIds.backupOptionsTitle),
                getString(message),
                0,
                LanguageStrings.getStringById(this, StringIds.yesLabel),
                LanguageStrings.getStringById(this, StringIds.cancelLabel),
                LanguageStrings.getStringById(this, StringIds.noLabel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The three listeners follow the yes, cancel, no label order and set which
                        // to 1, -1 and 0 before sending the result.
                        pending.which = 1;
                        pending.send();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pending.which = -1;
                        pending.send();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pending.which = 0;
                        pending.send();
                    }
                });
    }

    /**
     * First question of the backup (enable=false) and copy-all (enable=true) chains, answered
     * under 10198. A yes or no opens showBluetoothPrompt with the same enable value and that
     * answer, while cancel (-1) ends the chain.
     */
    private void showSyncPrompt(boolean enable) {
        final CopyProgress pending = new CopyProgress(0, 10198, "", callbackHandler);
        pending.mode = enable ? 1 : 0;
        pending.which = -1;
        dialog = UiUtils.showAlertDialogWithNegative(this,
                LanguageStrings.getStringById(this, StringIds.backupPromptTitle),
                LanguageStrings.getStringById(this, StringIds.backupPromptMessage),
                0,
                LanguageStrings.getStringById(this, StringIds.yesLabel),
                LanguageStrings.getStringById(this, StringIds.cancelLabel),
                LanguageStrings.getStringById(this, StringIds.noLabel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same answer encoding as the other three-button prompts: yes 1, cancel
                        // -1, no 0.
                        pending.which = 1;
                        pending.send();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pending.which = -1;
                        pending.send();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pending.which = 0;
                        pending.send();
                    }
                });
    }
    
    /**
     * Two-item chooser for copy-shelf, answered under 10140 with mode 400. Item 0 leads to
     * showSyncToggle(true) and item 1 to showSyncToggle(false). The neutral button gets no
     * listener of its own.
     */
    private void showDurationChooser() {
        CopyProgress pending = new CopyProgress(0, 10140, "", this.callbackHandler);
        pending.mode = 400;
        LanguageStrings.getStringById(this, StringIds.chooseOptionTitle);
        CharSequence[] items = new CharSequence[2];
        items[0] = LanguageStrings.getStringById(this, StringIds.copyShelfEnabledOption);
        items[1] = LanguageStrings.getStringById(this, StringIds.copyShelfDisabledOption);
        this.dialog = UiUtils.showSingleChoiceDialogWithNeutral(this, LanguageStrings.getStringById(this, StringIds.copyShelfOptionsTitle), items, -1, null, pending);
    }
    
    /**
     * Lets the user pin the local address used for Wi‑Fi connections. Each entry from
     * listInterfaces gives an address at index 0 and a fallback label at index 1. An entry with an
     * empty address is put first, so picking it sets the override to an empty string.
     */
    private void showIpChooser() {
        ArrayList<String[]> interfaces = LocalNetwork.listInterfaces();
        interfaces.add(0, new String[]{"", LanguageStrings.getStringById(this, StringIds.anyAddressEntry), "00"});
        String[] addresses = new String[interfaces.size()];
        CharSequence[] labels = new CharSequence[interfaces.size()];
        // Each label shows the trimmed address, or the trimmed second field when the address is
        // blank, as for the added first entry. setHost receives the untrimmed address.
        for(int i = 0; i < interfaces.size(); i = i + 1) {
            String[] entry = interfaces.get(i);
            addresses[i] = entry[0];
            labels[i] = entry[0].trim();
            if(labels[i].length() == 0) {
                labels[i] = entry[1].trim();
            }
        }
        // Answered under 10249. handleResult indexes items with the picked position, so addresses
        // and labels must stay in the same order.
        CopyProgress pending = new CopyProgress(0, 10249, "", this.callbackHandler);
        pending.extras = interfaces;
        pending.items = addresses;
        this.dialog = UiUtils.showListDialog(this, LanguageStrings.getStringById(this, StringIds.chooseAddressTitle), labels, pending);
    }
    
    /**
     * Shared transfer confirmation answered under 10192, where mode tells handleResult where to
     * go. Mode 400 continues into applyPreference with option and the yes/no answer. Mode 500
     * continues into startSyncItems with option as the item flags. Cancel (-1) stops the flow.
     */
    private void showWifiPrompt(int option, int mode) {
        final CopyProgress pending = new CopyProgress(0, 10192, "", this.callbackHandler);
        pending.which = -1;
        pending.mode = mode;
        pending.option = option;
        this.dialog = UiUtils.showAlertDialogWithNegative(
                this,
                LanguageStrings.getStringById(this, StringIds.transferConfirmTitle),
                LanguageStrings.getStringById(this, StringIds.transferConfirmMessage),
                0,
                LanguageStrings.getStringById(this, StringIds.yesLabel),
                LanguageStrings.getStringById(this, StringIds.cancelLabel),
                LanguageStrings.getStringById(this, StringIds.noLabel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pending.which = 1;
                        pending.send();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pending.which = -1;
                        pending.send();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pending.which = 0;
                        pending.send();
                    }
                });
    }

    /**
     * Asks how to restore, answered under 10226; flag is the answer given to showOverwritePrompt.
     * An empty label leads to startRestore, and a shelf name leads to startRestoreOther with that
     * name. In both, the first argument is flag and the second the yes/no answer given here;
     * cancel starts nothing.
     */
    private void showRenamePrompt(boolean flag, String string) {
        final CopyProgress pending = new CopyProgress(0, 10226, "", this.callbackHandler);
        pending.which = -1;
        pending.option = (flag) ? 1 : 0;
        pending.label = string;
        this.dialog = UiUtils.showAlertDialogWithNegative(
                this,
                LanguageStrings.getStringById(this, StringIds.restoreModeTitle),
                LanguageStrings.getStringById(this, StringIds.restoreModeMessage),
                0,
                LanguageStrings.getStringById(this, StringIds.yesLabel),
                LanguageStrings.getStringById(this, StringIds.cancelLabel),
                LanguageStrings.getStringById(this, StringIds.noLabel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pending.which = 1;
                        pending.send();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pending.which = -1;
                        pending.send();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pending.which = 0;
                        pending.send();
                    }
                });
    }

    /**
     * First restore question, answered under 10182. The label is "" for a plain restore and a
     * shelf name for restore-from-shelf. A yes or no opens showRenamePrompt with that answer and
     * the same label.
     */
    private void showOverwritePrompt(String string) {
        final CopyProgress pending = new CopyProgress(0, 10182, "", this.callbackHandler);
        pending.which = -1;
        pending.label = string;
        this.dialog = UiUtils.showAlertDialogWithNegative(
                this,
                LanguageStrings.getStringById(this, StringIds.restoreSourceTitle),
                LanguageStrings.getStringById(this, StringIds.restoreSourceMessage),
                0,
                LanguageStrings.getStringById(this, StringIds.yesLabel),
                LanguageStrings.getStringById(this, StringIds.cancelLabel),
                LanguageStrings.getStringById(this, StringIds.noLabel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pending.which = 1;
                        pending.send();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pending.which = -1;
                        pending.send();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pending.which = 0;
                        pending.send();
                    }
                });
    }

    /**
     * Lists the shelves found under syncPath for restore-from-shelf; with none, a toast shows and
     * the flow stops. The dialog shows the labels, while items and extras carry the names and
     * types that onShelfChosen reads by the picked index.
     */
    private void showShelfPicker() {
        ArrayList<String> shelfNames = new ArrayList<String>();
        ArrayList<String> shelfLabels = new ArrayList<String>();
        ArrayList<Integer> shelfTypes = new ArrayList<Integer>();
        this.collectShelves(shelfNames, shelfLabels, shelfTypes);
        if (shelfNames.size() == 0) {
            UiUtils.showToast(this, LanguageStrings.getStringById(this, StringIds.noShelvesMessage));
            return;
        }
        String[] shelfLabelsArray = StringUtil.toStringArray(shelfLabels);
        String[] shelfNamesArray = StringUtil.toStringArray(shelfNames);
        CopyProgress pending = new CopyProgress(0, 10181, "", callbackHandler);
        pending.which = -1;
        pending.items = shelfNamesArray;
        pending.extras = shelfTypes;
        this.dialog = UiUtils.showSingleChoiceDialogWithNeutral(this,
                LanguageStrings.getStringById(this, StringIds.chooseShelfTitle),
                shelfLabelsArray,
                -1,
                null,
                pending);
    }

    /**
     * Copy-shelf step after the transfer confirmation; it opens the ShelfExporter pick dialog with
     * request code 10177. option and extra carry the earlier answers. handleResult then calls
     * startCopyShelf with the text returned on this progress, option == 1 and extra == 1.
     */
    private void applyPreference(boolean option, boolean confirmed) {
        CopyProgress pending = new CopyProgress(10177, 10177, "", this.callbackHandler);
        pending.which = -1;
        pending.option = option?1:0;
        pending.extra = confirmed?1:0;
        ShelfExporter.showShelfPickDialog(this, this.callbackHandler, pending);
    }
    
    /**
     * Maps the copy-shelf choice to option 1 or 0 and asks the transfer confirmation in mode 400.
     * Example: item 0 followed by yes leads to applyPreference(true, true).
     */
    private void showSyncToggle(boolean b) {
        this.showWifiPrompt(b?1:0, 400);
    }
    
    /**
     * Second sync step. The position picked in showOptionsChooser (0, 1, 2) becomes max (1, 2, 3),
     * which is stored as option and picks the item set: three items for max 1 and 2, two for max
     * 3. Any other position only shows a toast. The ticks come back under 10140 with mode 501 into
     * applyOptionFlags.
     */
    private void showModeChooser(int i) {
        int max = 0;
        switch(i) {
            case 0: {
                max = 1;
                break;
            }
            case 1: {
                max = 2;
                break;
            }
            case 2: {
                max = 3;
                break;
            }
            default: {
                UiUtils.showToast(this, LanguageStrings.getStringById(this, StringIds.invalidSyncMode));
                return;
            }
        }
        CopyProgress pending = new CopyProgress(0, 10140, "", this.callbackHandler);
        pending.mode = 501;
        pending.option = max;
        LanguageStrings.getStringById(this, StringIds.chooseOptionTitle);
        CharSequence[] items = (max == 3) ? new CharSequence[] {LanguageStrings.getStringById(this, StringIds.syncModeThreeFirstItem),
                                 LanguageStrings.getStringById(this, StringIds.syncModeThreeSecondItem) }: ((max == 2) ? new CharSequence[] {LanguageStrings.getStringById(this, StringIds.syncModeTwoFirstItem),
                                LanguageStrings.getStringById(this, StringIds.syncModeTwoSecondItem), LanguageStrings.getStringById(this, StringIds.syncModeTwoThirdItem)} : new CharSequence[] {LanguageStrings.getStringById(this, StringIds.syncModeOneFirstItem),
                               LanguageStrings.getStringById(this, StringIds.syncModeOneSecondItem), LanguageStrings.getStringById(this, StringIds.syncModeOneThirdItem)});
        // The first two items start ticked.
        boolean[] checked = new boolean[] {true, true, false};
        this.dialog = UiUtils.showMultiChoiceDialog(this, LanguageStrings.getStringById(this, StringIds.syncOptionsTitle), items, checked, pending);
    }
    
    /**
     * First sync step: three raw sync-mode strings, answered under 10140 with mode 500. A picked
     * position goes to showModeChooser.
     */
    private void showOptionsChooser() {
        CopyProgress pending = new CopyProgress(0, 10140, "", this.callbackHandler);
        pending.mode = 500;
        LanguageStrings.getStringById(this, StringIds.chooseOptionTitle);
        CharSequence[] items = new CharSequence[] {LanguageStrings.getRawString(this, StringIds.syncModeOne), 
                   LanguageStrings.getRawString(this, StringIds.syncModeTwo), LanguageStrings.getRawString(this, StringIds.syncModeThree)};

        this.dialog = UiUtils.showSingleChoiceDialogWithNeutral(this,
        LanguageStrings.getStringById(this, StringIds.syncOptionsTitle), items, -1, null, pending);
    }
    
    /**
     * Static entry used by both connect buttons. It records the method and moves to the device
     * list at stage 2 with the reset flag true.
     */
    public static void selectMethod(int n) {
        ConnectionManager.method = n;
        ConnectionManager.moveToStageAndReset(2,true);
    }

    /**
     * An empty string, from the first entry of showIpChooser, clears the choice. updateView then
     * repaints the address texts.
     */
    private void setHost(String ip) {
        ConnectionManager.overrideAddress = ip;
        this.updateView();
    }

    // Adds the checked item flags to the current option set and asks for confirmation if it changed
    private void applyOptionFlags(CopyProgress progress) {
        // Example: option 2 with ticks {true, false, true} gives 2 | 0x10 | 0x40 = 0x52 = 82. The
        // confirmation then runs with 82, and a yes calls startSyncItems(82, true).
        int current = (int) progress.option;
        boolean[] checks = (boolean[]) progress.extras;
        if (checks[0]) {
            current |= 0x10;
        }
        if (checks[1]) {
            current |= 0x20;
        }
        if (checks[2]) {
            current |= 0x40;
        }
        // option is at most 3 and uses none of the bits 0x10, 0x20 or 0x40. So this matches only
        // when no box is ticked, and then nothing is sent.
        if ((int) progress.option == current) {
            return;
        }
        showWifiPrompt(current, 500);
    }

    /**
     * Sets the shared timeout before pinging, and each later check overrides the earlier ones.
     * Online without Wi‑Fi or Ethernet keeps 300, offline gives 400, Wi‑Fi 300 and Ethernet 200.
     * The syncTimeout setting forces 600 whatever the network. Then the target address (null from
     * the ping button) and the allow-sync setting are stored, and the ping stage 3 starts.
     */
    private void pingDevice(String ip) {
        NetworkSettings.timeout = 300;
        if (!NetworkUtils.isOnline(this)) {
            NetworkSettings.timeout = 400;
        }
        if (NetworkUtils.isWifi(this)) {
            NetworkSettings.timeout = 300;
        }
        if (NetworkUtils.isEthernet(this)) {
            NetworkSettings.timeout = 200;
        }
        if (ShelfSettings.syncTimeout) {
            NetworkSettings.timeout = 600;
        }
        ConnectionManager.deviceAddress = ip;
        ConnectionManager.allowSync = ShelfSettings.connectAllApps;
        ConnectionManager.moveToStageAndReset(3, true);
    }
    
    /**
     * At stage 11 it asks ConnectManager to cancel the running action, passing suspend through,
     * and shows the stopping text. At any other stage it drops the connection.
     */
    private void stopAction(boolean hard, boolean suspend) {
        if (ConnectionManager.stage == 11) {
            ConnectionManager.logMessage(LanguageStrings.getStringById(this, StringIds.stopRequestedLog));
            ConnectionManager.traceText = LanguageStrings.getStringById(this, StringIds.stoppingAction);
            ConnectManager.cancelAction(suspend);
            this.updateView();
        } else {
            ConnectionManager.logMessage(LanguageStrings.getStringById(this, StringIds.disconnectedLog));
            ConnectionManager.disconnect();
        }
    }

    /**
     * Shared by the stop and disconnect buttons and by back. Outside stage 11 it disconnects and
     * leaves through returnToChoice. At stage 11, an action that ConnectManager reports as active
     * is aborted at once. Otherwise each press is counted: the first cancels with suspend false,
     * and a second press before any stage redraw cancels with suspend true.
     */
    private void disconnect() {
        if (ConnectionManager.stage != 11) {
            stopAction(false, false);
            this.returnToChoice(false);
            return;
        }
        if (ConnectManager.isActive()) {
            ConnectManager.abortAction(true);
            this.returnToChoice(false);
            return;
        }
        ++this.stopRequestCount;
        DebugLog.logDebug("connect", new StringBuilder().append("stop requested * ").append(this.stopRequestCount).toString());
        this.stopAction(true, this.stopRequestCount >= 2);
    }
    
    /**
     * 128 is the window flag that keeps the screen on. Here it follows the keepScreenOn
     * preference, overriding the flag onCreate sets unconditionally. It relabels and refreshes
     * afterwards and runs again on the 10104 activity result.
     */
    private void applyWindowFlags() {
        if(AppPrefs.keepScreenOn) {
            this.getWindow().addFlags(128);
        }
        else {
            this.getWindow().clearFlags(128);
        }
        this.applyLabels();
        this.refreshUi();
    }

    /**
     * Next step once the other-app check has passed. 300 asks the copy-all confirmation, 400 opens
     * the copy-shelf chooser, 500 the sync options, and 250 the overwrite prompt with the shelf
     * name. Other codes do nothing.
     */
    private void handleCopyResult(int i, String string) {
        switch(i) {
            case 300: {
                String message = LanguageStrings.getStringById(this, StringIds.copyAllConfirmMessage); 
                this.showConfirmDialog(300, LanguageStrings.getStringById(this, StringIds.copyAllTitle), message);
                break;
            }
            case 400: {
                this.showDurationChooser();
                break;
            }
            case 500: {
                this.showOptionsChooser();
                break;
            }
            case 250: {
                this.showOverwritePrompt(string);
                break;
            }
        }
    }
    
    /**
     * Only delegates to openPurchase from the base activity.
     */
    private void refreshUi() {
        this.openPurchase();
    }
    
    /**
     * Repaints everything that depends on the shared connection state without rebuilding the
     * layout. The actionStatusPanel and connectionPanel lookups are used without a null check, so
     * the activity layout must contain both.
     */
    private void updateView() {
        View view = this.findViewById(ResourceIds.errorText);
        if(view != null) {
            String text = "";
            Exception error = ConnectionManager.lastException;
            // Shows the last connection error, or an empty text when there is none.
            if(error != null) {text = error.getMessage();}

            ((TextView)view).setText(text);
        }

        String value = ConnectionManager.getLocalAddress();
        if(value == null || value.length() == 0) {
            value = LanguageStrings.getStringById(this, StringIds.noLocalAddress);
        }
        View view0 = this.findViewById(ResourceIds.localAddressText);
        if(view0 != null) {
            ((TextView)view0).setText((CharSequence)value);
        }

        String string = ConnectManager.currentStatus();
        View view1 = this.findViewById(ResourceIds.actionStatusText);
        if(view1 != null) {
            ((TextView)view1).setText(string);
        }

        boolean togleLayout = true;
        // The action status panel shows only while connected (10) or running an action (11).
        if(ConnectionManager.stage != 11 && ConnectionManager.stage != 10) {
            togleLayout = false;
        }
        View view2 = this.findViewById(ResourceIds.actionStatusPanel);
        int i = togleLayout ? View.VISIBLE : View.GONE;
        view2.setVisibility(i);

        // The connection panel is hidden only at stage 1.
        togleLayout = ConnectionManager.stage != 1 ? true: false;
        this.findViewById(ResourceIds.connectionPanel).setVisibility(togleLayout ? View.VISIBLE:View.GONE);

        // The address button and hint show only for Wi‑Fi; the Bluetooth panel below shows only
        // for method 2.
        togleLayout = ConnectionManager.method == 1 ? true: false;

        View toogleView = this.findViewById(ResourceIds.addressButton);
        if(toogleView != null) {
            toogleView.setVisibility(togleLayout ? View.VISIBLE:View.GONE);
        }
        toogleView = this.findViewById(ResourceIds.addressText);
        if(toogleView != null) {
            toogleView.setVisibility(togleLayout ?  View.VISIBLE :View.GONE);
        }

        togleLayout = ConnectionManager.method == 2;

        View view5 = this.findViewById(ResourceIds.bluetoothPanel);
        if(view5 != null) {
            view5.setVisibility(togleLayout ?View.VISIBLE:View.GONE);
        }

        View view6 = this.findViewById(ResourceIds.logText);
        if(view6 != null) {
            ((TextView)view6).setText(ConnectionManager.getLog());
        }

        String traceText = ConnectionManager.traceText;
        if(traceText == null) {traceText = "";}

        // The action text, progress bar and progress text are looked up in contentLayout, so they
        // belong to the stage layout.
        View actionView = contentLayout.findViewById(ResourceIds.actionText);
        if(actionView != null) {
            ((TextView)actionView).setText(traceText);
        }

        View progressView = contentLayout.findViewById(ResourceIds.progressBar);
        if(progressView != null) {
            ProgressBar bar = (ProgressBar)progressView;
            int percent = 0;
            // A total of 0 or less means the size is unknown, so the bar spins and no division by
            // zero happens. Otherwise percent uses long math and is capped at 100. Example: 1,536
            // of 4,096 bytes gives 153600 / 4096 = 37.
            if(ConnectionManager.bytesTotal <= 0L) {
                bar.setIndeterminate(true);
            }
            else {
                percent = (int)(ConnectionManager.bytesDone*100L/ConnectionManager.bytesTotal);
                if(percent > 100) {
                    percent = 100;
                }
                bar.setIndeterminate(false);
                bar.setProgress(percent);
            }
        }

        View progressTextView = contentLayout.findViewById(ResourceIds.progressText);
        if(progressTextView != null) {
            if(ConnectionManager.bytesTotal <= 0L) {
                ((TextView)progressTextView).setText("");
            }
            else {
                ((TextView)progressTextView).setText(ConnectionManager.progressText);
            }

            // At the ping stage the progress text is replaced by the devices found so far, last
            // added first, read while holding the list's lock. With no devices the earlier text
            // stays. This runs only when the stage layout has a progress text view.
            if(ConnectionManager.stage == 3) {
                String text = "";
                ArrayList<DeviceInfo> devices = ConnectionManager.devices;
                synchronized(devices) {
                    for (i = devices.size() - 1; i >= 0; i--) {
                        if(text.length() != 0) {
                            text = text + ", ";
                        }
                        text = text + ConnectionManager.devices.get(i).toString();
                    }
                    if(text.length() > 0) {
                        ((TextView)progressTextView).setText(text);
                    }
                }
            }
        }
    }
    
    /**
     * Binds the stage-2 ListView to ConnectionManager.devices itself, so the adapter shows
     * whatever that list holds and notifyDataSetChanged picks up devices added since. The adapter
     * is created only once per list view.
     */
    private void setupList() {
        ListView listView = (ListView)this.contentLayout.findViewById(ResourceIds.deviceList);
        if(listView == null) {
            return;
        }
        listView.setEmptyView(this.contentLayout.findViewById(ResourceIds.emptyListText));
        listView.setOnItemClickListener(this);
        if(listView.getAdapter() == null) {
            listView.setAdapter(new ArrayAdapter<DeviceInfo>(this, android.R.layout.simple_list_item_1, ConnectionManager.devices));
        }
        ((ArrayAdapter)listView.getAdapter()).notifyDataSetChanged();
    }
    
    /**
     * Starts the flow from the launching intent's method extra. 1 titles the screen for Wi‑Fi and
     * selects it; 2 does the same for Bluetooth, which may first ask to turn Bluetooth on.
     * Anything else, including a missing extra, finishes the activity.
     */
    @Override 
    protected boolean handleIntent(Intent intent) {
        int intExtra = intent.getIntExtra("method", 0);

        switch (intExtra) {
            case 1:
                setTitle(LanguageStrings.getStringById(this, StringIds.connectTitle) + ": " + LanguageStrings.getStringById(this, StringIds.wifiLabel));
                this.connect_wifi_clicked(null);
                break;
            case 2:
                setTitle(LanguageStrings.getStringById(this, StringIds.connectTitle) + ": " + LanguageStrings.getStringById(this, StringIds.bluetoothLabel));
                this.connect_bluetooth_clicked(null);
                break;
            default:
                DebugLog.logDebug("networking", "no intent method, finishing");
                finish();
                break;
        }
        return true;
    }

    @Override 
    protected boolean handleResult(CopyProgress progress) {
        int requestCode = progress.requestCode;

        switch (requestCode) {
            case 10181:
                onShelfChosen(progress);
                return true;
            // Overwrite answer: no (0) and yes (1) both go on to the restore-mode question with
            // that answer and the label. Cancel does nothing.
            case 10182:
                if (progress.which == 0) {
                    showRenamePrompt(false, progress.label);
                }
                if (progress.which == 1) {
                    showRenamePrompt(true, progress.label);
                }
                return true;
            // Progress reports that only need a repaint.
            case 10183:
            case 10188:
            case 10230:
            case 10239:
            case 14006:
            case 14018:
            case 14020:
                this.updateView();
                return true;
            // Answer to the transfer confirmation; cancel ends the flow here, before mode is read.
            case 10192:
                if (progress.which < 0) {
                    return true;
                }

                switch ((int) progress.mode) {
                    case 400:
                        applyPreference(progress.option == 1, progress.which == 1);
                        break;
                    case 500:
                        ConnectManager.startSyncItems((int) progress.option, progress.which == 1);
                        break;
                }
                return true;
            // First answer of the backup and copy-all chains; yes or no carries on into the second
            // question.
            case 10198:
                if (progress.which == 0) {
                    showBluetoothPrompt(progress.mode == 1, false);
                }
                if (progress.which == 1) {
                    showBluetoothPrompt(progress.mode == 1, true);
                }
                return true;
            case 10199:
                if (progress.which == 0) {
                    ConnectManager.startSync(progress.mode == 1, progress.option == 1, Boolean.FALSE);
                }
                if (progress.which == 1) {
                    ConnectManager.startSync(progress.mode == 1, progress.option == 1, Boolean.TRUE);
                }
                return true;
            // An empty label means a plain restore; a shelf name means restore-from-shelf.
            case 10226:
                if (progress.label != null && progress.label.length() > 0) {
                    if (progress.which == 0) {
                        ConnectManager.startRestoreOther(progress.option == 1, Boolean.FALSE, progress.label);
                    }
                    if (progress.which == 1) {
                        ConnectManager.startRestoreOther(progress.option == 1, Boolean.TRUE, progress.label);
                    }
                } else {
                    if (progress.which == 0) {
                        ConnectManager.startRestore(progress.option == 1, Boolean.FALSE);
                    }
                    if (progress.which == 1) {
                        ConnectManager.startRestore(progress.option == 1, Boolean.TRUE);
                    }
                }
                return true;
            // Action progress report; the request code on this progress is cleared first. If the
            // connection has dropped while an action runs with a method set, the screen goes back
            // and the action is reset to 0. Otherwise the status text and view are refreshed.
            case 10241:
                progress.requestCode = 0;
                if (!ConnectionManager.isConnected() && ConnectionManager.stage == 11 && ConnectionManager.method != 0) {
                    this.returnToChoice(false);
                    ConnectManager.setAction(0);
                } else {
                    this.updateStatusText();
                    this.updateView();
                }
                return true;
            // Action finished. Leftover sync folders are cleared when the action stopped, then the
            // same dropped-connection check as for 10241 runs. Otherwise the whole stage is
            // redrawn, so stage 11 can switch to the ended layout.
            case 10242:
                DebugLog.logDebug("networking", "action finished " + ConnectionManager.method);
                this.enableRestoreAndSync();
                if (!ConnectionManager.isConnected() && ConnectionManager.stage == 11 && ConnectionManager.method != 0) {
                    this.returnToChoice(false);
                    ConnectManager.setAction(0);
                } else {
                    this.refreshStage();
                }
                return true;
            case 10243:
                // progress.id holds the code the confirm dialog was opened with. Only the yes
                // answer (which == 1) proceeds.
                if (progress.which == 1) {
                    // 200 continues a plain restore, 250 opens the shelf picker, and 300 starts
                    // the copy-all questions. 503, 504 and 505 start a sync with a fixed set of
                    // item flags and yes.
                    switch ((int) progress.id) {
                        case 200:
                            showOverwritePrompt("");
                            break;
                        case 250:
                            showShelfPicker();
                            break;
                        case 300:
                            showSyncPrompt(true);
                            break;
                        case 503:
                            ConnectManager.startSyncItems(51, Boolean.TRUE);
                            break;
                        case 504:
                            ConnectManager.startSyncItems(177, Boolean.TRUE);
                            break;
                        case 505:
                            ConnectManager.startSyncItems(178, Boolean.TRUE);
                            break;
                    }
                }
                return true;
            // Answer to the other-app warning: progress.id holds the action code, and label holds
            // the shelf name, if any.
            case 10244:
                if (progress.which == 1) {
                    handleCopyResult((int) progress.id, progress.label);
                }
                return true;
            // Redraws the current stage.
            case 14016:
                this.refreshStage();
                return true;
            // Connection error and failure reports are added to the log and shown by repainting.
            case 14017:
                ConnectionManager.logMessage(LanguageStrings.getStringById(this, StringIds.connectionErrorLog) + ": " + progress.text + " * " + progress.data);
                this.updateView();
                return true;
            case 14019:
                ConnectionManager.logMessage(LanguageStrings.getStringById(this, StringIds.connectionFailedLog) + ": " + progress.text);
                this.updateView();
                return true;
            // At the connecting stage 5 this report leads back through returnToChoice; at other
            // stages it only repaints.
            case 14008:
                if(ConnectionManager.stage == 5) {
                    returnToChoice(false);
                }
                else {
                    this.updateView();
                }
                return true;
            // Address picked in showIpChooser; cancel leaves the override unchanged.
            case 10249:
                if (progress.which >= 0) {
                    this.setHost(((String[]) progress.items)[progress.which]);
                }
                return true;
            // Address typed in the input dialog; an empty entry is ignored.
            case 10135:
                if (progress.text.length() > 0) {
                    this.pingDevice(progress.text);
                }
                return true;
            // Chooser answers: mode 400 comes from showDurationChooser, 500 from
            // showOptionsChooser and 501 from showModeChooser. A negative which means nothing was
            // picked.
            case 10140:
                switch ((int) progress.mode) {
                    case 400:
                        if (progress.which == 0) {
                            this.showSyncToggle(true);
                        }
                        if (progress.which == 1) {
                            this.showSyncToggle(false);
                        }
                        break;
                    case 500:
                        if (progress.which >= 0) {
                            this.showModeChooser(progress.which);
                        }
                        break;
                    case 501:
                        if (progress.which >= 0) {
                            applyOptionFlags(progress);
                        }
                        break;
                }
                return true;
            // Shelf pick result that starts the shelf copy. extra is compared as an Integer, so
            // only a stored 1 counts as true.
            case 10177:
                ConnectManager.startCopyShelf(progress.text, progress.option == 1, Integer.valueOf(1).equals(progress.extra));
                return true;
            default:
                return super.handleResult(progress);
        }
    }
    
    /**
     * Returns a new empty ThemeState as the saved instance. initConnect treats any saved state as
     * a re-creation and skips the intent.
     */
    @Override 
    public Object saveState() {
        try {
            DebugLog.logWarning("CONNECT", "SAVE DATA");
            ThemeState state = new ThemeState();
            return state;
        } catch (Exception e) {
            DebugLog.logError("InstanceData", e.getMessage());
            return null;
        }
    }

    /**
     * On a first start the intent picks the method. When saved state exists, the intent is not
     * handled again, so a re-created screen doesn't select a method and reset the stage a second
     * time. Errors are logged and swallowed, so onCreate always goes on.
     */
    protected void initConnect() {
        try {
            boolean newInstance = true;
            Intent intent = getIntent();
            DebugLog.logDebug("INIT CONNECT", "create");

            if (getSavedState() != null) {
                restoring = false;
                newInstance = false;
            }

            if (newInstance) {
                handleIntent(intent);
            }

        } catch (Exception e) {
            DebugLog.logError("INIT CONNECT", e.getMessage());
        }
        DebugLog.logWarning("INIT CONNECT", "ready");
    }

    /**
     * Called from the Bluetooth receiver for each device picked in the scan, and hands it to
     * ConnectionManager.
     */
    public void onDeviceFound(BluetoothDevice device) {
        ConnectionManager.addBluetoothDevice(device);
    }
    
    /**
     * Acts only at the device-list stage. It copies the picked address into selectedDevice and
     * moves to connecting (5) with the reset flag false; clicks at other stages are ignored.
     */
    public void onEntrySelected(DeviceInfo deviceInfo) {
        if(ConnectionManager.stage != 2) {
            return;
        }
        else {
            ConnectionManager.selectedDevice.setAddress(deviceInfo.getAddress());
            ConnectionManager.moveToStageAndReset(5,false);
            return;
        }
    }
    
    /**
     * Asks for a remote address, prefilled with the current one. The answer comes back as 10135,
     * and a non-empty entry is pinged.
     */
    public void connect_address_clicked(View view) {
        CopyProgress pending = new CopyProgress(0, 10135, ConnectionManager.getRemoteAddress(), this.callbackHandler);
        this.dialog = UiUtils.showTextInputDialog(this, 2, ShelfSettings.allNumberInputs, LanguageStrings.getStringById(this, StringIds.enterAddressTitle), LanguageStrings.getStringById(this, StringIds.enterAddressMessage), pending); 
    }

    public void connect_backup_clicked(View view) {
        this.handleBackupRequest(100, LanguageStrings.getStringById(this, StringIds.backupTitle));
    }
    
    /**
     * When requestPermission returns true, it resets the connection state, registers the device
     * receiver and opens the scan dialog with result code 14022. If the dialog can't be shown, the
     * receiver is removed again. onActivityResult for 14022 unregisters it and shows the device
     * list.
     */
    public void connect_blue_scan_clicked(View view) {
        if (ShelfDialogs.requestPermission(ConnectDevices.this, 10168, "android.permission.BLUETOOTH_ADMIN")) {
            ConnectionManager.reset();
            this.registerBluetoothReceiver();
            if (!BluetoothUtil.showScanDialog(this, bluetoothReceiver, 14022)) {
                UiUtils.showToastResource(this, StringIds.bluetoothScanFailed);
                unregisterBluetoothReceiver();
            }
        } else {
            UiUtils.showToastResource(this, StringIds.bluetoothScanFailed);
        }
    }

    /**
     * With Bluetooth off it asks to enable it and stops there. The 10260 result only shows a
     * notice and repaints, so the method is chosen on a later press.
     */
    public void connect_bluetooth_clicked(View v) {
        if (!BluetoothUtil.isEnabled()) {
            BluetoothUtil.requestEnable(this, 10260);
            return;
        }
        selectMethod(2);
    }
    
    public void connect_choose_ip_clicked(View view) {
        showIpChooser();
    }

    /**
     * This button and the next two go through sendCopyAction with codes 300 (copy all), 400 (copy
     * shelf) and 500 (sync), and no label.
     */
    public void connect_copy_all_clicked(View v) {
        sendCopyAction(300, LanguageStrings.getStringById(this, StringIds.copyAllTitle), "");
    }

    public void connect_copy_shelf_clicked(View v) {
        sendCopyAction(400, LanguageStrings.getStringById(this, StringIds.copyShelfTitle), "");
    }

    public void connect_copy_sync_clicked(View view) {
        sendCopyAction(500, LanguageStrings.getStringById(this, StringIds.syncTitle), "");
    }
    
    public void connect_disconnect_clicked(View view) {
        this.disconnect();
    }
    
    /**
     * Drops any running action and returns with the reset flag true.
     */
    public void connect_new_action_clicked(View view) {
        ConnectManager.abortAction(true);
        this.returnToChoice(true);
    }

    /**
     * Pings with no address, so pingDevice stores null as the target.
     */
    public void connect_ping_clicked(View view) {
        this.pingDevice(null);
    }

    public void connect_restore_clicked(View view) {
        this.handleBackupRequest(200, LanguageStrings.getStringById(this, StringIds.restoreTitle));
    }

    public void connect_restore_other_clicked(View view) {
        // With method 0 the action runs locally, and returnToChoice afterwards finishes the activity.
        ConnectionManager.method = 0;
        this.handleBackupRequest(250, LanguageStrings.getStringById(this, StringIds.restoreOtherTitle));
    }

    public void connect_stop_action_clicked(View view) {
        this.disconnect();
    }

    /**
     * Enters the waiting stage 4 with reset.
     */
    public void connect_wait_clicked(View view) {
        ConnectionManager.moveToStageAndReset(4, true);
    }

    public void connect_wifi_clicked(View v) {
        selectMethod(1);
    }

    @Override 
    public boolean handleBack() {
        if (ConnectionManager.stage >= 3) {
            this.disconnect();
        } else {
            return super.handleBack();
        }
        return true;
    }
    
    /**
     * Builds the status line "<action title>, <step text>" from ConnectManager's state and step.
     * It replaces {name} with the current file name, resolves tokens, and stores the result as
     * traceText and in the log. Steps 0, 2 and 3 read the same for every action; the other steps
     * are specific to each action. Example: state 300 at step 351 gives the copy-all title, a
     * comma, then the unpacking text.
     */
    public void updateStatusText() {
        String str = "";
        String string = "";
        switch (ConnectManager.actionState) {
            // State 0 keeps both parts empty, so traceText becomes empty and an empty line is
            // logged.
            case 0:
                break;
            // Stopped state: the title alone, with no step text.
            case 2:
                str = LanguageStrings.getStringById(this, StringIds.actionStopped);
                break;
            case 100:
                str = LanguageStrings.getStringById(this, StringIds.backupTitle);
                switch (ConnectManager.actionStep) {
                    case 0:
                        string = LanguageStrings.getStringById(this, StringIds.actionStarting);
                        break;
                    case 2:
                        string = LanguageStrings.getStringById(this, StringIds.actionStopped);
                        break;
                    case 3:
                        string = LanguageStrings.getStringById(this, StringIds.actionFailed);
                        break;
                    case 101:
                        string = LanguageStrings.getStringById(this, StringIds.stepPreparing);
                        break;
                    case 102:
                        string = LanguageStrings.getStringById(this, StringIds.stepSending);
                        break;
                    case 103:
                        string = LanguageStrings.getStringById(this, StringIds.stepReceiving);
                        break;
                    case 104:
                        string = LanguageStrings.getStringById(this, StringIds.stepCompleting);
                        break;
                }
                break;
            case 200:
            case 250:
                str = LanguageStrings.getStringById(this, StringIds.restoreTitle);
                switch (ConnectManager.actionStep) {
                    case 0:
                        string = LanguageStrings.getStringById(this, StringIds.actionStarting);
                        break;
                    case 2:
                        string = LanguageStrings.getStringById(this, StringIds.actionStopped);
                        break;
                    case 3:
                        string = LanguageStrings.getStringById(this, StringIds.actionFailed);
                        break;
                    case 201:
                        string = LanguageStrings.getStringById(this, StringIds.stepSending);
                        break;
                    case 202:
                        string = LanguageStrings.getStringById(this, StringIds.stepReceiving);
                        break;
                    case 203:
                        string = LanguageStrings.getStringById(this, StringIds.stepCompleting);
                        break;
                    case 204:
                        string = LanguageStrings.getStringById(this, StringIds.stepUnpacking);
                        break;
                    case 205:
                        string = LanguageStrings.getStringById(this, StringIds.stepApplying);
                        break;
                }
                break;
            case 300:
                str = LanguageStrings.getStringById(this, StringIds.copyAllTitle);
                switch (ConnectManager.actionStep) {
                    case 0:
                        string = LanguageStrings.getStringById(this, StringIds.actionStarting);
                        break;
                    case 2:
                        string = LanguageStrings.getStringById(this, StringIds.actionStopped);
                        break;
                    case 3:
                        string = LanguageStrings.getStringById(this, StringIds.actionFailed);
                        break;
                    case 101:
                        string = LanguageStrings.getStringById(this, StringIds.stepPreparing);
                        break;
                    case 102:
                        string = LanguageStrings.getStringById(this, StringIds.stepSending);
                        break;
                    case 103:
                        string = LanguageStrings.getStringById(this, StringIds.stepReceiving);
                        break;
                    case 104:
                        string = LanguageStrings.getStringById(this, StringIds.stepCompleting);
                        break;
                    case 351:
                        string = LanguageStrings.getStringById(this, StringIds.stepUnpacking);
                        break;
                    case 352:
                        string = LanguageStrings.getStringById(this, StringIds.stepApplying);
                        break;
                }
                break;
            case 400:
                str = LanguageStrings.getStringById(this, StringIds.copyShelfTitle);
                switch (ConnectManager.actionStep) {
                    case 0:
                        string = LanguageStrings.getStringById(this, StringIds.actionStarting);
                        break;
                    case 2:
                        string = LanguageStrings.getStringById(this, StringIds.actionStopped);
                        break;
                    case 3:
                        string = LanguageStrings.getStringById(this, StringIds.actionFailed);
                        break;
                    case 401:
                        string = LanguageStrings.getStringById(this, StringIds.stepShelfSending);
                        break;
                    case 402:
                        string = LanguageStrings.getStringById(this, StringIds.stepShelfReceiving);
                        break;
                    case 403:
                        string = LanguageStrings.getStringById(this, StringIds.stepCompleting);
                        break;
                    case 404:
                        string = LanguageStrings.getStringById(this, StringIds.stepShelfSaving);
                        break;
                }
                break;
            case 500:
            case 503:
            case 504:
            case 505:
                str = LanguageStrings.getStringById(this, StringIds.syncTitle);
                switch (ConnectManager.actionStep) {
                    case 0:
                        string = LanguageStrings.getStringById(this, StringIds.actionStarting);
                        break;
                    case 2:
                        string = LanguageStrings.getStringById(this, StringIds.actionStopped);
                        break;
                    case 3:
                        string = LanguageStrings.getStringById(this, StringIds.actionFailed);
                        break;
                    case 501:
                        string = LanguageStrings.getStringById(this, StringIds.stepSyncSending);
                        break;
                    case 502:
                        string = LanguageStrings.getStringById(this, StringIds.stepSyncReceiving);
                        break;
                }
                break;
            default:
                // no status text for this action state
                str = null;
                break;
        }

        if (str != null) {
            // With no step text the comma is left out, so the title stands alone.
            if (string != null && string.length() > 0) {
                str = str + ", " + string;
            }
            str = str.replace("{name}", ConnectManager.currentFileName);
            // The text is trimmed before and after token expansion.
            ConnectionManager.traceText = LanguageStrings.applyTokens(this, str.trim()).trim();
            ConnectionManager.logMessage(ConnectionManager.traceText);
            // Only a live connection is notified of the new status.
            if (ConnectionManager.isConnected()) {
                ConnectManager.notifyConnectivity();
            }
        }
    }

    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 10104 re-reads the keep-screen preference and labels, and 10260 reports the Bluetooth
        // enable answer. 14022 closes the scan: the receiver is dropped and the device-list stage
        // shown with reset.
        switch (requestCode) {
            case 10104:
                this.applyWindowFlags();
                this.openSearchNoop();
                break;
            case 10260:
                // A cancelled request shows nothing.
                if (resultCode != RESULT_CANCELED) {
                    UiUtils.showNoticeResource(this, StringIds.bluetoothEnableResult);
                    this.updateView();
                }
                break;
            case 10264:
                this.openSearchNoop();
                break;
            case 14022:
                this.unregisterBluetoothReceiver();
                ConnectionManager.moveToStageAndReset(2,true);
                break;
        }
    }
    
    @Override 
    public void onCreate(Bundle bundle) {
        this.screenName = "screen-connect";
        super.onCreate(bundle);
        ConnectionManager.init(this, AppPrefs.shelfType);
        ConnectManager.init(this);
        ConnectManager.setHandler(this.callbackHandler);
        this.getWindow().addFlags(128);
        this.setTitle(LanguageStrings.getStringById(this, StringIds.connectTitle));
        this.setContentView(LayoutIds.connectDevicesLayout);
        this.contentLayout = (LinearLayout)this.findViewById(ResourceIds.stageContainer);

        this.initConnect();
        this.applyWindowFlags();
        this.startConnection();
        UiUtils.hideKeyboard(this);
    }
    
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(MenuIds.connectDevicesMenu, menu);
        ShelfDialogs.setupMenuLabels(ConnectDevices.this, menu);
        return true;
    }
    
    @Override 
    protected void onDestroy() {
        // Cleanup runs only when the activity is finishing and skipCleanup is unset: the action is
        // cancelled, the stage reset to 0 and the receiver removed. A destroy for re-creation
        // keeps the shared state, which startConnection then redraws.
        if(this.isFinishing() && !this.skipCleanup) {
            ConnectManager.cancelAction(false);
            ConnectionManager.resetNotifier();
            ConnectionManager.moveToStageAndReset(0,false);
            ConnectManager.finish();
            this.unregisterBluetoothReceiver();
        }
        // AdManager.init runs on every destroy, whether or not cleanup ran.
        AdManager.init();
        super.onDestroy();
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        // Ignores positions outside the shared device list, since that list can change apart from
        // the view.
        if(i < 0) {
            return;
        }
        if(i >= ConnectionManager.devices.size()) {
           return;
        }
        else {
            this.onEntrySelected((DeviceInfo)ConnectionManager.devices.get(i));
            return;
        }
    }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handles the address chooser, the search type picker and settings; other items go to the
        // base class.
        int i = menuItem.getItemId();
        if (i == ResourceIds.menuChooseAddress) {
            showIpChooser();
        } else if (i ==  ResourceIds.menuSearchType) {
            this.dialog = ShelfDialogs.showSearchTypePicker(this, this.callbackHandler);
        } else if (i ==  ResourceIds.menuSettings) {
            ShelfDialogs.openPreferences(this);
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override 
    protected void onPause() {
        super.onPause();
        // Points ConnectManager's reports at this activity's handler again, as onCreate and
        // onResume do.
        ConnectManager.setHandler(this.callbackHandler);
    }
    
    @Override 
    public boolean onPrepareOptionsMenu(Menu menu) {
        ShelfDialogs.setupMenuLabels(ConnectDevices.this, menu);
        // The choose-address item is visible only for Wi‑Fi at the device-list stage.
        boolean listStage = ConnectionManager.stage == 2;
        boolean visible = ConnectionManager.method == 1 ? listStage : false;
        menu.findItem(ResourceIds.menuChooseAddress).setVisible(visible);
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override 
    protected void onRestart() {
        super.onRestart();
    }
    
    @Override 
    protected void onResume() {
        super.onResume();
        // Repaints first, then re-inits both managers, reloads their strings and re-attaches the
        // handler, so reports after resuming reach this instance.
        this.updateView();
        ConnectionManager.init(ConnectDevices.this, AppPrefs.shelfType);
        ConnectionManager.loadStrings(ConnectDevices.this);
        ConnectManager.init(this);
        ConnectManager.setHandler(this.callbackHandler);
        this.refreshUi();
    }
    
    @Override 
    protected void onStop() {
        super.onStop();
    }
}
