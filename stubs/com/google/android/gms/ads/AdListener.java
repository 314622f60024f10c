// A plain stand-in for AdListener of the Google Mobile Ads SDK, which is not served
// here. It holds only what lib/AdManager calls and shows no ad.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
