package com.evvinia.lib.utility;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import app.cache.StorageFile;

import java.util.HashMap;

// loads a language file    
public class LanguageStrings {
	public static String language = "";
	/**
	 * Keys are lowercase resource entry names; an array item is stored as name plus its index
	 * part, for example "colors[2]", to match getStringArrayFromRes.
	 */
	private static HashMap<String, String> tagCache = new HashMap<String, String>();  // cache of tag to text, access by lowercase tag
	/**
	 * Shared by findTagValue and loadLanguage while a file is being parsed; both set it back to
	 * null in their finally blocks.
	 */
	private static String loadedText = null;  // hold text during load

    // get language name from the language file header
    public static String getLanguageString(String option9, String recordSeparator, String fieldSeparator, String path) {
    	// Falls back to the lowercased language code when the header has no __name entry.
    	return findTagValue(option9, recordSeparator, fieldSeparator, path, "__name", option9.toLowerCase());
    }

    // find language tag
    private static String findTagValue(String option9, String recordSeparator, String fieldSeparator, String path, String tag, String defaultValue) {
        try {
        	// lowercase tag for matching
			if (option9.length()==0) return defaultValue;  // no default file
			tag = tag.toLowerCase();
			
			// get language file in path, uppercase language
			StorageFile file = IoUtil.openChild(path, "language_"+option9.toUpperCase()+".dat");
			if (!file.exists()) return defaultValue;

			// read just the head
			int maxLength = 300;  // length to read for header info
			// Only the first 300 characters are read, so header tags placed later in the file are
			// never found.
			loadedText = IoUtil.readHead(file.getPath(), maxLength);
			if (loadedText==null || loadedText.length()==0) return defaultValue;
    		
    		// replace markers
			loadedText = loadedText.replace("{[r]}", "\r");
			loadedText = loadedText.replace("{[n]}", "\n");
			loadedText = loadedText.replace("{[t]}", "\t");
			loadedText = loadedText.replace("{[q]}", "'");
			loadedText = loadedText.replace("{[qm]}", "?");
			loadedText = loadedText.replace("{[and]}", "&");

    		int lt = loadedText.length();
    		int i = 0;  // offset in text
    		
    		// force skip header info if there
    		if (loadedText.startsWith("<?xml")) {
    			// Skips everything up to and including the first '>' of the XML declaration.
    			i = loadedText.indexOf(">")+1;
    		}    		
        	
    		// look for entries
    		while (i < lt) {
	    		// The search starts at i+1, so a separator at i itself stays inside this record;
	    		// the leading-field check below drops it.
	    		int e = loadedText.indexOf(recordSeparator,i+1);
	    		if (e < 0) e = lt;   // not found, use EOF
	    		
	    		// skip blanks/short
	    		String r = loadedText.substring(i, e).trim();
	    		// May move past the end, which simply ends the loop.
	    		i = e+recordSeparator.length();  // next line offset, might be out of range
			    	
    			if (r.length()==0) continue;   // skip blank
    			
    			// get code and text
    			String[] pp = TextUtil.splitArray(r,fieldSeparator);
    			if (pp.length < 3) continue;  // skip incomplete record lines
    			
    			// get code, text and array entry number, skipping leading separator fields
    			int po = (pp[0].equalsIgnoreCase(recordSeparator)?1:0);
    			po += (pp[po].equalsIgnoreCase(fieldSeparator)?1:0);
    			if (pp.length < po+3) continue;  // skip bad format lines
    			// This is a prefix match, so the first record whose code starts with the tag wins.
    			if (pp[po].toLowerCase().trim().startsWith(tag)) {  // code match? (lowercase partial)
    				return pp[po+2].trim();   // found match, return text
    			}
    		}
    		return defaultValue;
		} catch (Exception ex) {
		    DebugLog.logDebug("Load Language Tag", "error: "+ex.getMessage());
		    return defaultValue;
		} finally {
			// Runs on every return and exception path.
			loadedText = null;  // maybe save some memory for garbage collect
		}
    }
    
    public static String getUpdatedTag(String option9, String recordSeparator, String fieldSeparator, String path) {
    	// Empty when the file or the tag is missing.
    	return findTagValue(option9, recordSeparator, fieldSeparator, path, "__updated", "");
    }
    
    
    // get cached string by resource name
    private static String getCachedString(Resources res, int id) {
        // Lowercased to match the keys written by parseLanguageFile.
        String key = res.getResourceEntryName(id).toLowerCase();
        if (!tagCache.containsKey(key)) return null;
        return tagCache.get(key);
    }
        
    // get string by ID for activity
    public static String getStringById(Context context, int id) {
    	// Placeholder shown when there is no context to resolve the id.
    	if (context==null) return "????";
        return getText(context.getResources(),id);
    }
        
    // get string as resource   
    public static String getText(Resources res, int id) {
        // Both override and built-in text get {item} substitution.
        return replaceItemPlaceholders(res, getOverrideOrString(res,id));
    }
    
    // get string array by ID for activity
    public static String[] getStringArray(Context context, int id) {
    	if (context==null) { String[] a = { "????" }; return  a; };
        return getStringArrayFromRes(context.getResources(), id);
    }
    
    // get string array as resource
    public static String[] getStringArrayFromRes(Resources res, int id) {
        // Built-in entries come back unchanged; only overridden entries get {item} substitution.
        String[] sa = res.getStringArray(id);
        String key = res.getResourceEntryName(id).toLowerCase();
        
        for(int i=0; i < sa.length; i++) {
        	// Index part must be written as "[i]" in the file, e.g. "[0]", for the override to
        	// apply.
        	String k = key+"["+i+"]";
        	if (!tagCache.containsKey(k)) continue;
        	sa[i] = replaceItemPlaceholders(res, tagCache.get(k));
        }
        return sa;
    }
    
    // get string without replacing item placeholders
    public static String getRawString(Context c, int id) {
    	if (c==null) return "????";
        // Returns the text without {item} substitution.
        return getOverrideOrString(c.getResources(),id);
    }
       
    // base to select between cache or base      
    private static String getOverrideOrString(Resources res, int id) {
        String s = getCachedString(res,id);
        if (s != null) return s;
        return res.getString(id);
    }  
    
    // helper to parse the lines from the loaded text
    // requires loadedText set
    private static void parseLanguageFile(String recordSeparator, String fieldSeparator) {
		int lt = loadedText.length();
		int i = 0;  // offset in text
		
		// force skip header info if there
		if (loadedText.startsWith("<?xml")) {
			i = loadedText.indexOf(">")+1;
		}    		
    	
		// look for entries
		while (i < lt) {
    		int e = loadedText.indexOf(recordSeparator,i+1);
    		if (e < 0) e = lt;   // not found, use EOF
    		
    		// skip blanks/short
    		String r = loadedText.substring(i, e).trim();
    		i = e+recordSeparator.length();  // next line offset, might be out of range
		    	
			if (r.length()==0) continue;   // skip blank
			
			// get code and text
			String[] pp = TextUtil.splitArray(r,fieldSeparator);
			if (pp.length < 3) continue;  // skip incomplete record lines
			
			// get code, text and array entry number, skipping leading separator fields
			int po = (pp[0].equalsIgnoreCase(recordSeparator)?1:0);
			po += (pp[po].equalsIgnoreCase(fieldSeparator)?1:0);
			if (pp.length < po+3) continue;  // skip bad format lines
			String tag = pp[po].toLowerCase().trim();  // code
			// The index part is trimmed but not lowercased, so it must match "[i]" exactly.
			String lpart = pp[++po].trim(); // array entry
			String text = pp[++po].trim();
			// Header entries such as __name and __updated are not cached as strings.
			if (tag.startsWith("__")) continue;  // skip control codes
			if (lpart.length() > 0) {
				tag += lpart;
			}
			// The first occurrence of a key wins; later duplicates are ignored.
			if (!tagCache.containsKey(tag)) {
				tagCache.put(tag,text);
        	}
		}    		
    }
    
    // replace item placeholders in text
    public static String applyTokens(Context context, String s) {  
    	return replaceItemPlaceholders(context.getResources(),s);
    }

    // support IDs for Item text
    private static String replaceItemPlaceholders(Resources res, String s) {
        // Detection ignores case, but only the four exact spellings below are replaced; any other
        // casing stays as written.
        if (s.toLowerCase().contains("{item")) {
			int i = ItemIds.itemsText;
			s = s.replace("{Items}", getOverrideOrString(res,i));
			i = ItemIds.itemText;
			s = s.replace("{Item}", getOverrideOrString(res,i));
			s = s.replace("{items}", getOverrideOrString(res,ItemIds.itemsText).toLowerCase());
			s = s.replace("{item}", getOverrideOrString(res,i).toLowerCase());
        }
        return s;
    }
    
    // save language file
    public static boolean saveLanguage(String option9, String text, String path) {
        try {
        	StorageFile file = IoUtil.openChild(path, "language_"+option9.toUpperCase()+".dat");
        	return IoUtil.writeTextFile(file.getPath(), text);
		} catch (Exception ex) {
		    DebugLog.logDebug("Save Language", "error: "+ex.getMessage());
		    return false;
		}
    }
    
    // load language file
    public static boolean loadLanguage(String option9, String recordSeparator, String fieldSeparator, String path) {
    	// remove all strings from language cache
		tagCache.clear();
    	
        try {
        	// check file in path, uppercase language
        	if (option9.length()==0) return false;  // no default file
			StorageFile file = IoUtil.openChild(path, "language_"+option9.toUpperCase()+".dat");
			// A missing file counts as success and the built-in strings are used.
			if (!file.exists()) return true;  // nothing to load, defer to built-in string

			// read in file
			loadedText = IoUtil.readText(file.getPath());
			if (loadedText == null || loadedText.length()==0) return true;
    		
    		// replace markers
			loadedText = loadedText.replace("{[r]}", "\r");
			loadedText = loadedText.replace("{[n]}", "\n");
			loadedText = loadedText.replace("{[t]}", "\t");
			loadedText = loadedText.replace("{[q]}", "'");
			loadedText = loadedText.replace("{[qm]}", "?");
			loadedText = loadedText.replace("{[and]}", "&");

			// look for entries
    		parseLanguageFile(recordSeparator, fieldSeparator);
    		return true;
		} catch (Exception ex) {
		    DebugLog.logDebug("Load Language", "error: "+ex.getMessage());
		    return false;
		} finally {
			loadedText = null;  // maybe save some memory for garbage collect
		}
    }

    // update text of generic view
    public static void setActivityText(Activity activity, int idTextView, int idTag, int idProperty) {
    	setViewText(activity, null, idTextView,idTag, idProperty);
    }
    
    // generic set text to simplify a few commands
    public static void setViewText(Activity activity,View view, int idTextView, int idTag, int idProperty) 
    {
    	View tv = null;

    	// get parent id
		if (view!=null) {  // myview.findViewById()
			tv = view.findViewById(idTextView);
		} else {  // activity.findViewById()
			// With no parent view, the id is looked up in the activity; the activity is still the
			// context for the strings.
			tv = activity.findViewById(idTextView);
		}
		if (tv == null) return;

		// set text or hint if passed tag id, for TextView or Button controls
		if (tv instanceof TextView) {
			// An id of 0 means leave that property unchanged.
			if(idTag != 0) 
				((TextView)tv).setText(LanguageStrings.getStringById(activity,idTag));
			if(idProperty != 0) 
				((TextView)tv).setHint(LanguageStrings.getStringById(activity,idProperty));
		}
		// Button extends TextView, so this sets the same values a second time.
		if (tv instanceof Button) {
			if(idTag != 0) 
				((Button)tv).setText(LanguageStrings.getStringById(activity,idTag));
			if(idProperty != 0) 
				((Button)tv).setHint(LanguageStrings.getStringById(activity,idProperty));
		}    		
		// set content descriptions for accessibility widgets like TalkBack
		// also set hint if EditText
		if (tv instanceof EditText && idProperty != 0) {
			((EditText)tv).setHint(LanguageStrings.getStringById(activity,idProperty));
    		((EditText)tv).setContentDescription(LanguageStrings.getStringById(activity,idProperty));
    	}
		// content description only for RatingBar
		if (tv instanceof RatingBar && idProperty != 0) {
    		((RatingBar)tv).setContentDescription(LanguageStrings.getStringById(activity,idProperty));
    	}    		
    }    

    // Names other callers use for the members above.
    public static String getString(Context context, int id) { return getStringById(context, id); }
    public static String getText(Context context, int id) { return getStringById(context, id); }
    public static void setViewText(Activity activity, int idTextView, int idTag, int idProperty) { setActivityText(activity, idTextView, idTag, idProperty); }

    /** Text that is a whole "@string/name" reference becomes that string; item tokens are filled. */
    public static String resolveText(Activity activity, String text) {
        if (text == null) return "";
        String t = text.trim();
        if (t.startsWith("@string/")) {
            int id = activity.getResources().getIdentifier(t.substring(8), "string", activity.getPackageName());
            if (id != 0) text = getStringById(activity, id);
        }
        return applyTokens(activity, text);
    }
}
