/*
 * Builds the share screen as a list of three rows and turns a tap on a row into the matching
 * connection screen. onCreate adds rows tagged "wifi", "bluetooth" and "cloud";
 * action_button_clicked reads the tapped view's tag and opens ConnectDevices with a method extra
 * of 1 or 2, or opens ConnectCloud.
 */
package com.evvinia.lib.shelfapps;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.evvinia.lib.utility.LanguageStrings;

/**
 * Share hub of the drawer: copies the collection to another device over Wi-Fi or Bluetooth, or
 * syncs it with the cloud.
 */
public class ShelfShare extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These fields are set before super.onCreate so they are already in place when the base
        // class's onCreate runs.
        listMode = true;
        screenName = "screen-share";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shelf_hub);
        setupDrawer(ResourceIds.drawer, false);
        selectItem(ResourceIds.navShare, false);
        setTitle(LanguageStrings.getStringById(this, R.string.share_title));

        LinearLayout nav = (LinearLayout) findViewById(R.id.hubRows);
        addListRow(nav, "wifi", R.string.share_wifi, android.R.drawable.ic_menu_share, true);
        addListRow(nav, "bluetooth", R.string.share_bluetooth, android.R.drawable.stat_sys_data_bluetooth, true);
        addListRow(nav, "cloud", R.string.share_cloud, android.R.drawable.ic_menu_upload, true);
    }

    public void action_button_clicked(View view) {
        Object tag = view.getTag();
        // A view with no tag is ignored; a tag that matches none of the three names also falls
        // through with no action.
        if (tag == null)
            return;
        String action = tag.toString();
        if (action.equalsIgnoreCase("wifi")) {
            openDevices(1);
        } else if (action.equalsIgnoreCase("bluetooth")) {
            openDevices(2);
        } else if (action.equalsIgnoreCase("cloud")) {
            startActivityForResult(new Intent(this, ConnectCloud.class), 10264);
        }
    }

    /**
     * method 1 connects over Wi-Fi, 2 over Bluetooth.
     */
    private void openDevices(int method) {
        Intent intent = new Intent(this, ConnectDevices.class);
        intent.putExtra("method", method);
        startActivityForResult(intent, 10264);
    }
}
