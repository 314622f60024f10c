// A plain stand-in for MobileAds of the Google Mobile Ads SDK, which is not served
// here. It holds only what lib/AdManager calls and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    /**
     * There is nothing to initialize, and the listener is not called.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }
}
