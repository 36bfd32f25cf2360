/*
 * Plays the activity's track list through AudioService under Robolectric. AndroidHost supplies the
 * service and the player, and lets tests run playback for a time or end the current track. Helpers
 * lay out the list, tap a row, click a control or build the options menu, and each settles
 * afterwards so the service's reply reaches the views before the checks. Tests cover play, pause,
 * stop, next and previous, the repeat and shuffle modes, seeking, sharing, the row context menu
 * and auto-play from the launch intent.
 */
package com.ixdaren.selenagomezsongsoffline;

import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixdaren.selenagomezsongsoffline.host.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing the list through AudioService from the activity's rows, controls and menus.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AndroidHost host;
    private Audio621792 activity;

    @Before
    public void setUp() throws Exception {
        host = AndroidHost.start();
        activity = host.launch(null);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list has no rows to click until it is measured and laid out.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler.getChildAt(position);
    }

    private void tapRow(int position) {
        row(position).performClick();
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void tapOnSecondRowPlaysItAndShowsPauseUntilStop() {
        tapRow(1);
        assertTrue(host.audioService().isPlaying());
        assertEquals("Song Two", host.audioService().getCurrentItem().title);
        assertEquals("Song Two", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // The second song's length is shown as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        click(R.id.stop);
        assertTrue(host.audioService().isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseShowsPlayAndBlinksTheTime() {
        tapRow(1);
        click(R.id.pause);
        assertTrue(host.audioService().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // While paused, the current time blinks, so its visibility must change within 600 ms of
        // playback time.
        host.playFor(600);
        assertTrue(time.getVisibility() != before);
        click(R.id.play);
        assertTrue(host.audioService().isPlaying());
        // Resuming leaves the time shown.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        tapRow(1);
        click(R.id.next);
        assertEquals("Song Three", host.audioService().getCurrentItem().title);
        assertTrue(host.audioService().isPlaying());
        click(R.id.prev);
        // Next goes from row 1 to row 2; two steps back land on row 0.
        click(R.id.prev);
        assertEquals("Song One", host.audioService().getCurrentItem().title);
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        tapRow(2);
        // Repeat is off by default, so the end of row 2 moves on to row 3.
        host.finishTrack();
        assertEquals("Remote Song", host.audioService().getCurrentItem().title);
        host.finishTrack();
        host.finishTrack();
        // Two more track ends pass row 4, the last row, and playback stops instead of wrapping.
        assertTrue(host.audioService().isStopped());

        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_all));
        tapRow(4);
        // With repeat set to all tracks, the end of the last row wraps to row 0.
        host.finishTrack();
        assertEquals("Song One", host.audioService().getCurrentItem().title);
        assertTrue(host.audioService().isPlaying());

        // The repeat indicator cycles from ALL_TRACKS to OFF and then to ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService().getRepeatMode());
        // With ONE_TRACK, the end of a track plays the same track again.
        host.finishTrack();
        assertEquals("Song One", host.audioService().getCurrentItem().title);
        assertTrue(host.audioService().isPlaying());
    }

    @Test
    public void shuffleStaysOnAfterTheActivityIsRecreated() {
        click(R.id.indicator_shuffle);
        host.controller().recreate();
        host.settle();
        // recreate() replaces the activity, so the old reference would point at the destroyed
        // instance.
        activity = host.activity();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        tapRow(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService().getShuffleMode());
    }

    @Test
    public void seekBarMovesTheServicePosition() {
        tapRow(1);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. 1500 ms is shown as
        // 0:01 in whole seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertEquals(1500, host.audioService().getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        tapRow(1);
        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the listening_to string filled with the current title.
        assertEquals(activity.getString(R.string.listening_to, "Song Two"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void rowMenu(int group, int position) {
        // The group picks the action and the item id carries the row.
        activity.onContextItemSelected(new MenuBuilder(activity).add(group, position, 0, "row"));
        host.settle();
    }

    @Test
    public void rowMenuPausesStopsAndRestartsTheCurrentTrack() {
        tapRow(0);
        host.playFor(1000);
        // Group 18 restarts the track, so after 1000 ms of play the position drops back below
        // 1000; group 16 pauses, group 17 stops, and group 14 plays the given row.
        rowMenu(18, 0);
        assertTrue(host.audioService().getCurrentPosition() < 1000);
        rowMenu(16, 0);
        assertTrue(host.audioService().isPaused());
        rowMenu(17, 0);
        assertTrue(host.audioService().isStopped());
        rowMenu(14, 2);
        assertEquals("Song Three", host.audioService().getCurrentItem().title);
    }

    private java.util.Set<Integer> rowMenuGroups(int position) {
        com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        java.util.Set<Integer> groups = new java.util.TreeSet<>();
        for (int i = 0; i < menu.size(); i++) {
            // Every item in a row's menu carries that row's position as its item id.
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void rowMenuOffersTheActionsThatFitTheRow() {
        tapRow(0);
        // Groups 1, 2, 3, 4 and 6 appear on every row. The playing row adds 16, 17 and 18, and
        // other rows add 14. Row 3 also offers 11 and 12, while row 4 does not.
        assertEquals(new java.util.TreeSet<>(Arrays.asList(1, 2, 3, 4, 6, 16, 17, 18)), rowMenuGroups(0));
        assertEquals(new java.util.TreeSet<>(Arrays.asList(1, 2, 3, 4, 6, 14)), rowMenuGroups(1));
        assertEquals(new java.util.TreeSet<>(Arrays.asList(1, 2, 3, 4, 6, 11, 12, 14)), rowMenuGroups(3));
        assertEquals(new java.util.TreeSet<>(Arrays.asList(1, 2, 3, 4, 6, 14)), rowMenuGroups(4));
        click(R.id.pause);
        // Once paused, the current row offers 15 and 18 instead of 16, 17 and 18.
        assertEquals(new java.util.TreeSet<>(Arrays.asList(1, 2, 3, 4, 6, 15, 18)), rowMenuGroups(0));
    }

    @Test
    public void autoPlayTrackOfTheLaunchingIntentStartsThatTrack() {
        host.stop();
        // A fresh host, so that the first launch carries an intent asking for track 2 to play.
        host = newHost();
        activity = host.launch(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), Audio621792.class).putExtra("AutoPlayTrack", 2));
        assertTrue(host.audioService().isPlaying());
        assertEquals("Song Three", host.audioService().getCurrentItem().title);
    }

    /**
     * Wraps the IOException that start() can throw, so that callers need no throws clause.
     */
    private static AndroidHost newHost() {
        try {
            return AndroidHost.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
