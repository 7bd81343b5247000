/*
 * Holds one rule: parse splits a "||--||"-separated record into type, priority, value, flags and
 * tag, upper-cases the tag, and mirrors the results into the parser-named fields after success or
 * failure. findBlock reads the block marked by JCR_START and JCR_END out of the tag.
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.StringUtil;

public class ShelfRule
{
	public String label="";
    //-1 = parse failure
    public int type=-1;
    public int priority=0;
    public String value="";
    public int flags=0;
    public String tag="";
    // The parsers' names for type, value, priority and flags; parse() keeps them equal.
    public int fieldId=-1;
    public String expression="";
    public int baseIndex=0;
    public int groupIndex=0;
    
    public String findBlock()
    {
    	// pos is the start index plus 4, so pos>3 only when JCR_START was found; tag "X#!!-ab-!!#"
    	// gives pos 5, last 7 and "ab", while an empty or unclosed block gives "".
    	int pos=tag.indexOf(ShelfRule.JCR_START)+4;
    	int last=tag.indexOf(ShelfRule.JCR_END);
    	String res="";
    	if(pos>3 && last>pos) res=tag.substring(pos, last);
    	return res;
    }
    
    public String placeholderFilter()
    {
    	return findBlock();
    }

    public boolean containsText(String text)
    {
    	return tag.contains(text);
    }
	public static final String JCR_START="#!!-";
	public static final String JCR_END="-!!#";
    
	public void parse(String line)
	{
		try
		{
			String[] records=StringUtil.splitArrayWithOptions(line, "||--||",0,true,true);
			if(records.length>=1) if(records[0].length()>0) type=StringUtil.parseIntOr(records[0], -1);
			if(records.length>=2) if(records[1].length()>0) priority=StringUtil.parseIntOr(records[1], 0);
			if(records.length>=3) value=records[2];
			if(records.length>=4) if(records[3].length()>0) flags=StringUtil.parseIntOr(records[3],0);
			if(records.length>=5) tag=records[4].toUpperCase();
			// Bare numeric tags map to no tag, TAG_ANCHOR or TAG_REPLACER.
			if(tag.equals("0")) tag="";
			if(tag.equals("1")) tag=ShelfRule.TAG_ANCHOR;
			if(tag.equals("2")) tag=ShelfRule.TAG_REPLACER;
		}
		catch (Exception ex)
		{
			// Fields parsed before the failure keep their values; only type and value are reset.
			type=-1;
			value="";
			DebugLog.logDebug("parser", "rule parse failed: "+ex.getMessage());			
			ex.printStackTrace();
		}
		fieldId=type;
		expression=value;
		baseIndex=priority;
		groupIndex=flags;
	}
	
    public static final String TAG_ANCHOR="#ANC#";
    public static final String TAG_REPLACER="#REP#";

	@Override
	public String toString()
	{
		return label;
	}
}
