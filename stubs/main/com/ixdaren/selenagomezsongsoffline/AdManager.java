// Plain stand-in for the ad service, which this build does not include: it shows no ads.
package com.ixdaren.selenagomezsongsoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Ad loading for the activity's content ad slot. This stand-in counts the loads and leaves the
 * slot empty and hidden.
 */
final class AdManager {
    private static int loadCount;

    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
        loadCount++;
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    static void resetAdCounter() {
        loadCount = 0;
    }
}
