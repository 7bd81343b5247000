package com.evvinia.lib.utility;

// text taken from a fetched page body
class Importer {

    // Drops the markup and decodes entities; the text itself (tabs, spaces, separators) is kept.
    static String cleanHtml(String html) {
        if (html == null) return null;
        String text = html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?s)<[^>]*>", "");
        return HtmlUtils.unescape(text);
    }
}
