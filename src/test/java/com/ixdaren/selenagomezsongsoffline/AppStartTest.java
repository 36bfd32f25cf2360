/*
 * Launches the app's main activity through AndroidHost under Robolectric and checks what a fresh
 * start shows: the action bar title, one list row per entry of the track-title array, the idle
 * now-playing texts, and the options menu with both mode groups off. It also measures the
 * aspect-ratio image view on its own. setUp gives each test a new host and tearDown stops it, so
 * no test sees another's state.
 */
package com.ixdaren.selenagomezsongsoffline;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.ixdaren.selenagomezsongsoffline.host.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The app starts on its playlist screen, as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = AndroidHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startShowsTitleRowsAndIdleControls() {
        Audio621792 activity = host.launch(null);
        assertEquals(activity.getString(R.string.Audio621792_activity_title), activity.getSupportActionBar().getTitle());

        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // The RecyclerView has no children until it is measured and laid out; an exact 1080 by
        // 1920 size gives the test room to expect one child per title.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        String[] titles = activity.getResources().getStringArray(R.array.Audio621792_track_titles);
        assertEquals(titles.length, recycler.getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) recycler.getChildAt(i).findViewById(R.id.track_item_title)).getText().toString());

        // Before any track is chosen, the title shows the no_track string and the total time reads
        // 0:00.
        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
    }

    @Test
    public void optionsMenuHasItemsAndGotoCurrentTrackShowsItsMessage() {
        Audio621792 activity = host.launch(null);
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int id : new int[] { R.id.share, R.id.refresh, R.id.stop, R.id.goto_current_track, R.id.shuffle_mode, R.id.repeat_mode })
            assertNotNull(menu.findItem(id));
        // Neither mode has been changed, so the off item of each group is the one checked.
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        // With no track playing, this item has no row to go to and only shows the no_current_track
        // toast.
        activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawable() {
        // The adjust attribute set to "width|height" lets the view change either measured side to
        // match the drawable's shape.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build();
        AspectRatioImageView view = new AspectRatioImageView(Robolectric.setupActivity(android.app.Activity.class), attrs);
        // Worked example: the drawable is 600 by 400, a 3:2 shape, and the view is offered exactly
        // 300 by 400.
        view.setImageDrawable(new BitmapDrawable(view.getResources(), Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        assertEquals(300, view.getMeasuredWidth());
        // The width stays at 300 and the height becomes 300 * 400 / 600 = 200, not the 400
        // offered.
        assertEquals(200, view.getMeasuredHeight());
    }
}
