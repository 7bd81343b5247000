/*
 * Builds section keys, and the first row position of each key, from one string column of a Cursor
 * for a list's SectionIndexer. setCursor resolves the column and calls rebuildSections. That
 * method walks every row once, maps each value to a key according to sectionMode, and records the
 * first row where each key appears; getSections and getPositionForSection then read those results.
 * The cursor position is shared state, because rebuildSections and getStringAt both move it.
 * attach and scheduleIndexerAttach post a delayed task that, on the UI thread, wraps the list in a
 * FrameLayout if needed and overlays a ListIndexSelector on its right edge.
 */
package com.evvinia.lib.utility;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class CursorIndexer implements SectionIndexer {
    /**
     * Chooses how rebuildSections turns a value into a key: 1 keeps case in first-letter grouping,
     * 2 samples every padding-th row, 3 takes the first four characters, 4 maps values to N or Y,
     * and 5 keeps the whole value. Any other value groups rows by upper-cased first letter. The
     * mode is read only during a rebuild, so changing it takes effect only after rebuildSections
     * or load.
     */
    public int sectionMode = 0;

    protected String columnName = "";
    protected int columnIndex = -1;

    protected Cursor cursor = null;

    /**
     * Maps each key to the row where it first appears; LinkedHashMap keeps keys in discovery
     * order, the same order as sections.
     */
    LinkedHashMap<String, Integer> sectionPositions = new LinkedHashMap<String, Integer>();
    /**
     * Holds one entry per row in cursor order: the raw value (the N/Y value in mode 4), or empty
     * text for null.
     */
    public List<String> sectionLabels = new ArrayList<String>();
    public String[] sections = null;

    protected Context context;

    /**
     * sectionMode is still 0 here, so the first build uses first-letter grouping; load sets the
     * mode before it builds.
     */
    public CursorIndexer(Context context, Cursor cursor, String columnName) {
        this.context = context;
        setCursor(cursor, columnName);
    }

    public static void scheduleIndexerAttach(Activity activity, Handler handler, AbsListView view, int textColor, CursorIndexer indexer) {
        // After 150 ms the task switches to the activity's UI thread; textColor travels in
        // IndexerDelayedAttach's position field and comes back as the color argument.
        handler.postDelayed(new IndexerDelayedAttach(activity, view, textColor, indexer), 150);
    }

    /**
     * Any exception is logged and swallowed, so a failed attach leaves the layout as it was at the
     * failing step. When attachToList reports false the method returns before any layout change.
     */
    static void attachIndexSelector(Activity activity, AbsListView view, int textColor, CursorIndexer indexer) {
        try {
            ListIndexSelector sidebarIndexer = new ListIndexSelector(activity);

            if (!sidebarIndexer.attachToList(view, indexer)) {
                return;
            }
            sidebarIndexer.backgroundColor = 0xFFFFFF;
            sidebarIndexer.textColor = textColor;
            sidebarIndexer.textSize = UiUtils.dpToPx(activity, 16);
            sidebarIndexer.verticalPadding = 8;
            sidebarIndexer.showLeftLine = true;
            // Called only after the style fields above are set.
            sidebarIndexer.initPaint();

            // A list that has not been laid out yet reports 0 here, and that becomes the
            // selector's height.
            int height = view.getMeasuredHeight();

            int width = UiUtils.dpToPx(activity, 40);

            // wrap the list in a FrameLayout so the selector can overlay its right edge
            ViewGroup parent = (ViewGroup) view.getParent();
            if (!(parent instanceof FrameLayout)) {
                // The wrapper takes the list's old index and layout params, so sibling order and
                // the parent's layout of that slot stay the same.
                int index = parent.indexOfChild(view);
                ViewGroup.LayoutParams listParams = view.getLayoutParams();
                FrameLayout intermediate = new FrameLayout(activity);
                parent.removeView(view);
                intermediate.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                parent.addView(intermediate, index, listParams);
                parent = intermediate;
                DebugLog.logDebug("list", "adding framelayout for index");
            }

            FrameLayout.LayoutParams ivParams = new FrameLayout.LayoutParams(
                    width, height, Gravity.RIGHT);
            parent.addView(sidebarIndexer, ivParams);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view
                    .getLayoutParams();
            // The cast holds because the list's parent is now a FrameLayout, whose params extend
            // MarginLayoutParams; a margin of width + 8 pixels keeps rows out from under the
            // selector.
            params.rightMargin = width + 8;
            view.setLayoutParams(params);

            view.setNestedScrollingEnabled(false);
            view.setVerticalScrollBarEnabled(true);
            view.setScrollbarFadingEnabled(true);
            view.setVerticalFadingEdgeEnabled(true);
            view.setFastScrollEnabled(false);
        } catch (Exception e) {
            DebugLog.logDebug("list", "set indexer error: " + e.getMessage());
        }
    }

    public String getStringAt(int index) {
        // Moves the shared cursor to index, so anything iterating the same cursor loses its place;
        // returns empty text when no cursor or column is set.
        if ((cursor == null) || (columnIndex < 0))
            return "";
        cursor.moveToPosition(index);
        return cursor.getString(columnIndex);
    }


    public void rebuildSections() {
        LinkedList<String> sectionList = new LinkedList<String>();
        // Reset first, so an early return or a failed build leaves an empty array rather than
        // stale sections.
        sections = new String[0];
        sectionPositions.clear();
        sectionLabels.clear();

        if ((cursor == null) || (columnIndex < 0))
            return;
        try {
            // Worked example: 300 rows give ceil(300 / 75) = 4, so in mode 2 only rows 0, 4, 8 and
            // so on can open sections; with 75 rows or fewer the padding is 1.
            int padding = Math.max(1, (int) Math.ceil((float) cursor.getCount() / 75));

            boolean rtl = (sectionMode == 1);

            String z = rtl ? "z" : "Z";
            String y = rtl ? "a" : "Z";

            String current;

            cursor.moveToFirst();
            int position = 0;
            while (true) {
                if (!cursor.isAfterLast()) {
                    String sectionName = cursor.getString(columnIndex);
                    if (sectionName == null)
                        sectionName = "";
                    if (sectionMode == 4 && !StringUtil.isBlank(sectionName)) {
                        if (sectionName.equalsIgnoreCase("0"))
                            sectionName = "N";
                        else
                            sectionName = "Y";
                    }
                    sectionLabels.add(sectionName);

                    current = sectionMode == 4 ? LanguageStrings.getStringById(context, ItemIds.noValueLabel) : (sectionMode == 3 ? LanguageStrings.getStringById(context, ItemIds.noValueLabel) : "0");

                    if (sectionMode == 4)
                        current = StringUtil.isBlank(sectionName) ? current : sectionName;
                    else if (sectionMode == 3)
                        current = StringUtil.isBlank(sectionName) ? current : sectionName.substring(0, Math.min(4, sectionName.length()));
                    else if (sectionMode == 5) {
                        current = StringUtil.isBlank(sectionName) ? current : sectionName;
                    } else if (sectionMode == 2) {
                        // only every padding-th row starts a section
                        if ((position % padding) != 0) {
                            current = null;
                        } else {
                            current = StringUtil.isBlank(sectionName) ? current : sectionName;
                        }
                    } else {
                        current = "-";
                        if (!StringUtil.isBlank(sectionName)) {
                            current = sectionName.substring(0, 1);
                            if (!rtl) {
                                current = current.toUpperCase();
                            }

                            // Trace with sectionMode 0: 'apple' becomes 'A'; '7up' is below 'A'
                            // and becomes '#'; '_x' falls between 'Z' and 'a' and becomes 'Z'; any
                            // first character above 'Z' after upper-casing also ends up as 'Z'.
                            if (current.compareTo("A") < 0) {
                                current = "#";
                            }

                            if ((current.compareTo("Z") > 0) && (current.compareTo("a") < 0)) {
                                current = y;
                            }

                            // In mode 1 nothing is upper-cased, so a lowercase first letter such
                            // as 'b' orders above 'Z' and lands under 'z'; a value set to y just
                            // before also lands there.
                            if ((current.compareTo("Z") > 0)) {
                                current = z;
                            }
                        }
                    }

                    if (!StringUtil.isBlank(current)) {
                        // Only the first row of each key is stored, so a key that reappears after
                        // other keys keeps its earlier position and is listed once.
                        if (!sectionPositions.containsKey(current)) {
                            sectionList.add(current);
                            sectionPositions.put(current, position);
                        }
                    }
                    cursor.moveToNext();
                    position++;
                    continue;
                }
                break;
            }
            sections = new String[sectionList.size()];
            sectionList.toArray(sections);
        } catch (Exception e) {
            // On failure sections keeps the empty array set at the start, while sectionLabels and
            // sectionPositions may hold the rows read so far.
            DebugLog.logDebug("database", "create indexer sections failed: " + e.getMessage());
        }
    }

    public void setCursor(Cursor cursor, String columnName) {
        this.cursor = cursor;
        columnIndex = -1;
        // A blank name keeps the previous column, so a caller can swap cursors without repeating
        // the name.
        if (!StringUtil.isBlank(columnName))
            this.columnName = columnName;
        // getColumnIndex gives -1 for an unknown column, which makes rebuildSections and
        // getStringAt treat the indexer as empty.
        if ((this.cursor != null) && (this.columnName != null))
            columnIndex = this.cursor.getColumnIndex(this.columnName);
        // Create the array of indexes
        rebuildSections();
    }

    public int getPositionForSection(int sectionId) {
        // Returns 0 for negative ids and when there are no sections, and clamps ids past the end
        // to the last section; for example, 5 with three sections reads sections[2].
        if ((sectionId < 0) || (sections.length == 0))
            return 0;
        if (sectionId >= sections.length)
            sectionId = sections.length - 1;
        return sectionPositions.get(sections[sectionId]);
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getSectionForPosition(int arg0) {
        // Every position reports section 0.
        return 0;
    }

    // Other callers' names: type is the section mode that load() applies.
    public int type = 0;

    public static void attach(Activity activity, Handler handler, AbsListView view, int textColor, CursorIndexer indexer) {
        scheduleIndexerAttach(activity, handler, view, textColor, indexer);
    }

    public void load(Cursor cursor, String columnName) {
        // Copied before setCursor, because setCursor rebuilds at once using the current mode.
        sectionMode = type;
        setCursor(cursor, columnName);
    }
}
