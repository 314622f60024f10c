// A plain stand-in for AdRequest of the Google Mobile Ads SDK, which is not served
// here. It holds only what lib/AdManager calls and shows no ad.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
