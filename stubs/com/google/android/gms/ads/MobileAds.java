// Stand-in for Google's ads SDK, which no registry serves.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Empty here; the real method initializes the ads SDK.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
