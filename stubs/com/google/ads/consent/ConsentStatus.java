// Stand-in for Google's Consent SDK (com.google.android.ads.consent:consent-library) ConsentStatus.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
