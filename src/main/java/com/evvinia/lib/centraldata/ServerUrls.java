/*
 * Holds server address lists, URL templates with {…} placeholders, the response charset, and
 * patterns for parsing responses. The arrays are final, but their elements can change:
 * AppPrefs.loadPrefs overwrites element 0 of wwwUrls and connectUrls.
 */
package com.evvinia.lib.centraldata;

public class ServerUrls {

    public static final String[] noUrls = {""};

    public static final String[] wwwUrls = {
            "https://www.appmaker.example/"
    };

    public static final String[] connectUrls = {
            "https://connect.appmaker.example/"
    };

    public static final String[] controlPanelUrls = {
            "{u:connect}shelfhelp/controlpanel/"
    };

    public static final String[] rootUrls = {
            "{u:root}{u:folder}/"
    };

    //Help page route, with {page} set to menu
    public static final String helpMenuUrl = "{u:help}{page}.{u:type}?app={app}&mobile=1&ver={ver}".replace("{page}", "menu");

    public static String charset = "ISO8859-1"; //Keep latin-1

    public static String lastUrl = "";
    public static String lastHost = "";

    //Extracts the error message
    public static final java.util.regex.Pattern errorPattern = java.util.regex.Pattern.compile("[<]error\\s*msg[=]['](.*?)[']", java.util.regex.Pattern.CASE_INSENSITIVE);

    //Extracts the result count
    public static final java.util.regex.Pattern resultCountPattern = java.util.regex.Pattern.compile("[<]result\\s*cnt[=]['](.*?)[']\\s*[>]", java.util.regex.Pattern.CASE_INSENSITIVE);

}
