/*
 * Coordinates banner and interstitial ads across a fixed set of provider objects, using static
 * state only. applyRemoteConfig parses a "::"-separated config string into an ordered list of
 * active providers, plus interstitial timing, message and flag settings. Each entry applies only
 * when its comma-separated list matches the value from AdUtils.getUserConsent. Banner and
 * interstitial requests walk that list using each slot's shownCount as a cursor. A provider that
 * fails moves the cursor on and the call recurses, and running past the end resets the slot and
 * reports failure. showInterstitial gates action-driven interstitials on an action count and a
 * time window before starting that walk.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

 public class AdManager {
    public static  String appVersion  = "";
    public static boolean personalized =false;
    public static   String pendingId = "";
    public static boolean testMode = false;
    public static boolean unityEnabled = false;

    public static boolean debugEnabled =false;

    /**
     * Per-slot state for banners and interstitials: shownCount is the index into activeProviders
     * of the provider to try next, and advert holds the provider that last succeeded.
     */
    static AdCounters bannerSlot = new AdCounters("banner");
    static AdCounters interSlot = new AdCounters("inter");


    public static void init() {
    }

    public static void release() {
        destroyProviders();
    }
    /**
     * Epoch milliseconds before which an action-driven interstitial is held back unless the action
     * count is exceeded; 0 means not started yet, and the first counted action sets it
     * interDelaySec ahead.
     */
    private static long nextInterTime = 0;
    /**
     * Actions counted since the last shown interstitial; set to -1 after a show so the next
     * counted action brings it back to 0.
     */
    private static int interCount = 0;
    private static String lastActivity = "";

    public static boolean paused = false;
    public static boolean interEnabled = true;
    public static boolean interRotate=false;
    /**
     * Defaults that applyRemoteConfig may replace through ISEC, IACT and IDEL entries; only
     * positive parsed values replace them.
     */
    public static int interIntervalSec = 5*60;
    public static int interActionCount=20;
    public static int interDelaySec=5*60;
    public static int defaultInterInterval = 30;
    public static String wagKey="";
    public static String msgText="";
    public static String newText="";

    /**
     * Order matters: provider initialised state is cleared and both slots load their prefs before
     * each provider's init runs.
     */
    public static void startAds(Activity activity) {
        AdUtils.prepare(activity);
        resetState(activity);
        bannerSlot.initPrefs(activity);
        interSlot.initPrefs(activity);
        for(int i=0;i<providers.length;i++){
            providers[i].init(activity);
        }

    }


    /**
     * Sets the two flags showInterstitial checks first, so every interstitial request returns
     * false while they hold, then closes every provider, not only active ones.
     */
    public static void pauseAds(Activity activity) {
        interEnabled = false;
        paused = true;
        ensureInit(activity);

        for (int i = 0; i < providers.length; i++) {
            providers[i].close(activity);
        }

    }

    /**
     * Returns an empty string for null and for the epoch instant (getTime of 0), otherwise formats
     * with the shared dateFormat.
     */
    public static String formatDate(Date date) {
        if (date == null)
            return "";
        if (date.getTime() == 0)
            return "";
        return dateFormat.format(date);
    }


    /**
     * Asks only initialised active providers to preload an interstitial; tryInterstitial calls
     * this after it has run through the whole list.
     */
    public static void resumeProviders(Activity activity) {
        for (int i = 0; i < activeProviders.size(); i++) {
            if (activeProviders.get(i).initialised) {
                activeProviders.get(i).preloadInterstitial(activity);
            }
        }
    }

    public static void ensureInit(Context context) {

        if (providers == null ) {
           resetState(context);
        }
    }





    /**
     * Returns the view of the provider stored in bannerSlot.advert. That can be an earlier winner
     * even when loadBanner returned false, or null if no provider has succeeded yet.
     */
    public static View getBannerView(Activity activity, ViewGroup holder) {

        log("incoming request for ad");

        AdManager.ensureInit(activity);

        boolean res = loadBanner(activity, holder);

        log("created: "+res);
        if ( AdManager.bannerSlot.advert == null)
            return  null;
        else
            return AdManager.bannerSlot.advert.adView;

    }

    /**
     * Writes to logcat under the tag "ads" only when debugEnabled, and appends a prefixed line to
     * logBuffer whenever that buffer exists.
     */
    public static void log(String msg) {
        if (debugEnabled)
            Log.d("ads", msg);
        if(logBuffer!=null) {
            logBuffer.append("Ads - " + msg+"\n");
        }
      }




    /**
     * Tries the active provider at bannerSlot.shownCount; if it yields no adView,
     * nextBannerProvider advances the cursor and calls back here, so one call may try every
     * provider in turn. With three providers that all fail, the cursor goes 0, 1, 2, 3, then the
     * slot is reset and false is returned.
     */
    static boolean loadBanner(Activity activity, ViewGroup holder) {

        // Every active provider drops its current ad before each attempt, including on every
        // recursive step.
        for(int i=0;i<activeProviders.size();i++)
            activeProviders.get(i).removeAd();

        if (holder==null) {
            log("holder is null, not able to move to next ad");
            return false;
        }

        // keep only the placeholder view in the holder
        for(int i=holder.getChildCount()-1;i>=0;i--) {
            // The loop runs from the last child down so each removal leaves the indexes still to
            // visit unchanged; the child with AdResources.resourceId stays for setAdVisible.
            View v = holder.getChildAt(i);
            if ( v.getId() != AdResources.resourceId)
                holder.removeView(v);
        }

        AdManager.setAdVisible(holder, true);

        bannerSlot.resetCounters(false);
        // Past the end of the list the slot is reset and the chain of attempts stops; with an
        // empty list this happens on the first call.
        if ( bannerSlot.shownCount >= activeProviders.size()) {
            bannerSlot.resetCounters(true);
            return false;
        }



        Advert provider = activeProviders.get(bannerSlot.shownCount);
        log("attempt provider: "+provider.adName+"/"+bannerSlot.shownCount);
        // The provider counts as selected only if loadAd2 left a non-null adView; whether the ad
        // later fills is not checked here.
        provider.loadAd2(activity, holder);

        if (provider.adView  != null) {
            bannerSlot.advert = provider;
            log("selected provider: "+provider.adName+"/"+bannerSlot.shownCount);
            return true;
        }

        return nextBannerProvider(activity, holder);

    }


    /**
     * Same cursor walk as loadBanner but on interSlot, succeeding when showInterstitialAd returns
     * true. On exhausting the list it resets the slot and starts preloads on initialised
     * providers, so a later request may have something to show.
     */
    static boolean tryInterstitial(Activity activity) {

        interSlot.resetCounters(false);
        if (interSlot.shownCount >= activeProviders.size()) {
            log("reset inter provider "+interSlot.shownCount );
            interSlot.resetCounters(true);
            resumeProviders(activity);
            return false;
        }

        Advert provider = activeProviders.get(interSlot.shownCount);
        log("attempt inter provider: "+provider.adName+"/"+interSlot.shownCount);


        if (provider.showInterstitialAd(activity)) {
            interSlot.advert = provider;
            log("used inter provider: "+provider.adName+"/"+interSlot.shownCount);
            return true;
        }


        return nextInterProvider(activity, true);
    }


    /**
     * Advances the banner cursor and recurses into loadBanner with the same holder.
     */
    static boolean nextBannerProvider(Activity activity, ViewGroup holder) {
        bannerSlot.shownCount += 1;
        log("moving to next provider >> "+bannerSlot.shownCount+" / "+activeProviders.size());

        return loadBanner(activity, holder);
    }

    /**
     * With retry false only the cursor moves; showInterstitial uses this for rotation so the next
     * request begins at the following provider.
     */
    static boolean nextInterProvider(Activity activity, boolean retry) {
        interSlot.shownCount += 1;
        log("moving to next inter provider >> "+interSlot.shownCount+" / "+activeProviders.size());

        if (retry)
            return tryInterstitial(activity);
        else
            return false;

    }


    /**
     * Parses a D:I: entry of the form key##value##list; e.g. "ISEC##600##*" sets interIntervalSec
     * to 600 for any consent value. Fewer than three parts, or an empty part, is ignored.
     */
    private static boolean matchesEntry(String p, String consent) {
        String arr[] = p.split("##");
        if ( arr.length < 3)
            return false;
        if ( arr[0].length() == 0)
            return false;
        if ( arr[1].length() == 0)
            return false;
        if ( arr[2].length() == 0)
            return false;

        return applyConfig(arr[2], arr[1], arr[0], consent);


    }


    /**
     * Applies one setting when list contains "*", contains the consent value as a whole item, or
     * contains unity while unityEnabled. Wrapping in commas makes "b" match ",a,b," but not
     * ",ab,". As a flag, cfg is on for T or 1, or for G, A, N when AdUtils.consentMode is 2, 1 or
     * 0; e.g. "G" is on only in mode 2.
     */
    private static boolean applyConfig(String list, String cfg, String key, String consent) {

        String apps = ","+list.toLowerCase()+",";
        String cs = ","+consent.toLowerCase()+",";
        if ( apps.contains("*") || apps.contains(cs) || (apps.contains(",unity," ) && unityEnabled) ) {

            String x = cfg.toUpperCase();
            boolean enabled = (x.startsWith("T") || x.equals("1"));

            if ( x.startsWith("G") && AdUtils.consentMode == 2)
                enabled = true;
            if ( x.startsWith("A") && AdUtils.consentMode == 1)
                enabled = true;
            if ( x.startsWith("N") && AdUtils.consentMode == 0)
                enabled = true;

            if (key.equalsIgnoreCase("INT"))
                interEnabled = enabled;

            // A non-numeric or non-positive value leaves the current setting unchanged; IACT and
            // IDEL below behave the same way.
            if (key.equalsIgnoreCase("ISEC")) {
                try {
                    int val = Integer.parseInt(cfg);
                    if (val > 0)
                        interIntervalSec = val;
                } catch (Exception e) {

                }
            }
            if (key.equalsIgnoreCase("IACT")) {
                try {
                    int val = Integer.parseInt(cfg);
                    if (val > 0)
                        interActionCount = val;
                } catch (Exception e) {

                }
            }
            if (key.equalsIgnoreCase("IDEL")) {
                try {
                    int val = Integer.parseInt(cfg);
                    if (val > 0)
                        interDelaySec = val;
                } catch (Exception e) {

                }
            }

            if (key.equalsIgnoreCase("IROT")) {
                interRotate = enabled;
            }
            if (key.equalsIgnoreCase("EDEL")) {
                ;
            }
            if (key.equalsIgnoreCase("WAG")) {
                wagKey = cfg;
            }
            if (key.equalsIgnoreCase("IAB1")) {
                ConsentStringBuilder.consentStringV1 = cfg;
            }
            if (key.equalsIgnoreCase("IAB2")) {
                ConsentStringBuilder.consentStringV2 = cfg;
            }
            // A value of the form flag!text sets msgText only when flag passes the test above,
            // where an empty flag also passes; "A!Hi" sets "Hi" only in consent mode 1, and a
            // value without "!" is used whole. NEW works the same way for newText.
            if (key.equalsIgnoreCase("MSG")) {
                int pos = cfg.indexOf("!");
                if (pos < 0)
                    msgText = cfg;
                else {
                    String p1 = cfg.substring(0, pos).toUpperCase();
                    boolean show = (p1.startsWith("T") || p1.equals("1") || p1.isEmpty());
                    if (p1.startsWith("G") && AdUtils.consentMode ==2)
                        show = true;
                    if (p1.startsWith("A") && AdUtils.consentMode ==1)
                        show = true;
                    if (p1.startsWith("N") && AdUtils.consentMode ==0)
                        show = true;
                    if (show) {
                        msgText = cfg.substring(pos + 1);
                    }
                }
            }
            if (key.equalsIgnoreCase("NEW")) {

                int pos = cfg.indexOf("!");
                if ( pos < 0)
                    newText = cfg;
                else {
                    String p1 = cfg.substring(0, pos).toUpperCase();
                    boolean show =  (p1.startsWith("T") || p1.equals("1") || p1.isEmpty());
                    if (p1.startsWith("G") && AdUtils.consentMode ==2)
                        show = true;
                    if (p1.startsWith("A") && AdUtils.consentMode ==1)
                        show = true;
                    if (p1.startsWith("N") && AdUtils.consentMode ==0)
                        show = true;
                    if ( show) {
                        newText = cfg.substring(pos + 1);
                    }
                }

            }

            // True means the list matched, even when key is none of the names handled above.
            return true;
        }

        return false;
    }


    /**
     * Finds the provider whose adName equals name, ignoring case. It adds that provider to
     * activeProviders, or updates the id of one already there. apps must match the consent value
     * as in applyConfig, but without the "*" wildcard. Banner entries set publisherId and
     * interstitial entries set interstitialId on the same object. The names RND and RNDI reorder
     * the list instead.
     */
    private static boolean registerProvider(String apps, String pubId, String name, String consent, boolean inter) {

        if ( providers ==null)
            return  false;

        String apps1 = ","+apps.toLowerCase()+",";
        String cs = ","+consent.toLowerCase()+",";
        if ( apps1.contains(cs) || (apps1.contains(",unity," ) && unityEnabled)) {

            if ( name.equalsIgnoreCase("RND"))
                return randomizeProviders(pubId);
            if ( name.equalsIgnoreCase("RNDI"))
                return randomizeStart(pubId);

            Advert provider = null;
            for (int i = 0; i < providers.length; i++) {
                if (name.equalsIgnoreCase(providers[i].adName)) {
                    provider = providers[i];
                    break;
                }
            }

            if ( provider == null)
                return false;

            if (inter)
                provider.interstitialId = pubId;
            else
                provider.publisherId = pubId;
            // List position is fixed by the first matching entry; later entries for the same
            // provider keep its place.
            if (!activeProviders.contains(provider)) {
                activeProviders.add(provider);
                log("added provider "+provider.adName+" at " + activeProviders.size());

            }
            else {
                log("updated provider "+provider.adName + " "+(inter ? "inter" : "main")+" "+ pubId);
               }

            return true;
        }

        return false;
    }




    /**
     * Splits name##id##apps; e.g. "AM##someid##a,b" registers the AM provider when the consent
     * value is a or b.
     */
    private static boolean parseProvider(String p, String consent, boolean inter) {
        String arr[] = p.split("##");
        if ( arr.length < 3)
            return false;
        if ( arr[0].length() == 0)
            return false;
        if ( arr[1].length() == 0)
            return false;
        if ( arr[2].length() == 0)
            return false;

        return registerProvider(arr[2], arr[1], arr[0], consent, inter);


    }

    // shuffles the active providers in the 1-based range "start-end" (or "1-end")
    private static boolean randomizeProviders(String pubId) {
        // For "2-4" with five active providers, indexes 3, 2 and 1 are removed into temp. Each
        // random pick is then inserted at index 1, pushing earlier picks right, so positions 2 to
        // 4 end in random order. A range that ends at or before its start, such as "1" or "3-3",
        // returns false.
        Random rand = new Random();
        int startPos = 1;
        int endPos = 1;
        int requestedEnd = 1;
        try {
            int pos = pubId.indexOf("-");
            if ( pos>0) {
                startPos =  Integer.parseInt(pubId.substring(0,pos));
                endPos =  Integer.parseInt(pubId.substring(pos+1));
            }
            else
                endPos =  Integer.parseInt(pubId);
            // The unclamped end is kept here and passed to randomizeStart after the shuffle.
            requestedEnd = endPos;

            // Bounds larger than the list are clamped to its size before the range check.
            if (startPos > activeProviders.size())
                startPos = activeProviders.size();
            if (endPos > activeProviders.size())
                endPos = activeProviders.size();

            if ( endPos<=0|| startPos<=0 || endPos<=startPos)
                return false;

            log("Randomize removing  "+startPos+" to "+endPos);

            List<Advert> temp = new ArrayList<>();
            int targetPos = endPos;
            for(int i=endPos;i>=startPos;i--) {
                log("Randomize removing @ "+(i-1));
                Advert a = activeProviders.remove(i-1);
                temp.add(a);
            }

            int count= temp.size();
            for(int i=count;i>0;i--) {
                int idx = rand.nextInt(i);
                Advert a = temp.remove(idx);
                activeProviders.add(startPos-1, a);
                log("randomized moved "+a.adName+" to "+targetPos);
                targetPos--;

            }



        }
        catch (Exception e) {
            log("randomize failed: "+e.getMessage());
            return false;
        }

        for(int i=0;i<activeProviders.size();i++) {
            log("randomize # "+i + " - "+activeProviders.get(i).adName);
        }

        randomizeStart(""+requestedEnd);

        return true;
    }


    /**
     * Draws a random start index below maxPos for interSlot; a draw at or beyond the list size
     * keeps the current start. With maxPos 5 and three providers, draws of 3 or 4 change nothing.
     * Parse errors are swallowed, and the result is always true.
     */
    private static boolean randomizeStart(String pubId) {
        Random rand = new Random();
        try {
            int maxPos = Integer.parseInt(pubId);
            if (maxPos > 0) {
                int startIndex = rand.nextInt(maxPos);
                if ( startIndex >= 0 && startIndex < activeProviders.size()) {
                    log("inter start index set: "+activeProviders.get(startIndex).adName+"/"+startIndex+"<"+maxPos);
                    interSlot.setStartCount(startIndex);
                }
            }
        }
        catch (Exception e) {
        }

        return true;


    }


    /**
     * Calls onReset only on active providers that are initialised.
     */
    private static void updateProviders() {
        for(int i=0;i<activeProviders.size();i++) {
            if ( activeProviders.get(i).initialised)
                activeProviders.get(i).onReset();
        }



    }

    public static void destroyProviders() {
        for(int i=0;i<providers.length;i++) {
            providers[i].destroy();
        }



    }


    /**
     * Calls resetInitialised on every provider in the array, not only the active ones.
     */
    public static void resetState(Context context) {

        log("reset initialised state");
        for(int i=0;i<providers.length;i++)
            providers[i].resetInitialised();
    }




    // entries are separated by "::", each starting with a four-character command
    public static void applyRemoteConfig(Context context, String config) {
        // IapManager is initialised first, and the early return for an empty config leaves the
        // current provider list and counters untouched.
        IapManager.initialise(context);
        ensureInit(context);
        if ( config == null||config.length()==0)
            return;

        // The list is rebuilt from scratch, so its order follows the D:D: and D:A: entries, and
        // the banner cursor restarts.
        activeProviders.clear();

        bannerSlot.initPrefs(context);
        bannerSlot.resetCounters(true);

        AdManager.msgText = "";
        AdManager.newText = "";

        // Each entry's comma-separated list is matched against this value.
        String consent = AdUtils.getUserConsent(context, true);

        String arr[] = config.split ( Pattern.quote("::"));
        for(int i=0;i<arr.length;i++) {
            String p = arr[i];
            // An entry needs at least one character after its four-character command; e.g.
            // "V:V:ABC" sets appVersion to "abc", and payloads that are empty after trim are
            // dropped.
            if ( p.length() < 5)
                continue;
            String cmd= p.substring(0,4);
            p=p.substring(4).trim();
            if ( p.length() > 0 ) {
                // Commands compare case-insensitively; an unknown command is skipped.
                if (cmd.equalsIgnoreCase("V:V:")) {
                    appVersion = p.toLowerCase();
                }
                if (cmd.equalsIgnoreCase("D:D:")) {
                    parseProvider(p, consent, false);
                }

                if (cmd.equalsIgnoreCase("D:A:")) {
                    parseProvider(p, consent, true);
                }
                if (cmd.equalsIgnoreCase("I:S:")) {
                    IapManager.isMatchingEntry(p, consent);
                }

                if (cmd.equalsIgnoreCase("D:I:")) {
                    matchesEntry(p, consent);

                }
            }
        }
        ConsentStringBuilder.consentStringV1 = "BOEFEAyOEFEAyAHABDENAI4AAAB9vABAASA";
        ConsentStringBuilder.consentStringV2 = "";
        log("IAB strings reset to original values");

        // Runs after all entries, so providers see the final ids and order.
        updateProviders();

        IapManager.reloadAll(context);


        log("ads Updated");
    }


    /**
     * Toggles only the placeholder child; does nothing when holder or that child is missing.
     */
    public static void setAdVisible(ViewGroup holder, boolean visible) {

        if ( holder == null)
            return;
        View v = holder.findViewById(AdResources.resourceId);
        if ( v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);

        }

    }


    /**
     * Scales by the display density and truncates; 48 dp at density 1.5 gives 72 px.
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,displayMetrics);
        return px;
    }


    /**
     * Action-driven request that still goes through the count and time gating.
     */
    public static boolean tryShowInterstitial(Activity activity, boolean fromAction) {
        return showInterstitial(activity, fromAction, false);

    }


    /**
     * Returns true only when a provider showed an ad and interSlot.advert is set. With immediate
     * true the count and time checks are skipped; otherwise a call without fromAction returns
     * false and is not counted.
     */
    public static boolean showInterstitial(Activity activity, boolean fromAction, boolean immediate) {

        // When disabled or paused, interSlot prefs are reloaded if an interstitial provider was
        // used before, and nothing is shown.
        if (!interEnabled  || paused)   {
            if (interSlot.advert != null) {
                interSlot.initPrefs(activity);
            }
            return false;
        }


        long now = AdUtils.now();

        if ( !immediate )
        {
            if ( !fromAction)
                return false;
            String activity1 = activity.getClass().getName();
            if ( activity1.equalsIgnoreCase(lastActivity)) {
            }
            lastActivity = activity1;

            interCount++;

            // The first counted action starts the initial delay; with interDelaySec 300 the
            // earliest time-based show is five minutes later.
            if (nextInterTime == 0)
                nextInterTime = now + interDelaySec * 1000;


            AdManager.log("inter activity ts "+ now + "/"+nextInterTime);
            // The check below stops the request only while the count is at most interActionCount
            // and the time has not come, so either one alone lets it through. With
            // interActionCount 20, the 21st counted action passes even before nextInterTime.
            AdManager.log("inter activity count "+ interCount + "/"+ interActionCount);

            // wait until both the action count and the delay have been passed
            if ( interCount <= interActionCount && now < nextInterTime)
                return false;
        }

        log("incoming request for inter, curr="+interSlot.shownCount);
        AdManager.ensureInit(activity);
        boolean res = tryInterstitial(activity);
        log("interstitial shown "+ res  + ","+ (AdManager.interSlot.advert!=null));
        if (AdManager.interSlot.advert == null)
            res = false;
        if (res) {
            // Success restarts both gates: the count starts from -1, so with interActionCount 20
            // it takes 22 more actions, and the timer is set interIntervalSec ahead.
            interCount = -1;
            nextInterTime = now + interIntervalSec * 1000;

            // Rotation moves the cursor past the provider just used, so the next interstitial
            // starts with the one after it.
            if (AdManager.interRotate)
                nextInterProvider(activity, false);
        }

        return res;


    }

    /**
     * Ordered providers chosen by the last config; the cursors in bannerSlot and interSlot index
     * into this list.
     */
    private static List<Advert> activeProviders = new ArrayList<>();
    /**
     * Every provider a config entry can name, matched by adName.
     */
    private static Advert[] providers = {
            new AdMobProvider(),
            new StartAppAdvert()
    };



    /**
     * Single shared formatter used by formatDate.
     */
    public final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Optional in-memory log sink; log skips it while it is null.
     */
    private static StringBuilder logBuffer = null;



}
