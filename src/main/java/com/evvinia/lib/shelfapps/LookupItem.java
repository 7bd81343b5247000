package com.evvinia.lib.shelfapps;

import android.view.View;

/**
 * One result row of a list search: its texts, image state and selection.
 */
public class LookupItem {
	public int id = 0;
	public String code = "";
	public String title = "";
	public String barcode = "";
	public String isbn = "";
	public String author = "";
	public String detail = "";
	public String downloadSource = "";
	public String imageUrl = "";

	public boolean hasUrl = false;
	public boolean checked = false;
	public boolean selected = false;
	public boolean saved = false;
	public boolean imageExists = false;
	public boolean imageSearched = false;
	public boolean fetchedImage = false;
	public boolean imageRequested = false;

	public int imageCount = 0;
	public int saveCount = 0;
	public View rowView = null;

	/**
	 * Complete once it is saved or already in the collection.
	 */
	public boolean isComplete() {
		return saved || imageExists;
	}
}
