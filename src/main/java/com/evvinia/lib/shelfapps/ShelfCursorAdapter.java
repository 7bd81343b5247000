/*
 * Feeds a list view from a MatrixCursor of shelf rows, turning each row into an inflated item view
 * with an image, a title and a series line. swapCursor closes any previous cursor, looks up the
 * column indexes by name and tells the list to redraw. getView then moves the one shared cursor to
 * each position and reads those indexes. Images are requested through the ImageLoader, and its
 * answer decides whether the series line shows. Per-row colors come from the color column via
 * TitleParser.parseIntPair when column setting 20 is enabled, and text size and tint also follow
 * static ShelfSettings values.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import com.evvinia.lib.utility.StringUtil;
import app.drawer.ThemeUtils;

public class ShelfCursorAdapter extends BaseAdapter {
    private
    MatrixCursor cursor = null;
    private
    Context context = null;
    /**
     * Column indexes are set by swapCursor, and getColumnIndex gives -1 for a name the cursor
     * lacks; closeCursor puts every one back to 0.
     */
    public int idColumn = 0;
    public int titleColumn = 0;
    public int seriesColumn = 0;
    public int imageColumn = 0;
    public int colorColumn = 0;
    private
    ImageLoader imageLoader;

    public ShelfCursorAdapter(Context ctx, ImageLoader loader, MatrixCursor list) {
        context = ctx;
        imageLoader = loader;
        swapCursor(list);
    }

    public boolean hasCursor() {
        return (cursor != null);
    }

    /**
     * The column indexes go back to 0, then the cursor is closed and dropped; with no cursor the
     * call returns at once.
     */
    public void closeCursor() {
        if (cursor == null) {
            return;
        }

        idColumn = 0;
        titleColumn = 0;
        seriesColumn = 0;
        imageColumn = 0;
        colorColumn = 0;

        cursor.close();
        cursor = null;
    }

    /**
     * The old cursor is closed first, so the adapter takes over the cursor it is given. Passing
     * null leaves an empty adapter whose getCount is 0, and notifyDataSetChanged runs in both
     * cases.
     */
    public void swapCursor(MatrixCursor list) {
        closeCursor();
        cursor = list;
        if (list != null) {
            idColumn = cursor.getColumnIndex("_id");
            titleColumn = cursor.getColumnIndex("_title");
            seriesColumn = cursor.getColumnIndex("series");
            imageColumn = cursor.getColumnIndex("image");
            cursor.getColumnIndex("shelf");
            colorColumn = cursor.getColumnIndex("color");
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (cursor != null) {
            return cursor.getCount();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the single shared cursor moved to position, not a copy, so a caller must read
        // the row before another getItem, getItemId or getView moves it.
        if (cursor != null) {
            cursor.moveToPosition(position);
            return cursor;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (cursor != null) {
            cursor.moveToPosition(position);
            return cursor.getLong(idColumn);
        }
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // isView marks a freshly inflated view; with per-row colors off, only such views are
        // tinted transparent.
        boolean isView = false;
        if (v == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            v = li.inflate(LayoutIds.shelf_list_item, null);
            isView = true;
        }

        if (cursor == null) {
            return v;
        }

        // The tag stores the row position so code holding the view can read its row back.
        v.setTag(Integer.valueOf(position));
        ImageView tvImage = (ImageView) v.findViewById(ResourceIds.list_item_image);
        TextView tvTitle = (TextView) v.findViewById(ResourceIds.list_item_title);
        TextView tvSeries = (TextView) v.findViewById(ResourceIds.list_item_series);

        // Placeholder title for a position outside the cursor, e.g. "#7" for position 7; a valid
        // row overwrites it below.
        tvTitle.setText("#" + position);
        String imageName = "";

        // Row data is read only for positions inside the cursor, and an out-of-range position
        // leaves imageName empty.
        if (position >= 0 && position < cursor.getCount()) {
            cursor.moveToPosition(position);
            long id = cursor.getLong(idColumn);
            imageName = cursor.getString(imageColumn);

            // The loader's boolean decides the series line: hidden when it reports the image
            // loaded, visible otherwise.
            boolean isLoaded = imageLoader.requestImage(context, tvImage, imageName, id, true);
            tvTitle.setText(cursor.getString(titleColumn));
            tvSeries.setText(cursor.getString(seriesColumn));
            if (!isLoaded) {
                tvSeries.setVisibility(View.VISIBLE);
            } else {
                tvSeries.setVisibility(View.GONE);
            }

            v.setVisibility(View.VISIBLE);
        }

        //smaller text when images are shown
        int sizeType = 12;
        // Text drops from 12sp to 10sp only when the row names an image other than "" or
        // "deleted", list images are on, and column setting 5 is enabled.
        if (imageName != null && imageName.length() > 0 && !imageName.equalsIgnoreCase("deleted")) {
            if (ShelfSettings.showListImages && ShelfSettings.columnInfo(5).enabled) {
                sizeType = 10;
            }
        }
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeType);
        tvSeries.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeType);

        // The theme contrast color replaces a 0 text color and is also passed to tintBackground.
        int themeText = ThemeUtils.getContrastColor(context);
        if (ShelfSettings.columnInfo(20).enabled) {
            // The color cell holds "background,text". An empty cell or "0,0" gives a transparent
            // background and the theme text color, because parseIntPair returns 0 for anything it
            // cannot read.
            int[] colors = TitleParser.parseIntPair(cursor.getString(colorColumn));
            int background = colors[0];
            if (background == 0) {
                background = Color.TRANSPARENT;
            }
            StringUtil.tintBackground(v, background, themeText);

            int textColor = colors[1];
            if (textColor == 0) {
                textColor = themeText;
            }

            tvSeries.setTextColor(textColor);
            tvTitle.setTextColor(textColor);
        } else if (isView) {
            StringUtil.tintBackground(v, Color.TRANSPARENT, themeText);
        }

        return v;
    }

}
