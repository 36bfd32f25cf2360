/*
 * Drives the cache service from the activity's row context menu for one row, with AndroidHost's
 * local song host serving the files, and checks the cache map, the files on disk, the download
 * notification and the player. A menu choice is simulated by a MenuBuilder item: its group picks
 * the action (12 download, 11 download and play, 13 cancel, 19 delete, 14 play) and its item id is
 * the row. host.settle() lets queued service work finish before each check. Several tests stop the
 * host and start a new one, sometimes after clearing the static registry, to see what a fresh
 * service reads back from audio_cache.dat.
 */
package com.ixdaren.selenagomezsongsoffline;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.ixdaren.selenagomezsongsoffline.host.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offline cache of the remote song (row 3) from the row menu: download, download and play,
 * cancel, delete; and the cache files, sync and error paths behind them.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
    /**
     * Passed as the item id of every simulated row menu choice, which the activity reads as the
     * list position.
     */
    private static final int ROW = 3;
    private AndroidHost host;
    private Audio621792 activity;
    private String uri;
    /**
     * Counted by the adapter observer that the sync test registers; restart() reports how much it
     * grew.
     */
    private int redraws;

    @Before
    public void setUp() throws Exception {
        // the registry is static: no map of an earlier test may be found
        AudioCacheService.registerCache("audio_cache.dat", null);
        ShadowEnvironment.setExternalStorageState("mounted");
        host = AndroidHost.start();
        // The cache item under test is keyed by this URI, which the local song host serves.
        uri = host.songHost().url("/remote_song.wav");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void launch() {
        activity = host.launch(null);
    }

    private void select(int group) {
        activity.onContextItemSelected(new MenuBuilder(activity).add(group, ROW, 0, "x"));
    }

    /** Leaves the activity and comes back to it; returns how often the rows were redrawn. */
    private int restart() {
        int before = redraws;
        // Runs the activity through pause, stop, restart and resume without recreating it; settle
        // then drains the work this sets off.
        host.controller().pause().stop().restart().resume();
        host.settle();
        return redraws - before;
    }

    private CacheItem item() {
        return host.cacheService().item(uri);
    }

    @Test
    public void downloadStoresFileAndSavesMapThatANewServiceReadsBack() throws Exception {
        launch();
        select(12);
        host.settle();
        CacheItem item = item();
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        File file = new File(item.fileName);
        // The finished file lies directly in the service's cache directory, and its length must
        // match the served song.
        assertEquals(new File(host.cacheService().getCachePath()), file.getParentFile());
        assertEquals(24044, file.length());
        // The map is saved in app-private storage under audio_cache.dat.
        assertTrue(activity.getFileStreamPath("audio_cache.dat").isFile());

        // the app starts again: a new cache service reads the saved map back
        host.controller().pause().stop().destroy();
        // Stopping the host and clearing the static registry entry makes the next service read the
        // map from disk instead of reusing the one in memory.
        host.stop();
        AudioCacheService.registerCache("audio_cache.dat", null);
        host = AndroidHost.start();
        launch();
        assertTrue(item().downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item().status);
        assertEquals(file.getPath(), item().fileName);
    }

    /**
     * Downloads the song, leaves the app, deletes the file and opens the app again: in a new
     * process (the map reloads from its file) or in the same one (the map stays registered).
     * The song is then not downloaded and its row menu offers the download again.
     */
    private void reopenWithTheDownloadDeleted(boolean newProcess) throws Exception {
        launch();
        select(12);
        host.settle();
        File file = new File(item().fileName);
        host.stop();
        // When newProcess is false, the registered map survives the stop, so the second service
        // starts with it still in memory.
        if (newProcess)
            AudioCacheService.registerCache("audio_cache.dat", null);
        // Must succeed; otherwise the checks below would see a file that was never removed.
        assertTrue(file.delete());
        host = AndroidHost.start();
        launch();
        // In both cases the service must notice the missing file and mark the item not downloaded.
        assertFalse(item().downloaded);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the row's real context menu. Its group ids show which actions are offered:
        // download (12) and download and play (11) must be back, and delete (19) gone.
        recycler.getChildAt(ROW).createContextMenu(menu);
        Set<Integer> groups = new TreeSet<>();
        for (int i = 0; i < menu.size(); i++)
            groups.add(menu.getItem(i).getGroupId());
        assertTrue(groups.containsAll(Arrays.asList(11, 12)));
        assertFalse(groups.contains(19));
    }

    @Test
    public void coldStartWithTheFileDeletedMeanwhileOffersDownloadAgain() throws Exception {
        reopenWithTheDownloadDeleted(true);
        // the app is closed: the saved map keeps the song not downloaded
        host.stop();
        host.settle();
        // After shutdown, the map file on disk must also record the song as not downloaded, so a
        // later cold start will not mark it downloaded again.
        assertFalse(AudioCacheMap.read(activity.getFileStreamPath("audio_cache.dat")).item(uri).downloaded);
    }

    @Test
    public void reopenWithTheMapStillInMemoryAndTheFileDeletedOffersDownloadAgain() throws Exception {
        reopenWithTheDownloadDeleted(false);
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        launch();
        // the manager's call with the trackless descriptor, landing after the expanded list
        Playlist.Builder descriptor = new Playlist.Builder(activity);
        descriptor.id = "Audio621792/playlist_0";
        // The descriptor has the activity's playlist id but no tracks. The checks below only pass
        // if the service keeps the tracks it already has, since row 3 must still be there.
        AudioService.onPlaylistExpanded(descriptor.build());
        host.settle();
        select(11);
        host.settle();
        assertTrue(host.audioService().isPlaying());
        assertEquals(ROW, host.audioService().getPlaylist().getCurrentIndex());
        // The player is given the cached file's path, not the remote URI.
        assertEquals(DataSource.toDataSource(item().fileName), shadowOf(host.player()).getDataSource());
    }

    @Test
    public void downloadAndPlayLoadsThePlaylistForAServiceWithoutIt() {
        launch();
        Playlist.Builder other = new Playlist.Builder(activity);
        other.id = "other";
        // The service now holds an unrelated playlist, so download and play must put the
        // activity's list in before playing the row.
        host.audioService().setPlaylist(other.build());
        select(11);
        host.settle();
        assertTrue(host.audioService().isPlaying());
        assertEquals(uri, host.audioService().getCurrentItem().uri);
        assertEquals(DataSource.toDataSource(item().fileName), shadowOf(host.player()).getDataSource());
    }

    @Test
    public void cancelDuringDownloadEndsCancelledWithoutFile() {
        launch();
        // The test relies on the download still running after the polling loop, and it sets this
        // flag on the song host for that.
        host.songHost().slowDownloads = true;
        select(12);
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        Notification progress = null;
        // Polls up to 50 times, settling 100 ms each time (at most 5 s), until the download
        // notification shows nonzero progress; a notification at 0 counts as not yet started.
        for (int i = 0; (i < 50) && (progress == null); i++) {
            host.settle(100);
            progress = shadowOf(nm).getNotification(R.id.audio_download_notification);
            if ((progress != null) && (progress.extras.getInt(Notification.EXTRA_PROGRESS) == 0))
                progress = null;
        }
        assertNotNull("no progress notification", progress);
        // The progress maximum equals the song's byte length.
        assertEquals(24044, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.Status.DOWNLOADING, item().status);
        select(13);
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, item().status);
        assertFalse(item().downloaded);
        assertFalse(new File(item().fileName).exists());
        // A cancelled download also removes its progress notification.
        assertEquals(null, shadowOf(nm).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelOfAQueuedDownloadEndsCancelled() {
        launch();
        select(12);
        // The cancel comes before any settle lets the queued download start, and it must still end
        // in CANCELLED with no file.
        select(13);
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, item().status);
        assertFalse(new File(item().fileName).exists());
    }

    @Test
    public void deleteRemovesFileAndResetsItem() {
        launch();
        select(12);
        host.settle();
        File file = new File(item().fileName);
        assertTrue(file.exists());
        select(19);
        host.settle();
        assertFalse(file.exists());
        assertFalse(item().downloaded);
        assertEquals(CacheItem.Status.READY, item().status);
    }

    @Test
    public void htmlAnswerEndsInErrorAndKeepsNoFile() {
        launch();
        String page = host.songHost().url("/page.html");
        // The call returns true because the download is queued. The host answers with an HTML
        // page, which must end in ERROR with neither the final file nor its ".part" file left
        // behind.
        assertTrue(host.cacheService().downloadItem(page));
        host.settle();
        assertEquals(CacheItem.Status.ERROR, host.cacheService().item(page).status);
        File file = new File(host.cacheService().getFilePath(page));
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    @Test
    public void withoutNetworkNothingIsQueued() {
        launch();
        // With no active network the download is not queued at all: the map has no item and no
        // file is written.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        select(12);
        host.settle();
        assertFalse(host.cacheService().hasItem(uri));
        assertFalse(new File(host.cacheService().getCachePath(), "remote_song.wav").exists());
    }

    @Test
    public void activityCacheFileIsMergedOnceAndDeleted() throws Exception {
        // A second cache file named after the activity; on launch its entries are merged into the
        // service map and the file is deleted.
        File own = RuntimeEnvironment.getApplication().getFileStreamPath("Audio621792_cache.dat");
        File song = new File(host.cacheService().getCachePath(), "remote_song.wav");
        song.getParentFile().mkdirs();
        // A one-byte file is enough, because the merge only needs the recorded path to exist.
        Files.write(song.toPath(), new byte[] { 1 });
        AudioCacheMap map = new AudioCacheMap(16, null);
        map.setFilePath(uri, song.getPath());
        map.setFlag(uri, true);
        map.setProgress(uri, CacheItem.Status.DOWNLOADED);
        map.write(own);
        launch();
        assertFalse(own.exists());
        assertTrue(item().downloaded);
        assertEquals(song.getPath(), item().fileName);

        // a file written again later is not merged a second time
        map.write(own);
        // Writing the file again and restarting leaves it in place, so the merge runs only once.
        restart();
        assertTrue(own.exists());
    }

    @Test
    public void downloadFinishedForAnotherCacheFileIsRecordedInIt() throws Exception {
        launch();
        select(12);
        // the service switches to another cache file before the download runs
        host.cacheService().openCache("other_cache.dat", false);
        host.settle();
        AudioCacheMap saved = AudioCacheMap.read(activity.getFileStreamPath("audio_cache.dat"));
        assertTrue(saved.item(uri).downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uri));
        assertTrue(new File(saved.getFilePath(uri)).isFile());
    }

    @Test
    public void loadFinishedAfterTheCacheFileChangedDoesNotBlockTheNextLoadOfItsFile() throws Exception {
        launch();
        File other = activity.getFileStreamPath("other_cache.dat");
        AudioCacheMap map = new AudioCacheMap(16, null);
        map.write(other);
        // its load finishes while audio_cache.dat is still current, and is dropped
        activity.startService(new Intent("com.ixdaren.selenagomezsongsoffline.AudioCache.action.LOAD_CACHE", null, activity, AudioCacheService.class).putExtra("com.ixdaren.selenagomezsongsoffline.extra.FILENAME", "other_cache.dat"));
        host.settle();
        host.cacheService().openCache("other_cache.dat", false);
        map.setProgress("elsewhere.wav", CacheItem.Status.ERROR);
        map.write(other);
        // A LOAD with no FILENAME extra. The check expects it to read the now-current
        // other_cache.dat, including the entry written after the dropped load.
        activity.startService(new Intent("com.ixdaren.selenagomezsongsoffline.AudioCache.action.LOAD_CACHE", null, activity, AudioCacheService.class));
        host.settle();
        assertEquals(CacheItem.Status.ERROR, host.cacheService().item("elsewhere.wav").status);
    }

    @Test
    public void syncPutsStatusesRightAgainstFilesAndPlayerAndRedraws() {
        launch();
        ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redraws++;
            }
        });
        select(12);
        host.settle();
        // The first restart has nothing to put right; its redraw count is the baseline.
        int nothingToPutRight = restart();
        new File(item().fileName).delete();
        // Group 14 on row 0 starts that row playing, so the sync has a playing item to mark.
        activity.onContextItemSelected(new MenuBuilder(activity).add(14, 0, 0, "x"));
        host.settle();
        // one redraw from each sync: on the bind and on the loaded playlist
        assertEquals(nothingToPutRight + 2, restart());
        assertFalse(item().downloaded);
        // The sync marks the player's current item as PLAYING in the cache map.
        assertEquals(CacheItem.Status.PLAYING, host.cacheService().item(host.audioService().getCurrentItem().uri).status);
    }
}
