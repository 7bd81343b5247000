package com.evvinia.lib.utility;

// prefix and suffix trimming for link parts
public class UrlTextUtils {

    // removes the prefix once
    public static String removePrefix(String text, String prefix) {
        return StringUtil.removeLeading(text, prefix);
    }

    // removes the suffix once
    public static String removeSuffix(String text, String suffix) {
        if (text != null && !StringUtil.isEmpty(suffix) && text.endsWith(suffix)) return text.substring(0, text.length() - suffix.length());
        return text;
    }

    // removes every leading and trailing repeat of chars
    public static String trimChars(String text, String chars) {
        return StringUtil.trimAffixes(text, chars);
    }
}
