// Stand-in for the Amazon Appstore SDK's PurchasingService (com.amazon.device.iap). There is no Amazon
// Appstore here: the user is unknown, nothing is owned, no product is available, and a purchase fails
// (its receipt carries only the sku). Responses reach the listener on the main thread.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class PurchasingService {
    /**
     * This is fixed at false here, whereas the Amazon SDK sets it to true when the app runs in
     * sandbox mode under the App Tester.
     */
    public static final boolean IS_SANDBOX_MODE = false;

    private static PurchasingListener listener;
    private static final UserData user = new UserData("", "");

    private PurchasingService() {
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /**
     * This returns void here, while in the Amazon SDK this and the other request calls each return
     * a RequestId.
     */
    public static void getUserData() {
        final PurchasingListener l = listener;
        post(new Runnable() {
            public void run() {
                l.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, user));
            }
        });
    }

    public static void getPurchaseUpdates(boolean reset) {
        final PurchasingListener l = listener;
        post(new Runnable() {
            public void run() {
                l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, new ArrayList<Receipt>(), false));
            }
        });
    }

    public static void getProductData(Set<String> skus) {
        final PurchasingListener l = listener;
        final Set<String> unavailable = new HashSet<>(skus);
        post(new Runnable() {
            public void run() {
                l.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, new HashMap<String, Product>(), unavailable));
            }
        });
    }

    public static void purchase(final String sku) {
        final PurchasingListener l = listener;
        post(new Runnable() {
            public void run() {
                Date now = new Date();
                Receipt receipt = new Receipt(null, sku, now, now, true);
                l.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, user, receipt));
            }
        });
    }

    /**
     * The body is empty here, whereas the Amazon SDK reports the fulfillment to the Appstore.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
    }
}
