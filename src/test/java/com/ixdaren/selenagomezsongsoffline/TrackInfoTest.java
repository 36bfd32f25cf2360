/*
 * Exercises the track info context item across asset, remote and live tracks. Choosing it shows a
 * progress dialog while a background lookup runs, then an info dialog with the title, description
 * and, for the live stream, the stream figures from the song host's status page. Tests change the
 * song host's title, listener limit and failure flag, or hold its status page by locking it. They
 * also recreate the activity mid-flow to check that the dialog, a lookup in progress and a failed
 * lookup all carry over.
 */
package com.ixdaren.selenagomezsongsoffline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.TextView;

import com.ixdaren.selenagomezsongsoffline.host.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Track info (context group 6): progress dialog 3, then info dialog 2.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Dialog texts join their lines with the platform separator, so expected strings must use it
     * too.
     */
    private static final String NL = System.getProperty("line.separator");
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = AndroidHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Group 6 is track info and row is the track position. It does not settle, so a test can
     * inspect the progress dialog or the task before the lookup ends.
     */
    private void trackInfo(int row) {
        host.activity().onContextItemSelected(new MenuBuilder(host.activity()).add(6, row, 0, "x"));
    }

    private static String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static boolean shown(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The expected stream section of the info dialog, one figure per line.
     */
    private static String stream(int current, int unique, int peak, int max) {
        return "Stream is online" + NL + "Listeners: " + current + " current, " + unique + " unique" + NL + "Peak listeners: " + peak
                + NL + "Max listeners: " + max + NL + "Bitrate: 64 kbps";  // live.wav: 8000 bytes a second
    }

    /** Presses OK on the info dialog. */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Artist, album and year headings stay hidden for all these tracks. The stream heading is
     * shown only when a stream text is expected.
     */
    private static void assertInfo(String title, String shoutcast, String description) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());
        assertEquals(title, text(R.id.title_text));
        assertFalse(shown(R.id.artist_heading) || shown(R.id.album_heading) || shown(R.id.year_heading));
        assertEquals(shoutcast != null, shown(R.id.shoutcast_heading));
        if (shoutcast != null)
            assertEquals(shoutcast, text(R.id.shoutcast_text));
        assertEquals(description, text(R.id.description_text));
    }

    @Test
    public void assetAndRemoteSongShowTitleAndDescription() {
        host.launch(null);
        trackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Settling ends the lookup, which closes the progress dialog and leaves the info dialog as
        // the latest one.
        host.settle();
        assertFalse(progress.isShowing());
        assertInfo("Song One", null, "A low tone");

        // Closing the first info dialog makes sure the next assert reads the dialog for track 3.
        ok();
        trackInfo(3);
        host.settle();
        assertInfo("Remote Song", null, "A tone served over HTTP");
    }

    @Test
    public void liveStreamShowsSongTitleAndStreamFigures() throws Exception {
        // Each read closes before the next opens, which is why the expected figures show 0
        // current, 2 unique and a peak of 1.
        for (int i = 0; i < 2; i++)  // two listeners before, one at a time
            try (InputStream in = new URL(host.songHost().url("/live")).openStream()) {
                in.readAllBytes();
            }
        // The song title is added to the dialog title after two line separators.
        host.songHost().songTitle = "Now Playing";
        host.songHost().maxListeners = 40;
        host.launch(null);
        trackInfo(4);
        host.settle();
        assertInfo("Live Stream" + NL + NL + "Now Playing", stream(0, 2, 1, 40), "A live tone stream");
    }

    @Test
    public void failedStreamIsRememberedAcrossRecreateAndShownWithoutLookup() {
        // A failed status page leaves the dialog with no stream section and no song title.
        host.songHost().statusPageFailing = true;
        host.launch(null);
        trackInfo(4);
        host.settle();
        assertInfo("Live Stream", null, "A live tone stream");
        ok();

        host.controller().recreate();
        host.settle();
        host.songHost().statusPageFailing = false;
        trackInfo(4);
        // Right after the recreate, choosing the item starts no lookup even though the page now
        // works, so the failure is kept.
        assertNull(host.activity().trackInfoTask);
        host.settle();
        assertInfo("Live Stream", null, "A live tone stream");
    }

    @Test
    public void openDialogSurvivesRecreate() {
        host.songHost().songTitle = "Now Playing";
        host.launch(null);
        trackInfo(4);
        host.settle();
        // The stream text is captured before the recreate so the new activity's dialog can be
        // compared with it.
        String shoutcast = text(R.id.shoutcast_text);
        Dialog before = ShadowDialog.getLatestDialog();

        host.controller().recreate();
        host.settle();
        assertFalse(before.isShowing());
        assertInfo("Live Stream" + NL + NL + "Now Playing", shoutcast, "A live tone stream");
    }

    @Test
    public void lookupInProgressSurvivesRecreateAndCancelStopsIt() {
        host.launch(null);
        // While this lock is held, the status page does not answer, so the lookup stays pending
        // through the recreate and the short settle.
        synchronized (host.songHost()) {  // holds the status page until released
            trackInfo(4);
            host.controller().recreate();
            host.settle(500);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        }
        host.settle();
        // Once released, the carried-over lookup completes on the new activity with the song
        // host's own values: "Live Song" and limit 32.
        assertInfo("Live Stream" + NL + NL + "Live Song", stream(0, 0, 0, 32), "A live tone stream");
        ok();

        synchronized (host.songHost()) {
            trackInfo(4);
            // Cancelling the progress dialog clears the task at once, while the status page is
            // still held.
            ShadowDialog.getLatestDialog().cancel();
            host.settle(500);
            assertNull(host.activity().trackInfoTask);
        }
        host.settle();
        // After release no info dialog follows: the latest dialog is still the cancelled, hidden
        // progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
