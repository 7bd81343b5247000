/*
 * Records how one item compares between a local and a remote SyncEntry. It holds two state codes
 * (status and indicator) and two action codes (action and indicatorAction). The static name
 * methods turn those codes into labels. The describe methods and toString build one-line summaries
 * from the labels and the entries, for logging or display.
 */
package com.evvinia.lib.shelfapps;

public class SyncDiff {
	/**
	 * Defaults read as status "Unknown", indicator "No Sync" and both actions "No Action".
	 */
	public int status = 0;

	public int indicator = 1;
	public int action = 10;
	public int indicatorAction = 10;	

	public SyncEntry localFile = null;
	public SyncEntry remoteFile = null;

	public String note = "";
	
	public static String stateName(int code)
	{
		switch(code)
		{
		case 0: return "Unknown";
		case 1: return "No Sync";
		case 2: return "Not in Local";
		case 3: return "Not in Remote";
		case 4: return "Matched";
		case 5: return "Update Remote";
		case 6: return "Update Local";
		// Codes without a label are shown as their number, so 9 gives "9".
		default: return ""+code;
		}
	}
	public static String actionName(int code)
	{
		switch(code)
		{
		case 0: return "Unknown";
		case 10: return "No Action";
		case 11: return "Update Local";
		case 12: return "Update Remote";
		case 13: return "Delete Local";
		case 14: return "Delete Remote";
		default: return ""+code;
		}
	}
	
	public String describeFull()
	{
		// This local variable hides the note field, which these methods leave unchanged. Missing
		// entries print as "x" in the parts below.
		String note = describeState();
		note += " act d: " +SyncDiff.actionName(action);
		note += ",i:" + SyncDiff.actionName(indicatorAction);
		note += " flg L:"+ ( localFile==null ? "x": localFile.flags)+",R:"+ ( remoteFile==null ? "x": remoteFile.flags );
		note += " mod L:"+ ( localFile==null ? "x": localFile.modified)+",R:"+ ( remoteFile==null ? "x": remoteFile.modified );
		note += " img L:"+ ( localFile==null ? "x": localFile.imageModified)+",R:"+ ( remoteFile==null ? "x": remoteFile.imageModified );
		return note.trim();
	}
	public String describe()
	{
		return describeFull();
	}
	public String describeState()
	{
		String note = "";
		if(localFile!=null) note += " loc="+ localFile.toString();
		if(remoteFile!=null) note += " rem="+ remoteFile.toString();
		note += " sta d: " +SyncDiff.stateName(status);
		note += ",i:" +SyncDiff.stateName(indicator);
		return note.trim();
	}
	/**
	 * Uses the local entry when present and falls back to the remote one; gives an empty string
	 * when neither is set.
	 */
	public String getPath()
	{
		String p = "";
		if(localFile!=null)
			p += localFile.toString();
		else if(remoteFile!=null)
			p += remoteFile.toString();
		return p.trim();
	}
	@Override
	public String toString()
	{
		return describeState();
	}
	
}
