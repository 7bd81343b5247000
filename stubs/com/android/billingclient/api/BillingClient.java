// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing). There is no Play
// Store here: it connects at once, owns nothing, knows no products, and a launched purchase ends with
// USER_CANCELED. A test may set the static hooks below to own purchases, know products or buy one.
// Listeners are called on the main thread, as the real client does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int SERVICE_DISCONNECTED = -1;

    /** test hook: purchases the store reports as owned (none unless a test adds some) */
    public static final List<Purchase> testPurchases = new ArrayList<>();
    /** test hook: products the store knows (none unless a test adds some) */
    public static final List<SkuDetails> testSkuDetails = new ArrayList<>();
    /** test hook: when set, the next launched purchase completes with it; else the user cancels */
    public static Purchase testPurchaseResult = null;

    private final PurchasesUpdatedListener listener;
    private boolean connected = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null)
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        connected = true;
        post(new Runnable() {
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(OK));
            }
        });
    }

    public void endConnection() {
        connected = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final int code = connected ? OK : SERVICE_DISCONNECTED;
        final List<Purchase> owned = new ArrayList<>();
        synchronized (testPurchases) {
            if (connected)
                owned.addAll(testPurchases);
        }
        post(new Runnable() {
            public void run() {
                responseListener.onQueryPurchasesResponse(new BillingResult(code), owned);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final int code = connected ? OK : SERVICE_DISCONNECTED;
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (testSkuDetails) {
            for (SkuDetails s : testSkuDetails)
                if (connected && params.skusList.contains(s.getSku()))
                    found.add(s);
        }
        post(new Runnable() {
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(code), found);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        synchronized (testPurchases) {
            for (int i = testPurchases.size() - 1; connected && i >= 0; i--)
                if (testPurchases.get(i).getPurchaseToken().equals(params.purchaseToken))
                    testPurchases.remove(i);
        }
        post(new Runnable() {
            public void run() {
                responseListener.onConsumeResponse(new BillingResult(connected ? OK : SERVICE_DISCONNECTED), params.purchaseToken);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected)
            return new BillingResult(SERVICE_DISCONNECTED);
        final Purchase bought = testPurchaseResult;
        testPurchaseResult = null;
        if (bought != null) {
            synchronized (testPurchases) {
                testPurchases.add(bought);
            }
        }
        post(new Runnable() {
            public void run() {
                if (bought != null) {
                    List<Purchase> list = new ArrayList<>();
                    list.add(bought);
                    listener.onPurchasesUpdated(new BillingResult(OK), list);
                } else
                    listener.onPurchasesUpdated(new BillingResult(USER_CANCELED), null);
            }
        });
        return new BillingResult(OK);
    }
}
