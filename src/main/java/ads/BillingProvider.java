/*
 * Keeps one store's known SKUs and purchase receipts and runs the common load, purchase and
 * restore flow, leaving the actual store calls to subclasses. Public entry points such as init,
 * loadAll, refreshReceipts and purchase store caller callbacks in a five-slot array and then call
 * the abstract request methods on the UI thread. The store's asynchronous answers come back
 * through the protected add and finish hooks, which sort the lists, save receipts and hand one of
 * two slots to IapManager.runCallback. Receipts can be serialized into a scrambled, delimited
 * string and restored from it, and entitlement queries scan the receipt list, skipping entries
 * flagged owned. initialise must set registered before requests are sent.
 */
package ads;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * IAP provider interface
 *
 */
public abstract class BillingProvider
{
  /**
   * Static, so every provider instance shares this one monitor for the callbacks array.
   */
  protected final static Object LOCK = new Object();

  protected boolean registered = false;
  /**
   * True after a load whose three requests were all sent. While it is true, unforced loads pass
   * false to the SKU and receipt requests, and refreshReceipts asks only for receipts.
   */
  protected boolean needsReload = false;
  /**
   * Indexes into callbacks. setCallbacks fills these slots by argument position, and the finish
   * hooks empty them in pairs through runCallbacks.
   */
  private int initSlot = 0;
  private int receiptsSlot = 1;
  private int restoreSlot = 2;
  private int purchaseSlot = 3;
  private int purchaseRestoreSlot = 4;
  private Runnable[] callbacks = new Runnable[5];
  public String userId = "";
  /**
   * Store products, matched by id ignoring case.
   */
  protected final List<IapProduct> skus = new ArrayList<IapProduct>();
  /**
   * Purchase receipts, matched by exact token; entries flagged owned are treated as cancelled and
   * skipped by queries and serialization.
   */
  protected final List<IapProduct> receipts = new ArrayList<IapProduct>();

  //------------------------------------------------------------------------------------------------
  // Sorting
  //------------------------------------------------------------------------------------------------

  Comparator<IapProduct> sortOrder = new Comparator<IapProduct>()
  {
    // Unpaid items sort before paid ones, then by type ascending, then by date string in reverse
    // order, so for the same type an item dated "b" comes before one dated "a".
    @Override
    public int compare(IapProduct l, IapProduct r)
    {
      if (l.isPaid() && !r.isPaid()) return 1;
      if (r.isPaid() && !l.isPaid()) return -1;

      int byProduct = l.type.compareTo(r.type);

      return byProduct == 0 ? r.date.compareTo(l.date) : byProduct;
    }
  };

  public final int storeId;
  public final String storeName;
  private final boolean alwaysEnabled;
  public final String logPrefix;

  //------------------------------------------------------------------------------------------------
  // Constructor
  //------------------------------------------------------------------------------------------------

  protected BillingProvider(int id, String name, boolean always)
  {
    storeId = id;
    storeName = name;
    alwaysEnabled = always;

    // For example the name "AA" gives the prefix "iap-aa:".
    logPrefix = "iap-" + name.toLowerCase() + ":";
  }

  //------------------------------------------------------------------------------------------------
  // Run callbacks
  //------------------------------------------------------------------------------------------------

  protected abstract boolean purchaseSku(String sku);

  /**
   * Returns whether the request was sent; loadSdk and refreshReceipts treat false as an immediate
   * failure.
   */
  protected abstract boolean requestReceipts(boolean force);

  /**
   * Both slots are read and cleared under the lock before running, so each stored callback is
   * handed on at most once and a later finish finds them empty. Success prefers primary and falls
   * back to secondary; failure does the reverse. For example, a successful purchase with only
   * purchaseRestoreSlot filled still runs that callback.
   */
  private void runCallbacks(boolean ok, int primary, int secondary)
  {
    Runnable first;
    Runnable second;

    synchronized (LOCK)
      {
        first = callbacks[primary];
        second = callbacks[secondary];
        callbacks[primary] = null;
        callbacks[secondary] = null;
      }

    if (ok)
      IapManager.runCallback(first != null ? first : second);
    else
      IapManager.runCallback(second != null ? second : first);
  }

  //------------------------------------------------------------------------------------------------
  // Threading
  //------------------------------------------------------------------------------------------------

  private void runOnUiThread2(Context context, Runnable runnable)
  {
    // An Activity context runs the task on its UI thread; any other context, or null, runs it at
    // once on the calling thread.
    if (context != null && context instanceof Activity)
      ((Activity)context).runOnUiThread(runnable);
    else
      runnable.run();
  }

  //------------------------------------------------------------------------------------------------
  // Set callbacks
  //------------------------------------------------------------------------------------------------

  private void setCallbacks(Runnable onSuccess, Runnable onFailure, Runnable onSuccessRestore, Runnable onFailureRestore, Runnable onCancelPurchase)
  {
    synchronized (LOCK)
      {
        // note: slots 0 and 1 keep the first callback set, the others are replaced

        if (onSuccess != null && callbacks[initSlot] == null)
          callbacks[initSlot] = onSuccess;

        if (onFailure != null && callbacks[receiptsSlot] == null)
          callbacks[receiptsSlot] = onFailure;

        // The third argument goes to restoreSlot, the fourth to purchaseSlot and the fifth to
        // purchaseRestoreSlot. So purchase() puts its success callback in purchaseSlot and its
        // failure callback in purchaseRestoreSlot.
        if (onSuccessRestore != null)
          callbacks[restoreSlot] = onSuccessRestore;

        if (onFailureRestore != null)
          callbacks[purchaseSlot] = onFailureRestore;

        if (onCancelPurchase != null)
          callbacks[purchaseRestoreSlot] = onCancelPurchase;
      }
  }

  /**
   * Stamps the current user id onto receipts that have none; while no user id is known it changes
   * nothing.
   */
  private void applyUserId()
  {
    if (!userId.isEmpty())
      {
        for (int ii = 0; ii < receipts.size(); ii++)
          {
            IapProduct product = receipts.get(ii);

            if (product.user.isEmpty())
              product.user = userId;
          }
      }
  }

  //------------------------------------------------------------------------------------------------
  // Initialisation
  //------------------------------------------------------------------------------------------------

  private synchronized boolean initialise(Context context)
  {
    try
    {
      // Registration happens once: createStore runs before registered is set, so subclasses still
      // see false, and then saved receipts are restored. Only the registering call returns true;
      // later calls and failures return false, and a null context aborts without registering.
      if (!registered)
        {
          if (context == null) throw new Exception("not called with context");

          touchContext(context);

          createStore(context);

          registered = true;
          needsReload = false;

          // receive saved purchases

          IapManager.restoreSavedReceipts(context, null, this);

          return true;
        }
    }
    catch (Exception ignored)
    {
      IapManager.log(logPrefix + " create (sync) failed: "+ ignored.getMessage());
    }

    return false;
  }

  private synchronized void loadSdk(Context context, boolean force)
  {
    touchContext(context);

    // All three requests are sent even if an earlier one fails. ok records whether each was sent,
    // and their results arrive later through the finish hooks.
    boolean ok = true;

    if (!registered)
      ok = initialise(context);

    if (ok)
      {
        if (!requestUserData(force)) ok = false;
        if (!requestSkus(force || !needsReload)) ok = false;                      // only refresh sku info if first load or forced
        if (!requestReceipts(force || !needsReload)) ok = false;                  // only refresh receipts if first load or forced

        // A fully sent load sets needsReload, so the next unforced load passes false to the SKU
        // and receipt requests. An unsent request clears it, so the next load acts as a first
        // load.
        needsReload = ok;
      }

    // Only a send failure runs a callback here, taking the failure path of receiptsSlot; success
    // waits for the asynchronous answers. For example, an unforced loadAll fails at once when
    // requestUserData declines an unforced call.
    if (!ok)
      runCallbacks(false, receiptsSlot, receiptsSlot);
    else
      IapManager.restoreSavedReceipts(context, null, this);
  }

  //------------------------------------------------------------------------------------------------
  // Purchases
  //------------------------------------------------------------------------------------------------

  public synchronized void purchase(final Context context, final String sku, final Runnable onSuccessRestore, final Runnable onFailureRestore)
  {
    touchContext(context);

    // The two callbacks go to purchaseSlot and purchaseRestoreSlot. When onPurchaseFinished runs,
    // success runs onSuccessRestore and failure runs onFailureRestore.
    setCallbacks(null, null, null, onSuccessRestore, onFailureRestore);

    IapManager.log(logPrefix + " make purchase " + sku);

    // An empty SKU fails at once, on the calling thread, without contacting the store.
    if (sku == null || sku.isEmpty())
      {
        onPurchaseFinished(false);

        return;
      }

    runOnUiThread2(context, new Runnable()
    {
      @Override
      public void run()
      {
        // A request that cannot be sent fails immediately; otherwise the store's answer leads to
        // onPurchaseFinished.
        if (!startPurchase(context, sku))
          onPurchaseFinished(false);
      }
    });
  }

  /**
   * Hook for subclasses that need the context to start a purchase; by default only the SKU is
   * passed on.
   */
  protected boolean startPurchase(Context context, String sku)
  {
    return purchaseSku(sku);
  }

  protected synchronized boolean markCancelled(String transactionId, String cancelDate)
  {
    // Flags an existing receipt as owned, which drops it from balances, entitlement checks and
    // serialization, and keeps the cancel date in extra. Unknown or empty ids return false without
    // any change.
    if (transactionId == null || transactionId.isEmpty())
      return false;

    IapProduct product = findReceipt(transactionId);

    if (product == null)
      return false;

    product.owned = true;
    product.extra = cancelDate;

    IapManager.log(logPrefix + " purchase failed " + product.type + " , " + product.sku + " , " + product.price + " , " + product.title);

    return true;
  }

  protected void onPurchaseFinished(boolean ok)
  {
    sortReceipts();

    IapManager.log(logPrefix + " purchase finished " + ok);

    // Receipts are saved only on success; the callback from purchase() runs either way, chosen by
    // ok.
    if (ok) IapManager.saveReceipts();

    runCallbacks(ok, purchaseSlot, purchaseRestoreSlot);
  }

  protected void onPurchasesFinished(boolean ok)
  {
    onPurchaseFinished(ok);
  }

  protected void onReceiptsFinished(boolean ok)
  {
    sortReceipts();

    IapManager.log(logPrefix + " receipts updates finished " + ok);

    if (ok) IapManager.saveReceipts();

    // On success receiptsSlot, filled by loadAll and by init's failure callback, runs first, with
    // restoreSlot as fallback; on failure restoreSlot comes first. So a refreshReceipts callback
    // in restoreSlot runs on success only while receiptsSlot is empty, and both slots are cleared
    // either way.
    runCallbacks(ok, receiptsSlot, restoreSlot);
  }

  //------------------------------------------------------------------------------------------------
  // Receipts
  //------------------------------------------------------------------------------------------------

  public synchronized void refreshReceipts(final Context context, final Runnable onSuccessFailure, boolean force)
  {
    // forced or not yet loaded: do a full load instead of only requesting receipts

    if (force || !needsReload)
      {
        loadAll(context, onSuccessFailure, force);

        return;
      }

    touchContext(context);

    // Only the restore slot is set, so it runs through onReceiptsFinished or, if sending fails,
    // directly with false.
    setCallbacks(null, null, onSuccessFailure, null, null);

    IapManager.log(logPrefix + " refresh receipts " + force);

    runOnUiThread2(context, new Runnable()
    {
      @Override
      public void run()
      {
        // force is always false on this path, since forced calls went to loadAll above.
        if (!requestReceipts(force))
          runCallbacks(false, restoreSlot, restoreSlot);
      }
    });
  }

  //------------------------------------------------------------------------------------------------
  // User
  //------------------------------------------------------------------------------------------------

  public void setDefaultUser(String userId)
  {
    // Applies only while no usable user id is set, so an id supplied by the store is never
    // replaced; the "device" marketplace is only logged by setUserInfo.
    if (userId != null && !userId.isEmpty() && !hasUserId())
      setUserInfo(userId,"device");
  }

  protected synchronized void setUserInfo(String userId, String country)
  {
    // Null, empty and the value "z" that serializeReceipts writes for receipts with no user are
    // ignored, so the previous id stays; receipts without a user then take whichever id is
    // current.
    if (userId != null && !userId.isEmpty() && !userId.equalsIgnoreCase("z"))
      this.userId = userId;

    boolean empty = country == null || country.isEmpty();

    applyUserId();

    IapManager.log(logPrefix + " user info " + userId + "/" + country);
  }

  protected void onSkuUpdatesFinished(boolean ok)
  {
    // Sorts and logs only; no callback runs for SKU updates.
    sortSkus();

    IapManager.log(logPrefix + " sku updates finished " + ok);
  }

  protected void sortReceipts()
  {
    Collections.sort(receipts, sortOrder);
  }

  protected void sortSkus()
  {
    Collections.sort(skus, sortOrder);
  }

  //------------------------------------------------------------------------------------------------
  // Add receipts
  //------------------------------------------------------------------------------------------------

  protected synchronized void addSku(String productId, String price, String currency, String text, String url, Object details)
  {
    if (productId == null || productId.isEmpty())
      return;

    // An existing entry is updated in place. A new entry takes its type from resolveSkuType, which
    // falls back to IapProduct.typeFromSku because the id is not yet listed.
    IapProduct product = findSku(productId);

    if (product == null)
      {
        product = new IapProduct();
        product.sku = productId;
        product.type = resolveSkuType(productId);

        skus.add(product);
      }

    // The second argument becomes the title with parenthesised parts removed, e.g. "Gold (My App)"
    // becomes "Gold"; the third becomes description and the fourth price. Null arguments keep the
    // old values.
    if (price != null) product.title = price.replaceAll("[(][^)]*[)]", "").trim();
    if (currency != null) product.description = currency;
    if (text != null) product.price = text;
    if (url != null) product.info = url;
    if (details != null) product.details = details;

    // Clears any flag set earlier by disableSku once the store returns the product again.
    product.owned = false;

    IapManager.log(logPrefix + " validated sku " + product.type + " , " + productId + " , " + text + " , " + price);
  }

  protected boolean hasUserId()
  {
    // Same test setUserInfo applies, so "z" counts as no user.
    return userId != null && !userId.isEmpty() && !userId.equalsIgnoreCase("z");
  }

  protected synchronized IapProduct addReceipt(String transactionId, String productId, String price, boolean isCancelled, String cancelDate, String userId)
  {
    // A receipt needs a SKU id, a transaction id and a SKU accepted by isValidSku; otherwise null
    // is returned and nothing is stored.
    if (productId == null || productId.isEmpty())
      return null;

    if (transactionId == null || transactionId.isEmpty())
      return null;

    if (!isValidSku(productId))
      return null;

    // Without a user argument the current provider id is used, which may still be empty.
    if (userId == null || userId.isEmpty())
      userId = this.userId;

    // The third argument is the receipt date; when missing, it becomes the current date formatted
    // by AdManager.
    if (price == null || price.isEmpty())
      price = AdManager.formatDate(new Date());

    String logOp = "updated";
    IapProduct product = findReceipt(transactionId);

    // Receipts are keyed by transaction id, so a repeat updates the existing entry instead of
    // adding one.
    if (product == null)
      {
        product = new IapProduct();

        product.token = transactionId;
        product.sku = productId;
        product.type = resolveSkuType(productId);

        receipts.add(product);

        logOp = "added";
      }

    // User and date are filled only while empty, so the first recorded values persist across
    // updates. The cancelled flag and cancel date are overwritten on every call.
    if (product.user.isEmpty() && userId != null && !userId.isEmpty() && !userId.equalsIgnoreCase("z"))
      product.user = userId;

    if (product.date.isEmpty())
      product.date = price;

    product.owned = isCancelled;
    product.extra = cancelDate;
    product.mergeFrom(this.skus);

    IapManager.log(logPrefix + " " + logOp + " receipt " + product.type + " , " + (isCancelled ? "cancelled" : "valid") + " , " + productId + " , " + price + " , " + product.token + " , " + product.price + " , " + product.title + "," + product.user);

    IapManager.ready = false;

    return product;
  }

  public void restoreReceipts(String manifest)
  {
    if (manifest == null || manifest.isEmpty())
      return;

    // Pattern.quote is needed because $ and [ are regex metacharacters. The trailing separator
    // appended by serializeReceipts adds no empty entry, since split drops trailing empty strings.
    String[] lines = manifest.split(Pattern.quote("$@R$"));

    for (int ii = 0; ii < lines.length; ii++)
      {
        String receipt = CipherUtil.unscramble(lines[ii]);

        String[] cols = receipt.split(Pattern.quote("[!]"));

        // Columns follow the order serializeReceipts writes: sku, date, user, token. Lines with
        // another column count or any empty column are skipped, and the already-restored log
        // belongs to the innermost check.
        if (cols.length == 4)
          if (!cols[0].isEmpty() && !cols[1].isEmpty() && !cols[2].isEmpty() && !cols[3].isEmpty())
            if (findReceipt(cols[3]) == null)
              {
                IapManager.log(logPrefix + " restore receipt " + receipt);

                // Restored receipts are treated as not cancelled. A "z" user leaves the receipt's
                // user empty, and applyUserId below fills it if a user id is known.
                addReceipt(cols[3], cols[0], cols[1], false, "", cols[2]);
              }
            else
              IapManager.log(logPrefix + " receipt already restored " + receipt);
      }

    applyUserId();
  }

  public boolean updateSku(String productId, String productType)
  {
    // The type is stored upper-case and an unknown id creates a new SKU entry; false is returned
    // only for null or empty arguments.
    if (productId != null && productType != null && !productId.isEmpty() && !productType.isEmpty())
      {
        String newType = productType.toUpperCase();
        IapProduct product = findSku(productId);

        if (product != null)
          {
            product.type = newType;

            IapManager.log(logPrefix + " sku updated " + newType + " , " + productId);
          }
        else
          {
            product = new IapProduct();
            product.sku = productId;
            product.type = newType;

            skus.add(product);

            IapManager.log(logPrefix + " sku added " + newType + " , " + productId);
          }

        return true;
      }

    return false;
  }

  protected synchronized void disableSku(String skuId)
  {
    IapProduct product = findSku(skuId);

    if (product != null)
      {
        IapManager.log(logPrefix + " disabled sku " + skuId);

        // On a SKU entry, owned hides it from hasSkuOfType until addSku clears it.
        product.owned = true;
      }
  }

  protected String resolveSkuType(String skuId)
  {
    IapProduct sku = findSku(skuId);
    // The type of a listed SKU wins; otherwise the type is derived from the id by
    // IapProduct.typeFromSku.
    String type = sku != null ? sku.type : "";

    if (type == null || type.isEmpty())
      type = IapProduct.typeFromSku(skuId);

    return type;
  }

  //------------------------------------------------------------------------------------------------
  // Receipts
  //------------------------------------------------------------------------------------------------

  public IapProduct findReceipt(String transactionId)
  {
    if (transactionId == null || transactionId.isEmpty())
      return null;

    // Exact, case-sensitive token match; the first hit wins.
    for (int ii = 0; ii < receipts.size(); ii++)
      {
        IapProduct product = receipts.get(ii);

        if (product.token.equals(transactionId))
          return product;
      }

    return null;
  }

  //------------------------------------------------------------------------------------------------
  // Skus
  //------------------------------------------------------------------------------------------------

  public IapProduct findSku(String productId)
  {
    if (productId == null || skus == null || productId.isEmpty())
      return null;

    // Ids compare ignoring case; any exception during the scan is swallowed and reported as not
    // found.
    try
      {
        for (int ii = 0; ii < skus.size(); ii++)
          {
            IapProduct sku = skus.get(ii);

            if (sku.sku.equalsIgnoreCase(productId))
              return sku;
          }
      }
    catch (Exception ignored) {}

    return null;
  }

  //------------------------------------------------------------------------------------------------
  // Products
  //------------------------------------------------------------------------------------------------

  public int getCoinBalance()
  {
    int balance = 0;

    for (int ii = 0; ii < receipts.size(); ii++)
      {
        IapProduct item = receipts.get(ii);
        String scanType = item.type;

        if (item.owned)
          continue;

        // acceptsUser lets a subclass limit which users' receipts count.
        if (!acceptsUser(item.user))
          continue;

        // Each live receipt adds the coins its type names, so two C0100 receipts and one C0050
        // give 250. Cancelled receipts and other types add nothing.
        if (scanType.equals("C0050")) balance += 50;
        if (scanType.equals("C0100")) balance += 100;
        if (scanType.equals("C0200")) balance += 200;
        if (scanType.equals("C0250")) balance += 250;
        if (scanType.equals("C0500")) balance += 500;
        if (scanType.equals("C0750")) balance += 750;
        if (scanType.equals("C1000")) balance += 1000;
        if (scanType.equals("C1500")) balance += 1500;
        if (scanType.equals("C2000")) balance += 2000;
        if (scanType.equals("C2500")) balance += 2500;
        if (scanType.equals("C5000")) balance += 5000;
      }

    return balance;
  }

  public boolean hasAdverts()
  {
    for (int ii = 0; ii < receipts.size(); ii++)
      {
        IapProduct item = receipts.get(ii);
        String scanType = item.type;

        if (item.owned)
          continue;

        if (!acceptsUser(item.user))
          continue;

        // True on the first live receipt of this type; cancelled receipts or receipts from a
        // rejected user do not count.
        if (scanType.equals("ADVERTS"))
          return true;
      }

    return false;
  }

  public boolean hasProMode()
  {
    for (int ii = 0; ii < receipts.size(); ii++)
      {
        IapProduct item = receipts.get(ii);
        String scanType = item.type;

        if (item.owned)
          continue;

        if (!acceptsUser(item.user))
          continue;

        // Same scan as hasAdverts, for the PROMODE type.
        if (scanType.equals("PROMODE"))
          return true;
      }

    return false;
  }

  public String serializeReceipts()
  {
    StringBuilder serialised = new StringBuilder();

    for (int ii = 0; ii < receipts.size(); ii++)
      {
        IapProduct receipt = receipts.get(ii);

        // Cancelled receipts are left out, so they are not restored later.
        if (receipt.owned)
          continue;

        // Also writes the current user id back into receipts that have none.
        if (receipt.user.isEmpty())
          receipt.user = this.userId;

        if (!receipt.token.isEmpty())
          {
            String user = receipt.user;

            if (user.isEmpty())
              user = userId;

            // With no user known, "z" is written; setUserInfo, hasUserId and addReceipt treat it
            // as no user when the data is restored.
            if (user.isEmpty())
              user = "z";

            // Each record is sku, date, user and token joined by "[!]", scrambled by CipherUtil
            // and terminated by "$@R$", which is the format restoreReceipts reads.
            serialised.append(CipherUtil.scramble(receipt.sku + "[!]" + receipt.date + "[!]" + user + "[!]" + receipt.token));
            serialised.append("$@R$");
          }
      }

    return serialised.toString();
  }

  public boolean hasReceiptOfType(String type)
  {
    for (int ii = 0; ii < receipts.size(); ii++)
      {
        IapProduct item = receipts.get(ii);
        String scanType = item.type;

        if (item.owned)
          continue;

        if (!acceptsUser(item.user))
          continue;

        if (scanType.equals(type))
          return true;

        // The pattern "C####" matches any live receipt whose isCloud returns true, in addition to
        // an exact type match.
        if (type.equals("C####"))
          if (item.isCloud())
            return true;
      }

    return false;
  }

  public boolean hasSkuOfType(String type)
  {
    for (int ii = 0; ii < skus.size(); ii++)
      {
        IapProduct item = skus.get(ii);
        String scanType = item.type;

        // SKUs flagged by disableSku are skipped; unlike the receipt queries there is no user
        // filter.
        if (item.owned)
          continue;

        if (scanType.equals(type))
          return true;

        if (type.equals("C####"))
          if (item.isCloud())
            return true;
      }

    return false;
  }

  //------------------------------------------------------------------------------------------------
  // Notifications
  //------------------------------------------------------------------------------------------------

  protected void onInitFinished(boolean ok)
  {
    IapManager.log(logPrefix + " initialisation finished " + ok);

    // Only the init slot runs, and success and failure both use that single callback.
    runCallbacks(ok, initSlot, initSlot);
  }

  //------------------------------------------------------------------------------------------------
  // Integration
  //------------------------------------------------------------------------------------------------

  public synchronized void init(final Context context, final Runnable onSuccess, final Runnable onFailure)
  {
    touchContext(context);

    // Once registered, init returns without storing the callbacks, so neither of them runs.
    if (registered)
      return;

    // onSuccess goes to initSlot, which onInitFinished runs. onFailure goes to receiptsSlot, which
    // a failed send in loadSdk or onReceiptsFinished runs.
    setCallbacks(onSuccess, onFailure, null, null, null);

    runOnUiThread2(context, new Runnable()
    {
      @Override
      public void run()
      {
        initialise(context);                               // ensure loaded on main thread

        // Always a forced load, so all three requests receive force true.
        loadSdk(context, true);
      }
    });
  }

  public boolean isEnabled()
  {
    // When AdUtils.debug is set every provider is enabled; otherwise the constructor's always flag
    // decides.
    return AdUtils.debug ? true : alwaysEnabled;
  }

  public synchronized void loadAll(final Context context, final Runnable onSuccessFailure, final boolean force)
  {
    touchContext(context);

    // The callback goes to receiptsSlot, which keeps an earlier pending callback if one is already
    // there.
    setCallbacks(null, onSuccessFailure, null,null, null);

    IapManager.log(logPrefix + " load all " + force);

    runOnUiThread2(context, new Runnable()
    {
      @Override
      public void run()
      {
        loadSdk(context, force);                    // then get skus and receipts
      }
    });
  }

  //------------------------------------------------------------------------------------------------
  // Wrapper
  //------------------------------------------------------------------------------------------------

  private void touchContext(Context context)
  {
  }

  //------------------------------------------------------------------------------------------------
  // Customised processing
  //------------------------------------------------------------------------------------------------

  //------------------------------------------------------------------------------------------------
  // Actions
  //------------------------------------------------------------------------------------------------

  public void onResume()
  {

  }

  /**
   * By default receipts of any user are accepted; subclasses may restrict which receipts count.
   */
  protected boolean acceptsUser(String purchaseUser)
  {
    return true;
  }

  protected boolean isValidSku(String skuId)
  {
    // By default addReceipt accepts every SKU id.
    return true;
  }

  /**
   * Called once by initialise, before registered is set, and must register with the store.
   */
  protected abstract void createStore(Context context);

  /**
   * A false result makes loadSdk fail the load and run the receiptsSlot callback.
   */
  protected abstract boolean requestSkus(boolean force);

  protected abstract boolean requestUserData(boolean force);
}
