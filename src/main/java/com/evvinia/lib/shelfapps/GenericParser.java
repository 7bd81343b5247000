/*
 * Base for parsers that fill a MatrixCursor from text. parse copies any non-null alias lists over
 * the column lists, stores the source and runs parseInput. parseInput unescapes HTML entities and
 * calls the subclass's doParse. Exceptions are returned rather than thrown, and null means
 * success. Subclasses write fields through addValue, which forwards to BookLookup.setFieldValue.
 */
package com.evvinia.lib.shelfapps;

import android.database.MatrixCursor;

import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.HtmlUtils;

import java.util.List;

public abstract class GenericParser
{
    protected String rawText = "";
    public int maxDepth = 0;
    public int itemCount = 0;
    public FieldSpec buffer = new FieldSpec();

    public MatrixCursor cursor = null;
    public List<Integer> keyColumns = null;
    public List<Integer> valueColumns = null;
    public List<String> stringColumns = null;
    public ShelfEntry escapeOptions = null;
    // The lookup's names for the column lists above and for escapeOptions and buffer.
    public List<Integer> foundColumns = null;
    public List<Integer> usedColumns = null;
    public List<String> wantedFields = null;
    public ShelfEntry entry = null;
    public FieldSpec spec = null;

    public Exception parse(String source)
    {
        if (foundColumns != null) keyColumns = foundColumns;
        if (usedColumns != null) valueColumns = usedColumns;
        if (wantedFields != null) stringColumns = wantedFields;
        rawText = source;
        return parseInput();
    }
    protected abstract Exception doParse();

    /**
     * The marker text in escapeOptions turns unescaping off. Null or empty text skips unescaping
     * but still runs doParse. rawText is cleared in finally, so the source is not kept after the
     * call.
     */
    private Exception parseInput()
    {
        Exception result = null;
        try
        {
            if ((rawText != null && rawText.length() > 0))
            {
                if (escapeOptions == null || !escapeOptions.containsText("#!AMP#"))
                {
                    rawText = HtmlUtils.unescape(rawText);
                }
                else
                {
                    DebugLog.logWarning("GENERIC PARSE", "NO unescape base");
                }
            }
            result = doParse();
        }
        catch (Exception ex)
        {
            result = ex;
        }
        finally
        {
            rawText = "";
        }
        return result;
    }

    protected void addValue(Integer category, int kind, String value, boolean cdata, boolean append)
    {
        // A maxDepth of 0 means no limit; with maxDepth 2, a value of kind 3 is dropped.
        if (maxDepth > 0 && kind > maxDepth) return;
        BookLookup.setFieldValue(cursor, keyColumns, valueColumns, stringColumns, category, kind, value, cdata, append);
    }
}
