/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts whose actions start with
 * getActionPrefix(). Every status change goes through setStatus, which keeps the status in a field
 * and also writes it to private SharedPreferences. Other components can then read it through
 * readStatus and the isLoading, isExpanding and isSaving helpers. The working list lives in the
 * static currentPlaylist. LOAD, EXPAND and setCurrentPlaylist fill it, and EXPAND and SAVE read
 * it. CANCEL is acted on in onStartCommand on the main thread, so it takes effect without waiting
 * behind queued intents.
 */
package com.ixdaren.selenagomezsongsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio621792_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread. Only the constructor resets it, so after a CANCEL every later LOAD or
     * EXPAND handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it
     * through setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load or save, and read from the main thread by CANCEL and onDestroy to
     * mark the running work as cancelled.
     */
    private volatile Playlist.Store playlistLoader;
    private volatile Playlist.Expander playlistExpander;

    /**
     * Returns null when the file is missing, unreadable, failed, cancelled or too old. maxAge
     * is in milliseconds, and 0 or less turns off the age check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist ret = null;

        playlistLoader = new Playlist.Store();

        if (playlistLoader != null) {
            try {
                // now is taken before load runs, and the age is measured against the timestamp the
                // store holds afterwards.
                final long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // A failed or cancelled store returns null without a status change here, so the
                // status stays at whatever the caller set, LOADING for a LOAD intent.
                if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.Store.State.FAILED) {
                    final long age = now - playlistLoader.timestamp;

                    // With maxAge 86400000 and a timestamp two hours before now, the age is
                    // 7200000, so the result is FRESH. A two-day-old store, or a timestamp later
                    // than now, is STALE and gives null.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        ret = new Playlist(playlistLoader, this, (byte) 0);

                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return ret;
    }

    private void savePlaylist(final Playlist list, final String filename) {
        boolean error = false;

        // A null list, null filename or empty filename ends in ERROR_SAVING and an error broadcast
        // carrying that filename, which may be null.
        if (list == null || filename == null || "".equals(filename)) {
            error = true;
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // The new store replaces playlistLoader, so a CANCEL during the save reaches it, while
            // onDestroy leaves it alone as long as the status is SAVING.
            playlistLoader = new Playlist.Store(list);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    // Sent only after save returns without throwing.
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();

                    error = true;
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.ixdaren.selenagomezsongsoffline.Audio621792.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit blocks until the preferences are written, so any reader sees the new
                // status once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Every status change is stored both in the field, for broadcasts and onDestroy, and in
     * preferences, for the static readers.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        saveStatus("STATUS", status);
    }

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ixdaren.selenagomezsongsoffline.Audio621792.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                // A missing key gives UNKNOWN; any stored value is a constant name written by
                // saveStatus.
                ret = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return ret;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        // Counts EXPANDING as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        // Counts EXPANDING as saving too, so isLoading and isSaving are both true during an
        // expand.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastError(final String filename, final String id) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so receivers can tell which operation failed and how.
        broadcastIntent.putExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.FILENAME", filename);
        }

        if (id != null) {
            broadcastIntent.putExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.PLAYLIST_ID", id);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * @return the actionPrefix
     */
    public static String getActionPrefix() {
        // Commands use prefix + "action.X" and result broadcasts use prefix + "broadcast.X";
        // onHandleIntent and onStartCommand compare actions against these strings.
        return "com.ixdaren.selenagomezsongsoffline.Audio621792" + ".PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist current) {
        currentPlaylist = current;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent ret = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio621792_PlaylistManager.class);

        ret.putExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns the age check off, whereas an intent without this extra falls back
        // to one day in onHandleIntent.
        ret.putExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return ret;
    }

    public Audio621792_PlaylistManager() {
        super("Audio621792_PlaylistManager");

        cancelled = false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L); // default 1 day

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename,  null);
                }
                else {
                    // loadPlaylist replaces playlistLoader, which the cancel check below inspects.
                    final Playlist loaded = loadPlaylist(filename, maxAgeMillis);

                    // An expander left from an earlier EXPAND in this same instance also counts as
                    // a cancellation here.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename,  null);
                    }
                    else {
                        if (loaded != null) {
                            // notify loaded
                            if (loaded != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist and AudioService are updated before the
                                // broadcast, so receivers that call getCurrentPlaylist see the new
                                // list; the status stays FRESH.
                                currentPlaylist = loaded;
                                AudioService.onPlaylistLoaded(loaded);
                                broadcastIntent.putExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.PLAYLIST_ID", loaded.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // The status extra gives the reason: NOT_FOUND, STALE, ERROR_LOADING,
                            // or LOADING when the store failed or was cancelled without an
                            // exception.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.FILENAME", filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static list, so a concurrent setCurrentPlaylist cannot change it
                // partway through the expand.
                final Playlist old = currentPlaylist;

                if (old != null) {
                    final String id = old.id;

                    Playlist expanded = null;

                    // Four parallel string-array resources are passed by id, each defaulting to 0.
                    final int filesResID = intent.getIntExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResID = intent.getIntExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a non-empty filename; a null filename with the
                    // flag set still reaches savePlaylist, which rejects it with ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, old.id);

                        expanded = null;
                    }
                    else if (old != null) {
                        final Resources res = this.getResources();

                        if (res != null) {
                            playlistExpander = new Playlist.Expander(old.id, old.name);

                            if (playlistExpander != null) {
                                final String[] fileNames = res.getStringArray(filesResID),
                                		titles = res.getStringArray(titlesResID),
                                		descriptions = res.getStringArray(descriptionsResID),
                                		types = res.getStringArray(typesResID);

                                // make copies
                                playlistExpander.source = old.source;
                                // Carries source, metadata, settings and nesting level over from
                                // the old list to the expanded one.
                                playlistExpander.metadata = old.metadata;
                                playlistExpander.settings = old.settings;
                                playlistExpander.nestingLevel = old.nestingLevel;

                                expanded = playlistExpander.addTracks(fileNames, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancelled expander takes priority over a built result, so a cancelled
                    // expansion never replaces currentPlaylist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, id);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the old list, before currentPlaylist is switched
                        // to the expanded one below.
                        AudioService.onPlaylistExpanded(old);

                        // notify expanded
                        if (expanded != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else if (!cancelled) {
                        // Skipped when the cancelled flag has already reported CANCELLED_EXPANDING
                        // above, so only one error goes out.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, id);
                    }
                }
                else {
                    // EXPAND needs a current playlist from LOAD or setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.FILENAME");

                // Saves whatever list is current; a null current list ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled; every broadcast helper relies on it being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the store being written, so it is left running rather
        // than marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.state == Playlist.Store.State.PENDING || playlistLoader.state == Playlist.Store.State.RUNNING) {
                    playlistLoader.state = Playlist.Store.State.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.state == Playlist.Expander.State.PENDING || playlistExpander.state == Playlist.Expander.State.RUNNING) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Runs on the main thread at once, so the worker thread sees the flag and the
                // cancelled store or expander while its current intent is still being handled.
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.Store.State.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any expander that is
                // still pending or running.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
