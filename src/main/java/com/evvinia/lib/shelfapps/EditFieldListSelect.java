/*
 * Shows a list of fields that the user reorders by drag and drop, and writes the resulting order
 * to the shelf settings. On start the order comes from restored state if there is any, or else it
 * is built from the settings field order; it is then applied to the adapter, saved and drawn.
 * After that, every adapter change, drop or OK press reads the order back from the adapter into
 * selectedIds and saves it again.
 */
package com.evvinia.lib.shelfapps;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.drawer.ThemeState;

import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.widget.dragdroplistview.DragDropListener;
import com.evvinia.widget.dragdroplistview.DragNDropListView;

public class EditFieldListSelect extends ActivityBase implements DragDropListener {
   
    /**
     * Comma-joined id order. It is kept equal to the adapter's order by refreshSelection, and
     * setupView fills it from restored state or from buildDefaultSelection.
     */
    private String selectedIds = "";
    protected ShelfListAdapter adapter;
    protected DragNDropListView<ValueOption> listView2 = null;

    /**
     * Must run before anything touches adapter or listView2; it inflates the layout, wires the
     * list, chooses the initial order, applies it and saves it.
     */
    private void setupView() {
        setContentView(LayoutIds.edit_field_list_select);
       
        TextView titleText = (TextView) findViewById(ResourceIds.field_list_title);
        titleText.setText(LanguageStrings.getStringById(this, StringIds.field_list_title));

        //adapter 
        adapter = new ShelfListAdapter(this, LayoutIds.edit_field_list_row);

        //attach listener
        adapter.changeListener = new Runnable()
        {
            // The adapter runs this on whatever thread it changes on, so the redraw is posted to
            // the UI thread, where invalidateViews must run.
            public void run()
            {
                //store and redraw the list on the ui thread
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        refreshSelection(true);
                    }
                });
            }
        };

        listView2 = (DragNDropListView<ValueOption>) getListView2();

        // this activity receives the drag and drop events
        listView2.setDragListener(this);

        listView2.setDragValues(adapter.items);
        // Drags start only from the row child with id field_row_handle, not from the whole row.
        listView2.dragHandleEnabled = true;
        listView2.dragHandleId = ResourceIds.field_row_handle;
        listView2.setAdapter(adapter);
        
        // Restored state takes priority over the default; its payload is the ordered id string
        // that saveState stored.
        ThemeState instanceData = loadThemeState();
        if(instanceData != null) {
            restoreState(instanceData);
        } else
            selectedIds = buildDefaultSelection();
        
        //apply order to the list
        adapter.applyOrder(selectedIds);
        
        // Saves at once, so the applied order reaches the settings even if the user never drags.
        refreshSelection(true);
    }

    /**
     * Reads the adapter's current order, keeps it in selectedIds and persists it. The drop and OK
     * paths pass false because they only need storage, not a redraw.
     */
    private void refreshSelection(boolean updateDisplay) {
        if(adapter != null) {
            selectedIds = adapter.getOrderedIds();
            saveSelection(selectedIds);
        }
        
        if(updateDisplay) {
            listView2.invalidateViews();
        }
        
    }
    
    /**
     * Walks the settings field order, parsing each entry as an int, and joins the kind of each
     * usable field with commas. Fields with kind 0 or below, disabled fields and kinds 3, 4, 6, 20
     * and 22 are skipped; for example, kinds 1, 3, 7 give "1,7".
     */
    private String buildDefaultSelection() {
        String[] orderedIds = ShelfSettings.getFieldOrder(this);
        String result = "";
        for (int i = 0; i < orderedIds.length; i++) {
            FieldInfo fTemp = ShelfSettings.columnInfo(Integer.parseInt(orderedIds[i]));
            // some field kinds are never part of the default selection
            if(fTemp.kind > 0 && fTemp.enabled) switch(fTemp.kind) {
                case 3:
                case 4:
                case 6:
                case 20:
                case 22:
                    break;
                default:
                    if(result.length()!=0)
                      result += ",";
                    result += fTemp.kind;
                    break;
                }
        }
        return result;
    }

    /**
     * Hands the settings preferences and the order string to ShelfSettings.loadFieldOrder.
     */
    private void saveSelection(String ids) {
        ShelfSettings.loadFieldOrder(ShelfSettings.prefs(this), ids);
    }
        
    /**
     * Any exception is logged and null is returned; setupView's null check then falls back to the
     * default selection.
     */
    @Override
    public Object saveState() {
        // save instance data 
        try {
            ThemeState instanceData = new ThemeState();
            instanceData.payload = adapter.getOrderedIds();
            return instanceData;
        } catch (Exception x) {
            DebugLog.logError("InstanceData", x.getMessage());
        }
        return null;
    }

    /**
     * The payload must be the String that saveState stored.
     */
    protected void restoreState(ThemeState instanceData) {
        //restore data
        if (instanceData == null) return;
        selectedIds = (String)instanceData.payload;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //setup activity UI
        setupView();  
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * OK stores the current order without a redraw before the base class handles the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == ResourceIds.menu_ok)
            refreshSelection(false);
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Drop positions and data are ignored because the full order is read back from the adapter.
     */
    @Override
    public void onDrop(int from, int to, Object data) {
        //store the new order after a drop
        refreshSelection(false);
    }


    @Override
    public void onDrag(int from, int to, ListView view) { }

    @Override
    public void onStartDrag(View view) { }

    @Override
    public void onStopDrag(View view) { }
}
