/*
 * Fetches a page's HTML by loading it in an off-screen WebView on the main thread while the
 * calling thread sleeps and polls, and falls back to a plain HTTP fetch through
 * ChecksumHelper.loadText when no HTML arrives. fetchHtml resets the per-fetch flags, posts
 * loadUrlInWebView to the main thread, then waitForPage waits first for loadAttempted and then for
 * pageFinished or the timeout. PageWebClient fills html from JavaScript evaluations and sets
 * pageFinished, unless it finds a consent page, in which case it submits a form and waits for the
 * next page. fetchHtml is synchronized, so calls on one instance run one at a time.
 */
package com.evvinia.lib.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ActivityHelper {
    /**
     * Decides the thread hop in fetchHtml: an Activity uses runOnUiThread, any other context posts
     * to a main-looper Handler.
     */
    private final Context context;

    public String currentUrl;
    /**
     * Holds the raw value from evaluateJavascript, which is JSON-encoded, so a missing result
     * arrives as the text null; fetchHtml maps that to "" and unescapes the rest.
     */
    public String html = null;
    public boolean failed = false;
    /**
     * One flag per consent stage: index 0 for the URL check in onPageFinished, index 1 for the
     * HTML check in finishHtml; reset on each fetch so each stage submits at most once per fetch.
     */
    private boolean[] finishedFlags = new boolean[2];
    private boolean pageFinished = false;
    /**
     * Set in the finally block, so waitForPage's first loop ends even when creating the WebView
     * threw.
     */
    private boolean loadAttempted = false;

    private WebView webView = null;

    @SuppressLint("SetJavaScriptEnabled")
    public ActivityHelper(Context ctx){
        context = ctx;
        Context app = context.getApplicationContext();
    }

    /**
     * Runs on the main thread. On an exception html becomes "" and webView null, so waitForPage
     * returns at once and fetchHtml takes the direct-load path without marking the fetch failed.
     */
    private void loadUrlInWebView(String url){
        try {
            createWebView();
            if (webView != null){
                webView.loadUrl(url);
            }
            DebugLog.logDebug("WebDataView", "loading " + (webView != null));
        }catch (Exception ex){
            DebugLog.logDebug("WebDataView", "create error:" + ex.getMessage());
            html = "";
            webView = null;
        }finally {
            loadAttempted = true;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView(){
        // The WebView is built here, on the main thread, because a WebView has to be created and
        // used on a thread with a Looper.
        webView = new WebView(context);
        webView.setWebViewClient(new PageWebClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(false);
        webSettings.setBlockNetworkImage(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);

        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowContentAccess(true);
        // No cache, so every fetch goes back to the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (StringUtil.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)){
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // The same agent text as ChecksumHelper's connections, so the WebView and the HTTP
        // fallback identify alike.
        webSettings.setUserAgentString(ChecksumHelper.getUserAgent());
        DebugLog.logDebug("webdataview", "created");
    }

    private class PageWebClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            DebugLog.logDebug("webview", "page finished: " + url);
            currentUrl = url;
            // Cleared so a value from the previous page can't end the wait early.
            html = "";
            if (webView == null){
                return;
            }
            // Stage 0 checks the URL. When a form is submitted the next page fires onPageFinished
            // again, while pageFinished stays false and the caller keeps waiting.
            if (handleConsent(url, 0)){return;}
            webView.evaluateJavascript("(function(){return document.body.innerHMTL})();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    html = value;
                    if (webView == null){
                        return;
                    }
                    // A blank result or the text null counts as no body, so the second script
                    // reads the inner HTML of the html element instead.
                    if (StringUtil.isBlank(html) || html.equals("null")){
                        webView.evaluateJavascript("(function(){return document.getElementsByTagName('html')[0].innerHTML})();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                html = value;
                                finishHtml();
                            }
                        });
                        return;
                    }
                    finishHtml();
                }
            });
        }

        /**
         * Stage 1 checks the page text for the consent address; only when no form is submitted
         * does pageFinished become true, which ends waitForPage's loop.
         */
        private void finishHtml() {
            if (webView == null){
                return;
            }
            if (handleConsent(html, 1)){return;}
            DebugLog.logDebug("webview", "html load finished " + (html != null));
            pageFinished = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            DebugLog.logDebug("webview", "page started: " + url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        // submits a consent page once per stage
        private boolean handleConsent(String html, int offset) {
            // A stage whose flag is already set returns false, so a consent page seen again in
            // that stage is accepted as the result instead of being submitted endlessly.
            if (html != null && html.contains(":" + "//consent.goo") && !finishedFlags[offset]){
                {
                    finishedFlags[offset] = true;
                    try {
                        DebugLog.logDebug("webview", "cg detected");
                        // Submits document.forms[1], the second form on the page; if
                        // evaluateJavascript throws, false is returned and the caller goes on
                        // reading the HTML.
                        webView.evaluateJavascript("(function(){return document.forms[1].submit()})();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {}
                        });
                    }catch (Exception ex){
                        DebugLog.logError("webview", "cg click failed: " + ex.getMessage());
                        return false;
                    }
                    return true;
                }
            }
            return false;
        }
    }


    private void waitForPage(boolean delayed) throws Exception {
        while(!loadAttempted){
            sleepMs(200);
        }
        sleepMs(100);
        if (webView == null){return;}
        // Limit in milliseconds: with readTimeoutSec 30 it is 30000, or 60000 when delayed; at 200
        // ms per step that is 150 or 300 polls. The loop also stops if webView turns null.
        int max = ChecksumHelper.readTimeoutSec * 1000 * (delayed ? 2 : 1);
        int count = 0;
        while(!pageFinished && count < max && webView != null){
            count += 200;
            sleepMs(200);
        }
        sleepMs(200);

    }

    /**
     * Interruptions are swallowed, so an interrupt can't cut a wait short.
     */
    private static void sleepMs(int ms){
        try {
            Thread.sleep(ms);
        } catch (Exception ignored) {}
    }

    private void releaseWebView(){
        final WebView old = webView;
        // Cleared before destroying, so callbacks still pending see null and stop; the destroy
        // itself is posted to the main thread where the WebView lives.
        webView = null;
        if (old == null){return;}
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                old.stopLoading();
                old.destroy();
            }
        });
    }

    /**
     * Call from a background thread: it blocks with sleeps while the main thread does the loading
     * and runs the page callbacks.
     */
    public synchronized String fetchHtml(final String url, boolean delayed, String charset){
        finishedFlags[0] = false;
        finishedFlags[1] = false;
        failed = false;
        pageFinished = false;
        loadAttempted = false;
        html = "";
        try {
            if (context instanceof Activity) {
                DebugLog.logDebug("WebDataView", "create on activity");
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadUrlInWebView(url);
                    }
                });
            }else{
                DebugLog.logDebug("WebDataView", "create on looper");
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadUrlInWebView(url);
                    }
                });
            }
            waitForPage(delayed);
        }catch (Exception ex){
            DebugLog.logDebug("WebDataView", "error:" + ex.getMessage());
            html = "";
            failed = true;
        }
        // The JSON text null from evaluateJavascript becomes "".
        if (html != null && html.equalsIgnoreCase("null")){html = "";}
        // With no WebView the fetch is not marked failed; with a WebView but no HTML it is marked
        // failed and released. Both paths return loadText's result, which is null on a load error.
        if (StringUtil.isBlank(html)){
            String text;
            if (webView == null) {
                text = "no webview, loading directly";
            }else{
                failed = true;
                text = "error: loading directly,no html found " + url;
                releaseWebView();
            }
            DebugLog.logDebug("WebDataView", text);
            return ChecksumHelper.loadText(url, delayed, charset);
        }
        releaseWebView();
        // Undoes the escape sequences of the JSON-encoded string before returning it.
        return StringUtil.unescapeJava(html);

    }

    // The lookup's name for fetchHtml.
    public String loadString(String url, boolean delayed, String charset){
        return fetchHtml(url, delayed, charset);
    }

    // Set by a caller to stop its background work early.
    public boolean cancelled = false;

    // Names other callers use for fetchHtml.
    public String fetchInWebView(String url, boolean delayed, String charset) { return fetchHtml(url, delayed, charset); }
}
