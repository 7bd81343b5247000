/*
 * Repairs text that was decoded with the wrong character set. applyRepairs repeatedly calls
 * chooseBetterEncoding, which tries the two byte round-trips encodeBytes and decodeBytes and keeps
 * one that isCleanText accepts; it stops when the output stops changing or a step turns unclean,
 * then runs three substitution tables. fixWords applies applyRepairs to each space-separated word.
 * The only shared state is the static allowedChars, which isAllowedText uses.
 */
package com.evvinia.lib.utility;

/**
 * Fixes text encoding errors.<br/>
 */
public class EncodingFixer
{
    /**
     * Spliced between two literals to build the regular expression that isAllowedText matches
     * against.
     */
    private static String allowedChars = "";

    /**
     * Cleans the text and returns true if it does not match the pattern
     * built from the private field "allowedChars".
     */
    public static boolean isAllowedText(String text)
    {
        text = text.replaceAll("", " ");
        text = text.replaceAll("", "");
        text = StringUtil.trimAffixes(text, "");
        text = StringUtil.trimAffixes(text, "");
        // The result is inverted: String.matches needs the whole cleaned text to fit the pattern,
        // and true is returned only when it does not.
        return !text.matches("" + allowedChars + "");
    }

    public static String decodeBytes(String text)
    {
        String result;
        try
        {
            // Reinterprets the text by encoding it to bytes with one charset name and decoding
            // those bytes with another; any exception falls back to returning the input unchanged.
            byte[] temp = text.getBytes("");
            result = new String(temp, "");
        }
        catch (Exception e)
        {
            result = text;
        }
        return result;
    }

    public static String encodeBytes(String text)
    {
        String result;
        try
        {
            // Same byte round-trip as decodeBytes but with its own pair of charset names, giving
            // chooseBetterEncoding a second candidate.
            byte[] temp = text.getBytes("");
            result = new String(temp, "");
        }
        catch (Exception e)
        {
            result = text;
        }
        return result;
    }
    
    /**
     * Tries two re-encodings and returns one that is clean, preferring the
     * one that is the only clean one, then one not longer than the text.
     * Otherwise the text is returned unchanged.
     */
    public static String chooseBetterEncoding(String text, boolean verbose)
    {
        String sub1 = encodeBytes(text);
        String sub2 = decodeBytes(text);
        boolean valid1 = isCleanText(sub1, text);
        boolean valid2 = isCleanText(sub2, text);
        if (verbose)
        {
            DebugLog.logDebug("", text + "" + valid1 + "" + sub1 + "" + valid2 + "" + sub2);
        }
        // A candidate that is the only clean one wins whatever its length. When both are clean,
        // sub1 is preferred if it is no longer than text, then sub2; for example, with text of
        // length 5, sub1 of length 6 and sub2 of length 4, sub2 is returned.
        if (valid1 && !valid2)
        {
            return sub1;
        }
        if (valid2 && !valid1)
        {
            return sub2;
        }
        
        if (valid1)
        {
            if (sub1.length()<=text.length())
            {
                return sub1;   
            }
        }
        if (valid2)
        {
            if (sub2.length()<=text.length())
            {
                return sub2;   
            }
        }
        
        return text;
    }

    public static String fixWords(String text)
    {
        String result = "";
        if (StringUtil.isBlank(text))
        {
            return result;
        }
        try
        {
            // Splitting on single spaces keeps empty words between repeated spaces, so the join
            // restores inner spacing and only the ends are trimmed.
            String words[] = text.split(" ");
            for (int i = 0; i < words.length; i++)
            {
                words[i] = applyRepairs(words[i], false);
            }
            result = StringUtil.joinArray(words, " ").trim();
        }
        catch (Exception e)
        {
            // On any failure the error is logged and the original text is returned rather than a
            // partly repaired one.
            DebugLog.logError("", "" + e.getMessage());
            result = text;
        }
        return result;
    }
    
    /**
     * Tries to fix possible corrupted text
     */
    public static String applyRepairs(String text, boolean verbose)
    {
        String result = text;
        
        // clean records whether the latest step passed isCleanText, and previous holds the string
        // before that step, so an unclean step is undone. If the input itself is unclean, the loop
        // exits at once with the text untouched.
        boolean clean = isCleanText(text, null);
        String previous = result;
        while (true)
        {
            if (!clean)
            {
                // the last conversion was not clean, so go back one step
                result = previous;
                break;
            }
            String converted = chooseBetterEncoding(result, verbose);
            clean = isCleanText(converted, result);
            // Ends at a fixed point; a conversion that differs only in letter case is discarded
            // rather than kept.
            if (converted.equalsIgnoreCase(result))
            {
                break;
            }
            previous = result;
            result = converted;
        }        

        String repairsSimple[][] =
            {
                {"", ""},
                {"", ""},
                {"", ""},
                {"", ""},
                {"", ""},
                {"", ""}, {"", ""},
                {"", ""},
                {"", ""},
                {"", ""}, {"", ""},
                {"", ""}, {"", ""},
                {"", ""}, {"", ""},
                {"", ""}, {"", ""},
                {"", ""}, {"", ""},
                {"", ""}, {"", ""},
                {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""},
                {"", ""}, {"", ""},
                {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""},
                {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""},
                {"", ""}, {"", ""},
                {"", ""}, {"", ""},
                {"", ""}, {"", ""},
                {"", ""}, {"", ""},
                {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""},
                {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""},
                {"", ""}, {"", ""},
                {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""},
                {"", ""}, {"", ""}, {"", ""}
        };

        String repairsAllAt[][] =
            {
                {"", ""}, {"", ""}
            };

        String repairsExact[][] =
            {
                {"", ""}, {"", ""}
            };

        // The tables run in a fixed order: literal replacements, then regex replaceAll, then
        // whole-string matches. Each entry has its own try, so a failing entry, such as an invalid
        // regex, is only logged and the remaining entries still apply.
        for (int i = 0; i < repairsSimple.length; i++)
        {
            try
            {
                result = result.replace(repairsSimple[i][0], repairsSimple[i][1]);
            }
            catch (Exception e)
            {
                DebugLog.logDebug("", "" + i + "" + e.getMessage());
            }
        }

        for (int i = 0; i < repairsAllAt.length; i++)
        {
            try
            {
                result = result.replaceAll(repairsAllAt[i][0], repairsAllAt[i][1]);
            }
            catch (Exception e)
            {
                DebugLog.logDebug("", "" + i + "" + e.getMessage());
            }
        }

        for (int i = 0; i < repairsExact.length; i++)
        {
            try
            {
                // An exact entry replaces the whole result only when the result equals its key.
                if (result.equals(repairsExact[i][0]))
                {
                    result = repairsExact[i][1];
                }
            }
            catch (Exception e)
            {
                DebugLog.logDebug("", "" + i + "" + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Checks the text has no replacement characters or other unwanted symbols,
     * and, when an original is given, that a symbol occurs as often as in it.
     */
    public static boolean isCleanText(String text, String original)
    {
        // char 65533 is the replacement character
        String symbolsToLookFor = "" + '\uFFFD' + "";
        // A replacement character means some decoding already lost data, so the text is rejected.
        if (text.contains(symbolsToLookFor))
        {
            return false;
        }

        symbolsToLookFor = "";
        if (text.contains(symbolsToLookFor))
        {
            return false;
        }
        
        if (original!=null)
        {
            symbolsToLookFor = "";
            // Counts occurrences through the length lost when every occurrence is removed. A
            // conversion that adds or drops occurrences of the symbol compared with its input is
            // treated as unclean.
            int count1 = text.length()-text.replace(symbolsToLookFor, "").length();
            int count0 = original.length()-original.replace(symbolsToLookFor, "").length();
            if (count1!=count0)
            {
                return false;
            }
        }

        return true;
    }
}
