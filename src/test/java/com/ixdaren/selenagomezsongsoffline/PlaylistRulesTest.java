/*
 * Checks Playlist's navigation rules on a four-track list built by the playlist helper. Each test
 * sets the current index, then compares what next, previous and getCurrentIndex return under each
 * shuffle mode, repeat mode and advance mode.
 */
package com.ixdaren.selenagomezsongsoffline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The navigation rules AudioService's next, previous and track end rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Builds a four-track list with id "list" and the given modes, passing the same four names as
     * the first three track arrays.
     */
    private static Playlist playlist(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = "list";
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        String[] files = { "a.wav", "b.wav", "c.wav", "d.wav" };
        builder.setTracks(files, files, files, new String[] { "audio", "audio", "audio", "audio" });
        return builder.build();
    }

    @Test
    public void automaticStepFollowsRepeatAndManualStepWraps() {
        Playlist list = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        list.setCurrentIndex(3);
        // At the last index with repeat OFF, an automatic step ends playback with -1 and, as the
        // next assert shows, leaves the current index at 3.
        assertEquals(-1, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(3, list.getCurrentIndex());
        // A manual step ignores repeat OFF and wraps from 3 to 0; previous then wraps from 0 back
        // to 3.
        assertEquals(0, list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(3, list.previous());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, list.next(Playlist.AdvanceMode.AUTOMATIC));
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes an automatic step return the current index 0 again, while a manual step
        // still moves on to 1.
        assertEquals(0, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, list.next(Playlist.AdvanceMode.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceInItsOrder() {
        Playlist list = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        // The shuffle order is copied and checked to hold each of 0 to 3 exactly once.
        List<Integer> order = new ArrayList<>(list.shuffleOrder);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(order));
        list.setCurrentIndex(order.get(0));
        for (int i = 1; i < order.size(); i++)
            assertEquals((int) order.get(i), list.next(Playlist.AdvanceMode.AUTOMATIC));
        // After the last shuffled entry, repeat OFF ends the list with -1 instead of starting a
        // new round.
        assertEquals(-1, list.next(Playlist.AdvanceMode.AUTOMATIC));
    }

    @Test
    public void indicesOutsideTheListAreNoTrack() {
        Playlist list = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Index 4 is one past the end of the four tracks, so it reads back as -1, which is neither
        // current nor an item.
        list.setCurrentIndex(4);
        assertEquals(-1, list.getCurrentIndex());
        assertFalse(list.isCurrent(-1));
        assertEquals(null, list.getItem(-1));
        // Sameness ignores shuffle and repeat modes: a list with the same id and tracks but other
        // modes still counts as the same.
        assertTrue(list.isSameAs(playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS)));
    }
}
