/*
 * Lists lookup results built from a cursor of (column_id, column_index, value_text) rows, where
 * each row carries one field of one result. loadFromCursor groups rows into LookupItems by index
 * and drops any item without a title or detail. It then swaps the array in and sets loaded, which
 * getCount needs before it reports anything. Each row shows the item's fields and a status icon,
 * and can show an image through the static shared loader or an ImageBinder. resolveImages counts
 * stored images per item, which drives the icons and the filtered view that hides items whose
 * image already exists.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.MatrixCursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.BarcodeScanner;
import com.evvinia.lib.utility.BarcodeTools;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.UiUtils;
import app.drawer.ThemeUtils;

@SuppressLint("UseSparseArrays")
public class ImageLookupAdapter extends ArrayAdapter<LookupItem> {

    public Context context;

    /**
     * Static, so every adapter instance shares this loader. Each constructor call reconfigures it
     * with that instance's handler and sizes.
     */
    public static ImageLoader sharedImageLoader = new ImageLoader(5, null);

    public ImageBinder imageBinder = null;

    public LookupItem[] lookupItems = null;
    /**
     * Array indexes of items whose imageExists is false. When showOnlyVisible is set, list
     * positions map through this, so position 0 means the first item without an image.
     */
    private ArrayList<Integer> visibleIndexes = new ArrayList<Integer>();

    public boolean loaded = false;
    private boolean showOnlyVisible = false;
    private boolean showImages = false;


    public ImageLookupAdapter(Context context, LookupItem[] items, Handler uiHandler) {
        super(context, 0, items);
        this.context = context;

        sharedImageLoader.configure(5, uiHandler);
        sharedImageLoader.alwaysEnabled = true;
        sharedImageLoader.tempNames = true;
        sharedImageLoader.showPlaceholder = true;
        sharedImageLoader.keepScale = true;//detailed image
        sharedImageLoader.minWidth = UiUtils.dpToPx(this.context, 70);
        // The minimum height is twice the minimum width, e.g. 70dp wide gives 140dp tall, in
        // pixels.
        sharedImageLoader.minHeight = sharedImageLoader.minWidth*2;

        setItems(items);
    }

    private void setItems(LookupItem[] items) {
        // A null array becomes empty, so lookupItems is non-null after construction and the loops
        // below need no null check.
        if(items==null)
            items = new LookupItem[0];
        lookupItems = items;
        rebuildVisibleIndexes();
    }

    private void rebuildVisibleIndexes() {
        visibleIndexes.clear();
        for (int index = 0; index < lookupItems.length; index++) {
            if (lookupItems[index].imageExists == false) {
                visibleIndexes.add(index);
            }
        }
    }

    /**
     * Reads only columns 15 (authors) and 28 (descriptions) into the caller's lists and reports
     * whether any column 2 row has non-empty text. Authors is cleared first but description is
     * only appended to, and may be null. Rows for 15 and 28 are added even when their text is
     * null, because the empty-text skip comes after them.
     */
    public boolean parseFlagsFromCursor(MatrixCursor cursor, ArrayList<String>authors, ArrayList<String> description)
    {
        boolean hasTitle = false;
        int indexId = cursor.getColumnIndex("column_id");
        int indexText = cursor.getColumnIndex("value_text");

        authors.clear();
        for(boolean hasrow = cursor.moveToFirst(); hasrow; hasrow = cursor.moveToNext()) {

            int colId = cursor.getInt(indexId);
            String text = cursor.getString(indexText);
            if(colId == 15)
            {
                authors.add(text);
            }
            if(colId == 28) {
                if(description!=null)
                    description.add(text);
            }
            if(text == null || text.length() == 0)
                continue;

            if(colId == 2)
            {
                hasTitle = true;
            }
        }
        return hasTitle;
    }

    public void loadImage(LookupItem item, ImageView imageView) {
        try {
            // Does nothing while images are turned off. Any exception from the loader is
            // swallowed, so a failed request leaves the view as it was.
            if(!showImages)
                return;
            sharedImageLoader.requestImage(super.getContext(), imageView, item.imageUrl, item.id, false);
        } catch(Exception ex) {
        }
    }

    @Override
    public LookupItem getItem(int position) {
        // Example: with visibleIndexes [1, 4], position 1 maps to lookupItems[4]. Out-of-range
        // positions in either step return null rather than throwing.
        if(showOnlyVisible) {
            if(position<0 || position>=visibleIndexes.size())
                return null;
            position = visibleIndexes.get(position);
        }

        if(position<0||position>=lookupItems.length)
            return null;
        return lookupItems[position];
    }

    public int countChecked() {
        int count = 0;
        for(LookupItem item : lookupItems) {
            if(item.checked) {
                count++;
            }
        }
        return count;
    }
    public int countIncomplete() {
        int count = 0;
        for(LookupItem item : lookupItems) {
            if(!item.isComplete()) {
                count++;
            }
        }
        return count;
    }

    public void setAllChecked(boolean checked) {
        if(lookupItems==null||lookupItems.length==0)
            return;

        for(LookupItem item : lookupItems) {
            // Checking all skips complete items, but unchecking all clears every item. Each
            // changed item's icon updates at once if it has a bound row.
            if(item.isComplete()&&checked)
                continue;
            item.checked = checked;
            updateCheckIcon(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Reports no rows until loadFromCursor has produced at least one item, even if lookupItems
        // holds data.
        if(!loaded)
            return 0;
        if(showOnlyVisible)
            return visibleIndexes.size();
        return lookupItems.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        boolean bindViews = view == null;
        if(bindViews) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the layout root's own layout parameters are not
            // applied.
            view = inflater.inflate(LayoutIds.lookupRow, null);
        }
        view.setTag(position);
        TextView title = (TextView) view.findViewById(ResourceIds.rowTitleText);
        TextView code = (TextView)view.findViewById(ResourceIds.lookupCodeText);
        TextView barcode = (TextView) view.findViewById(ResourceIds.lookupBarcodeText);
        TextView imageSize = (TextView) view.findViewById(ResourceIds.lookupImageSizeText);
        CompoundButton button = (CompoundButton)view.findViewById(ResourceIds.checkBox);
        final ImageView imageView = (ImageView) view.findViewById(ResourceIds.iconView);
        button.setTag("-1");

        LookupItem item = getItem(position);
        if(item == null) {
            item = new LookupItem();
        }
        // Stored so updateCheckIcon and setAllChecked can redraw this item's icon later without
        // rebuilding the list.
        item.rowView = view;
        // The tag holds the list position, not the array index. toggleChecked resolves it back
        // through getItem, which applies the same visible-index mapping.
        button.setTag(""+position);


        title.setText(item.id+" "+item.title);
        code.setText(item.author);
        barcode.setText(item.barcode);
        imageSize.setText(item.imageCount==0?"":""+item.imageCount);
        button.setChecked(item.checked);

        if(bindViews) {
            button.setClickable(true);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleChecked(view, true);
                }
            });
        }

        updateCheckIcon(item);

        // With a URL the shared loader fetches it. With no URL and a binder, the view is marked
        // requested before the binder fills it. Otherwise the loader marks the view invisible for
        // this id.
        if(showImages) {
            if(item.imageUrl!=null&&item.imageUrl.length()!=0) {
                loadImage(item, imageView);
            } else if(!item.hasUrl && imageBinder!=null) {
                sharedImageLoader.markRequested(imageView, item.id);
                imageBinder.bindImage(item, imageView);
            } else {
                sharedImageLoader.markInvisible(imageView, item.id, "");
            }
        } else {
            imageView.setTag("");
            imageView.setVisibility(View.GONE);
        }

        int shelfType = AppPrefs.shelfType;
        // Barcodes are shown only for shelf types 1 and 4. For other types the view is set to GONE
        // here.
        if(!(shelfType==1 || shelfType==4)) {
            barcode.setVisibility(View.GONE);
        }
        return view;
    }

    public void setShowOnlyVisible(boolean show) {
        showOnlyVisible = show;
        if(loaded) {
            notifyDataSetChanged();
        }
    }

    public void replaceItems(LookupItem[] items) {
        setItems(items);
        notifyDataSetChanged();
    }

    public void loadFromCursor(MatrixCursor cursor) {

        if(cursor==null)
        {
            LookupItem[] noOptionItems = new LookupItem[0];
            replaceItems(noOptionItems);
            loaded = false;
            DebugLog.logDebug("Lookup Set Results", "No Cursor");
            return;
        }
        final int columnId = cursor.getColumnIndex("column_id");
        final int indexId = cursor.getColumnIndex("column_index");
        final int columnText = cursor.getColumnIndex("value_text");

        final ArrayList<LookupItem> items = new ArrayList<LookupItem>();
        HashMap<Integer, LookupItem> idItemMap = new HashMap<Integer, LookupItem>();

        int idOffset = 0;
        for(boolean hasrow = cursor.moveToFirst(); hasrow; hasrow = cursor.moveToNext()) {
            int colId = cursor.getInt(columnId);
            // a 99 row starts the next result set, whose indexes follow the ones read so far
            if(colId==99) {
                // Example: if the first set produced ids 0, 1 and 2, the map holds 3 entries. The
                // next set's column_index 0 then becomes id 3, so the two sets cannot merge.
                idOffset = idItemMap.size();
                continue;
            }

            int rowId = cursor.getInt(indexId)+idOffset;
            String text = cursor.getString(columnText);

            LookupItem item = null;
            if(idItemMap.containsKey(rowId)) {
                item = idItemMap.get(rowId);
            } else {
                item = new LookupItem();
                item.id = rowId;
                items.add(item);
                idItemMap.put(item.id, item);
                // Each newly seen id first clears any temp image left under that id.
                FileHelper.deleteFileUri(FileHelper.imagesPath + "temp_" + item.id + ".jpg");
            }
            // Column ids other than these five are ignored. Column 11 fills both barcode and isbn,
            // and column 28 fills both detail and downloadSource.
            switch(colId) {
                case 2:
                    item.title = text;
                    break;
                case 5:
                    item.imageUrl = text;
                    if(text!=null&&text.length()>0)
                        item.hasUrl = true;
                    break;
                case 11:
                    item.barcode = text;
                    item.isbn = text;
                    break;
                case 15:
                    item.author = text;
                    break;
                case 28:
                    item.detail = text;
                    item.downloadSource = text;
                    break;
            }
        }
        DebugLog.logDebug("Lookup Set Results", "Start Details * "+items.size());
        // Walks backwards so that remove(index) does not shift entries not yet visited. Only items
        // with non-blank title and detail (columns 2 and 28) are kept.
        for(int index = items.size()-1; index>=0; index--)
        {
            LookupItem item = items.get(index);
            if(item==null) {
                items.remove(index);
            } else if(!idItemMap.containsKey(item.id)) {
                items.remove(index);
            } else {
                if (item.title == null || item.title.trim().length() == 0 || item.detail == null || item.detail.trim().length() == 0) {
                    items.remove(index);
                }
            }
        }
        DebugLog.logDebug("Lookup Set Results", "Final Details * "+items.size());
        LookupItem[] array = new LookupItem[items.size()];
        items.toArray(array);

        // Set before replaceItems because that call notifies the list, and getCount returns 0
        // while loaded is false.
        loaded = array.length>0;
        DebugLog.logDebug("Lookup Set Results", "Full = "+loaded+"");

        replaceItems(array);//rebuilds map
    }

    public void setHandler(Handler uiHandler) {
        sharedImageLoader.configure(5, uiHandler);
    }
    public void setImageListener(CopyProgress progress) {
        sharedImageLoader.showLoadedImage(progress);
    }

    public void toggleChecked(View view, boolean updateView) {
        if(view==null)
            return;

        CompoundButton button = (CompoundButton) view;

        // An unparsable tag, including the "-1" set before binding, resolves to a null item and
        // returns without changes.
        int position = StringUtil.parseIntOr(""+button.getTag().toString(), -1);
        LookupItem item = getItem(position);
        if(item == null)
            return;
        item.checked = !item.checked;

        if(updateView) {
            button.setChecked(item.checked);
            updateCheckIcon(item);
        }
    }

    public void setImagesEnabled(boolean enabled) {
        showImages = enabled;
        if(!enabled) {
            // Turning images off also clears the shared loader's caches, which affects every
            // adapter instance.
            sharedImageLoader.clearCaches();
        }
        if(loaded)
            notifyDataSetChanged();
    }

    public void resolveImages(Context context, boolean lookup) {
        ContentResolver resolver = context.getContentResolver();

        for(LookupItem item : lookupItems) {
            // Counters are reset first. If the barcode is blank and lookup is false, imageExists
            // keeps its earlier value because neither branch below runs.
            item.imageCount = 0;
            item.imageSearched = false;
            item.fetchedImage = false;
            String barcode = BarcodeScanner.cleanBarcode(item.barcode, true);
            // Shelf type 1, or a barcode that BarcodeTools accepts as convertible, is searched as
            // an ISBN.
            if(AppPrefs.shelfType==1 || BarcodeTools.isConvertible(barcode)) {
                barcode = BarcodeScanner.toIsbn(barcode);
            }
            if (barcode != null && barcode.length() > 0) {
                item.imageSearched = true;
                item.imageCount = ShelfDialogs.saveImageFile(context, resolver, barcode, false, 0, "");
                item.imageExists = item.imageCount > 0;
            }
            // The title search runs only when the barcode search found nothing and lookup is
            // requested. Its long result is narrowed to int for the count.
            if (item.imageCount==0&&lookup) {
                item.imageSearched = true;
                item.fetchedImage = true;
                item.imageCount = (int)ShelfDialogs.findTitleId(resolver, item.title, false, 0, "");
                item.imageExists = item.imageCount>0;
            }
        }
        // imageExists may have changed for any item, so the filtered view's index list is rebuilt
        // before the list redraws.
        rebuildVisibleIndexes();
        notifyDataSetChanged();
    }

    public void updateCheckIcon(LookupItem item) {
        // An item that has never been bound to a row has no view to update. The checked icon takes
        // priority over the exists and missing icons.
        View row = item.rowView;
        if (row == null) {
            return;
        }
        ImageView check = (ImageView) row.findViewById(ResourceIds.lookupStatusIcon);
        if (item.checked) {
            check.setImageDrawable(ThemeUtils.getThemedDrawable(context, IconIds.checkedIcon, DrawableIds.checkedAttr));
        } else {
            if(item.imageExists) {
                check.setImageDrawable(ThemeUtils.getThemedDrawable(context, IconIds.existsIcon, DrawableIds.existsAttr));
            } else {
                check.setImageDrawable(ThemeUtils.getThemedDrawable(context, IconIds.missingIcon, DrawableIds.missingAttr));
            }
        }
    }

    /**
     * Implementers only need loadThumbnail, because bindImage calls it by default. getView calls
     * bindImage only for items without a URL.
     */
    public interface ImageBinder {
        default void bindImage(LookupItem item, ImageView imageView) { loadThumbnail(item, imageView); }

        void loadThumbnail(LookupItem item, ImageView imageView);
    }
}
