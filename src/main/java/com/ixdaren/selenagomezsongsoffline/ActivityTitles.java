package com.ixdaren.selenagomezsongsoffline;

import android.content.Context;

/**
 * Titles of the screens listed in activity_000_classes, by their index there.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * Index 0 is Audio621792, the app's only screen. Any other index, -1 included, gives the
     * app's label.
     */
    static String getTitle(Context context, int index) {
        if (index == 0)
            return context.getString(R.string.Audio621792_activity_title);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
