package com.evvinia.lib.shelfapps;

/**
 * Layout resource ids of the item editor.
 */
public final class Layouts {
    public static final int A = R.layout.edit_row_text_sign_alt;
    public static final int B = R.layout.edit_label_row;
    public static final int C = R.layout.edit_row_simple;
    public static final int D = R.layout.rating_picker;
    public static final int E = R.layout.edit_row_link;
    public static final int F = R.layout.edit_switch_row;
    public static final int G = R.layout.edit_switch_flow;
    public static final int H = R.layout.edit_switch_table_row;
    public static final int h0 = R.layout.saf_picker_dialog;
    public static final int I = R.layout.edit_switch_table;
    public static final int J = R.layout.edit_row;
    public static final int j = R.layout.copies_picker;
    public static final int K = R.layout.edit_row_sign;
    public static final int k = R.layout.number_picker_dialog;
    public static final int k0 = R.layout.single_choice_row;
    public static final int L = R.layout.edit_row_sign_alt;
    public static final int l = R.layout.double_picker_dialog;
    public static final int M = R.layout.edit_row_triple;
    public static final int m = R.layout.date_picker_dialog;
    public static final int x = R.layout.item_edit;
    public static final int y = R.layout.edit_row_text;
    public static final int z = R.layout.edit_row_text_sign;
}
