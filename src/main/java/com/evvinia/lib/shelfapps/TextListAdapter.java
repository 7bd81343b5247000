/*
 * List adapter that shows a title, an optional subtitle and an optional note per row, taken from
 * three parallel arrays. setData replaces the arrays and refills the adapter with the titles,
 * which set the row count. getView reads the same position from each array, so subtitles and notes
 * must be at least as long as titles.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class TextListAdapter extends ArrayAdapter<String>
{
    private int rowLayout = LayoutIds.textListRow;
    public String[] titles = new String[] {};
    public String[] subtitles = new String[] {};
    public String[] notes = new String[] {};
    public TextListAdapter(Context context, int aLayout)
    {
        super(context, aLayout);
    }
    public void setData(String[] aItems, String[] aSub, String[] aNotes)
    {
        titles = aItems;
        subtitles = aSub;
        notes = aNotes;
        super.clear();
        super.addAll(aItems);
        super.notifyDataSetInvalidated();
    }
    /**
     * Reuses convertView when one is given. Visibility and text are set on every call, so a
     * recycled row never shows a subtitle or note left over from another position; a null entry
     * hides its view.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        if(v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Rows are inflated from rowLayout, not from the layout given to the constructor,
            // because this override never calls the parent's getView.
            v = vi.inflate(rowLayout, null);
        }
        TextView title = (TextView)v.findViewById(ResourceIds.listTitle);
        title.setText(titles[position]);
        TextView subtitle = (TextView)v.findViewById(ResourceIds.listSubtitle);
        subtitle.setVisibility((subtitles[position] == null ? View.GONE : View.VISIBLE));
        subtitle.setText(subtitles[position]);
        TextView note = (TextView)v.findViewById(ResourceIds.listNote);
        note.setVisibility((notes[position] == null ? View.GONE : View.VISIBLE));
        note.setText(notes[position]);
        v.setTag(Integer.valueOf(position));
        return v;
    };
}
