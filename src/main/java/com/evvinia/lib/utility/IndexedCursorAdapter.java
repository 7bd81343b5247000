/*
 * Binds one cursor column to android.R.id.text1 in each row, and answers SectionIndexer calls
 * through a CursorIndexer built over the same cursor and column. Sections are rebuilt whenever the
 * adapter's content changes. getItem reads the column value through the indexer, which moves the
 * shared cursor.
 */
package com.evvinia.lib.utility;

import android.content.Context;
import android.database.Cursor;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;

import java.util.List;

public class IndexedCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {

    public CursorIndexer indexer;

    public String getItem(int position) {
        return (String) indexer.getStringAt(position);
    }

    public IndexedCursorAdapter(Context context, Cursor cursor, int rowLayout,
                                String columnName) {
        super(context, rowLayout, cursor, new String[]{columnName}, new int[]{android.R.id.text1});
        indexer = new CursorIndexer(context, cursor, columnName);
    }

    public List<String> getSectionKeys() {
        return indexer.sectionLabels;
    }

    public int getPositionForSection(int section) {
        return indexer.getPositionForSection(section);
    }

    public int getSectionForPosition(int position) {
        // Every position maps to section 0.
        return 0;
    }

    public Object[] getSections() {
        return indexer.sections;
    }

    @Override
    protected void onContentChanged() {
        super.onContentChanged();
        // Rebuilt after the superclass has handled the change.
        indexer.rebuildSections();
    }
}
