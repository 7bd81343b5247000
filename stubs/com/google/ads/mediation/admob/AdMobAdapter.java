// Stand-in for Google Mobile Ads' AdMobAdapter (com.google.android.gms:play-services-ads); used only as
// the key of the network extras bundle ("npa").
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
