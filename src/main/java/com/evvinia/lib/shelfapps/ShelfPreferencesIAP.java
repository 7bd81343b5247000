/*
 * Replaces the preference XML with a purchase list built in code. showProducts clears the screen
 * and adds one entry per product from IapManager, or a single disabled placeholder when there are
 * none. The list is drawn at once from what IapManager holds, then again when IapManager.refresh
 * calls back and after each successful purchase. Redraws and toasts from these callbacks are
 * posted with runOnUiThread.
 */
package com.evvinia.lib.shelfapps;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.evvinia.lib.centraldata.CentralData;
import com.evvinia.lib.utility.LanguageStrings;

import ads.IapManager;
import ads.IapProduct;

import java.util.List;

/**
 * Purchase screen: one entry per product of the store, a tap buys it. Callers open it with request
 * code 10104 and read the receipts again on return.
 */
public class ShelfPreferencesIAP extends ShelfPreferences {

    @Override
    protected int preferencesResource() {
        return R.xml.preferences_iap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws at once from what IapManager already holds, before the refresh reports back.
        showProducts();
        IapManager.refresh(this, new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProducts();
                    }
                });
            }
        }, false);
    }

    private void showProducts() {
        PreferenceScreen screen = getPreferenceScreen();
        // Clears entries from the XML and from any earlier draw, so repeated calls never duplicate
        // products.
        screen.removeAll();
        List<IapProduct> products = IapManager.getPurchases();
        if (products.isEmpty()) {
            Preference none = new Preference(this);
            none.setTitle(LanguageStrings.getStringById(this, R.string.iap_none));
            none.setEnabled(false);
            screen.addPreference(none);
            return;
        }
        for (final IapProduct product : products) {
            Preference entry = new Preference(this);
            // Falls back to the SKU when the title is null or empty.
            entry.setTitle(product.title == null || product.title.length() == 0 ? product.sku : product.title);
            // Only non-cloud products can show as owned; an owned one shows the owned label and is
            // disabled, while every other product shows its price and stays tappable.
            boolean owned = !product.isCloud() && IapManager.isPurchased(product.type);
            entry.setSummary(owned ? LanguageStrings.getStringById(this, R.string.iap_owned) : product.price);
            entry.setEnabled(!owned);
            entry.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    buy(product.sku);
                    return true;
                }
            });
            screen.addPreference(entry);
        }
    }

    private void buy(String sku) {
        IapManager.purchase(this, sku, new Runnable() {
            @Override
            public void run() {
                // Receipts are saved before the cloud sync starts, and the list is then redrawn to
                // show the new owned state.
                IapManager.saveReceipts();
                CentralData.syncCloudReceiptsInBackground(ShelfPreferencesIAP.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProducts();
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                // A failed purchase leaves the list unchanged and only shows a toast.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ShelfPreferencesIAP.this, LanguageStrings.getStringById(ShelfPreferencesIAP.this, R.string.iap_failed), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
