/*
 * Checks how Audio621792_PlaylistManager loads, expands and saves its JSON playlist file, by
 * listening to its local broadcasts and reading the saved JSON. setUp registers one receiver for
 * five broadcast actions and records each as its action suffix plus an optional status, so tests
 * can compare the exact order heard. The manager works on its own looper, so the local settle()
 * idles that looper until no new broadcast arrives. Tests cover the first start, saving and
 * reloading the index and modes, stale or broken files, refresh progress, and failed or cancelled
 * loads.
 */
package com.ixdaren.selenagomezsongsoffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ixdaren.selenagomezsongsoffline.host.AndroidHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist Audio621792_PlaylistManager keeps in Audio621792_playlist.json.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFileTest {
    /**
     * Request actions are this prefix plus "action." and a name; broadcasts use "broadcast." and a
     * name.
     */
    private static final String PREFIX = Audio621792_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final File file = context.getFileStreamPath("Audio621792_playlist.json");
    /** The manager's broadcasts, "ACTION" or "ACTION:STATUS". */
    private final List<String> heard = new ArrayList<>();
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = AndroidHost.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
            filter.addAction(PREFIX + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Skips the prefix and the 10 characters of "broadcast.", leaving for example
                // "PLAYLIST_SAVED", and appends ":" and the status when the broadcast has one.
                heard.add(intent.getAction().substring(PREFIX.length() + 10) + (status == null ? "" : ":" + status));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** host.settle() may return while the manager's worker still works: this waits for it too. */
    private void settle() {
        host.settle();
        int before;
        do {
            before = heard.size();
            // Reads the host's private services map by reflection to find the manager and idle its
            // worker looper. The loop repeats while a pass still adds broadcasts, since one reply
            // can queue more work.
            Map<String, ServiceController<?>> services = ReflectionHelpers.getField(host, "services");
            ServiceController<?> manager = services.get(Audio621792_PlaylistManager.class.getName());
            if (manager != null)
                shadowOf((Looper) ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
            host.settle();
        } while (heard.size() != before);
    }

    private Audio621792 launch() {
        host.launch(null);
        settle();
        return host.activity();
    }

    private void leave() {
        host.controller().pause().stop().destroy();
        settle();
        // Cleared so that the next launch's broadcasts are checked on their own.
        heard.clear();
    }

    /** The track list, laid out. */
    private static RecyclerView list(Audio621792 activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    /** The titles the list shows, the current (bold) one marked "*". */
    private static List<String> rows(Audio621792 activity) {
        RecyclerView recycler = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView title = (TextView) recycler.getChildAt(i).findViewById(R.id.track_item_title);
            // A bold typeface marks the current row with "*".
            rows.add(title.getText() + ((title.getTypeface() != null) && (title.getTypeface().getStyle() == Typeface.BOLD) ? "*" : ""));
        }
        return rows;
    }

    /** The options menu the toolbar shows. */
    private static Menu menu(Audio621792 activity) {
        // The toolbar's own menu, holding the items the activity put into it, not a separately
        // built MenuBuilder.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private List<String> titles() {
        return Arrays.asList(context.getResources().getStringArray(R.array.Audio621792_track_titles));
    }

    private Intent request(String action) {
        return new Intent(PREFIX + "action." + action, null, context, Audio621792_PlaylistManager.class);
    }

    private JSONObject saved() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void firstStartExpandsAndSavesEveryTrack() throws Exception {
        Audio621792 activity = launch();
        // With no file yet, the load reports NOT_FOUND, then the playlist is expanded from the
        // resource arrays and saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(PlaylistStatus.SAVED, Audio621792_PlaylistManager.readStatus(activity));
        JSONArray items = saved().getJSONArray("items");
        assertEquals(titles().size(), items.length());
        // Each saved item's uri is the matching entry of the track_files array.
        assertEquals(context.getResources().getStringArray(R.array.Audio621792_track_files)[3], items.getJSONObject(3).getString("uri"));
        assertEquals(titles(), rows(activity));
    }

    @Test
    public void stopSavesAndRestartOrSecondStartLoadsTracksIndexAndModes() throws Exception {
        Audio621792 activity = launch();
        list(activity).getChildAt(1).performClick();
        settle();
        for (int id : new int[] { R.id.shuffle_mode_on, R.id.repeat_mode_all, R.id.stop })
            activity.onOptionsItemSelected(menu(activity).findItem(id));
        // Pausing and stopping the activity saves current index 1 and the mode names chosen just
        // before.
        host.controller().pause().stop();
        settle();
        assertEquals(Arrays.asList(1, "SHUFFLE", "ALL_TRACKS"), Arrays.asList(saved().getInt("currentIndex"), saved().getString("shuffleMode"), saved().getString("repeatMode")));
        heard.clear();
        host.controller().restart().resume();
        settle();
        // Coming back loads the saved file and then saves it again.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);

        leave();
        activity = launch();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        List<String> expected = new ArrayList<>(titles());
        expected.set(1, expected.get(1) + "*");
        assertEquals(expected, rows(activity));
        // After a destroy and a new launch, row 1 is bold and both chosen mode items are checked.
        assertTrue(menu(activity).findItem(R.id.shuffle_mode_on).isChecked() && menu(activity).findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void staleOrBrokenFileIsBuiltAgainFromTheArrays() throws Exception {
        launch();
        leave();
        // A modification time 25 hours back makes the next load report STALE.
        long dayAndHourAgo = System.currentTimeMillis() - 25L * 60 * 60 * 1000;
        assertTrue(file.setLastModified(dayAndHourAgo));
        launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        // The list is rebuilt and saved again, so the file's time moves forward.
        assertTrue(file.lastModified() > dayAndHourAgo);

        leave();
        // A truncated JSON document makes the load report ERROR_LOADING, and the list is built
        // again from the arrays.
        Files.write(file.toPath(), "{\"items\": [".getBytes(StandardCharsets.UTF_8));
        Audio621792 activity = launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(titles(), rows(activity));
    }

    @Test
    public void refreshShowsProgressUntilExpandedOrFailed() throws Exception {
        Audio621792 activity = launch();
        // An early modification time lets the check after the refresh see that the file was
        // rewritten.
        assertTrue(file.setLastModified(1000));
        heard.clear();
        MenuItem refresh = menu(activity).findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The refresh item's expanded action view is the progress shown until the manager answers.
        assertTrue(refresh.isActionViewExpanded());
        settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertTrue(file.lastModified() > 1000);

        // No playlist to expand: ERROR_EXPANDING ends the progress too.
        heard.clear();
        activity.onOptionsItemSelected(refresh);
        // Clearing the current playlist before the worker runs leaves nothing to expand.
        Audio621792_PlaylistManager.setCurrentPlaylist(null);
        assertTrue(refresh.isActionViewExpanded());
        settle();
        // The expand fails with ERROR_EXPANDING, and that too collapses the progress.
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), heard);
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void loadWithoutFileNameFailsAndCancelDuringLoadCancelsIt() throws Exception {
        launch();
        heard.clear();
        // A LOAD with no FILENAME extra fails with ERROR_LOADING.
        context.startService(request("LOAD"));
        settle();
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio621792_PlaylistManager.readStatus(host.activity()));
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), heard);

        // The CANCEL lands while a LOAD of the saved file waits on the worker thread.
        heard.clear();
        ServiceController<Audio621792_PlaylistManager> manager = Robolectric.buildService(Audio621792_PlaylistManager.class).create();
        Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
        // The worker looper of a second manager is paused, so both commands are queued before
        // either runs and the CANCEL is delivered while the LOAD still waits.
        shadowOf(worker).pause();
        manager.get().onStartCommand(request("LOAD").putExtra(EXTRA + "FILENAME", file.getName()), 0, 1);
        manager.get().onStartCommand(request("CANCEL"), 0, 2);
        shadowOf(worker).unPause();
        shadowOf(worker).idle();
        settle();
        // After unpausing, the load ends as CANCELLED_LOADING with a single matching ERROR
        // broadcast.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio621792_PlaylistManager.readStatus(host.activity()));
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), heard);
        manager.destroy();
    }
}
