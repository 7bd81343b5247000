/*
 * Static front end over the billing providers. initialise registers the providers and preferences,
 * start2 chooses one enabled provider as the active one and starts it, and the other calls forward
 * to that provider or read from it. Queries return 0, false or an empty result until start2 has
 * run, a provider was found and loadAll has marked the products loaded. loadAll, purchase and
 * refresh run provider work on new threads. Receipts can be saved to and restored from shared
 * preferences as one serialized string.
 */
package ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IapManager {

    /**
     * Filled by initialise; this order decides which enabled provider findActiveProvider returns
     * when several qualify.
     */
    private static ArrayList<BillingProvider> providers = new ArrayList<>();

    public static boolean debugEnabled = false;
    public static boolean ready = false;
    /**
     * Only ever set to true here, by start2, so a provider is chosen at most once.
     */
    private static boolean initialised = false;
    /**
     * Set by loadAll before the provider's load has run; it gates every product, receipt and
     * status query.
     */
    private static boolean allSkusLoaded = false;
    private static boolean active = false;
    private static BillingProvider activeProvider = null;

    private static SharedPreferences preferences = null;

    /**
     * Passes the id to the active provider's setDefaultUser; does nothing when no provider is
     * active.
     */
    public static void consume(String id)
    {
        if (!active)
            return;

        activeProvider.setDefaultUser(id);
    }

    public static boolean isActive()
    {
        return active;
    }

    /**
     * Writes under the same preference key that restoreSavedReceipts reads. commit writes
     * synchronously on the calling thread.
     */
    public static void saveReceipts()
    {
        if (!active)
            return;

        if (preferences == null)
            return;

        String s = activeProvider.serializeReceipts();

        SharedPreferences.Editor e = preferences.edit();

        e.putString("pref_i_p_s_v", s);

        e.commit();

        IapManager.log("updated pref iap receipts " + s);
    }

    /**
     * For example, GG##abc!def##sku1,sku2 checked against SKU2 reaches isEntryAllowed, which finds
     * the provider named GG and calls updateSku(def, abc). Fewer than three parts, or any empty
     * part, rejects the entry.
     */
    static boolean isMatchingEntry(String entry, String sku)
    {
        String[] parts = entry.split("##");  // store##code##allowed skus

        if (parts.length < 3)
            return false;

        if ((parts[0].length() > 0) && (parts[1].length() > 0) && (parts[2].length() > 0))
        {
            return isEntryAllowed(parts[2], parts[1], parts[0], sku);
        }
        else
            return false;
    }

    /**
     * Wrapping the list in commas makes a sku match only a whole item, ignoring case; a * item
     * accepts any sku. The code must split on ! into at least two parts, and the second is passed
     * to updateSku first. Returns false when no provider has the store name.
     */
    private static boolean isEntryAllowed(String allowed, String code, String store, String sku)
    {
        String s = "," + allowed.toLowerCase() + ",";

        if (s.contains(("," + sku + ",").toLowerCase()) || s.contains(",*,") || s.equalsIgnoreCase(",,"))
        {
            BillingProvider p = findProviderByName(store);

            if (p == null)
                return false;

            String[] parts = code.split("!");

            if (parts.length < 2)
                return false;

            p.updateSku(parts[1], parts[0]);

            return true;
        }
        else
            return false;
    }

    /**
     * Returns the first enabled provider whose storeId equals AdUtils.preferredStore, otherwise
     * the last enabled provider with storeId 2, otherwise null.
     */
    private static BillingProvider findActiveProvider()
    {
        BillingProvider p = null;

        for (int i = 0; i < providers.size(); i++)
        {
            BillingProvider b = providers.get(i);

            if (b.isEnabled())
            {
                if (b.storeId == AdUtils.preferredStore)
                    return b;
                else if (b.storeId == 2)  // Play Store provider
                    p = b;
            }
        }

        return p;
    }

    private static BillingProvider findProviderByName(String s)
    {
        for (int i = 0; i < providers.size(); i++)
        {
            BillingProvider b = providers.get(i);

            if (b.storeName.equalsIgnoreCase(s))
                return b;
        }

        return null;
    }

    /**
     * Returns a new list of the active provider's skus entries, empty until initialised, loaded
     * and active.
     */
    public static List<IapProduct> getPurchases()
    {
        ArrayList<IapProduct> s = new ArrayList<>();

        if (initialised && allSkusLoaded && active) {

            s.addAll(activeProvider.skus);
        }

        return s;
    }

    /**
     * Code 1 gives 1 when the provider has adverts, 2 gives the coin balance, 3 gives 1 for pro
     * mode; any other code, or a manager that is not ready, gives 0.
     */
    private static int resolveStatus(int n)
    {
        if (!initialised)
            return 0;
        else if (!active)
            return 0;
        else if (!allSkusLoaded)
            return 0;

        switch (n) {

            case 1:

                return activeProvider.hasAdverts() ? 1 : 0;

            case 2:

                return activeProvider.getCoinBalance();

            case 3:

                return activeProvider.hasProMode() ? 1 : 0;

            default:

                return 0;
        }
    }

    public static List<IapProduct> getProductDetails()
    {
        ArrayList<IapProduct> s = new ArrayList<>();

        if (initialised && allSkusLoaded && active) {

            s.addAll(activeProvider.receipts);
        }

        return s;
    }

    /**
     * Checks only for a chosen provider, so receipts can be serialized before products are loaded.
     */
    public static String getReceipts()
    {
        if (activeProvider == null)
            return "";
        else
            return activeProvider.serializeReceipts();
    }

    public static String getDeveloperPayload()
    {
        if (!active)
            return "";

        return activeProvider.userId;
    }

    public static int getStatus(int n)
    {
        if (!initialised)
            return 0;
        else if (!active)
            return 0;
        else if (!allSkusLoaded)
            return 0;
        else
            return resolveStatus(n);
    }

    public static boolean isPurchased(String id)
    {
        if (!initialised)
            return false;
        else if (!active)
            return false;
        else if (!allSkusLoaded)
            return false;
        else
            return activeProvider.hasReceiptOfType(id);
    }

    public static boolean isSubscriptionActive(String id)
    {
        if (!initialised)
            return false;
        else if (!active)
            return false;
        else if (!allSkusLoaded)
            return false;
        else
            return activeProvider.hasSkuOfType(id);
    }

    /**
     * Providers are added only while the list is empty, so repeated calls add no duplicates. In
     * debug builds logging is turned on and preferredStore is set to 3 before start2 chooses a
     * provider.
     */
    public synchronized static void initialise(Context c)
    {
        AdUtils.init(c);

        if (AdUtils.debug)
        {
            debugEnabled = true;

            AdUtils.preferredStore = 3;
        }

        if (providers.size() == 0)
        {
            providers.add(new DefaultBilling());
            providers.add(new AmazonBilling());
            providers.add(new PlayStoreIap());
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(c);
    }

    /**
     * Returns false when this call did the setup and true when setup had already run. When
     * background is false the provider's init runs on a new thread; when true it runs on the
     * calling thread, inside this synchronized method.
     */
    public synchronized static boolean start2(final Context c, boolean background, final Runnable onComplete, final Runnable onError)
    {
        if (!initialised)
        {
            active = false;
            allSkusLoaded = false;
            activeProvider = null;

            IapManager.initialise(c);

            IapManager.log("iap initialising");

            activeProvider = findActiveProvider();

            active = (activeProvider != null);

            initialised = true;

            final Context ctx = c.getApplicationContext();

            if (!background)
            {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        if (active)
                            activeProvider.init(ctx, onComplete, onError);
                    }
                }).start();
            }
            else if (active)
                activeProvider.init(ctx, onComplete, onError);

            return false;
        }
        else
            return true;
    }

    public static boolean isInitialised()
    {
        return initialised;
    }

    public static void reloadAll(final Context c)
    {
        loadAll(c, null, true);
    }

    /**
     * Starts the manager if needed, passing callback as the error runnable. With no active
     * provider, or with products already loaded and the load not forced, the callback runs at once
     * on the calling thread; otherwise the provider's loadAll runs on a new thread, always with
     * forced true.
     */
    public static void loadAll(final Context c, final Runnable callback, final boolean forced)
    {
        if (!initialised)
            start2(c, true, null, callback);

        if (!active)
        {
            runCallback(callback);

            return;
        }

        log("iap helper - load all " + forced);

        if (allSkusLoaded && !forced)
        {
            runCallback(callback);

            return;
        }

        // Set before the thread starts, so a repeated unforced call returns at once instead of
        // starting a second load.
        allSkusLoaded = true;

        new Thread(new Runnable() {
            @Override
            public void run() {

                activeProvider.loadAll(c, callback, true);
            }
        }).start();
    }

    public static void log(String s)
    {
        if (debugEnabled)
            Log.d("iap", s);
    }

    /**
     * With no active provider onError runs immediately; otherwise both runnables go to the
     * provider's purchase on a new thread.
     */
    public static void purchase(final Context c, final String sku, final Runnable onComplete, final Runnable onError)
    {
        if (!initialised)
            start2(c, true, null, null);

        if (!active)
        {
            runCallback(onError);

            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                activeProvider.purchase(c, sku, onComplete, onError);
            }
        }).start();
    }

    /**
     * A forced refresh, or one made before products are loaded, becomes a full loadAll; otherwise
     * only receipts are refreshed, on a new thread.
     */
    public static void refresh(final Context c, final Runnable callback, final boolean forced)
    {
        if (forced || !allSkusLoaded)
        {
            loadAll(c, callback, forced);

            return;
        }

        if (!initialised)
            start2(c, false, null, null);

        if (!active)
        {
            runCallback(callback);

            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                activeProvider.refreshReceipts(c, callback, forced);
            }
        }).start();
    }

    /**
     * Forwards to the active provider's onResume, which for PlayStoreIap ends the billing
     * connection.
     */
    public static void disconnect()
    {
        if (!active)
            return;

        activeProvider.onResume();
    }

    /**
     * Uses p, else the cached preferences, else the default preferences from c, which are then
     * cached; if all three are null it returns without restoring. A missing key gives an empty
     * string.
     */
    public static void restoreSavedReceipts(final Context c, SharedPreferences p, final BillingProvider prov)
    {
        if (p == null)
        {
            if (preferences == null)
            {
                if (c == null)
                    return;

                preferences = PreferenceManager.getDefaultSharedPreferences(c);
            }

            p = preferences;
        }

        log("restore pref iap receipts");

        String rx = p.getString("pref_i_p_s_v", "");

        restoreReceipts(prov, rx);
    }

    /**
     * A null provider means the active one; if neither exists, nothing is restored.
     */
    public static void restoreReceipts(BillingProvider prov, String s)
    {
        if (prov == null)
        {
            if (!active)
                return;

            prov = activeProvider;
        }

        prov.restoreReceipts(s);

        log("restored saved iap receipts");
    }

    /**
     * Exceptions thrown by the callback are logged instead of reaching the caller.
     */
    static void runCallback(Runnable r)
    {
        if (r == null)
            return;

        try
        {
            r.run();
        }
        catch (Exception ex)
        {
            log("iap callback error:" + ex.getMessage());
        }
    }

}
