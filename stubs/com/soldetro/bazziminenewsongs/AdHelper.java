// Stand-in for the ad service, which is not rebuilt here: it shows no ad, and the ad layout stays
// empty.
package com.soldetro.bazziminenewsongs;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    public static void showContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
