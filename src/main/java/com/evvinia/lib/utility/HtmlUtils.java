/*
 * Turns HTML into plain text. unescape decodes decimal and hex character references and a fixed
 * table of named entities; toPlainText removes scripts, styles and tags, maps breaks, paragraph
 * ends and list items to new lines, then runs unescape and tidies the white space.
 */
package com.evvinia.lib.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// html entity and markup helpers
public class HtmlUtils {

    /**
     * Only complete references ending in ';' match: up to 7 decimal digits, up to 6 hex digits, or
     * a name of 2 to 8 letters and digits that starts with a letter.
     */
    private static final Pattern entityPattern = Pattern.compile("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z][a-zA-Z0-9]{1,7});");
    private static final String[][] namedEntities = new String[][]{
            {"amp", "&"}, {"lt", "<"}, {"gt", ">"}, {"quot", "\""}, {"apos", "'"}, {"nbsp", "\u00a0"},
            {"ndash", "\u2013"}, {"mdash", "\u2014"}, {"lsquo", "\u2018"}, {"rsquo", "\u2019"},
            {"ldquo", "\u201c"}, {"rdquo", "\u201d"}, {"hellip", "\u2026"}, {"copy", "\u00a9"},
            {"reg", "\u00ae"}, {"trade", "\u2122"}, {"euro", "\u20ac"}, {"pound", "\u00a3"},
            {"eacute", "\u00e9"}, {"egrave", "\u00e8"}, {"aacute", "\u00e1"}, {"agrave", "\u00e0"},
            {"uuml", "\u00fc"}, {"ouml", "\u00f6"}, {"auml", "\u00e4"}, {"szlig", "\u00df"},
            {"ccedil", "\u00e7"}, {"ntilde", "\u00f1"}, {"middot", "\u00b7"}, {"laquo", "\u00ab"}, {"raquo", "\u00bb"}};

    /** Decodes character references (&amp;amp; &amp;#39; &amp;#x27; ...); unknown names stay. */
    public static String unescape(String text) {
        if (text == null || text.indexOf('&') < 0) return text;
        Matcher m = entityPattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value = null;
            try {
                if (name.startsWith("#x") || name.startsWith("#X")) {
                    // A code point above 0x10FFFF makes Character.toChars throw; the catch leaves
                    // such a reference as written.
                    value = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
                } else if (name.startsWith("#")) {
                    value = new String(Character.toChars(Integer.parseInt(name.substring(1))));
                } else {
                    for (String[] entity : namedEntities) {
                        if (entity[0].equals(name)) value = entity[1];
                    }
                }
            } catch (Exception e) {
                value = null;
            }
            // quoteReplacement keeps a decoded "$" or backslash literal, e.g. "&#36;" gives "$".
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Markup to text: line and paragraph breaks become new lines, other tags go, entities are decoded. */
    public static String toPlainText(String html) {
        if (html == null) return null;
        String text = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "");
        // Example: "<p>A</p><p>B</p>" becomes "A\n\nB" once the tags are removed and the result is
        // trimmed.
        text = text.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</p\\s*>", "\n\n").replaceAll("(?i)<li[^>]*>", "\n- ");
        text = text.replaceAll("(?s)<[^>]*>", "");
        text = unescape(text).replace('\u00a0', ' ');
        // Runs of spaces and tabs shrink to one, spaces around new lines go, and three or more new
        // lines become a single blank line.
        text = text.replaceAll("[ \\t]+", " ").replaceAll(" *\n *", "\n").replaceAll("\n{3,}", "\n\n");
        return text.trim();
    }
}
