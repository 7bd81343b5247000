/*
 * Simulates a store in memory. Each request method builds a mock response object and passes it
 * straight to a ResultHandler. The handler applies the response through the base class callbacks
 * and reports completion, all before the request method returns. createStore must run first,
 * because it creates that handler and the request methods call it without a null check. Purchases
 * recorded by the handler go into a local list, which PurchaseList reads to answer receipt
 * requests.
 */
package ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Provider for the testing
 */
class TestBillingProvider extends BillingProvider
{
    //region mock classes
    private class Purchase
    {
        /**
         * Gives the purchase a random order id from 1000 to 5999: nextInt(5000) yields 0 to 4999,
         * then 1000 is added.
         */
        Purchase(String sku, Date dtTime, boolean acknowledged, Date dtExpiry)
        {
            Random random = new Random();
            orderId = "" + (random.nextInt(5000) + 1000);
            this.sku = sku;
            purchaseTime = dtTime;
            this.acknowledged = acknowledged;
            expiry = dtExpiry;
        }

        public String sku;
        public String orderId;
        public Date purchaseTime;
        public boolean acknowledged;
        public Date expiry;
    }

    private class PurchaseResponse
    {
        public String status;
        public Identity owner;

        public PurchaseResponse()
        {
            status = "SUCCESSFUL";
            owner = emptyIdentity;
        }
    }

    private class PurchaseList
    {
        public String status;
        public Identity owner;
        public Purchase[] purchases;


        /**
         * Fills purchases from the provider's recorded list. It is an empty array when nothing is
         * recorded, a copy of every entry when all is true, and otherwise only the newest. For
         * example, with three recorded purchases and all false, the array holds just the third.
         */
        public PurchaseList(boolean all)
        {
            status = "SUCCESSFUL";
            owner = emptyIdentity;
            if (TestBillingProvider.this.purchases.size() == 0)
            {
                purchases = new Purchase[0];
            }
            else
            {
                if (all)
                {
                    purchases = new Purchase[TestBillingProvider.this.purchases.size()];
                    TestBillingProvider.this.purchases.toArray(purchases);
                }
                else
                {
                    purchases = new Purchase[1];
                    purchases[0] = TestBillingProvider.this.purchases.get(TestBillingProvider.this.purchases.size() - 1);
                }
            }
        }
    }

    private class PurchaseRequest
    {
        public String status;
        public Identity owner;
        public Purchase purchase;


        public PurchaseRequest(String sku)
        {
            status = "SUCCESSFUL";
            owner = emptyIdentity;
            // Each request creates a fresh unacknowledged purchase stamped with the current time
            // and no expiry date.
            purchase = new Purchase(sku, TestBillingProvider.this.now(), false, null);
        }
    }

    private class ProductDetails
    {
        public String sku;
        public String title;
        public String description;
        public String price;
        public String extra;

        public ProductDetails(String sku, String title, String description, String price, String extra)
        {
            this.sku = sku;
            this.title = title;
            this.description = description;
            this.price = price;
            this.extra = extra;
        }

    }

    private class Inventory
    {
        public String status;
        public Map<String, ProductDetails> products;
        public Set<String> consumedSkus;


        public Inventory()
        {
            status = "SUCCESSFUL";
            // consumedSkus stays empty, so applyInventory disables no SKUs for this inventory.
            consumedSkus = new androidx.collection.ArraySet<>();
            products = new HashMap<>();
            // Only SKU types that the base class hasSkuOfType reports get a product entry; with
            // none configured the map stays empty and nothing is added.
            if (hasSkuOfType("ADVERTS"))
            {
                products.put("com.sample.test.adverts", new ProductDetails("com.sample.test.adverts", "No Adverts", "Remove Adverts", "£2.50", null));
            }
            if (hasSkuOfType("PROMODE"))
            {
                products.put("com.sample.test.promode", new ProductDetails("com.sample.test.promode", "Pro Mode", "Remove Adverts, maximum cloud storage", "£9.99", null));
            }
            if (hasSkuOfType("C0100"))
            {
                products.put("com.sample.test.cloud.c0100", new ProductDetails("com.sample.test.cloud.c0100", "Cloud Storage * 100", "Increase cloud storage by 100", "£0.99", null));
            }
            if (hasSkuOfType("C0500"))
            {
                products.put("com.sample.test.cloud.c0500", new ProductDetails("com.sample.test.cloud.c0500", "Cloud Storage * 500", "Increase cloud storage by 500", "£2.99", null));
            }
            if (hasSkuOfType("C1000"))
            {
                products.put("com.sample.test.cloud.c1000", new ProductDetails("com.sample.test.cloud.c1000", "Cloud Storage * 1000", "Increase cloud storage by 1000", "£4.99", null));
            }
            if (hasSkuOfType("C5000"))
            {
                products.put("com.sample.test.cloud.c5000", new ProductDetails("com.sample.test.cloud.c5000", "Cloud Storage * 5000", "Increase cloud storage by 5000", "£8.99", null));
            }
        }
    }

    private class Identity
    {
        public String owner;
        public String token;

        public Identity(String owner, String token)
        {
            this.owner = owner;
            this.token = token;
        }

    }


    /**
     * Each apply method maps the response status to a success flag and runs side effects only for
     * the listed statuses. It then calls the matching base class finish callback once. An unlisted
     * status leaves the flag false, and a null status makes the string switch throw before any
     * callback.
     */
    private class ResultHandler
    {
        public void applyHistory(PurchaseResponse purchaseResponse)
        {
            boolean success = false;
            switch(purchaseResponse.status)
            {
                case "SUCCESSFUL":
                    success = true;
                    // Every mock response carries the shared emptyIdentity, so these are its owner
                    // and token.
                    setUserInfo(purchaseResponse.owner.owner, purchaseResponse.owner.token);
                    break;
                case "NOT_SUPPORTED":
                    success = false;
                    break;
                case "FAILED":
                    success = false;
                    break;
            }
            onInitFinished(success);

        }

        public void applyInventory(Inventory inventory)
        {
            boolean success = false;
            switch(inventory.status)
            {
                case "SUCCESSFUL":
                    success = true;
                    // Registers each product with the base class; products is a HashMap, so
                    // registration order is unspecified.
                    for(String sku : inventory.products.keySet())
                    {
                        Object o = inventory.products.get(sku);
                        ProductDetails details = (ProductDetails)o;
                        addSku(details.sku, details.title, details.description, details.price, details.extra, null);
                    }
                    for(String sku : inventory.consumedSkus)
                    {
                        disableSku(sku);
                    }
                    break;
                case "NOT_SUPPORTED":
                    success = false;
                    break;
                case "FAILED":
                    success = false;
                    break;
            }
            onSkuUpdatesFinished(success);
        }

        public void applyPurchase(PurchaseRequest purchaseRequest)
        {
            boolean success = false;
            Purchase purchase = purchaseRequest.purchase;
            switch(purchaseRequest.status)
            {
                case "SUCCESSFUL":
                    success = true;
                    setUserInfo(purchaseRequest.owner.owner, purchaseRequest.owner.token);
                    recordPurchase(purchase);
                    break;
                // Unsupported or failed purchases are marked cancelled in the base class through
                // notifyFailure.
                case "NOT_SUPPORTED":
                    success = false;
                    notifyFailure(purchase);
                    break;
                // An invalid SKU is disabled, not recorded, and no cancellation is marked.
                case "INVALID_SKU":
                    success = false;
                    disableSku(purchase.sku);
                    break;
                // An already-owned SKU counts as success and is recorded like a new purchase.
                case "ALREADY_PURCHASED":
                    success = true;
                    recordPurchase(purchase);
                    break;
                case "FAILED":
                    success = false;
                    notifyFailure(purchase);
                    break;
            }
            onPurchaseFinished(success);
        }

        public void applyRestore(PurchaseList purchaseList)
        {
            boolean success = false;
            switch(purchaseList.status)
            {
                case "SUCCESSFUL":
                    success = true;
                    setUserInfo(purchaseList.owner.owner, purchaseList.owner.token);
                    // Reapplying the same Purchase objects does not grow the local list, since
                    // recordPurchase checks contains, which compares these objects by reference.
                    for(Purchase purchase : purchaseList.purchases)
                    {
                        recordPurchase(purchase);
                    }
                    break;
                case "NOT_SUPPORTED":
                    success = false;
                    break;
                case "FAILED":
                    success = false;
                    break;
            }
            onReceiptsFinished(success);

        }
    }
    //endregion

    //region constructor, initialisation and startup
    /**
     * Construct the test provider
     */
    public TestBillingProvider()
    {
        super(3, "TST", false);
    }

    /**
     * Stays null until createStore runs; each request method that passes its guard uses it
     * directly.
     */
    ResultHandler responder = null;
    @Override
    protected void createStore(Context context)
    {
        // When registered is already true, returns without creating a handler, leaving responder
        // unchanged.
        if (registered)
        {
            return;
        }
        responder = new ResultHandler();
    }
    //endregion

    //region implemented synchronous methods

    @Override
    protected boolean purchaseSku(String sku)
    {
        // test to see if this is one we support
        if (findSku(sku) == null)
        {
            return false;
        }

        // Unlike the other request methods this does not check registered; the whole purchase,
        // including onPurchaseFinished, finishes before true is returned.
        PurchaseRequest request = new PurchaseRequest(sku);

        responder.applyPurchase(request);
        return true;
    }

    @Override
    protected boolean requestReceipts(boolean current)
    {
        if (!registered)
        {
            return false;
        }

        // The current flag is ignored: only the most recently recorded purchase is restored.
        PurchaseList purchases = new PurchaseList(false);
        responder.applyRestore(purchases);
        return true;
    }

    @Override
    protected boolean requestSkus(boolean inapp)
    {
        if (!registered)
        {
            return false;
        }

        // The inapp flag is ignored; each call rebuilds the inventory and re-adds its products
        // through applyInventory.
        Inventory inventory = new Inventory();
        responder.applyInventory(inventory);
        return true;
    }

    @Override
    protected boolean requestUserData(boolean synchronous)
    {
        if (!registered)
        {
            return false;
        }

        // The synchronous flag is ignored; the response is applied before returning either way.
        PurchaseResponse purchaseResponse = new PurchaseResponse();
        responder.applyHistory(purchaseResponse);
        return true;
    }
    @Override
    protected boolean isValidSku(String sku)
    {
        // Case-insensitive substring test: "com.sample.test.adverts" passes and
        // "com.sample.adverts" fails; a null sku throws NullPointerException.
        final String TEST_PRODUCT = ".test.";
        return sku.toLowerCase().contains(TEST_PRODUCT);
    }
    //endregion

    //region implementation fields

    private ArrayList<Purchase> purchases = new ArrayList<>();
    /**
     * One identity object shared as owner by every mock response.
     */
    private Identity emptyIdentity = new Identity("","");
    //endregion //region implementation
    private void recordPurchase(Purchase purchase)
    {
        // Registers the receipt with the base class first. The purchase joins the local list only
        // when addReceipt returns non-null and that same object is not already listed.
        IapProduct existing = super.addReceipt(purchase.orderId, purchase.sku, AdManager.formatDate(purchase.purchaseTime), purchase.acknowledged, AdManager.formatDate(purchase.expiry), "");
        if (!purchases.contains(purchase) && existing != null)
        {
            purchases.add(purchase);
        }
    }

    private Date now()
    {
        return new Date();
    }

    private void notifyFailure(Purchase purchase)
    {
        // Uses the formatted expiry as the cancellation timestamp, falling back to the purchase
        // time when that is null or empty.
        String timestamp = AdManager.formatDate(purchase.expiry);
        if (timestamp == null || timestamp.isEmpty())
        {
            timestamp = AdManager.formatDate(purchase.purchaseTime);
        }
        super.markCancelled(purchase.orderId, timestamp);
    }
    //endregion
}
