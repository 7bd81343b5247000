/*
 * Keeps the views of a repeatable editor field as rows held in six parallel lists indexed by row
 * number. Each view's FieldBinding index in a caller-owned Hashtable is kept in step with that row
 * number. addRow and removeRow change all six lists together, storing nulls too so positions stay
 * aligned, add or remove the row's container view, and refresh the add button. The constructor
 * assigns the second set of public fields once. The list aliases share the same ArrayList objects,
 * but the view aliases keep the references held at construction.
 */
package com.evvinia.lib.shelfapps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Hashtable;

public class RowManager {
    public int primaryType = 0;
    public int secondaryType = 0;
    public int count = 0;
    /**
     * Highest row count reached: removeRow never lowers it, and addRow copies it into minRows.
     */
    public int maxCount = 0;
    public int selectedIndex = 0;
    public String primaryHint = "";
    public String secondaryHint = "";
    public ViewGroup container = null;
    public View titleView = null;
    public View addButton = null;
    public View headerView = null;
    public View spareView = null;
    public ArrayList<View> firstViews = null;
    public ArrayList<View> secondViews = null;
    public ArrayList<View> thirdViews = null;
    public ArrayList<View> containerViews = null;
    public ArrayList<View> extraViews = null;
    public ArrayList<View> visibilityViews = null;
    public FieldInfo settings;
    // The item editor's names for the members above.
    public int fieldId, extraId;
    public String key, extraKey;
    public ViewGroup rowView;
    // valuesView is the add button: the editor binds it to the field so addnewrow_clicked finds the row
    public View labelView, actionIcon, valuesView, checkIcon;
    public ArrayList<View> views, linkedViews;
    // highest row index a value was asked for; rows reached so far (maxCount), for padding on save
    public int maxIndex = 0;
    public int minRows = 0;

    /**
     * Both hints are derived from primaryType. updateButtonVisibility runs with count 0, before
     * the alias fields are set, so it only sets the add button, and settings must be non-null
     * whenever a button is given.
     */
    public RowManager(FieldInfo settings, int primaryType, int secondaryType, View container, View title, View header, View button) {
        this.settings = settings;
        this.primaryType = primaryType;
        this.secondaryType = secondaryType;
        count = 0;
        maxCount = 0;
        selectedIndex = -1;
        primaryHint = ShelfQueries.resultAlias(primaryType, "");
        secondaryHint = ShelfQueries.resultNumericAlias(primaryType, "");
        firstViews = new ArrayList<>();
        secondViews = new ArrayList<>();
        thirdViews = new ArrayList<>();
        containerViews = new ArrayList<>();
        extraViews = new ArrayList<>();
        visibilityViews = new ArrayList<>();
        this.container = (ViewGroup) container;
        this.titleView = title;
        headerView = header;
        addButton = button;
        updateButtonVisibility();
        fieldId = primaryType;
        extraId = secondaryType;
        key = primaryHint;
        extraKey = secondaryHint;
        valuesView = addButton;
        rowView = (ViewGroup) headerView;
        labelView = titleView;
        actionIcon = this.container;
        views = firstViews;
        linkedViews = thirdViews;
    }

    /**
     * Views that are null or have no binding are skipped.
     */
    private void setViewIndex(View target, Hashtable<View, FieldBinding> bindingHashtable, int index) {
        if (target == null) return;
        FieldBinding fb = bindingHashtable.get(target);
        if (fb == null) return;
        fb.index = index;
    }

    /**
     * Renumbers the bindings of rows index to count-1 to match their list positions. With 4 rows
     * and row 1 removed, count is 3 and the old rows 2 and 3 get indexes 1 and 2.
     */
    private void reindexFrom(int index, Hashtable<View, FieldBinding> bindingHashtable) {
        if (bindingHashtable == null) return;
        for (int i = index; i < count; i++) {
            setViewIndex(firstViews.get(i), bindingHashtable, i);
            setViewIndex(secondViews.get(i), bindingHashtable, i);
            setViewIndex(thirdViews.get(i), bindingHashtable, i);
            setViewIndex(containerViews.get(i), bindingHashtable, i);
            setViewIndex(extraViews.get(i), bindingHashtable, i);
            setViewIndex(visibilityViews.get(i), bindingHashtable, i);
        }
    }

    /**
     * A negative index appends. Each binding's index is count before the add, which is the row's
     * position when appending: with 2 rows the new row gets index 2. bindingHashtable is used
     * without a null check whenever a view is given.
     */
    public void addRow(int index, View first, View second, View third, View cont, View vis, View extra, Hashtable<View, FieldBinding> bindingHashtable) {
        if (index < 0) index = count;
        firstViews.add(index, first);
        secondViews.add(index, second);
        thirdViews.add(index, third);
        containerViews.add(index, cont);
        extraViews.add(index, extra);
        visibilityViews.add(index, vis);
        if (first != null) {
            if (first instanceof EditText)
                ((EditText) first).setHint(settings.label);
            bindingHashtable.put(first, new FieldBinding(first, primaryType, count));
        }
        if (second != null)
            bindingHashtable.put(second, new FieldBinding(second, secondaryType, count));
        if (third != null)
            bindingHashtable.put(third, new FieldBinding(third, primaryType, count));
        // The extra and visibility views are keys, but their bindings wrap the first view with the
        // primary type.
        if (extra != null)
            bindingHashtable.put(extra, new FieldBinding(first, primaryType, count));
        if (vis != null)
            bindingHashtable.put(vis, new FieldBinding(first, primaryType, count));
        // cont is attached only when it is not the group container itself.
        if ((cont != null) && (container != null) && (cont != container))
            container.addView(cont);
        count++;
        if (count > maxCount) maxCount = count;
        minRows = maxCount;
        updateButtonVisibility();
    }

    /**
     * Returns settings.isHidden(); updateButtonVisibility uses it to hide the only row's
     * visibility view.
     */
    public boolean isAllowed() {
        return settings.isHidden();
    }

    /**
     * settings.level is the row limit: with level 3 there is room while count is 0, 1 or 2.
     */
    public boolean hasRoom() {
        return (count < settings.level);
    }

    /**
     * Returns -999 for views of the whole group and -1 for a view in no row; the lists are
     * searched in a fixed order and the first hit wins.
     */
    public int indexOfView(View target) {
        // views belonging to the whole group rather than to a row
        if ((target == headerView) || (target == container) || (target == titleView) || (target == spareView) || (target == addButton))
            return -999;
        int index = firstViews.indexOf(target);
        if (index >= 0) return index;
        index = secondViews.indexOf(target);
        if (index >= 0) return index;
        index = thirdViews.indexOf(target);
        if (index >= 0) return index;
        index = containerViews.indexOf(target);
        if (index >= 0) return index;
        index = extraViews.indexOf(target);
        if (index >= 0) return index;
        index = visibilityViews.indexOf(target);
        if (index >= 0) return index;
        else return -1;
    }

    /**
     * Out-of-range indexes are ignored. The container view is removed from the layout before the
     * lists shrink, maxCount is left unchanged, and later rows' bindings shift down one.
     */
    public void removeRow(int index, Hashtable<View, FieldBinding> bindingHashtable) {
        if ((index < 0) || (index >= count)) return;
        if (container != null)
            container.removeView(containerViews.get(index));
        firstViews.remove(index);
        secondViews.remove(index);
        thirdViews.remove(index);
        containerViews.remove(index);
        extraViews.remove(index);
        visibilityViews.remove(index);
        count--;
        updateButtonVisibility();
        reindexFrom(index, bindingHashtable);
    }

    /**
     * Does nothing when there is no add button. The button is hidden when the rows are full or
     * settings.type is 3. With exactly one row, that row's visibility view is hidden when
     * isAllowed is true.
     */
    public void updateButtonVisibility() {
        if (addButton == null) return;
        if (hasRoom() && (settings.type != 3))
            addButton.setVisibility(View.VISIBLE);
        else
            addButton.setVisibility(View.GONE);
        if (count == 1) {
            View row = visibilityViews.get(0);
            if (isAllowed()) row.setVisibility(View.GONE);
        }
    }

    /**
     * Same as addRow.
     */
    public void addViews(int index, View first, View second, View third, View cont, View vis, View extra, Hashtable<View, FieldBinding> bindingHashtable) {
        addRow(index, first, second, third, cont, vis, extra, bindingHashtable);
    }

    /**
     * Same as indexOfView, including the -999 and -1 results.
     */
    public int indexOf(View target) {
        return indexOfView(target);
    }

    /**
     * Same as hasRoom.
     */
    public boolean canAdd() {
        return hasRoom();
    }

    /**
     * Reapplies the add-button and single-row visibility rules for the current count.
     */
    public void finishInit() {
        updateButtonVisibility();
    }
}
