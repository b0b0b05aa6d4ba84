package com.lorralio.najwakaram;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ads, so the ad
 * layout stays empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Would load ads into the layout; the stand-in leaves it empty.
     */
    public static void loadAds(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would forget the ads loaded so far; the stand-in holds none.
     */
    public static void reset() {
    }
}
