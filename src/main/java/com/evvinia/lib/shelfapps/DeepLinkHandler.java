/*
 * Turns a deep-link URI into an in-app search, then closes itself at once. onCreate takes the URI
 * from the launching intent and passes it to handleUri, which branches on the scheme. Links using
 * the app's own scheme (the lowercased app name) go to handleAppLink, which takes the action from
 * the host. http or https links whose reduced host matches the app name or the site name go to
 * handleWebLink, which takes the action from the path. Both call startSearch with the "query"
 * parameter for the "search" action and only log any other action.
 */
package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class DeepLinkHandler extends Activity {

    private void handleUri(Uri uri) {
        // Exceptions thrown here and below propagate to onCreate, where they are logged instead of
        // crashing the activity.
        if (uri==null) throw new IllegalArgumentException("Uri cannot be null");
        String scheme=uri.getScheme().toLowerCase();
        if ((getAppScheme().equals(scheme))) {
            handleAppLink(uri);
        } else if (("http".equals(scheme))||("https".equals(scheme))) {
            // reduce the host to its bare site name, e.g. "www.name.com" -> "name"
            String cd = com.evvinia.lib.utility.UrlTextUtils.removeSuffix(com.evvinia.lib.utility.UrlTextUtils.removePrefix(uri.getHost().toLowerCase(), "www."), ".com");
            // Hosts that match neither name are dropped without logging.
            if ((cd.equalsIgnoreCase(getAppScheme()))||(cd.equalsIgnoreCase(com.evvinia.lib.centraldata.CentralData.getSiteName(0)))) {
                handleWebLink(uri);
            }
        }
    }

    private String getAppScheme() {
        // Lowercased so it matches the lowercased scheme compared in handleUri.
        return com.evvinia.lib.utility.AppConfig.appName.toLowerCase();
    }

    private Intent handleAppLink(Uri uri) {
        String action=uri.getHost().toLowerCase();
        switch (action) {
            case "search":
                String q = uri.getQueryParameter("query");
                com.evvinia.lib.utility.DebugLog.log("deeplinks", "start applink search: " + q);
                startSearch(q);
                return null;
            default:
                com.evvinia.lib.utility.DebugLog.log("deeplinks", "failed to match schema link: " + action);
                return null;
        }
    }

    private Intent handleWebLink(Uri uri) {
        // strip slashes and the app name from the path to get the action
        String action=com.evvinia.lib.utility.UrlTextUtils.trimChars(com.evvinia.lib.utility.UrlTextUtils.removePrefix(com.evvinia.lib.utility.UrlTextUtils.trimChars(uri.getPath(), "/"), getAppScheme()), "/");
        switch (action) {
            case "search":
                String q=uri.getQueryParameter("query");
                com.evvinia.lib.utility.DebugLog.log("deeplinks", "start weblink search: "+q);
                startSearch(q);
                return null;
            default:
                com.evvinia.lib.utility.DebugLog.log("deeplinks", "failed to match web link: "+action);
                return null;
        }
    }

    private void startSearch(String query) {
        AppActions.launchSearch(this, query);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Uri uri = getIntent().getData();
            handleUri(uri);
        } catch (Exception ex) {
            com.evvinia.lib.utility.DebugLog.log("Deeplinks", "Invalid URI "+ex.getMessage());
        } finally {
            // Runs whether handling succeeded or threw, so the activity never stays open.
            finish();
        }
    }
}
