/*
 * Shows ValueOption rows, each with a check button and a title, with getCount and getItem reading
 * the public items list rather than ArrayAdapter's own storage. getView tags the row and its
 * button with the position. A button click reads that tag back, toggles the matching item and runs
 * changeListener. Subclasses adjust rows through onBindRow and grey out rows through
 * isPositionDisabled.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

import com.evvinia.lib.utility.StringUtil;

public abstract class CheckableListAdapter extends ArrayAdapter<ValueOption> {

    public ArrayList<ValueOption> items = new ArrayList<>();
    public boolean selectionLocked = false;
    public Runnable changeListener = null;
    protected int layoutResId = 0;

    public CheckableListAdapter(Context context, int layoutRes) {
        super(context, layoutRes);
        layoutResId = layoutRes;
    }

    @Override
    public ValueOption getItem(int position) {
        return items.get(position);
    }

    private void onCheckClicked(View view) {
        int pos = StringUtil.parseIntOr(view.getTag().toString(), -1);
        // Passes updateView false because the clicked CompoundButton has already flipped its own
        // checked state. A tag that does not parse gives -1, which setItemChecked ignores.
        setItemChecked(pos, (CompoundButton) view, false);
    }

    public void setItemChecked(int pos, CompoundButton button, boolean updateView) {
        if(pos<0 || pos>=getCount())
            return;

        ValueOption item = getItem(pos);
        // Toggles rather than sets, so the stored state flips on every call. A position outside
        // 0..getCount()-1 returns before any change or listener call.
        item.checked = !item.checked;
        if(updateView && button!=null) {
            button.setChecked(item.checked);
            button.invalidate();
        }
        if(changeListener!=null)
            changeListener.run();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        boolean bindViews = view == null;
        if(bindViews) {
            LayoutInflater inflater = LayoutInflater.from(super.getContext());
            view = inflater.inflate(layoutResId, parent, false);
        }

        view.setTag(position);
        ValueOption item = getItem(position);
        if(item==null) {
            item = new ValueOption();
        }

        CompoundButton button = (CompoundButton) view.findViewById(ResourceIds.checkBox);
        button.setChecked(item.checked);
        button.setTag(position);
        button.setVisibility(item.enabled? View.VISIBLE:View.GONE);
        TextView fieldName = (TextView) view.findViewById(ResourceIds.rowTitleText);
        fieldName.setText(item.hint);

        // When selection is locked and the item is unchecked, the button stays enabled
        // (selectionLocked is true) and only the title greys out. A position disabled by the
        // subclass while unlocked disables both.
        boolean disable = isPositionDisabled(position) || (selectionLocked && item.checked==false);
        if(disable) {
            button.setEnabled(selectionLocked);//false or disabled
            fieldName.setEnabled(false);
        } else {
            button.setEnabled(true);
            fieldName.setEnabled(true);
        }

        // Attached only on first inflation. Recycled rows keep the listener, which reads the
        // position from the tag refreshed above.
        if(bindViews) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCheckClicked(view);
                }
            });
        }
        onBindRow(view, position, bindViews, item);
        return view;
    }

    protected void onBindRow(View view, int position, boolean bindViews, ValueOption item) {

    }
    protected boolean isPositionDisabled(int position) {
        return false;
    }
}
