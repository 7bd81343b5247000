/*
 * Checks the purchase state that IapManager and PlayStoreIap report. With no test purchases, the
 * app-wide store loads, gives status 0 for 3 and no ADVERTS purchase, and the app is not entitled.
 * The test then adds one owned purchase and checks that a new PlayStoreIap finds pro mode, and
 * that its serialized receipts give pro mode to another instance.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.evvinia.lib.centraldata.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** The store start and refresh that IapRefreshTask runs, against the Play Billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * testPurchases is static, so it is emptied after each test to keep added purchases from
     * reaching other tests.
     */
    @After
    public void tearDown() {
        BillingClient.testPurchases.clear();
    }

    /**
     * Polls up to 100 times, about five seconds, running queued main-looper tasks between checks;
     * a last idle lets any final posted task run before the result is read.
     */
    private static boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    @Test
    public void storeReceiptsDecideProMode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        IapManager.start2(context, true, null, null);
        AtomicBoolean loaded = new AtomicBoolean();
        IapManager.refresh(context, () -> loaded.set(true), true);
        assertTrue(await(loaded::get));
        assertEquals(0, IapManager.getStatus(3));
        assertFalse(IapManager.isPurchased("ADVERTS"));
        assertFalse(AppPrefs.isEntitled());

        // an owned purchase, on a store of its own so the app-wide one stays unpaid for other tests
        BillingClient.testPurchases.add(new Purchase("{\"productId\":\"shelf.promode\",\"purchaseToken\":\"t1\",\"purchaseTime\":1}", ""));
        BillingProvider store = new PlayStoreIap();
        store.init(context, null, null);
        assertTrue(await(store::hasProMode));
        BillingProvider restored = new PlayStoreIap();
        restored.restoreReceipts(store.serializeReceipts());
        assertTrue(restored.hasProMode());
    }
}
