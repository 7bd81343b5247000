package ads;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.p;
import com.android.billingclient.api.q;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class PlayStoreIap extends BillingProvider
{
    private com.android.billingclient.api.b_2 billingClient;
    private BillingCallbacks purchaseListener;
    private boolean connected;
    private boolean skusLoaded;
    private RetryState retryState;

    public PlayStoreIap()
    {
        super(2,"GG", true);
        billingClient = null;
        purchaseListener = new BillingCallbacks();
        connected = false;
        skusLoaded = false;
        retryState = new RetryState();
    }

    public class BillingCallbacks implements com.android.billingclient.api.n, q, com.android.billingclient.api.d, com.android.billingclient.api.h, com.android.billingclient.api.m
    {

        @Override
        public void a(com.android.billingclient.api.f result, List<Purchase> purchases)
        {
            int responseCode = result.a();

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

        @Override
        public void c(com.android.billingclient.api.f result, List<Purchase> purchases)
        {
            int responseCode = result.a();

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

        @Override
        public void f(com.android.billingclient.api.f result, String purchaseToken) {
            int responseCode = result.a();

            IapManager.log(logPrefix + " consume result " + responseCode + "," + purchaseToken);

            if (responseCode == 0) {

                IapProduct p = findReceipt(purchaseToken);

                if (p != null)
                    p.owned = false;
            }
        }

        public void onReceiptsResponse(com.android.billingclient.api.f result, List<Purchase> purchases)
        {
            int responseCode = result.a();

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

        @Override
        public void b(com.android.billingclient.api.f result, List<SkuDetails> skuDetailsList)
        {
            int responseCode = result.a();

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
                            addSku(s.c(), s.d(), s.a(), s.b(), "", s);
                        }
                    }

                    skusLoaded = true;

                    break;

                default:

                    break;
            }

            onSkuUpdatesFinished(success);
        }

        @Override
        public void e()
        {
            IapManager.log(logPrefix + " lost connection");

            connected = false;

            retryState.setRetryEnabled(true);

            scheduleReconnect();
        }

        @Override
        public void d(com.android.billingclient.api.f result)
        {
            switch (result.a()) {

                case 0:

                    connected = true;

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

    private void processPurchase(Purchase p)
    {
        String d = AdManager.formatDate(new Date(p.f()));

        boolean pending = (p.e() != 1);

        for (String s: p.d())
        {
            IapProduct pr = addReceipt(p.g(), s, d, pending, "", getUserId(p));

            if ((!p.i()) && (!pending))
            {
                fulfillPurchase(p.g());

                if (AdUtils.debug && pr != null)
                {
                    // make test purchase tokens unique
                    if (pr.sku.contains("android.test."))
                        pr.token = (new Date()).getTime() + "-" + pr.token;
                }
            }
        }
    }

    private boolean ensureConnected()
    {
        if (!connected)
        {
            try
            {
                billingClient.g(purchaseListener);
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

    private boolean fulfillPurchase(String receipt)
    {
        try
        {
            IapManager.log(logPrefix + " calling fulfill");

            com.android.billingclient.api.g.a_2 builder = com.android.billingclient.api.g.b();

            builder.b(receipt);

            com.android.billingclient.api.g s = builder.a();

            billingClient.a(s, purchaseListener);

            return true;
        }
        catch (Exception ex)
        {
            IapManager.log(logPrefix + " fulfill purchase call error: " + ex.getMessage());

            return false;
        }
    }

    private String getUserId(Purchase p)
    {
        com.android.billingclient.api.a_2 identity = p.a();

        IapManager.log(logPrefix + " get user " + ((identity == null) ? "null" : identity.a() + "," + identity.b()));

        if (identity != null)
        {
            String s = identity.a();

            if ((s == null) || (s.isEmpty()))
            {
                s = identity.b();

                if ((s == null) || (s.isEmpty()))
                    s = p.b();
                else
                    s = CipherUtil.unscramble(s);
            }
            else
                s = CipherUtil.unscramble(s);

            return s;
        }
        else
            return p.b();
    }

    private void recordFailedPurchase(Purchase p)
    {
        String d = AdManager.formatDate(new Date(p.f()));

        markCancelled(p.g(), d);
    }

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

            com.android.billingclient.api.e.a_2 builder = com.android.billingclient.api.e.a();

            builder.d((SkuDetails) p.details);
            builder.b(CipherUtil.scramble(userId));
            builder.c(CipherUtil.scramble(userId));

            com.android.billingclient.api.e s = builder.a();

            billingClient.c((Activity) c, s);

            return true;
        }
        catch (Exception ex)
        {
            IapManager.log(logPrefix + " make purchase call error: " + ex.getMessage());

            return false;
        }
    }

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

            com.android.billingclient.api.o.a_2 builder = com.android.billingclient.api.o.a();

            builder.b("inapp");

            com.android.billingclient.api.o s = builder.a();

            billingClient.e(s, purchaseListener);

            return true;
        }
        catch (Exception ex)
        {
            IapManager.log(logPrefix + " get receipts call error: " + ex.getMessage());

            return false;
        }
    }

    @Override
    public void onResume()
    {
        billingClient.b();

        super.onResume();
    }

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

            com.android.billingclient.api.b_2.a_2 builder = com.android.billingclient.api.b_2.d(c);

            builder.b();

            builder.c(purchaseListener);

            billingClient = builder.a();

            retryState.setRetryEnabled(true);

            scheduleReconnect();

            IapManager.log(logPrefix + " registered");
        }
        catch (Exception ex)
        {
            IapManager.log(logPrefix + " register failed: " + ex.getMessage());
        }
    }

    @Override
    protected boolean purchaseSku(String sku)
    {
        return false;
    }

    @Override
    protected boolean requestUserData(boolean recoverable)
    {
        return true;
    }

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

                p.a_2 builder = p.c();

                builder.b(skus);

                builder.c("inapp");

                p s = builder.a();

                billingClient.f(s, purchaseListener);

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
