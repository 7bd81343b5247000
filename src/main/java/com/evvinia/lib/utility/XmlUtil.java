/*
 * Escapes text for XML in one pass: the five markup characters become entity references, control
 * characters other than tab, newline and carriage return are dropped, and null gives an empty
 * string, so "a<b" becomes "a&lt;b".
 */
package com.evvinia.lib.utility;

// xml text helpers
public class XmlUtil {

    public static String escape(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:
                    // characters xml 1.0 cannot hold are left out
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') sb.append(c);
            }
        }
        return sb.toString();
    }
}
