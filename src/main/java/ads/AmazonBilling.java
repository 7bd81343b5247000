/*
 * Adapts the Amazon in-app purchasing SDK to the shared BillingProvider flow. The request methods
 * check the registered flag and then send asynchronous PurchasingService calls; registered is set
 * by the base class after createStore has registered the ResponseListener. Each answer arrives
 * later in the matching ResponseListener method. That method copies product data, receipts and
 * user info into the base class lists through addSku, addReceipt, disableSku, markCancelled and
 * setUserInfo, then reports through the base class finish hooks, which sort, save and run pending
 * callbacks. Successful and repeated purchases are recorded and then reported to Amazon as
 * fulfilled.
 */
package ads;

import android.content.Context;

import androidx.collection.ArraySet;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Amazon billing provider
 *
 */
class AmazonBilling extends BillingProvider
{
  /**
   * Single listener instance registered with PurchasingService in createStore; it receives the
   * answers to every request this class sends.
   */
  ResponseListener listener = new ResponseListener();

  //------------------------------------------------------------------------------------------------
  // Constructor
  //------------------------------------------------------------------------------------------------

  public AmazonBilling()
  {
    // Store id 1 named "AA", with the always flag set so isEnabled returns true even when
    // AdUtils.debug is off.
    super(1, "AA", true);
  }

  //------------------------------------------------------------------------------------------------
  // Helper methods
  //------------------------------------------------------------------------------------------------

  private void recordReceipt(Receipt receipt)
  {
    // Maps an Amazon receipt onto addReceipt: the receipt id becomes the token and the formatted
    // purchase date becomes the receipt date. A cancelled receipt is flagged so it is left out of
    // balances and entitlements. The empty user makes addReceipt fall back to the current userId.
    addReceipt(receipt.getReceiptId(), receipt.getSku(), AdManager.formatDate(receipt.getPurchaseDate()), receipt.isCanceled(), AdManager.formatDate(receipt.getCancelDate()), "");
  }

  /**
   * Tells Amazon the receipt has been delivered. Returns false only when the SDK call throws, and
   * onPurchaseResponse uses that result for a new purchase.
   */
  private boolean fulfillPurchase(String receiptId)
  {
    try
    {
      IapManager.log(logPrefix + " calling fulfill");

      PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);

      return true;
    } catch (Exception e)
    {
      IapManager.log(logPrefix + " fulfill purchase call error: " + e.getMessage());
    }

    return false;
  }

  /**
   * Flags an already recorded receipt as cancelled. When the receipt has no cancel date, its
   * purchase date is used instead. markCancelled changes nothing if the receipt id is not in the
   * list.
   */
  private void failPurchase(Receipt receipt)
  {
    String cancelDate = AdManager.formatDate(receipt.getCancelDate());

    if (cancelDate == null || cancelDate.isEmpty()) cancelDate = AdManager.formatDate(receipt.getPurchaseDate());

    markCancelled(receipt.getReceiptId(), cancelDate);
  }

  /**
   * Builds the distinct set of SKU ids known to the base class for a product data request;
   * repeated ids collapse to one entry.
   */
  private Set<String> collectSkus()
  {
    Set<String> skus = new ArraySet<String>();

    for (int ii = 0; ii < this.skus.size(); ii++)
      {
        IapProduct product = this.skus.get(ii);
        String sku = product.sku;

        if (!skus.contains(sku))
          skus.add(sku);
      }

    return skus;
  }

  //------------------------------------------------------------------------------------------------
  // Protected methods
  //------------------------------------------------------------------------------------------------

  @Override
  protected boolean purchaseSku(String sku)
  {
    try
    {
      // A registered listener is required, since the outcome of a purchase arrives only through
      // onPurchaseResponse.
      if (!registered)
        throw new Exception("not registered");

      IapProduct product = this.findSku(sku);

      // Only SKUs already in the local list can be bought; an unknown id returns false, so
      // purchase() finishes the purchase as failed.
      if (product == null)
        return false;

      // Asynchronous: true below means the request was sent, not that the purchase succeeded.
      PurchasingService.purchase(sku);

      return true;
    }
    catch (Exception e) { IapManager.log(logPrefix + " make purchase call error: " + e.getMessage()); }

    return false;
  }

  @Override
  protected boolean requestReceipts(boolean force)
  {
    try
    {
      if (!registered)
        throw new Exception("not registered");

      IapManager.log(logPrefix + " calling get receipts" + ((force) ? " forced" : ""));

      // The force flag is Amazon's reset flag: true asks for the full receipt history, false only
      // for changes since the previous call.
      PurchasingService.getPurchaseUpdates(force);

      return true;
    }
    catch (Exception e) { IapManager.log(logPrefix + " get receipts call error: " + e.getMessage()); }

    return false;
  }

  @Override
  protected void createStore(Context context)
  {
    try
    {
      // initialise calls this before it sets registered, so on first use the check passes and the
      // listener is registered once.
      if (registered)
        return;

      PurchasingService.registerListener(context, listener);

      needsReload = false;

      IapManager.log(logPrefix + " created 2.0.76.4 " + PurchasingService.IS_SANDBOX_MODE);
    }
    catch (Exception ignored) { IapManager.log(logPrefix + " create failed: " + ignored.getMessage()); }
  }

  @Override
  protected boolean requestSkus(boolean force)
  {
    boolean ok = false;

    try
    {
      if (!registered)
        throw new Exception("not registered");

      Set<String> skus = collectSkus();

      // An empty set is not sent, and the resulting false makes loadSdk treat the load as failed;
      // a sent request is answered in onProductDataResponse.
      if (!skus.isEmpty())
        {
          IapManager.log(logPrefix + " calling get skus");

          PurchasingService.getProductData(skus);

          ok = true;
        }
      else IapManager.log(logPrefix + " no skus present to get products");
    }
    catch (Exception ex) { IapManager.log(logPrefix + " get skus call error: " + ex.getMessage()); }

    return ok;
  }

  @Override
  protected boolean requestUserData(boolean force)
  {
    try
    {
      if (!registered)
        throw new Exception("not registered");

      IapManager.log(logPrefix + " calling user info");

      // userId starts empty, so an unforced call sends nothing and returns false until some user
      // id has been set.
      if (!userId.isEmpty() || force)
        {
          PurchasingService.getUserData();

          return true;
        }
    }
    catch (Exception e) { IapManager.log(logPrefix + " get user data call error: " + e.getMessage()); }

    return false;
  }

  @Override
  protected boolean acceptsUser(String userId)
  {
    // Receipts from any user count toward balances and entitlements for this store.
    return true;
  }

  //------------------------------------------------------------------------------------------------
  // Result handler
  //------------------------------------------------------------------------------------------------

  public class ResponseListener implements PurchasingListener
  {
    @Override
    public void onProductDataResponse(final ProductDataResponse response)
    {
      final ProductDataResponse.RequestStatus status = response.getRequestStatus();
      boolean ok = true;

      IapManager.log(logPrefix + " sku products response " + status.toString());

      switch (status)
        {
          case SUCCESSFUL:
          {
            // Adds or refreshes each returned product. Through addSku's positional mapping its
            // title, description, price and icon URL land in the entry's title, description, price
            // and info fields.
            Map<String, Product> skus = response.getProductData();
            Set<String> keys = skus.keySet();

            IapManager.log(logPrefix + " sku products skus * " + keys.size());

            for (String key : keys)
              {
                Product sku = skus.get(key);

                addSku(sku.getSku(), sku.getTitle(), sku.getDescription(), sku.getPrice(), sku.getSmallIconUrl(), null);
              }

            Set<String> unavailable = response.getUnavailableSkus();

            IapManager.log(logPrefix + " sku products unavailable * " + unavailable.size());

            // SKUs Amazon does not offer are flagged so hasSkuOfType skips them.
            for (String key : unavailable)
              disableSku(key);

            break;
          }

          default:
            ok = false;
            break;
        }

      // Only sorts and logs; no callback slot is run for product data.
      onSkuUpdatesFinished(ok);
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse response)
    {
      final Receipt receipt = response.getReceipt();
      final PurchaseResponse.RequestStatus status = response.getRequestStatus();
      boolean ok = true;

      IapManager.log(logPrefix + " make purchase response " + status.toString());

      switch (status)
        {
          case SUCCESSFUL:
          {
            // Stores the buyer's id first so the new receipt takes that user.
            setUserInfo(response.getUserData().getUserId(), response.getUserData().getMarketplace());

            recordReceipt(receipt);

            // The purchase counts as successful only if fulfillment was reported without an
            // exception.
            ok = fulfillPurchase(receipt.getReceiptId());

            break;
          }

          case ALREADY_PURCHASED:
          {
            recordReceipt(receipt);

            // The receipt is recorded and fulfilled again, and ok stays true whatever fulfillment
            // returns.
            fulfillPurchase(receipt.getReceiptId());

            break;
          }

          case INVALID_SKU:
            // Flags the local SKU entry so it is no longer offered.
            disableSku(receipt.getSku());

            ok = false;
            break;

          case FAILED:
          case NOT_SUPPORTED:
            failPurchase(receipt);

            ok = false;
            break;

          default:
            ok  = false;
            break;
        }

      // Sorts, saves on success and runs the purchase callback slots filled by purchase().
      onPurchaseFinished(ok);
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response)
    {
      final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
      boolean ok = true;

      IapManager.log(logPrefix + " receipts response " + status.toString());

      switch (status)
        {
          case SUCCESSFUL:
          {
            setUserInfo(response.getUserData().getUserId(), response.getUserData().getMarketplace());

            List<Receipt> receipts = response.getReceipts();

            IapManager.log(logPrefix + " receipts * " + receipts.size());

            for (Receipt receipt: receipts)
              recordReceipt(receipt);

            // When Amazon pages the results, the next page is requested with reset false and the
            // method returns without finishing, so callbacks run once, after the last page. If
            // that request cannot be sent, the pages received so far are finished as a success.
            if (response.hasMore())
              {
                IapManager.log(logPrefix + " more receipts");

                if (requestReceipts(false))
                  return;
              }

            break;
          }

          default:
            ok = false;
            break;
      }

      onReceiptsFinished(ok);
    }

    @Override
    public void onUserDataResponse(final UserDataResponse response)
    {
      final UserDataResponse.RequestStatus status = response.getRequestStatus();
      boolean ok = true;

      IapManager.log(logPrefix + " user info response " + status.toString());

      switch (status)
        {
          case SUCCESSFUL:
          {
            setUserInfo(response.getUserData().getUserId(), response.getUserData().getMarketplace());

            break;
          }

          default:
            ok  = false;
            break;
        }

      // The outcome of user data runs only the init slot.
      onInitFinished(ok);
    }
  }
}
