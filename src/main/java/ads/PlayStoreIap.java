/*
 * Implements a billing provider on the Google Play Billing library. createStore builds the client
 * and schedules a connection attempt. When setup reports code 0 and products are not yet loaded,
 * it queries product details and then in-app purchases. Every client callback lands in
 * BillingCallbacks, which turns results into base-class updates through addSku, addReceipt and
 * markCancelled, and the onPurchasesFinished, onReceiptsFinished and onSkuUpdatesFinished notices.
 * The purchase and query methods first go through ensureConnected.
 */
package ads;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class PlayStoreIap extends BillingProvider
{
    private com.android.billingclient.api.BillingClient billingClient;
    private BillingCallbacks purchaseListener;
    /**
     * True only after setup reports code 0; cleared by createStore and when the service
     * disconnects.
     */
    private boolean connected;
    /**
     * Set once product details load; while it is true, a new connection does not request products
     * or receipts again.
     */
    private boolean skusLoaded;
    private RetryState retryState;

    /**
     * Store id 2 is the id IapManager falls back to, and GG is the name findProviderByName
     * compares against.
     */
    public PlayStoreIap()
    {
        super(2,"GG", true);
        billingClient = null;
        purchaseListener = new BillingCallbacks();
        connected = false;
        skusLoaded = false;
        retryState = new RetryState();
    }

    /**
     * One object is the client's purchase, connection, consume, product-detail and purchase-query
     * listener, so every asynchronous result arrives here.
     */
    public class BillingCallbacks implements com.android.billingclient.api.PurchasesUpdatedListener, SkuDetailsResponseListener, com.android.billingclient.api.BillingClientStateListener, com.android.billingclient.api.ConsumeResponseListener, com.android.billingclient.api.PurchasesResponseListener
    {

        /**
         * Only results with code 0 and a non-null list are passed on to onReceiptsResponse; all
         * others are ignored.
         */
        @Override
        public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult result, List<Purchase> purchases)
        {
            int responseCode = result.getResponseCode();

            if (purchases == null)
                return;

            switch (responseCode) {
            case 0:

                purchaseListener.onReceiptsResponse(result, purchases);

                break;

            default:

                break;
            }
        }

        /**
         * Code 0 is the library's OK and 1 its user-cancelled code. On OK each purchase is
         * processed; on cancel each listed purchase is marked cancelled. Any non-zero code reports
         * failure to onPurchasesFinished.
         */
        @Override
        public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, List<Purchase> purchases)
        {
            int responseCode = result.getResponseCode();

            IapManager.log(logPrefix + " purchases response " + responseCode);

            boolean success = true;

            if (responseCode != 0)
            {
                if ((responseCode == 1) && (purchases != null))
                {
                    IapManager.log(logPrefix + " failed purchases * " + purchases.size());

                    for (Purchase p : purchases)
                        recordFailedPurchase(p);
                }

                success = false;
            }
            else if (purchases != null)
            {
                IapManager.log(logPrefix + " purchases * " + purchases.size());

                for (Purchase p : purchases)
                    processPurchase(p);
            }

            onPurchasesFinished(success);
        }

        /**
         * A successful consume clears owned on the recorded receipt with that token, if there is
         * one.
         */
        @Override
        public void onConsumeResponse(com.android.billingclient.api.BillingResult result, String purchaseToken) {
            int responseCode = result.getResponseCode();

            IapManager.log(logPrefix + " consume result " + responseCode + "," + purchaseToken);

            if (responseCode == 0) {

                IapProduct p = findReceipt(purchaseToken);

                if (p != null)
                    p.owned = false;
            }
        }

        /**
         * An OK result with a null list still reports success.
         */
        public void onReceiptsResponse(com.android.billingclient.api.BillingResult result, List<Purchase> purchases)
        {
            int responseCode = result.getResponseCode();

            IapManager.log(logPrefix + " receipts response " + responseCode);

            if (responseCode == 0)
            {
                boolean purchase = true;

                if (purchases != null)
                {
                    IapManager.log(logPrefix + " receipts * " + purchases.size());

                    for (Purchase p : purchases)
                        processPurchase(p);
                }

                onReceiptsFinished(purchase);
            }
            else
                onReceiptsFinished(false);
        }

        /**
         * Only an OK result counts as success and sets skusLoaded, even when the list is null.
         * Each detail object is passed to addSku together with its id, title, description and
         * price.
         */
        @Override
        public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult result, List<SkuDetails> skuDetailsList)
        {
            int responseCode = result.getResponseCode();

            IapManager.log(logPrefix + " sku products response " + responseCode);

            boolean success = false;

            switch (responseCode) {

                case 0:

                    success = true;

                    if (skuDetailsList != null)
                    {
                        IapManager.log(logPrefix + " sku products skus * " + skuDetailsList.size());

                        for (SkuDetails s : skuDetailsList)
                        {
                            addSku(s.getSku(), s.getTitle(), s.getDescription(), s.getPrice(), "", s);
                        }
                    }

                    skusLoaded = true;

                    break;

                default:

                    break;
            }

            onSkuUpdatesFinished(success);
        }

        /**
         * Re-arms the retry so that a failure in the scheduled attempt can itself be retried once.
         */
        @Override
        public void onBillingServiceDisconnected()
        {
            IapManager.log(logPrefix + " lost connection");

            connected = false;

            retryState.setRetryEnabled(true);

            scheduleReconnect();
        }

        /**
         * A setup result other than OK is ignored, and connected stays false.
         */
        @Override
        public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result)
        {
            switch (result.getResponseCode()) {

                case 0:

                    connected = true;

                    // Products are requested before receipts; once skusLoaded is set, later
                    // reconnects skip both.
                    if (!skusLoaded)
                    {
                        requestSkus(true);

                        requestReceipts(true);
                    }

                    break;

                default:

                    break;
            }
        }
    }

    /**
     * Allows one delayed reconnect after startConnection throws; createStore and a service
     * disconnect re-arm it.
     */
    private class RetryState {

        boolean retryEnabled;

        RetryState() {
            retryEnabled = true;
        }

        void setRetryEnabled(boolean enabled)
        {
            retryEnabled = enabled;
        }
    }

    /**
     * Records one receipt per product id in the purchase, dated from the purchase time. Any state
     * other than 1, the library's purchased state, marks it pending. A completed purchase that is
     * not yet acknowledged is consumed, and the consume response later clears owned.
     */
    private void processPurchase(Purchase p)
    {
        String d = AdManager.formatDate(new Date(p.getPurchaseTime()));

        boolean pending = (p.getPurchaseState() != 1);

        for (String s: p.getProducts())
        {
            IapProduct pr = addReceipt(p.getPurchaseToken(), s, d, pending, "", getUserId(p));

            if ((!p.isAcknowledged()) && (!pending))
            {
                fulfillPurchase(p.getPurchaseToken());

                if (AdUtils.debug && pr != null)
                {
                    // make test purchase tokens unique
                    if (pr.sku.contains("android.test."))
                        pr.token = (new Date()).getTime() + "-" + pr.token;
                }
            }
        }
    }

    /**
     * Returns true only when already connected. Otherwise it starts a connection and returns false
     * even if that call succeeds, because completion arrives later through onBillingSetupFinished.
     * Callers therefore fail with not connected and rely on that callback. If startConnection
     * throws, one delayed retry runs and further retries stay off until re-armed.
     */
    private boolean ensureConnected()
    {
        if (!connected)
        {
            try
            {
                billingClient.startConnection(purchaseListener);
            }
            catch (Exception ex)
            {
                IapManager.log(logPrefix + " connection failed: " + ex.getMessage());

                if (retryState.retryEnabled)
                {
                    retryState.retryEnabled = false;

                    scheduleReconnect();
                }
            }

            return false;
        }
        else
            return true;
    }

    /**
     * The new thread waits one second, then calls ensureConnected; any exception, including an
     * interrupt, is swallowed.
     */
    private void scheduleReconnect()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    Thread.sleep(1000);

                    ensureConnected();
                }
                catch (Exception ex)
                {
                }
            }
        }).start();
    }

    /**
     * The result arrives at onConsumeResponse; returns false only when building or sending the
     * request throws.
     */
    private boolean fulfillPurchase(String receipt)
    {
        try
        {
            IapManager.log(logPrefix + " calling fulfill");

            com.android.billingclient.api.ConsumeParams.Builder builder = com.android.billingclient.api.ConsumeParams.newBuilder();

            builder.setPurchaseToken(receipt);

            com.android.billingclient.api.ConsumeParams s = builder.build();

            billingClient.consumeAsync(s, purchaseListener);

            return true;
        }
        catch (Exception ex)
        {
            IapManager.log(logPrefix + " fulfill purchase call error: " + ex.getMessage());

            return false;
        }
    }

    /**
     * Prefers the account id, then the profile id, each passed through CipherUtil.unscramble. If
     * both are missing or empty, it returns the developer payload unchanged. startPurchase sets
     * both ids from CipherUtil.scramble(userId).
     */
    private String getUserId(Purchase p)
    {
        com.android.billingclient.api.AccountIdentifiers identity = p.getAccountIdentifiers();

        IapManager.log(logPrefix + " get user " + ((identity == null) ? "null" : identity.getObfuscatedAccountId() + "," + identity.getObfuscatedProfileId()));

        if (identity != null)
        {
            String s = identity.getObfuscatedAccountId();

            if ((s == null) || (s.isEmpty()))
            {
                s = identity.getObfuscatedProfileId();

                if ((s == null) || (s.isEmpty()))
                    s = p.getDeveloperPayload();
                else
                    s = CipherUtil.unscramble(s);
            }
            else
                s = CipherUtil.unscramble(s);

            return s;
        }
        else
            return p.getDeveloperPayload();
    }

    /**
     * Marks the receipt with this token cancelled, dated from the purchase time.
     */
    private void recordFailedPurchase(Purchase p)
    {
        String d = AdManager.formatDate(new Date(p.getPurchaseTime()));

        markCancelled(p.getPurchaseToken(), d);
    }

    /**
     * Returns the distinct sku ids of the known products, in first-seen order.
     */
    private List<String> getSkuList()
    {
        ArrayList<String> s = new ArrayList<>();

        for (int i = 0; i < skus.size(); i++)
        {
            IapProduct p = skus.get(i);

            if (!s.contains(p.sku))
                s.add(p.sku);
        }

        return s;
    }

    /**
     * Needs registration, an Activity context, a live connection and a user id; each failure is
     * logged and gives false. The product must also carry its SkuDetails in details, or no flow is
     * launched. The user id goes to the flow as both account and profile id, which getUserId reads
     * back from the purchase.
     */
    @Override
    protected boolean startPurchase(Context c, String sku)
    {
        try
        {
            if (!registered)
                throw new Exception("not registered");

            if ((c == null) || (!(c instanceof Activity)))
                throw new Exception("not called from activity");

            if (!ensureConnected())
                throw new Exception("not connected");

            if (!hasUserId())
                throw new Exception("user not set");

            IapProduct p = findSku(sku);

            if (p == null)
                return false;
            else if (p.details == null)
                return false;

            IapManager.log(logPrefix + " calling purchase " + sku + " for " + userId);

            com.android.billingclient.api.BillingFlowParams.Builder builder = com.android.billingclient.api.BillingFlowParams.newBuilder();

            builder.setSkuDetails((SkuDetails) p.details);
            builder.setObfuscatedAccountId(CipherUtil.scramble(userId));
            builder.setObfuscatedProfileId(CipherUtil.scramble(userId));

            com.android.billingclient.api.BillingFlowParams s = builder.build();

            billingClient.launchBillingFlow((Activity) c, s);

            return true;
        }
        catch (Exception ex)
        {
            IapManager.log(logPrefix + " make purchase call error: " + ex.getMessage());

            return false;
        }
    }

    /**
     * Queries in-app purchases only, and the results reach onQueryPurchasesResponse. recoverable
     * changes only the log text.
     */
    @Override
    protected boolean requestReceipts(boolean recoverable)
    {
        try
        {
            if (!registered)
                throw new Exception("not registered");

            if (!ensureConnected())
                throw new Exception("not connected");

            IapManager.log(logPrefix + " calling get receipts " + (recoverable ? " forced" : ""));

            com.android.billingclient.api.QueryPurchasesParams.Builder builder = com.android.billingclient.api.QueryPurchasesParams.newBuilder();

            builder.setProductType("inapp");

            com.android.billingclient.api.QueryPurchasesParams s = builder.build();

            billingClient.queryPurchasesAsync(s, purchaseListener);

            return true;
        }
        catch (Exception ex)
        {
            IapManager.log(logPrefix + " get receipts call error: " + ex.getMessage());

            return false;
        }
    }

    /**
     * Ends the client connection before the base class's onResume runs.
     */
    @Override
    public void onResume()
    {
        billingClient.endConnection();

        super.onResume();
    }

    /**
     * Does nothing once registered. It builds a client that accepts pending purchases and reports
     * to the shared listener. It then schedules the first connection one second later instead of
     * connecting on the calling thread.
     */
    @Override
    protected void createStore(Context c)
    {
        try
        {
            if (registered)
                return;

            connected = false;
            needsReload = false;
            skusLoaded = false;

            com.android.billingclient.api.BillingClient.Builder builder = com.android.billingclient.api.BillingClient.newBuilder(c);

            builder.enablePendingPurchases();

            builder.setListener(purchaseListener);

            billingClient = builder.build();

            retryState.setRetryEnabled(true);

            scheduleReconnect();

            IapManager.log(logPrefix + " registered");
        }
        catch (Exception ex)
        {
            IapManager.log(logPrefix + " register failed: " + ex.getMessage());
        }
    }

    /**
     * Always reports failure without contacting the store.
     */
    @Override
    protected boolean purchaseSku(String sku)
    {
        return false;
    }

    /**
     * Reports success without making any request.
     */
    @Override
    protected boolean requestUserData(boolean recoverable)
    {
        return true;
    }

    /**
     * Requests in-app product details for the distinct known skus, and onSkuDetailsResponse
     * handles the reply. With no skus known, it logs and returns false.
     */
    @Override
    protected boolean requestSkus(boolean recoverable)
    {
        try
        {
            if (!registered)
                throw new Exception("not registered");

            if (!ensureConnected())
                throw new Exception("not connected");

            List<String> skus = getSkuList();

            if (!skus.isEmpty())
            {
                IapManager.log(logPrefix + " calling get skus");

                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();

                builder.setSkusList(skus);

                builder.setType("inapp");

                SkuDetailsParams s = builder.build();

                billingClient.querySkuDetailsAsync(s, purchaseListener);

                return true;
            }
            else
                IapManager.log(logPrefix + " no skus present to get products");

        }
        catch (Exception ex)
        {
            IapManager.log(logPrefix + " get skus call error: " + ex.getMessage());
        }

        return false;
    }
}
