package com.ixdaren.selenagomezsongsoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a single MediaPlayer. It is started with the PLAY, PAUSE,
 * STOP, PREV and NEXT actions and bound by the activity, and reports every change as a local
 * broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.ixdaren.selenagomezsongsoffline.audio.action.";
    private static final String BROADCAST_PREFIX = "com.ixdaren.selenagomezsongsoffline.broadcast.";
    private static final String EXTRA_PREFIX = "com.ixdaren.selenagomezsongsoffline.extra.";

    /** The service instance between onCreate and onDestroy, for the playlist manager's callbacks. */
    private static volatile AudioService running;

    /** Where the next prepared track starts, when resume playback is set. */
    public int resumePosition;
    private boolean resumePlayback;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    /** The track loaded in the player; null when stopped. */
    private AudioItem currentItem;
    /** A PLAY request waiting for its playlist to be loaded. */
    private int pendingIndex = -1;
    private String pendingPlaylistId;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioCacheBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent == null) ? null : intent.getAction();
        if (getPlayAction().equals(action))
            onPlayRequest(intent);
        else if (getPauseAction().equals(action))
            pause();
        else if (getStopAction().equals(action)) {
            stop();
            stopSelf();
        } else if (getPrevAction().equals(action)) {
            if ((this.playlist != null) && (this.playlist.size() > 0))
                startTrack(this.playlist.previous());
        } else if (getNextAction().equals(action)) {
            if ((this.playlist != null) && (this.playlist.size() > 0))
                startTrack(this.playlist.next(Playlist.AdvanceMode.MANUAL));
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the playlist. When the request names another playlist, or there is
     * none, and it carries a load intent, the load is started and the request waits for it.
     */
    private void onPlayRequest(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        boolean otherPlaylist = (this.playlist == null) || ((playlistId != null) && !playlistId.equals(this.playlist.id));
        if (otherPlaylist && (loadIntent != null)) {
            this.pendingIndex = Math.max(index, 0);
            this.pendingPlaylistId = playlistId;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                this.pendingIndex = -1;
                this.pendingPlaylistId = null;
            }
            return;
        }
        play(index);
    }

    /**
     * Resumes or keeps the track already loaded at that index, else starts it. An invalid index
     * means the playlist's current track, or the first one to play.
     */
    private void play(int index) {
        if ((this.playlist == null) || (this.playlist.size() == 0))
            return;
        if (!this.playlist.isValidIndex(index))
            index = this.playlist.isValidIndex(this.playlist.getCurrentIndex()) ? this.playlist.getCurrentIndex() : this.playlist.next(Playlist.AdvanceMode.MANUAL);
        if ((this.player != null) && AudioItem.isSameTrack(this.currentItem, this.playlist.getItem(index))) {
            this.playlist.setCurrentIndex(index);
            if (this.state == State.Paused) {
                if (this.prepared) {
                    this.player.start();
                    setState(State.Playing);
                } else
                    setState(State.Preparing);
            }
            return;
        }
        startTrack(index);
    }

    /** Loads the track at index into a new player and prepares it; onPrepared starts it. */
    private void startTrack(int index) {
        AudioItem item = this.playlist.getItem(index);
        if (item == null)
            return;
        releasePlayer();
        this.playlist.setCurrentIndex(index);
        this.currentItem = item;
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        setState(State.Preparing);
        send(broadcast("TRACK_CHANGED"));
        send(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            setDataSource(item);
            this.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail("Unable to play " + getNowPlayingText());
        }
    }

    /**
     * Assets come from the playlist folder, a downloaded song from the audio cache, anything else
     * from its uri.
     */
    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            AssetFileDescriptor fd = getAssets().openFd(item.assetPath(this.playlist.folder));
            try {
                this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
            return;
        }
        String path = AudioCacheService.getDownloadedPath(item.uri);
        if ((path != null) && new File(path).exists()) {
            this.player.setDataSource(path);
            return;
        }
        this.player.setDataSource(item.uri);
    }

    private void pause() {
        if ((this.state == State.Playing) || (this.state == State.Preparing)) {
            if (this.prepared)
                this.player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        this.currentItem = null;
        if (this.state != State.Stopped)
            setState(State.Stopped);
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.prepared = false;
    }

    private void fail(String message) {
        stop();
        send(broadcast("ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.prepared = true;
        if (this.resumePlayback && (this.resumePosition > 0))
            mp.seekTo(this.resumePosition);
        this.resumePosition = 0;
        this.resumePlayback = false;
        // A pause during preparation leaves the track prepared but paused.
        if (this.state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    /** Follows the repeat and shuffle modes; the end of the list stops playback. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int next = (this.playlist == null) ? -1 : this.playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        if (next == -1)
            stop();
        else
            startTrack(next);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Unable to play " + getNowPlayingText() + " (" + what + ", " + extra + ")");
        return true;
    }

    private void setState(State newState) {
        this.state = newState;
        if (this.playlist != null)
            this.playlist.playerState = newState;
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        send(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Takes a loaded or expanded playlist on the main thread: it starts a waiting PLAY request
     * for that playlist, or replaces the same playlist held now, keeping the track it is on. A
     * playlist without tracks, such as the descriptor of an expanded one, which may come after
     * the expanded list itself, does neither: the request waits for a list to play.
     */
    private static void adopt(final Playlist loaded) {
        final AudioService service = running;
        if ((service == null) || (loaded == null))
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                service.onPlaylistReady(loaded);
            }
        });
    }

    private void onPlaylistReady(Playlist loaded) {
        if (loaded.size() == 0)
            return;
        if ((this.pendingIndex >= 0) && ((this.pendingPlaylistId == null) || this.pendingPlaylistId.equals(loaded.id))) {
            int index = this.pendingIndex;
            this.pendingIndex = -1;
            this.pendingPlaylistId = null;
            setPlaylist(loaded);
            play(index);
        } else if ((this.playlist != null) && (this.playlist != loaded) && this.playlist.isSameAs(loaded)) {
            for (int i = 0; i < loaded.size(); i++) {
                if (AudioItem.isSameTrack(this.currentItem, loaded.getItem(i))) {
                    loaded.setCurrentIndex(i);
                    break;
                }
            }
            setPlaylist(loaded);
        }
    }

    public static void onPlaylistLoaded(Playlist loaded) {
        adopt(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        adopt(expanded);
    }

    public State getState() {
        return this.state;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /** A null playlist is ignored. A different playlist that is replaced shows as stopped. */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == null)
            return;
        if ((this.playlist != null) && (this.playlist != newPlaylist) && !this.playlist.isSameAs(newPlaylist))
            this.playlist.playerState = State.Stopped;
        this.playlist = newPlaylist;
        newPlaylist.playerState = this.state;
    }

    /** When set, the next prepared track starts at resumePosition. */
    public void setResumePlayback(boolean resume) {
        this.resumePlayback = resume;
    }

    public int getCurrentPosition() {
        return isPrepared() ? this.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? this.player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return this.state == State.Playing;
    }

    public boolean isPaused() {
        return this.state == State.Paused;
    }

    public boolean isStopped() {
        return this.state == State.Stopped;
    }

    public boolean isPrepared() {
        return this.prepared && (this.player != null);
    }

    public boolean isStreaming() {
        return (this.currentItem != null) && this.currentItem.type.isLiveStream();
    }

    /**
     * "title (album, artist, year)" without the empty parts; the uri alone without a title; ""
     * with no track. The activity's share adds the uri of web items itself.
     */
    public String getNowPlayingText() {
        AudioItem item = this.currentItem;
        if (item == null)
            return "";
        if ((item.title == null) || (item.title.length() == 0))
            return (item.uri == null) ? "" : item.uri;
        StringBuilder extras = new StringBuilder();
        for (String part : new String[] { item.album, item.artist, item.year }) {
            if ((part != null) && (part.length() > 0))
                extras.append((extras.length() > 0) ? ", " : "").append(part);
        }
        return (extras.length() > 0) ? item.title + " (" + extras + ")" : item.title;
    }

    /** Moves the prepared track to ms and reports the new position. */
    public void seekTo(int ms) {
        if (isPrepared()) {
            this.player.seekTo(ms);
            send(broadcast("POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms));
        }
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (this.playlist == null) ? Playlist.RepeatMode.OFF : this.playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (this.playlist != null)
            this.playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (this.playlist == null) ? Playlist.ShuffleMode.SEQUENTIAL : this.playlist.shuffleMode;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }
}
