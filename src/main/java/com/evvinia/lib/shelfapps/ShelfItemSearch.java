/*
 * Runs the search popup as a standalone screen, with interstitials enabled after base setup.
 */
package com.evvinia.lib.shelfapps;

import android.os.Bundle;

public class ShelfItemSearch extends ShelfItemSearchPopup
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        standalone = true;
        super.onCreate(savedInstanceState);
        showInterstitial = true;
    }
}
