// Stand-in for the Google Mobile Ads SDK, whose served versions lack the API the app calls. It serves no ad.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
