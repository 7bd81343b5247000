/*
 * Shows the locale list in a drag-and-drop list whose rows can be reordered and checked. Every
 * drop, row tap or adapter change calls saveLocales, which recomputes LocaleUtils, stores its
 * setting through ShelfPreferences and redraws the list. Across recreation the list comes from a
 * cloned snapshot in retained state, and on a fresh start it is loaded from
 * ShelfSettings.localesList.
 */
package com.evvinia.lib.shelfapps;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import app.drawer.ThemeState;

import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.widget.dragdroplistview.DragNDropListView;
import com.evvinia.widget.dragdroplistview.DragNDropListener;

import java.util.ArrayList;

public class LocalesSelect extends ActivityBase implements DragNDropListener {
    protected DragNDropListView<Integer> localeListView = null;
    protected ItemAdapter localeAdapter;

    private void initView() {
        this.setContentView(LayoutIds.locales_select);
        ((TextView) findViewById(ResourceIds.list_heading)).setText(LanguageStrings.getStringById(this, StringIds.locales_heading));

        this.localeAdapter = new ItemAdapter(this, LayoutIds.locales_item);
        // Posted to the UI thread so saving and invalidateViews run there whichever thread the
        // adapter calls from.
        localeAdapter.changeListener = new Runnable() {
            @Override
            public void run() {
                LocalesSelect.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        saveLocales();
                    }
                });
            }
        };

        this.localeListView = (DragNDropListView<Integer>) getItemListView();

        this.localeListView.setDragListener(this);
        // The list drags the static LocaleUtils.locales, the same list saveLocales and
        // createRetainedState read.
        this.localeListView.setDragValues(LocaleUtils.locales);

        // Drags start only from the view with id drag_handle in each row.
        this.localeListView.useHandle = true;
        this.localeListView.handleId = ResourceIds.drag_handle;
        this.localeListView.setAdapter(this.localeAdapter);


        // A restored snapshot wins over the stored setting, so unsaved order survives recreation.
        ThemeState state = getRetainedState();
        if (state != null)
            this.restoreState(state);
        else
            LocaleUtils.loadLocales(ShelfSettings.localesList);
    }

    private void saveLocales() {
        LocaleUtils.updateLocales();
        ShelfPreferences.saveLocalesList(this, LocaleUtils.getLocalesSetting());
        this.localeListView.invalidateViews();
    }

    @Override
    public Object createRetainedState() {
        try {
            ThemeState state = new ThemeState();
            // clone() on the list gives a separate list object, and restoreState casts it back to
            // ArrayList<Integer>.
            state.payload = LocaleUtils.locales.clone();
            return state;
        } catch (Exception ex) {
            DebugLog.logError("InstanceData", ex.getMessage());
            return null;
        }
    }

    protected void restoreState(ThemeState state) {
        if (state == null)
            return;

        LocaleUtils.setLocales((ArrayList<Integer>) state.payload);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDrag(int from, int to, ListView listview) {
    }

    @Override
    public void onStartDrag(View itemView) {
    }

    @Override
    public void onStopDrag(View itemView) {
    }

    @Override
    public void onDrop(int from, int to, Object draggedId2) {
        this.saveLocales();
    }

    @Override
    protected void onListItemSelected(AbsListView listView, View v, int position, long id) {
        // The row's checkbox is passed along so the adapter can update it with the row's checked
        // state.
        CompoundButton chk = (CompoundButton) v.findViewById(ResourceIds.item_check);

        if (this.localeAdapter != null) {
            this.localeAdapter.setItemChecked(position, chk, true);
        }

        this.saveLocales();
    }
}
