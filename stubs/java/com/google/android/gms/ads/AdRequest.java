// Stand-in for the Google Mobile Ads SDK (see MobileAds): a request that no server answers.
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
