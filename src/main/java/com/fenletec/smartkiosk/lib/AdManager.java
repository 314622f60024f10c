/*
 * Starts the Mobile Ads SDK, builds banner AdViews, and keeps a static map from a purpose string
 * to an AdView so other screens can look a banner up or change its visibility later.
 * initializeAdmob starts the SDK with an empty completion callback. makeAdmobBanner builds a
 * banner, requests an ad for it and adds it to a layout, and the caller can register the result
 * with putAdView. getAdView and setVisibility only read the map, which is created on the first
 * put.
 */
package com.fenletec.smartkiosk.lib;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.fenletec.smartkiosk.R;

import java.util.HashMap;

public class AdManager {
    private static final boolean HIDE_ADS_WHEN_DEBUGGING = true;
    /**
     * Stays null until the first putAdView call; until then getAdView returns null and
     * setVisibility does nothing. Each purpose holds one view, and a later put under the same key
     * replaces it.
     */
    private static HashMap<String, AdView> adViewMap;
    public static void initializeAdmob(Context context) {
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }
    /**
     * linearLayoutId must name a ViewGroup in the activity's current content view, because the
     * result of findViewById is used without a null check. The ad is requested before the view is
     * attached.
     */
    public static AdView makeAdmobBanner(final Activity activity, int linearLayoutId, ViewGroup.LayoutParams layoutParams) {
        AdView adView = new AdView(activity);
        adView.setLayoutParams(layoutParams);
        adView.setAdSize(AdSize.BANNER);

        adView.setAdUnitId(activity.getString(R.string.banner_ad_unit_id));
        // Every banner built here gets the same view id.
        adView.setId(R.id.adview_banner);
        // A failed load is ignored, and the view stays in the layout.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        ViewGroup layout = activity.findViewById(linearLayoutId);
        layout.addView(adView);
        return adView;
    }
    public static void putAdView(String purpose, AdView adView) {
        // A null view is not stored, so a null from getAdView means nothing was registered under
        // that purpose.
        if (adView == null) return;
        if (adViewMap == null) adViewMap = new HashMap<String, AdView>();
        adViewMap.put(purpose, adView);
    }
    public static AdView getAdView(String purpose) {
        if (adViewMap == null) return null;
        return adViewMap.get(purpose);
    }
    public static void setVisibility(String purpose, int visibility) {
        // visibility is a View constant such as VISIBLE or GONE. An unknown purpose is ignored.
        if (adViewMap != null && adViewMap.containsKey(purpose))
            adViewMap.get(purpose).setVisibility(visibility);
    }
}
