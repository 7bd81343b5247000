/*
 * Names the layout resources of the item editor as static int constants, each copied from its
 * R.layout field. The class is final and holds nothing else. Every name is the camelCase form of
 * the layout file name, and the fields follow no particular order.
 */
package com.evvinia.lib.shelfapps;

/**
 * Layout resource ids of the item editor.
 */
public final class Layouts {
    public static final int editRowTextSignAlt = R.layout.edit_row_text_sign_alt;
    public static final int editLabelRow = R.layout.edit_label_row;
    public static final int editRowSimple = R.layout.edit_row_simple;
    public static final int ratingPicker = R.layout.rating_picker;
    public static final int editRowLink = R.layout.edit_row_link;
    public static final int editSwitchRow = R.layout.edit_switch_row;
    public static final int editSwitchFlow = R.layout.edit_switch_flow;
    public static final int editSwitchTableRow = R.layout.edit_switch_table_row;
    public static final int safPickerDialog = R.layout.saf_picker_dialog;
    public static final int editSwitchTable = R.layout.edit_switch_table;
    public static final int editRow = R.layout.edit_row;
    public static final int copiesPicker = R.layout.copies_picker;
    public static final int editRowSign = R.layout.edit_row_sign;
    public static final int numberPickerDialog = R.layout.number_picker_dialog;
    /**
     * Holds the same R.layout.single_choice_row as LayoutIds.singleChoiceRow, so either constant
     * can be used.
     */
    public static final int singleChoiceRow = R.layout.single_choice_row;
    public static final int editRowSignAlt = R.layout.edit_row_sign_alt;
    public static final int doublePickerDialog = R.layout.double_picker_dialog;
    public static final int editRowTriple = R.layout.edit_row_triple;
    public static final int datePickerDialog = R.layout.date_picker_dialog;
    /**
     * itemEdit is the editor's screen layout; the rows, pickers and dialogs above are separate
     * layouts.
     */
    public static final int itemEdit = R.layout.item_edit;
    public static final int editRowText = R.layout.edit_row_text;
    public static final int editRowTextSign = R.layout.edit_row_text_sign;
}
