// Stand-in for Android's launcher: starts the app on the Android host (Robolectric) with the song
// server running, and prints what the screen shows.
package com.ixdaren.selenagomezsongsoffline.host;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.ixdaren.selenagomezsongsoffline.Audio621792;
import com.ixdaren.selenagomezsongsoffline.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs Screen under Robolectric's runner (which Android classes need) and exits 0 when the
 * screen was shown.
 */
public class Launcher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Screen.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Launches Audio621792 and prints its toolbar title, one line per track row, and the
     * controls' title and times.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    public static class Screen {

        @Test
        public void show() throws Exception {
            AndroidHost host = AndroidHost.start();
            try {
                Audio621792 activity = host.launch(null);
                Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                System.out.println("== " + ((toolbar != null) ? toolbar.getTitle() : activity.getTitle()));
                RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
                // laid out tall enough for every row, not only those the window shows
                recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                recycler.layout(0, 0, 1080, 1920);
                for (int i = 0; i < recycler.getChildCount(); i++) {
                    View row = recycler.getChildAt(i);
                    System.out.println("  " + text(row, R.id.track_item_title) + " \u2014 " + text(row, R.id.track_item_description));
                }
                System.out.println("-- " + text(activity.getWindow().getDecorView(), R.id.track_title) + "  "
                        + text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
                        + text(activity.getWindow().getDecorView(), R.id.time_total));
            } finally {
                host.stop();
            }
        }

        private static CharSequence text(View parent, int id) {
            TextView view = (TextView) parent.findViewById(id);
            return (view == null) ? "" : view.getText();
        }
    }
}
