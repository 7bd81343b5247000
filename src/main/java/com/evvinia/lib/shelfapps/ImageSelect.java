/*
 * Searches images for a lookup code and title in the background, shows the results in a grid of
 * thumbnails with their pixel sizes, and returns the one the user picks by copying its temp file
 * to the requested output name. startLookup hands a CopyProgress to BookLookup, and results come
 * back through handleResult: list updates rebuild imageUris, thumbnail messages fill views, and
 * completion closes the progress dialog. Row ids are 1-based positions in imageUris, and they key
 * the temp files temp_<id>.jpg and the three view and size maps. Flags, URIs and cached sizes
 * survive recreation through createRetainedState and restoreState.
 */
package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.drawer.ThemeState;

import com.evvinia.lib.utility.ActivityHelper;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.FileHelper2;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageSelect extends ActivityBase implements SimpleCursorAdapter.ViewBinder {
    /**
     * Static, so one loader and its queue are shared by every instance; onCreate and onResume
     * point it at the current instance's callbackHandler, and onPause and finishing onDestroy
     * pause it.
     */
    protected static ImageLoader imageLoader = new ImageLoader(3, null);

    protected GridView gridView = null;
    protected SimpleCursorAdapter cursorAdapter = null;
    protected String lookupCode = "";
    protected String title = "";
    protected String heading = "";
    protected String outputFileName = "temp.jpg";
    protected boolean inLookupList = false;
    protected boolean lookupFinished = false;
    protected AlertDialog progressDialog = null;
    /**
     * Order matters: the element at index i gets row id i+1, which names its temp file and its
     * entries in sizeViews, imageSizes and thumbnailViews.
     */
    protected List<String> imageUris = new ArrayList<String>();

    /**
     * The "_id" column is needed because SimpleCursorAdapter requires it; refreshImageCursor
     * replaces this cursor on every refresh.
     */
    protected MatrixCursor imageCursor = new MatrixCursor(new String[]{
            "uri",
            "_id"
    });

    /**
     * The three maps are keyed by 1-based row id, filled in setViewValue and showImageSize.
     */
    private HashMap<Long, TextView> sizeViews = new HashMap<Long, TextView>();
    private HashMap<Long, String> imageSizes = new HashMap<Long, String>();
    private HashMap<Long, ImageView> thumbnailViews = new HashMap<Long, ImageView>();

    /**
     * Stores the URIs as "uri_0".."uri_{count-1}" plus "count"; the size for index i is read from
     * id i+1 and saved as "sz_i", so restoreState must add 1 back. Returns null if anything
     * throws.
     */
    @Override
    public Object createRetainedState(){
        try {
            DebugLog.logWarning("SELECT IMAGE", "SAVE DATA");
	    	ThemeState state=new ThemeState();
			state.extras.put("inLookupList", this.inLookupList);
			state.extras.put("lookupFinished", this.lookupFinished);
			state.extras.put("code", this.lookupCode);
			state.extras.put("title", this.title);
			state.extras.put("heading", this.heading);
			state.extras.put("output", this.outputFileName);
			state.extras.put("count", imageUris.size());
			for(int i=0; i<imageUris.size(); i++){
				state.extras.put("uri_" + i, imageUris.get(i));

                String sz = imageSizes.get((long) (i + 1));
                if(!StringUtil.isBlank(sz))
                    state.extras.put("sz_" + i, sz);
            }
        	return state;
        } catch (Exception e) {
            DebugLog.logError("select image", "save data error: " + e.getMessage());
            return null;
        }
    }

    /**
     * The image is set only when the loader reports the message is still current for that view;
     * only then is the size label filled, since showImageSize reads the dimensions from the row's
     * temp file.
     */
    private void handleThumbnailMessage(CopyProgress msg) {
        if (ImageSelect.imageLoader.setImageIfCurrent(msg, this.getThumbnailView(msg.id)))
            this.showImageSize(msg.id, this.getSizeView(msg.id));
    }

    /**
     * Runs for the 10150 completion message, whose result cursor holds the final list; errors from
     * updateImageList are swallowed so the dialog is already hidden and the cursor still gets
     * released.
     */
    private void onLookupFinished(final CopyProgress msg) {
        DebugLog.logDebug("select", "finish lookup");

        this.hideProgressDialog();

        try {
            this.updateImageList(msg);
        } catch (Exception ex) {}

        // Released only after updateImageList has copied the URIs out of it.
        BookLookup.releaseCursor(msg);
        String errorMsg = msg.message;

        // no results
        if (this.imageUris.size() == 0) {
            UiUtils.showLongToast(this, LanguageStrings.getStringById(this, StringIds.no_images_found));
            // With no images there is nothing to choose, so the activity closes and keeps the
            // RESULT_CANCELED set in onCreate.
            this.finishActivity();
        }
    }

    /**
     * Posts finish() to the UI thread so callers on any thread can use it; failures are ignored.
     */
    private void finishActivity(){
        try {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        ImageSelect.this.activity.finish();
                    }catch (Exception ex){ }
                }
            });
        }catch (Exception ex){ }
    }

    /**
     * For example, id 3 gives "temp_3.jpg", always resolved against FileHelper.imagesPath.
     */
    private String tempFileName(long id){
        return "temp_" + id + ".jpg";
    }

    private ImageView getThumbnailView(long id) {
        return this.thumbnailViews.get(id);
    }

    private String getSizeText(long id) {
        return this.imageSizes.get(id);
    }

    private TextView getSizeView(long id) {
        return this.sizeViews.get(id);
    }

    /**
     * A cached size string is reused. Otherwise the temp file is measured, e.g. 640 by 480 gives
     * "640 x 480". "0 x 0", the result when the file can't be measured yet, is shown but not
     * cached, so a later bind measures again.
     */
    private void showImageSize(long id, TextView sizeView) {
        if(sizeView == null) return;
        
        String sz = this.getSizeText(id);
        if(StringUtil.isBlank(sz)){
            int[] sizes = FileHelper2.getImageSize(FileHelper.imagesPath, this.tempFileName(id));
            sz = sizes[0] + " x " + sizes[1];
            if(!sz.equalsIgnoreCase("0 x 0"))
                this.imageSizes.put(id, sz);
        }
        sizeView.setText(sz);
    }

    private void hideProgressDialog() {
        // Cleared here so that state saved afterwards doesn't reopen the dialog in initViews.
        this.inLookupList = false;
        UiUtils.setProgressIndeterminate(this, false);
        if (this.progressDialog != null) {
            try {
                DebugLog.logDebug("select", "cancel dialog via hide");
                this.progressDialog.dismiss();
            } catch (IllegalArgumentException ex) { }
        }
    }

    private void startLookup() {
        // Code 10150 is what handleResult treats as lookup complete, and the key sent is
        // "code/title".
        final CopyProgress msg = new CopyProgress(0L, 10150, lookupCode + "/" + title, this.callbackHandler);
        final Message m = new Message();

        // Emptied first, so the first update that has rows never matches the same-count shortcut
        // in updateImageList.
        this.imageUris.clear();

        m.obj = msg;
        // On completion the same message is re-dispatched through sharedHandler, when one is set.
        msg.onComplete = new Runnable() {
            @Override
            public void run() {
                final Handler h = sharedHandler;
                if (h != null)
                    h.dispatchMessage(m);
            }
        };

        this.showProgressDialog();

        // do lookup
        FieldSpec f = new FieldSpec(lookupCode, title, false, false, true, msg, true, null, false);
        f.active = true;
        f.valueType = new ActivityHelper(this);
        BookLookup.lookupInBackground(f);
    }

    private void launchImageViewer(int id, int dir){
        ShelfDialogs.viewImage(this, 10264, tempFileName(id), "temp_view.jpg", dir);
    }

    /**
     * Sets inLookupList so retained state knows a search was running. The dialog object is reused
     * while it exists, but onPause drops it. Cancelling the dialog stops the search.
     */
    private void showProgressDialog() {
        this.inLookupList = true;
        UiUtils.setProgressIndeterminate(this, true);
        
        if (this.progressDialog == null)
            this.progressDialog = new ProgressDialog(this);

        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    DebugLog.logDebug("select", "dialog cancelled");
                    ImageSelect.this.stopSearch(true, true);
                } catch (Exception ex) { }
            }
        });

        this.progressDialog.setMessage(LanguageStrings.getStringById(this, StringIds.searching_images));
        this.progressDialog.show();
    }

    /**
     * Bumping lookupGeneration makes updateImageList drop any message from the running lookup, and
     * lookupFinished keeps initViews from starting a new one. On cancel, the activity closes only
     * if no image has arrived yet.
     */
    private void stopSearch(boolean byUser, boolean fromCancel) {
        DebugLog.logDebug("select", "stop search requested");
        this.hideProgressDialog();

        BookLookup.lookupGeneration++;
        this.lookupFinished = true;

        if (fromCancel) {
            if (this.imageUris != null && this.imageUris.size() > 0)
                return;

            // if empty, finish activity
            this.finishActivity();
        }
    }

    /**
     * Synchronized so two updates can't interleave the rebuild of imageUris. It ignores null or
     * outdated cursors. A cursor with the same row count only refreshes the grid. Otherwise the
     * list is rebuilt from the "value_text" column.
     */
    private synchronized void updateImageList(final CopyProgress msg) {
        Cursor response = (Cursor) msg.result;

        if (response == null)
            return;

        if (msg.generation != BookLookup.lookupGeneration)
            return; // outdated

        // if nothing new to show, skip
        if (this.imageUris.size() == response.getCount()) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageSelect.this.refreshImageCursor();
                }
            });
            return;
        }

        // A copy is needed because imageUris is cleared before the new rows are read.
        List<String> currUris = new ArrayList<String>();
        for (int i = 0; i < this.imageUris.size(); i++)
            currUris.add(this.imageUris.get(i));

        int idx = 0;

        int uriCol = response.getColumnIndex("value_text");
        boolean more = response.moveToFirst();
        // An empty cursor returns before the clear, so the images already shown stay.
        if (!more)
            return;

        this.imageUris.clear();

        // delete stale temp files and collect the new uris
        while (more) {
            idx++;
            String imagePath = FileHelper.imagesPath + this.tempFileName(idx);
            String uri = response.getString(uriCol);

            // Example: old [a,b], new [a,c,d]. Id 1 keeps temp_1.jpg. Id 2 deletes temp_2.jpg
            // because c differs from b. Id 3 is past the old size, so temp_3.jpg is deleted.
            if (idx > currUris.size() || !TextUtils.equals(currUris.get(idx - 1), uri))
                FileHelper.deleteFileUri(imagePath);

            this.imageUris.add(uri);
            more = response.moveToNext();
        }

        if (idx == 0)
            return;

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ImageSelect.this.refreshImageCursor();

            }
        });
    }

    /**
     * The base class gets the first chance at each message. Returns true when the code was handled
     * here and false for any other code.
     */
    @Override
    protected boolean handleResult(CopyProgress status) {
    	if(super.handleResult(status))
    		return true;
    	
        switch (status.code) {
            case 10151: // image list updated
                try {
                    DebugLog.logDebug("select image", "list updated msg");
                    this.updateImageList(status);
                } catch (Exception e) {
                }
                break;

            case 10130: // thumbnail loaded
                this.handleThumbnailMessage(status);
                break;

            case 10150: // lookup complete
                DebugLog.logDebug("select image", "list finish msg");
                // Set before onLookupFinished, so state saved during or after it doesn't restart
                // the lookup.
                this.lookupFinished = true;
                this.onLookupFinished(status);
                break;
                
            default:
            	return false;
        }
        
        return true;
    }

    /**
     * The adapter's cursor is detached on the UI thread, while the local cursor is closed and
     * nulled at once; refreshImageCursor creates a new one.
     */
    protected void clearCursor() {
        SimpleCursorAdapter adapter = this.cursorAdapter;
        if (adapter == null)
            return;
        if (adapter.getCursor() != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageSelect.this.cursorAdapter.changeCursor(null);
                }
            });
        }
        if (this.imageCursor != null) {
            this.imageCursor.close();
            this.imageCursor = null;
        }
    }

    /**
     * Resumes the loader queue paused in onPause. Retained state takes priority, and handleIntent
     * and confirmStart run only when there is none. After the adapter is bound, the lookup state
     * is restored: a running search only reopens the dialog, and a search that never finished is
     * started again.
     */
    protected void initViews() {
    	imageLoader.resumeQueue();
    	
        try {

			Intent intent = getIntent();
			Boolean ok=true;

			// restore data
			ThemeState state=getRetainedState();
			if(state!=null){
				ok=false;
				restoreState(state);
			}
			
			if(ok)
				ok=!handleIntent(intent);

            // confirm
			if(ok)
				confirmStart(ok);
			
			DebugLog.logDebug("SELECT IMAGE ITEMS", "bind view");
            this.cursorAdapter = this.createAdapter();
            this.cursorAdapter.setViewBinder(this);
            this.gridView.setAdapter(this.cursorAdapter);

            View txt = findViewById(ResourceIds.heading);
            if(txt != null){
                // An empty heading hides the view instead of showing a blank line.
                txt.setVisibility(this.heading.length() == 0 ? View.GONE : View.VISIBLE);
                ((TextView) txt).setText(this.heading);
            }

            // start search
            DebugLog.logDebug("select image", "create=" + this.inLookupList + " / " + this.lookupFinished);
            // restore lookup status
            if (this.inLookupList)
                this.showProgressDialog();
            else if (!this.lookupFinished)
                this.startLookup();
        } catch (Exception ex) {
            DebugLog.logError("INIT SELECT IMAGES", ex.getMessage());
            UiUtils.showLongToast(this, ex.getMessage());
        }
        DebugLog.logWarning("SELECT IMAGES ITEMS", "ready");
    }

    /**
     * Intent extras are read first so onCreate's empty code and title check sees them. The grid is
     * registered for the select, view and reload context menu.
     */
    protected void setupLayout() {
        this.readIntentExtras();

        this.setContentView(LayoutIds.image_select);

        this.setTitle(LanguageStrings.getStringById(this, StringIds.select_image));

        this.gridView = (GridView) findViewById(ResourceIds.image_grid);
        registerForContextMenu(this.gridView);

    }
    
    /**
     * Both columns map "uri"; setViewValue intercepts both views, so the URI itself is never shown
     * as text.
     */
    protected SimpleCursorAdapter createAdapter(){
    	return new SimpleCursorAdapter(this,
                LayoutIds.image_select_item, null,
                new String[]{ "uri", "uri"},
                new int[]{ ResourceIds.image_thumbnail, ResourceIds.image_size});
    }
	
    /**
     * Reads the keys written by createRetainedState, mapping "sz_i" back to id i+1. When called
     * from initViews the adapter doesn't exist yet, so refreshImageCursor does nothing and the
     * refresh in onResume fills the grid.
     */
    protected void restoreState(ThemeState state){
		DebugLog.logWarning("SELECT IMAGE", "LOAD DATA");
		this.inLookupList = (Boolean) state.extras.get("inLookupList");
        this.lookupFinished = (Boolean) state.extras.get("lookupFinished");
        this.lookupCode = (String) state.extras.get("code");
        this.title = (String) state.extras.get("title");
        this.heading = (String) state.extras.get("heading");
        this.outputFileName = (String) state.extras.get("output");
        int count=(Integer) state.extras.get("count");
		this.imageUris.clear();
        for(int i=0; i<count; i++){
            String uri = (String) state.extras.get("uri_" + i);

            this.imageUris.add(uri);

            String sz = (String) state.extras.get("sz_" + i);
            if(!StringUtil.isBlank(sz))
                this.imageSizes.put((long)(i + 1), sz);
        }
            
        refreshImageCursor();
    }

    /**
     * Missing extras become empty strings, and a blank file name falls back to "temp.jpg", so
     * later code needn't check for null.
     */
    protected void readIntentExtras(){
        Intent intent = this.getIntent();
        this.lookupCode = intent.getStringExtra("code");
        this.title = intent.getStringExtra("_title");
        this.heading = intent.getStringExtra("search_text");
        this.outputFileName = intent.getStringExtra("filename");

        if (this.lookupCode == null)
            this.lookupCode = "";
        if (this.title == null)
            this.title = "";
        if (this.heading == null)
            this.heading = "";
        if (StringUtil.isBlank(this.outputFileName))
            this.outputFileName = "temp.jpg";
    }

    /**
     * id is the 1-based row id taken from the cursor.
     */
    public void viewImageAt(int id) {
        launchImageViewer(id, 1);
    }

    /**
     * Hook for subclasses; here it accepts every start, and initViews ignores the return value.
     */
    protected Boolean confirmStart(Boolean ok){
    	return true;
    }

    /**
     * Rebuilds the rows from imageUris with 1-based ids; [x,y] becomes (x,1),(y,2), matching
     * temp_1.jpg and temp_2.jpg. The swap into the adapter runs on the UI thread.
     */
    protected void refreshImageCursor() {
        if (this.cursorAdapter == null)
            return;

        this.clearCursor();

        this.imageCursor = new MatrixCursor(new String[]{
                "uri",
                "_id"
        });

        int idx = 0;
        for (String uri : this.imageUris) {
            idx++;
            this.imageCursor.addRow(new Object[]{uri, idx});
        }

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageSelect.this.cursorAdapter.changeCursor(ImageSelect.this.imageCursor);
            }
        });
    }

    public void item_clicked(View view) {
        UiUtils.performLongPress(view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rebinds the grid after the viewer or another launched activity returns, since onPause
        // cleared the cursor.
        this.refreshImageCursor();
    }

    /**
     * The row is found from the menu's list position; any failure to get it leaves the menu
     * unhandled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo info;
        Cursor cursor;

        try {
            info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
            cursor = (Cursor) this.cursorAdapter.getItem(info.position);
        } catch (Exception ex) {
            return false;
        }
        if (cursor == null)
            return false;

        int uriCol = cursor.getColumnIndex("uri");
        int idCol = cursor.getColumnIndex("_id");

        int itemId = menuItem.getItemId();
        if (itemId == ResourceIds.menu_select) {
            try {
                // The row's temp file is copied to outputFileName before the result is built.
                FileHelper2.copyImage(this.tempFileName(cursor.getInt(idCol)), this.outputFileName);
            } catch (Exception ex) {
                UiUtils.showToast(this, LanguageStrings.getStringById(this, StringIds.image_copy_error) + ": " + ex.getMessage());
            }

            // back to editor
            Intent intentResult = new Intent();
            intentResult.putExtra("image", cursor.getString(uriCol));
            intentResult.putExtra("filename", this.outputFileName);
            setResult(Activity.RESULT_OK, intentResult);
            this.finishActivity();
            return true;
        }
        if (itemId == ResourceIds.menu_view) {
            this.viewImageAt(cursor.getInt(idCol));
            return true;
        }
        if (itemId == ResourceIds.menu_reload) {
            try {
                // reload this image
                int viewIndex = info.position - this.gridView.getFirstVisiblePosition();
                if (viewIndex >= 0 && viewIndex < this.gridView.getChildCount()) {
                    View v = this.gridView.getChildAt(viewIndex);
                    ImageView image = (ImageView) v.findViewById(ResourceIds.image_thumbnail);
                    imageLoader.loadImage(this, image, cursor.getString(uriCol), true, false);
                }
            } catch (Exception ex) {
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Points the shared loader at this instance before anything can queue loads.
        imageLoader.configure(3, this.callbackHandler);

        super.onCreate(savedInstanceState);

        // Default result, so leaving without choosing reports a cancel.
        this.setResult(Activity.RESULT_CANCELED, getIntent());

        imageLoader.keepScale = false;
        imageLoader.showPlaceholder = true;
        imageLoader.alwaysEnabled = true;
        imageLoader.tempNames = true;
        imageLoader.immediateLoad = true;
        imageLoader.minWidth = UiUtils.dpToPx(this, 200);
        // The minimum height is twice the 200dp minimum width.
        imageLoader.minHeight = imageLoader.minWidth * 2;
        
        this.setupLayout();

        // Without a code or a title there is nothing to search, so the activity closes before
        // initViews.
        if (((this.lookupCode == null) || (this.lookupCode.length() == 0)) && ((this.title == null) || (this.title.length() == 0))){
            this.finishActivity();
            return;
        }

        this.initViews();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == ResourceIds.image_grid) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The header shows the 1-based position, e.g. "# 1" for the first item.
            menu.setHeaderTitle("# " + (info.position + 1));
            MenuInflater inflater = this.getMenuInflater();
            inflater.inflate(MenuIds.image_select_menu, menu);


            ShelfDialogs.setupMenuLabels(this, menu);
        }
    }

    @Override
    protected void onDestroy() {
        // Only when the activity is really closing; on recreation the search keeps running and
        // retained state reconnects it.
        if (this.isFinishing()){
            this.stopSearch(false, false);
            
            imageLoader.pauseQueue();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        imageLoader.pauseQueue();
        super.onPause();

        // The cursor is released while paused, and onResume rebuilds it.
        this.clearCursor();

        if (this.progressDialog != null) {
            try{
                // The dialog is dismissed directly, not through hideProgressDialog, so
                // inLookupList stays true and a recreated activity shows it again.
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }catch (Exception ex){ }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reconfigured because the static loader may still hold another instance's handler.
        imageLoader.configure(3, this.callbackHandler);

        this.refreshImageCursor();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Stores each view under the row's 1-based id so later thumbnail messages and size updates can
     * find it, and tags the thumbnail with that id as text. Returns false after an error so the
     * adapter falls back to its default binding.
     */
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        try {
            long imageID = cursor.getInt(cursor.getColumnIndex("_id"));
            if (view.getId() == ResourceIds.image_thumbnail) {
                this.thumbnailViews.put(imageID, (ImageView) view);
            	String uri=cursor.getString(columnIndex);
                view.setTag("" + imageID); 

                imageLoader.loadImage(this, (ImageView) view, uri, false, false);

                view.setVisibility(View.VISIBLE);

                return true;
            } 
            else if (view.getId() == ResourceIds.image_size) {
                this.sizeViews.put(imageID, (TextView) view);
                this.showImageSize(imageID, (TextView) view);
                
                return true;
            }
        } catch (Exception ex) {
            DebugLog.logError("IMAGE UPDATE", "Error in SetViewValue: " + ex.getMessage());
        }

        return false;
    }
}
