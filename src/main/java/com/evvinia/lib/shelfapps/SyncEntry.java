package com.evvinia.lib.shelfapps;

/**
 * One item as seen by a sync, on either side. Text fields start empty, never null, because the
 * sync rules compare them directly. The wire line is
 * "id[!]modified[!]code[!]shelf[!]imageModified[!]flags[!]titleKey".
 */
public class SyncEntry {
	public long id = 0;
	/** Data timestamp, compared as text. */
	public String modified = "";
	public String code = "";
	public String shelf = "";
	/** 0 marks an active item, 1 a deleted one. */
	public int flags = 0;
	/** Title and series, used to tell items with the same code apart. */
	public String titleKey = "";
	/** Image time in milliseconds, 0 without an image, negative for a deleted image. */
	public long imageModified = 0;
	public long imageSize = 0;
	/** imageModified as read, before a deletion turns it negative. */
	public long imageTimestamp = 0;
	public boolean deleted = false;

	@Override
	public String toString()
	{
		return (id + " " + code + " " + titleKey).trim();
	}
}
