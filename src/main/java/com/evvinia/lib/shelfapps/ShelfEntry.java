/*
 * Turns one delimited line into a shelf entry: an id and display name, option strings, a tag text
 * and a ParsedRecord of rules. updateFlags scans text to rebuild the boolean flags, types,
 * sourceLink and listPrefix, and appends column and region tags to text. parse forces that scan,
 * while containsText reruns it only when text differs from lastText.
 */
package com.evvinia.lib.shelfapps;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShelfEntry
{
	public int sourceId=0;
	public String rawId="";
	public String displayName="";
	public String[] options={""};
	public String name;
	public ArrayList<Integer> types=new ArrayList<Integer>();
    public boolean ifNothing=false;
    public boolean showImages=false;
    public boolean imageOnlyMode=false;
    public boolean generic=false;
    public boolean pcDelete=false;

    public String text="";
    public ParsedRecord rules;
    public String sourceLink="";
    // The page parser's name for sourceLink: the source that reads the detail links of a list.
    public String listPrefix="";
    public boolean disabled=false;
	
	/**
	 * After substitution this matches a tag such as #SOURCE-7#, and its one group captures the
	 * digits, which may be empty.
	 */
	public static final Pattern sourcePattern=Pattern.compile("#SOURCE-?#".replace("?","([0-9]*)").replace("#","[\\#]"),Pattern.CASE_INSENSITIVE);
	public static final Pattern linkPattern=Pattern.compile("#L-?#".replace("?","([a-z\\.\\s0-9\\*]*)").replace("#","[\\#]"),Pattern.CASE_INSENSITIVE);

	static
	{
		Pattern.compile("#COL={col}#".replace("{col}","([0-9]*)").replace("#","[\\#]"),Pattern.CASE_INSENSITIVE);
		Pattern.compile("#!!-?-!!#".replace("?","([^!]*)").replace("#","[\\#]"),Pattern.CASE_INSENSITIVE);
	}
	
    public ShelfEntry()
	{
		new ArrayList<String>();
		rules=new ParsedRecord();
	}
    /**When a type 10 rule exists, marks every type 2 rule with #NOSER#*/
    private void flagNoSerial()
    {
	    ShelfRule ru10=null;
	    for(ShelfRule rule:rules.listTwo) if(rule.type==10) ru10=rule;
	    if(ru10!=null)
	    	for(ShelfRule rule:rules.listTwo)
	    		if(rule.type==2)
		    		if(!rule.containsText("#NOSER#")) rule.tag+="#NOSER#";
    }
	
    private String lastText="";
    
	/**
	 * With force false this returns at once when text equals the text seen on the last pass;
	 * otherwise every derived value is reset and rebuilt.
	 */
	private void updateFlags(boolean force)
	{
		if(!force && text.equals(lastText)) return;
		lastText=text;
		generic=false; ifNothing=false;
		imageOnlyMode=false; showImages=false;
		pcDelete=false; sourceLink="";
		{
			//Columns
            String cid="#COL={col}#".replace("{col}","5");
			// Column tags end in # so the contains checks keep #COL=1# apart from #COL=17#, and
			// each is appended at most once.
			if(text.contains("#IMAGEONLY#") &&!text.contains(cid)) text+=cid;
			if(rules.tertiaryValue.value.length()>0 && !text.contains(cid)) text+=cid;
            cid="#COL={col}#".replace("{col}","2");
			if(rules.secondaryValue.value.length()>0 && !text.contains(cid)) text+=cid;
            cid="#COL={col}#".replace("{col}","17");
			if(rules.quaternaryValue.value.length()>0 && !text.contains(cid)) text+=cid;
			// Each listTwo rule with a non-empty value adds a column tag for its type, e.g. type 9
			// adds #COL=9#.
			for(int i=0;i<rules.listTwo.length;i++)
			{
				if(rules.listTwo[i].value.length()>0)
				{
		            cid="#COL={col}#".replace("{col}",rules.listTwo[i].type+"");
		            if(!text.contains(cid)) text+=cid;
				}
			}
			// types is rebuilt on every pass, so it holds only the #TYPE=n# tags now present, in
			// the order 1, 2, 4, 3, 5.
			types.clear();
			if(text.contains("#LIST#")) text=text.replace("#LIST#","#LISTS##");
			if(text.contains("#PC-DEL#")) pcDelete=true;
			if(text.contains("#GENERIC#")) generic=true;
			if(text.contains("#IFNOTHING#")) ifNothing=true;
			if(text.contains("#ISBNLOOKUP#"))
			{
                
			}
			if(text.contains("#IMAGEONLY#"))
			{
				this.imageOnlyMode=true;
				this.showImages=true;
			}
			if(text.contains("#COL={col}#".replace("{col}","5"))) this.showImages=true;
			if(text.contains("#UPC#"))
			{
			}
			if(text.contains("#TYPE=1#")) { types.add(1);}
			if(text.contains("#TYPE=2#")) { types.add(2);}
			if(text.contains("#TYPE=4#")) { types.add(4); }
			if(text.contains("#TYPE=3#")) { types.add(3); }
			if(text.contains("#TYPE=5#")) { types.add(5); }
			Matcher mt=sourcePattern.matcher(text);
			// groupCount() is 1 here, so this takes the digits: #SOURCE-7# gives "7", and with no
			// match sourceLink stays empty from the reset.
			if(mt.find()) this.sourceLink=mt.group(mt.groupCount());
			listPrefix=sourceLink;
			mt=linkPattern.matcher(text);
			// Without any #L-...# tag, the full region list from ShelfSearchSources is appended.
			if(!mt.find()) this.text+=ShelfSearchSources.regionsAll;
		}
	}
	public boolean hasType(int type)
	{
		boolean res=false;
		if(this.types.contains(type)) res=true;
		return res;
	}
	public boolean hasAnyType(ArrayList<Integer> types)
	{
		boolean res=false;
		for(int i=0;i<types.size();i++)
			if(this.types.contains(types.get(i))) {res=true;break;}
		return res;
	}

	public boolean containsText(String str)
	{
		updateFlags(false);
		return this.text.contains(str);
	}

	/**
	 * Returns true on success
	 * 
	 * @param line
	 * @return
	 */
	public boolean parse(String line)
	{
		boolean res=false;
		// Example: "12_abc[|-Y-|]a[|-Z-|]b[|-Y-|]#TYPE=2#" gives rawId "12_abc", options {"a","b"}
		// and text "#TYPE=2#"; with fewer than two parts it returns false and changes nothing.
		String[] parts=line.split(Pattern.quote("[|-Y-|]"));
	    if(parts.length<2) return res;
	    rawId=parts[0];
	    int pos=rawId.indexOf("_");
	    displayName=rawId;
	    try
	    {
	    	// With rawId "12_abc", pos is 2, sourceId becomes 12, and displayName is the file name
	    	// for source 12 followed by "_abc".
	    	if(pos>0)
	    	{
			    this.sourceId=Integer.parseInt(rawId.substring(0, pos)); 
			    displayName=ShelfSearchSources.sourceFileName(sourceId)+
			    		rawId.substring(pos);
		    }
		    else
		    {
			    this.sourceId=Integer.parseInt(rawId);
			    displayName=ShelfSearchSources.sourceFileName(sourceId); 
		    }
	    }
	    catch(Exception ex) {}
		this.options=parts[1].split(Pattern.quote("[|-Z-|]"));
		if(parts.length>=3) this.text=parts[2];
        if(parts.length>=4)
        {
        	this.rules.parse(parts[3]);
        	flagNoSerial();
        }
        // Forced so the flags match the new text even when it equals the previous text.
        forceUpdate();
        if(parts.length>=5) 
        {
        }
	    res=true;
		return res;
	}

	public void forceUpdate()
	{
		updateFlags(true);		
	}

	// name the item editor calls
	public boolean supports(ArrayList<Integer> types)
	{
		return hasAnyType(types);
	}
}
