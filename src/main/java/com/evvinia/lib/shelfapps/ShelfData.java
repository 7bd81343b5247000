package com.evvinia.lib.shelfapps;

/**
 * Built-in defaults: the shelf types (levels), the preset fields, the default field order, the
 * five item text fields, the colour pairs and the autofocus delays.
 */
public class ShelfData {
	// shelf types: 1 books, 2 video, 3 media, 4 comics, 5 games
	public static final int levelCount = 5;
	public static final int[] levels = {1, 2, 3, 4, 5};

	// autofocus delay in ms, indexed by the autofocus delay setting
	public static final long[] durations = {0L, 1000L, 1500L, 2000L, 3000L};

	// default fields of the five item text lines: series, shelf, date released, contributor, title
	public static final int[] sizes = {10, 1, 4, 15, 2};

	public static final String columnOrder = "1,2,11,10,15,16,12,13,14,4,3,23,5,6,7,8,9,21,22,17,18,19,20,24,25,26,27,29,30,31,32,28,99";

	// text and background colour pairs
	public static final int[][] colorPairs = {
			{0xFF000000, 0xFFFFFFFF},
			{0xFFFFFFFF, 0xFFC62828},
			{0xFFFFFFFF, 0xFF2E7D32},
			{0xFFFFFFFF, 0xFF1565C0},
			{0xFF000000, 0xFFFDD835},
			{0xFFFFFFFF, 0xFF6A1B9A},
			{0xFF000000, 0xFFFB8C00},
			{0xFFFFFFFF, 0xFF616161}};
	public static final int colorPairCount = colorPairs.length;

	private static final int[] video = {2, 5};
	private static final int[] music = {3};
	private static final int[] comics = {4};
	private static final int[] videoMusic = {2, 3};
	private static final int[] films = {2};

	// field types: 1 date, 2 number, 3 switch, 4 image, 5 link, 6 colour, 7 rating, 11 text,
	// 13 long text, 14 text with number, 21 list value, 22 list value with number, 32 duration,
	// 33 decimal, 34 linked items
	public static final FieldInfo[] presets = {
			preset(1, 21, true, false, 3, 0, null),
			preset(2, 11, true, true, 1, 0, null),
			preset(3, 1, true, false, 1, 0, null),
			preset(4, 1, true, false, 1, 0, null),
			preset(5, 4, true, false, 1, 0, null),
			preset(6, 7, true, false, 1, 0, null),
			preset(7, 3, true, false, 1, -0x2714, null),
			preset(8, 3, true, false, 1, -0x1F441, null),
			preset(9, 3, true, false, 1, -0x2605, null),
			preset(10, 22, true, true, 3, 0, null),
			preset(11, 11, true, true, 3, 0, null),
			preset(12, 21, true, true, 3, 0, null),
			preset(13, 21, true, false, 1, 0, null),
			preset(14, 21, true, false, 1, 0, video),
			preset(15, 21, true, true, 6, 0, null),
			preset(16, 21, true, true, 1, 0, null),
			preset(17, 13, true, false, 1, 0, null),
			preset(18, 21, true, true, 10, 0, comics),
			preset(19, 21, true, true, 5, 0, comics),
			preset(20, 6, true, false, 1, 0, null),
			preset(21, 21, true, false, 1, 0, null),
			preset(22, 2, true, false, 1, 0, null),
			preset(23, 1, true, false, 1, 0, null),
			preset(24, 2, true, false, 1, 0, videoMusic),
			preset(25, 14, true, false, 30, 0, music),
			preset(26, 21, true, true, 3, 0, films),
			preset(27, 5, true, false, 1, 0, films),
			preset(28, 5, false, false, 1, 0, null),
			preset(29, 32, true, false, 1, 0, videoMusic),
			preset(30, 33, true, false, 1, 0, null),
			preset(31, 34, true, false, 5, 0, null),
			preset(32, 2, true, false, 1, 0, films),
			preset(99, 3, false, false, 1, -0x1F4CC, null)};

	/**
	 * Flags follow the type as for added fields; list values are indexed too. An icon is the
	 * switch's "on" emoji (negative code point). Labels are set from the column titles when the
	 * settings load.
	 */
	private static FieldInfo preset(int kind, int type, boolean enabled, boolean searchable, int maxCount, int icon, int[] shelfTypes) {
		int flags = type == 3 ? 88 : 0;
		if (type == 1 || type == 2 || type == 6 || type == 7 || type == 32 || type == 33)
			flags |= 0x18;
		if (type == 13 || type == 21 || type == 22 || type == 34)
			flags |= 8;
		return new FieldInfo(kind, type, enabled, searchable, maxCount, 1, flags, "", 1, shelfTypes, icon, 0);
	}
}
