/*
 * Shows a list of audio tracks and controls a bound playback service, with a second bound service
 * caching track files for offline play. The playlist is built from string-array resources or, when
 * expandable, loaded or expanded by a playlist manager service that answers with local broadcasts;
 * the receiver then hands it to the player and the list adapter. onStart binds both services and
 * registers four receivers, and onStop saves the playlist and undoes all of that. Buttons and the
 * track context menu send intents to the services, while shuffle and repeat modes persist in
 * shared preferences.
 */
package com.ixdaren.selenagomezsongsoffline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio621792 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener,
        TrackListAdapter.OnTrackContextMenuListener
{
    /**
     * Index of this class's name within the activity_000_classes array, searched in onCreate with
     * the package prefix added; it stays -1 when the name is not listed. The share paths pass it
     * to ActivityTitles.getTitle for their fallback text.
     */
    int activityIndex = -1;

    /**
     * The track list and its layout manager; refreshAdapter scrolls the manager to the listIndex
     * that saveListScroll stored, so the list reopens at the first row that was fully visible.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item kept from the options menu while the playlist is expandable, else null. While
     * it is null, showRefreshAction cannot expand it and instead sets startProgressWhenReady for
     * onCreateOptionsMenu to act on.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh was asked to show progress before the menu existed; onCreateOptionsMenu
     * then expands the item late. hideRefreshAction clears it, and the bundle carries it across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist turns out to be expandable
     * and restored from the saved state.
     */
    private boolean needRefreshAction;
    private boolean retainingConfig;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One checker shared by every instance of this class, since the field is static;
     * isParentReachable asks it about this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Created on first use by showToast and reused, so each new message replaces the text of the
     * one already on screen instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Track info dialog fields: showTrackInfoDialog fills them, onPrepareDialog copies them into
     * the dialog's view, and onSaveInstanceState and onCreate carry them across recreation. A null
     * or empty field hides its heading, divider and text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Latest cache sync started by startCacheSync; onStop cancels it so its onPostExecute does not
     * redraw a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View inflated once for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved while the dialog shows and reapplied by a
     * posted scrollTo in onPrepareDialog; showTrackInfoDialog resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being looked up while progress dialog 3 shows. It is saved in the bundle,
     * so a recreated activity restarts the lookup in onPrepareDialog; showTrackInfoDialog clears
     * it once the result arrives.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup, one of the stream, asset or remote info tasks; cancelling dialog 3 or
     * destroying the activity cancels it and drops the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri checked by isDifferentFromLastHtml: a live stream whose uri equals it skips the network
     * lookup and shows empty metadata. It is volatile and is saved and restored with the instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment dialog 2 is requested until OK or cancel; onPrepareDialog fills the
     * view only while it is set, and onCreate uses it to pick a zero max age for the playlist
     * load.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist comes from the manager service rather than the resource arrays; it
     * drives saving in onStop, reloading in onRestart and the refresh action.
     */
    private boolean playlistExpandable;

    private static boolean defaultFlag = true;

    /**
     * Player service from playerConnection. Most callers check it for null, since it is null
     * before the first connection and again after onDestroy.
     */
    private AudioService audioService;
    /**
     * Created on the main thread with the activity, so runnables posted from lookup callbacks run
     * on the UI thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * serviceBound follows the connection callbacks; serviceStarted marks a bind already
     * requested, so onStart and playTrack do not bind twice. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Pending auto-play: autoPlayIndex comes from the launch intent's AutoPlayTrack extra, and
     * whichever of onServiceConnected or refreshAdapter first sees both a playlist and a service
     * consumes it and resets it to -1. autoPlayFirst asks for track 0 when no index is given.
     */
    private boolean autoPlayFirst;
    private int autoPlayIndex = -1;
    private int displayRotation = -1;

    /**
     * Receivers are created and registered with the local broadcast manager in onStart and
     * unregistered and nulled in onStop, so a null field means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cache service from cacheConnection; cacheServiceBound follows that connection, and onStop
     * clears it after unbinding.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi cacheLoadTask;
    private boolean cacheServiceBound;

    /**
     * A sound request held across the permission dialog, the system settings screen and the
     * permission result: request code 1, 2 or 3 and the row index, with -1 meaning none. Every
     * path that finishes or drops the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Looked up from the layout on first use and cached; updatePlayPauseButtons keeps exactly one
     * of them visible.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * Phase of the paused-time blink: the next tick shows the label when true and hides it when
     * false.
     */
    private boolean blinkVisible = false;
    /**
     * Title last given to setTrackTitle, even when no view showed it. Comparing it with the
     * no_track string tells a real title from the placeholder, and it is saved as StatusText.
     */
    private String currentTitle;
    /**
     * Colors from applyToolbarTheme: the accent tints active controls and enabled modes, the
     * inactive color tints shuffle and repeat when off.
     */
    private int toolbarColor;
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Player strip views, looked up lazily; onStop drops seekBar and trackTitleView so the next
     * use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Switches for the context menu entries and the share action; each is checked both when the
     * menu is built and when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * This screen's playlist. It may be a different object from the service's playlist, and
     * isSameAs decides whether the service is playing this list.
     */
    private Playlist playlist;

    /**
     * Runs when the player service binds: it shows the player strip, then reconciles this screen's
     * playlist with the service's and performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName paramComponentName,
                                             IBinder paramIBinder)
        {
            // The binder exposes the service through serviceRef; the null checks below cover a
            // null result.
            Audio621792.this.audioService = (AudioService)((AudioCacheBinder)paramIBinder).serviceRef.get();
            Audio621792.this.serviceBound = true;
            Audio621792.this.updatePlayerUi();

            // A paused player holding this playlist starts the blinking elapsed time at once, as a
            // Paused broadcast would.
            if ((Audio621792.this.audioService != null) && (Audio621792.this.isPlayingCurrentPlaylist()) && (Audio621792.this.audioService.getState() == AudioService.State.Paused))
                Audio621792.this.startBlinkingIfNeeded();

            if ((Audio621792.this.playlist != null) && (Audio621792.this.audioService != null)) {
                Playlist playerPlaylist = Audio621792.this.audioService.getPlaylist();
                // When the service has a non-empty playlist that isSameAs this one, the screen
                // adopts the service's object so both share index and order, and the resume
                // position is cleared; a different non-empty list is left playing. An empty or
                // missing service playlist is replaced by this one.
                if ((playerPlaylist != null) && (playerPlaylist.size() != 0)) {
                    if (Audio621792.this.playlist.isSameAs(playerPlaylist)) {
                        Audio621792.this.playlist = playerPlaylist;
                        Audio621792.this.audioService.resumePosition = 0;
                        Audio621792.this.audioService.setResumePlayback(false);
                        TrackListAdapter adapter = (TrackListAdapter)Audio621792.this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playerPlaylist);
                    }
                } else {
                    Audio621792.this.audioService.setPlaylist(Audio621792.this.playlist);
                    Audio621792.this.audioService.resumePosition = 0;
                    Audio621792.this.audioService.setResumePlayback(false);
                }
                // Auto-play happens here when the playlist already existed at bind time; an
                // explicit index wins over autoPlayFirst, and both are cleared so refreshAdapter
                // does not play again. Example: launched with AutoPlayTrack 3, playTrack(3) runs
                // and autoPlayIndex returns to -1.
                if (Audio621792.this.autoPlayIndex >= 0) {
                    Audio621792.this.playTrack(Audio621792.this.autoPlayIndex);
                    Audio621792.this.autoPlayIndex = -1;
                    Audio621792.this.autoPlayFirst = false;
                } else if (Audio621792.this.autoPlayFirst) {
                    Audio621792.this.playTrack(0);
                    Audio621792.this.autoPlayFirst = false;
                }
            }
            // Runs even without a playlist, reading the modes from preferences first.
            Audio621792.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramComponentName)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio621792.this.serviceBound = false;
        }
    };

    /**
     * Runs when the cache service binds: it makes audio_cache.dat the service's open cache, then
     * has AudioCacheLoader merge this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName paramComponentName,
                                             IBinder paramIBinder)
        {
            Audio621792.this.cacheService = (AudioCacheService)((AudioCacheBinder)paramIBinder).serviceRef.get();
            Audio621792.this.cacheServiceBound = true;
            AudioCacheService service = Audio621792.this.cacheService;
            if ("audio_cache.dat".length() > 0)
            {
                // Three cases: a map open under another non-empty name is registered and saved
                // before audio_cache.dat opens with false; a map with no name opens
                // audio_cache.dat with true; no map opens it with false. A map already open under
                // audio_cache.dat is kept.
                if (service.cacheMap != null)
                {
                    if (!"audio_cache.dat".equals(service.currentFileName))
                    {
                        if ((service.currentFileName == null) || (service.currentFileName.length() <= 0))
                        {
                            service.openCache("audio_cache.dat", true);
                        }
                        else
                        {
                            AudioCacheService.registerCache(service.currentFileName, service.cacheMap);
                            service.saveCache(service.currentFileName);
                            service.openCache("audio_cache.dat", false);
                        }
                    }
                }
                else
                    service.openCache("audio_cache.dat", false);
            }
            // The screen's file is merged and then deleted by the loader service, skipped when the
            // cache service has recorded it as not found or already has it open.
            if ("Audio621792_cache.dat".length() > 0 && !AudioCacheService.wasNotFound(service, "Audio621792_cache.dat") && !"Audio621792_cache.dat".equals(service.currentFileName))
            {
                Intent localIntent = new Intent(service, AudioCacheLoader.class);
                localIntent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.FILENAME", "Audio621792_cache.dat");
                localIntent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.MERGE_AND_DELETE", true);
                service.startService(localIntent);
            }
            // Puts the rows' cache statuses right now that the cache service is bound.
            Audio621792.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramComponentName)
        {
            // The next bind sets both fields again.
            Audio621792.this.cacheServiceBound = false;
            Audio621792.this.cacheLoadTask = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        // Each tick sets the label's visibility from blinkVisible and then flips it, so successive
        // ticks alternate hidden and shown; stopBlinking stops the timer and leaves the label
        // visible.
        @Override
        public final void run()
        {
            if (Audio621792.this.currentTimeView != null)
            {
                if (Audio621792.this.blinkVisible)
                    Audio621792.this.currentTimeView.setVisibility(View.VISIBLE);
                else
                    Audio621792.this.currentTimeView.setVisibility(View.INVISIBLE);
                Audio621792.this.blinkVisible = !Audio621792.this.blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time once, then reposts itself after 1000 ms only while the
     * service reports playing, so the loop ends by itself on pause or stop and updatePlayerUi
     * restarts it. It also ends once onStop drops the seek bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio621792.this.audioService != null)
            {
                if (Audio621792.this.seekBar == null)
                    return;
                int i = Audio621792.this.audioService.getCurrentPosition();
                // A position of -1 means no position: progress is set to -1 and the label shows
                // 0:00.
                if (i != -1)
                {
                    Audio621792.this.seekBar.setProgress(i);
                    Audio621792.this.setCurrentTime(TimeFormatter.format(i));
                }
                else
                {
                    Audio621792.this.seekBar.setProgress(i);
                    Audio621792.this.setCurrentTime("0:00");
                }
                if (Audio621792.this.audioService.isPlaying())
                    Audio621792.this.seekBar.postDelayed(Audio621792.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the listening_to text for a track: the title with its non-empty album, artist and
     * year in parentheses, then the uri for web items. With no title it uses the bare uri, and
     * with neither the format gets an empty string. Example: title T, no album, artist B, year Y
     * gives "T (B, Y)".
     */
    private String buildNowPlayingText(AudioItem paramAudioItem)
    {
        String str = "";
        if ((paramAudioItem != null) && (paramAudioItem.title != null) && (paramAudioItem.title.length() > 0))
        {
            str = paramAudioItem.title;
            String album = paramAudioItem.album;
            String artist = paramAudioItem.artist;
            String year = paramAudioItem.year;
            boolean albumExists = ((album != null) && (album.length() > 0));
            boolean artistExists = ((artist != null) && (artist.length() > 0));
            boolean yearExists = ((year != null) && (year.length() > 0));

            // Parts join with ", " in the order album, artist, year, and the parentheses appear
            // only when at least one is present; a title alone is returned unadorned.
            if ((albumExists) || (artistExists) || (yearExists))
            {
                str = str + " (";
                if (albumExists)
                {
                    str = str + album;
                    if (artistExists)
                        str = str + ", " + artist;
                    if (yearExists)
                        str = str + ", " + year;
                }
                else if (artistExists)
                {
                    str = str + artist;
                    if (yearExists)
                        str = str + ", " + year;
                }
                else if (yearExists)
                {
                    str = str + year;
                }
                str = str + ")";
            }
            // A web uri follows the title after a space, so a shared text carries the link.
            if (paramAudioItem.isWebUrl())
            {
                if (str.length() > 0)
                    str = str + " ";
                str = str + paramAudioItem.uri;
            }
        }
        else if ((paramAudioItem != null) && (paramAudioItem.uri != null) && (paramAudioItem.uri.length() > 0))
        {
            str = paramAudioItem.uri;
        }
        return getString(com.ixdaren.selenagomezsongsoffline.R.string.listening_to, new Object[] { str });
    }

    /**
     * requestCode is a request code of 1, 2 or 3 (ringtone, notification, alarm), and itemIndex is
     * the track index. Both are stored first, because the rationale dialog and
     * onRequestPermissionsResult finish the job later.
     */
    private void handlePermissionAndSetSound(int requestCode, int itemIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // Any result other than granted goes through the request path.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog shows only when the platform asks for it; its OK button
            // requests the permission with the stored pendingRequestCode, so
            // onRequestPermissionsResult sees the same code 1, 2 or 3.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(com.ixdaren.selenagomezsongsoffline.R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface paramDialogInterface, int which) {
                        // Any other button than the positive one, or cancelling the dialog,
                        // drops the pending request.
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            ActivityCompat.requestPermissions(Audio621792.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio621792.this.pendingRequestCode);
                            return;
                        }
                        Audio621792.this.pendingRequestCode = -1;
                        Audio621792.this.pendingItemIndex = -1;
                    }
                }
                        , new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio621792.this.pendingRequestCode = -1;
                        Audio621792.this.pendingItemIndex = -1;
                    }
                }
                );
                return;
            }
            // No rationale needed: request at once and leave the pending fields for
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        // Already granted: code 1 sets a ringtone, 2 a notification sound, 3 an alarm sound, and
        // any other code does nothing; the pending fields are cleared afterwards since no callback
        // will use them.
        switch (requestCode)
        {
            case 1:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load Audio621792_playlist.json, passing maxAge as
     * MAX_AGE_MILLISECS. onCreate passes 0 while track info is showing or being restored and
     * 86400000 ms, one day, otherwise; onRestart passes one day. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent localIntent = new Intent("com.ixdaren.selenagomezsongsoffline.Audio621792.PlaylistManager.action.LOAD", null, this, Audio621792_PlaylistManager.class);
        localIntent.putExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.FILENAME", "Audio621792_playlist.json");
        localIntent.putExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(localIntent);
    }

    /**
     * Called when a lookup finishes; the dialog work is posted to the main-thread handler, so
     * callers need not be on the UI thread. The lookup task and pending item are cleared first, so
     * a recreation after this point does not restart it.
     */
    private void showTrackInfoDialog(final AudioItem item, ShoutcastMetadata info)
    {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;

        if (handler != null) {

            handler.post(new Runnable()
            {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds it afresh.
                    Audio621792.this.removeDialog(3);

                    String shoutcast = "";
                    // Metadata other than the empty instance adds the stream's song title under
                    // the item title, separated by a blank line, and a status block of five lines:
                    // online or offline, current and unique listeners, peak, maximum and bitrate.
                    // Example: item "Radio" with song "Tune" gives "Radio", an empty line, then
                    // "Tune".
                    if ((info != null) && (info != ShoutcastMetadata.empty()))
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        Audio621792.this.trackTitle = (info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title);
                        shoutcast = Audio621792.this.getString(info.streamStatus != 0 ? com.ixdaren.selenagomezsongsoffline.R.string.metadata_status_online : com.ixdaren.selenagomezsongsoffline.R.string.metadata_status_offline);
                        shoutcast = shoutcast + lineSeparator + Audio621792.this.getString(com.ixdaren.selenagomezsongsoffline.R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) + lineSeparator + Audio621792.this.getString(com.ixdaren.selenagomezsongsoffline.R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }) + lineSeparator + Audio621792.this.getString(com.ixdaren.selenagomezsongsoffline.R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }) + lineSeparator + Audio621792.this.getString(com.ixdaren.selenagomezsongsoffline.R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) });
                    }
                    else
                    {
                        Audio621792.this.trackTitle = item.title;
                    }

                    Audio621792.this.trackShoutcast = shoutcast;

                    // Artist, album and year are emptied for every lookup, so their rows in the
                    // dialog stay hidden.
                    Audio621792.this.trackArtist = "";
                    Audio621792.this.trackAlbum = "";
                    Audio621792.this.trackYear = "";

                    Audio621792.this.trackDescription = item.description;

                    // Dialog 2 opens at the top; showingTrackInfo must be set before showDialog,
                    // because onPrepareDialog fills the view only while it is true.
                    Audio621792.this.trackInfoScrollY = 0;
                    Audio621792.this.showingTrackInfo = true;
                    Audio621792.this.showDialog(2);
                    Audio621792.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Bridges for the track info listeners in the Audio621792_* classes, each one step of
     * showTrackInfoDialog: show the info, drop the finished lookup, drop its pending item, reset
     * the dialog's scroll.
     */
    static void showTrackInfo(Audio621792 a, AudioItem item, ShoutcastMetadata info) {
        a.showTrackInfoDialog(item, info);
    }

    static void clearTrackInfoTask(Audio621792 a) {
        a.trackInfoTask = null;
    }

    static void clearPendingTrackItem(Audio621792 a) {
        a.pendingTrackItem = null;
    }

    static void resetTrackInfoScroll(Audio621792 a) {
        a.trackInfoScrollY = 0;
    }

    /**
     * Tints the shuffle indicator: SEQUENTIAL resets the icon and uses the inactive color, SHUFFLE
     * keeps the icon and uses the accent. Nothing happens when the layout has no indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(com.ixdaren.selenagomezsongsoffline.R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(com.ixdaren.selenagomezsongsoffline.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, which may be
     * the same object, reshuffling on SHUFFLE; then it updates the indicator, stores the mode
     * under PLAYLIST_MODE and shows the toast if one is given. The menu items pass null, so they
     * change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }
        Playlist playerPlaylist = null;
        if (this.audioService != null)
            playerPlaylist = this.audioService.getPlaylist();
        // For SHUFFLE the player copies this screen's order into a new list when the sizes match
        // or the player's list is empty, so both walk the tracks in the same order; otherwise it
        // reshuffles on its own. Example: 10 entries in the local order against 12 player items
        // gives an independent reshuffle.
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Reuse this activity's shuffle order when it fits the player's playlist.
                if ((this.playlist != null) && (this.playlist.shuffleOrder != null) && ((playerPlaylist.items == null) || (playerPlaylist.items.size() == 0) || (this.playlist.shuffleOrder.size() == playerPlaylist.items.size())))
                    playerPlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                else
                    playerPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // The stored name takes precedence over the playlist's mode in getShuffleMode, so this
        // write is what the next read returns.
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor editor = localSharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Repeat indicator: OFF shows the plain repeat icon in the inactive color, ONE_TRACK the
     * repeat-one icon in the accent, ALL_TRACKS the plain icon in the accent. Nothing happens
     * without the view.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(com.ixdaren.selenagomezsongsoffline.R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(com.ixdaren.selenagomezsongsoffline.R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(com.ixdaren.selenagomezsongsoffline.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, com.ixdaren.selenagomezsongsoffline.R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(com.ixdaren.selenagomezsongsoffline.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service first and then on this playlist, updates the indicator,
     * and stores the mode under REPEAT_MODE, which getRepeatMode reads before any playlist or
     * service value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor editor = localSharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * One click listener serves both OK and Cancel, so it must check which; dismissal by back or
     * an outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this activity's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showing = false;
        if ((playing) && (isPlayingCurrentPlaylist()))
            showing = true;
        // Each button is skipped when missing from the layout, so a missing button leaves the
        // other one still updated.
        if (this.playButton == null)
            this.playButton = ((ImageButton)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.play));
        if (this.playButton != null) {
            if (showing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null)
            this.pauseButton = ((ImageButton)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.pause));
        if (this.pauseButton != null)
            if (showing)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
                this.pauseButton.setVisibility(View.GONE);
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise it asks the
     * service for the file's local path and checks that the file exists. CacheSyncTask calls it
     * from its background thread.
     */
    private boolean cacheFileExists(String fileName) {
        return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(this.cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Each call starts a fresh sync and replaces the field, so onStop cancels only the latest one.
     * It runs when the cache service binds, when a cache map loads and when a playlist loads.
     */
    private void startCacheSync() {
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * True for a non-null uri other than lastBadHtml; a null uri counts as not different, so such
     * a stream shows empty metadata without a lookup.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        return (uri != null) && (!uri.equals(this.lastBadHtml));
    }

    /**
     * Stores the sound request, then offers to open the system screen for modifying system
     * settings for this package with request code 50; onActivityResult resumes the request if the
     * permission is then granted. Cancel or dismissal drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(com.ixdaren.selenagomezsongsoffline.R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface paramDialogInterface, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    localIntent.setData(Uri.parse("package:com.ixdaren.selenagomezsongsoffline"));
                    Audio621792.this.startActivityForResult(localIntent, 50);
                    return;
                }
                Audio621792.this.pendingRequestCode = -1;
                Audio621792.this.pendingItemIndex = -1;
            }
        }
                , new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio621792.this.pendingRequestCode = -1;
                Audio621792.this.pendingItemIndex = -1;
            }
        }
        );
    }

    // Hands the freshly loaded playlist to the audio service, keeping the track it is currently on.
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Needs both a service and a new playlist; otherwise the service is not touched.
        if ((this.audioService != null) && (newPlaylist != null))
        {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.prepareCompare();
                Playlist current = this.playlist;
                boolean samePlaylist = true;
                // samePlaylist is true when the local playlist is the service's object or matches
                // it in load mode, id, owner, folder, shuffle mode, source type, repeat mode,
                // modification time, items and shuffle order. A null local playlist counts as
                // different.
                if (current != oldPlaylist)
                {
                    if (current != null)
                    {
                        if (!Equality.equal(oldPlaylist.loadMode, current.loadMode) || !Equality.equal(oldPlaylist.id, current.id)
                                || !Equality.equal(oldPlaylist.ownerClassName, current.ownerClassName) || !Equality.equal(oldPlaylist.folder, current.folder)
                                || !Equality.equal(oldPlaylist.shuffleMode, current.shuffleMode) || !Equality.equal(oldPlaylist.sourceType, current.sourceType)
                                || !Equality.equal(oldPlaylist.repeatMode, current.repeatMode) || !Equality.equal(oldPlaylist.lastModified, current.lastModified)
                                || !Equality.equal(oldPlaylist.items, current.items) || !Equality.equal(oldPlaylist.shuffleOrder, current.shuffleOrder))
                            samePlaylist = false;
                    }
                    else
                    {
                        samePlaylist = false;
                    }
                }
                if (!samePlaylist)
                {
                    // A new list that is not isSameAs the service's list leaves the service alone
                    // and returns before setPlaylist.
                    if (!oldPlaylist.isSameAs(newPlaylist))
                        return;
                    // The old index is kept when its item is the track the service is on;
                    // otherwise the playing item is searched in the new list by equals, then by
                    // uri ignoring case. Example: playing "x.mp3", no equal item, new items
                    // "a.mp3" and "X.MP3" gives index 1.
                    int savedTrackIndex = oldPlaylist.getCurrentIndex();
                    if ((savedTrackIndex == -1) || (!AudioItem.isSameTrack(oldPlaylist.getItem(savedTrackIndex), this.audioService.getCurrentItem())))
                    {
                        AudioItem playingItem = this.audioService.getCurrentItem();
                        savedTrackIndex = -1;
                        if (playingItem != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++)
                                {
                                    if (playingItem.equals(newPlaylist.items.get(n)))
                                    {
                                        savedTrackIndex = n;
                                        break;
                                    }
                                }
                            }
                            if (savedTrackIndex == -1)
                            {
                                String uri = playingItem.uri;
                                if ((newPlaylist.items != null) && (uri != null))
                                {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++)
                                    {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri))
                                        {
                                            savedTrackIndex = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index still -1 or out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(savedTrackIndex))
                        newPlaylist.setCurrentIndex(savedTrackIndex);
                }
                // The player state is copied whether or not the lists matched, so rows drawn from
                // the new list show the service's state.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached when the service had no playlist, when the local list matched, or when the
            // new list isSameAs the old one; resumePosition is reset with it.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * An accent of -1 derives the accent from the primary text color of toolbar_theme. Any other
     * value is used as the accent as given. The player controls take the accent, while the shuffle
     * and repeat indicators start inactive until updateModeIndicators runs.
     */
    private void applyToolbarTheme(int accent)
    {
        if (accent == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, com.ixdaren.selenagomezsongsoffline.R.attr.toolbar_theme);
            if (themeId != 0)
                this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, themeId));
        }
        else
        {
            this.accentColor = accent;
        }
        // The inactive color starts as the accent and is then derived from the toolbar theme and
        // the accent when the theme attribute resolves; a theme id of 0 keeps the accent.
        this.inactiveColor = this.accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, com.ixdaren.selenagomezsongsoffline.R.attr.toolbar_theme);
        if (themeId != 0)
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapContext(this, themeId), this.accentColor);
        ImageView localImageView = (ImageView)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.play);
        if (localImageView != null) {
            localImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        localImageView = (ImageView)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.pause);
        if (localImageView != null) {
            localImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView localTextView = (TextView)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.track_title);
        if (localTextView != null) {
            localTextView.setTextColor(this.accentColor);
        }
        localTextView = (TextView)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.time_current);
        if (localTextView != null) {
            localTextView.setTextColor(this.accentColor);
        }
        localImageView = (ImageView)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.prev);
        if (localImageView != null) {
            localImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        localImageView = (ImageView)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.next);
        if (localImageView != null) {
            localImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        localImageView = (ImageView)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.indicator_shuffle);
        if (localImageView != null) {
            localImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        localImageView = (ImageView)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.indicator_repeat);
        if (localImageView != null) {
            localImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        localTextView = (TextView)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.time_total);
        if (localTextView != null)
            localTextView.setTextColor(this.accentColor);
    }

    /**
     * index is the track index and ringtoneType is the ringtone type (1, 2 or 4). The checks run
     * in order: storage mounted, playlist present, valid index, not a live stream, then a phone
     * radio for ringtones. Each failure shows a toast.
     */
    private void setAsSound(int index, int ringtoneType)
    {
        if (isExternalStorageMounted())
            if (this.playlist != null)
            {
                AudioItem localAudioItem = null;
                if (this.playlist.isValidIndex(index))
                    localAudioItem = this.playlist.getItem(index);
                if (localAudioItem != null) {
                    // A live stream is refused with a toast naming the sound type, before the
                    // phone check.
                    if (localAudioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(com.ixdaren.selenagomezsongsoffline.R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // canSetRingtone is false only on devices without a phone radio, and then only
                    // the ringtone type is refused; notification and alarm sounds still go
                    // through.
                    if ((!canSetRingtone()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, com.ixdaren.selenagomezsongsoffline.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService does the work with the item, the playlist folder and the
                    // type; its outcome comes back as a RINGTONE_SET or ERROR broadcast.
                    Intent localIntent = new Intent(this, SetRingtoneService.class);
                    localIntent.putExtra("com.ixdaren.selenagomezsongsoffline.SetRingtoneService.AUDIO_ITEM", localAudioItem);
                    localIntent.putExtra("com.ixdaren.selenagomezsongsoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    localIntent.putExtra("com.ixdaren.selenagomezsongsoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(localIntent);
                }
                else
                {
                    Toast.makeText(this, com.ixdaren.selenagomezsongsoffline.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
                Toast.makeText(this, com.ixdaren.selenagomezsongsoffline.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        else
            Toast.makeText(this, getString(com.ixdaren.selenagomezsongsoffline.R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = ((TextView)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.time_total));
        }
        if (this.totalTimeView != null)
            this.totalTimeView.setText(time);
    }

    /**
     * Sets the local current index, takes the item through the adapter, hands the whole playlist
     * to the service and starts its play action with TRACK_INDEX. Nothing happens without an
     * adapter item or a service. With the connection flag clear it also binds using the same
     * intent.
     */
    private void playTrack(int index)
    {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(index);
        TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
        AudioItem localAudioItem = null;
        if (adapter != null)
            localAudioItem = adapter.getItem(index);
        if ((localAudioItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setResumePlayback(false);
            // The action and class come from the bound service, so the intent goes to whichever
            // service class that instance is.
            Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            localIntent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.TRACK_INDEX", index);
            startService(localIntent);

            // Dropping the cached title view makes updatePlayerUi fetch the service's now-playing
            // text once the track is prepared.
            this.trackTitleView = null;
            // Unbound: the bind's connection callback updates the strip, so updatePlayerUi is
            // skipped here.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                bindService(localIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null)
            this.currentTimeView = ((TextView)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.time_current));
        if (this.currentTimeView != null)
            this.currentTimeView.setText(time);
    }

    /**
     * Returns "audio_event", the lowercased activity type followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their localized names; any other value throws
     * IllegalArgumentException, and every caller passes one of TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        int i;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                i = com.ixdaren.selenagomezsongsoffline.R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                i = com.ixdaren.selenagomezsongsoffline.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                i = com.ixdaren.selenagomezsongsoffline.R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(i);
    }

    /**
     * currentTitle is recorded even when the view is not found, so later checks and the saved
     * state still see it.
     */
    private void setTrackTitle(String title) {
        this.currentTitle = title;
        if (this.trackTitleView == null)
            this.trackTitleView = ((TextView)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.track_title));
        if (this.trackTitleView != null)
            this.trackTitleView.setText(title);
    }

    /**
     * Registers a bare playlist with the manager's static slot: id, AUTOMATIC load mode, the
     * current modes and this class as owner. Then it asks the manager to expand it from the four
     * track string arrays and save the result to the JSON file. The refresh progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent localIntent = new Intent("com.ixdaren.selenagomezsongsoffline.Audio621792.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio621792_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio621792/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio621792_PlaylistManager.setCurrentPlaylist(builder.build());
        localIntent.putExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.FILES_RES_ID", com.ixdaren.selenagomezsongsoffline.R.array.Audio621792_track_files);
        localIntent.putExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.TITLES_RES_ID", com.ixdaren.selenagomezsongsoffline.R.array.Audio621792_track_titles);
        localIntent.putExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.ixdaren.selenagomezsongsoffline.R.array.Audio621792_track_descriptions);
        localIntent.putExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.ixdaren.selenagomezsongsoffline.R.array.Audio621792_track_types);
        localIntent.putExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.FILENAME", "Audio621792_playlist.json");
        localIntent.putExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, with this activity as context, selection listener and
     * context-menu listener, and later only swaps its playlist; then it restores the saved scroll.
     * Nothing happens without the list view.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null)
            return;
        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListScroll();

        // Pending auto-play runs only when the player is stopped, or paused on a different
        // playlist, so a track already playing or paused on this list is not restarted;
        // autoPlayIndex is cleared either way.
        if ((this.playlist != null) && (this.audioService != null))
        {
            boolean playerActive;

            if (this.autoPlayIndex >= 0) {
                playerActive = this.playlist.isSameAs(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!playerActive)))
                    playTrack(this.autoPlayIndex);
                this.autoPlayIndex = -1;
            }
            else
            {
                // Without an index or autoPlayFirst, the flags stay as they are and the method
                // ends.
                if (!this.autoPlayFirst) {
                    return;
                }
                playerActive = this.playlist.isSameAs(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!playerActive)))
                    playTrack(0);
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Fixed-name preferences holding PLAYLIST_MODE and REPEAT_MODE. The list scroll lives instead
     * in this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs(){
        return getSharedPreferences("com.ixdaren.selenagomezsongsoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order: the stored value, then this playlist's mode, the service's, and OFF. The stored read
     * already defaults to OFF, so the later fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode(){
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null)
                repeatMode = this.playlist.repeatMode;
            else if (this.audioService != null)
                repeatMode = this.audioService.getRepeatMode();
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, ending with SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffletype = loadShuffleMode();
        if (shuffletype == null) {
            if (this.playlist != null)
                shuffletype = this.playlist.shuffleMode;
            else if (this.audioService != null)
                shuffletype = this.audioService.getShuffleMode();
            else {
                shuffletype = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffletype;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            String storedMode = localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(storedMode);
        }
        return repeatMode;
    }

    /**
     * Same as loadRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffletype = null;
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            String str = localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffletype = Playlist.ShuffleMode.valueOf(str);
        }
        return shuffletype;
    }

    /**
     * Scrolls to the stored listIndex, or to the top when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
        if (localSharedPreferences != null) {
            int i = localSharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(i);
        }
    }

    private void saveListScroll()
    {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;
            SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
            if (localSharedPreferences != null) {
                SharedPreferences.Editor localEditor = localSharedPreferences.edit();
                if (localEditor != null) {
                    localEditor.putInt("listIndex", i);
                    // The playlist's player state name and current index go into the same file.
                    if (this.playlist != null) {
                        localEditor.putString("playerState", this.playlist.playerState.name());
                        localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    localEditor.commit();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it.
     */
    private void resetProgress() {
        if (this.seekBar == null)
            this.seekBar = ((SeekBar)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.seekbar));
        if (this.seekBar != null)
            this.seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * True only with a service and a local playlist that isSameAs the service's playlist; most
     * player updates are gated on this.
     */
    private boolean isPlayingCurrentPlaylist(){
        boolean same = false;
        if ((this.audioService != null) && (this.playlist != null))
        {
            Playlist playerPlaylist = this.audioService.getPlaylist();
            if (this.playlist.isSameAs(playerPlaylist))
                same = true;
        }
        return same;
    }

    /**
     * Before API 23 there is no runtime grant for writing settings, so the permission counts as
     * held.
     */
    private boolean canWriteSettings() {
        boolean fine;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            fine = Settings.System.canWrite(this);
        else {
            fine = true;
        }
        return fine;
    }

    /**
     * A missing TelephonyManager is treated as a device that can ring.
     */
    private boolean canSetRingtone() {
        // "phone" is Context.TELEPHONY_SERVICE; PHONE_TYPE_NONE marks a device without a phone
        // radio.
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        if ((telephonymanager == null) || (telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }
        return false;
    }

    /**
     * The running flag stops a second Paused event from posting a second chain; the first toggle
     * comes after one interval.
     */
    private void startBlinkingIfNeeded() {
        if (this.blinkTask != null) {
            BlinkTimer timer = this.blinkTask;
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Only the "mounted" state counts, so read-only media refuses sound setting, while
     * CacheSyncTask accepts it for its existence checks.
     */
    private static boolean isExternalStorageMounted() {
        String str = Environment.getExternalStorageState();
        if ("mounted".equals(str)) {
            return true;
        }
        return false;
    }

    /**
     * With the refresh item present its action view is expanded at once; otherwise
     * startProgressWhenReady asks onCreateOptionsMenu to do it.
     */
    private void showRefreshAction() {
        boolean flag;
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            flag = false;
        }
        else
        {
            flag = true;
        }

        this.startProgressWhenReady = flag;
    }

    /**
     * Always clears the late-start flag, even when there is no item to collapse.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null)
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.startProgressWhenReady = false;
    }

    /**
     * Refreshes the whole player strip and looks the seek bar up again on each call. The detailed
     * branch needs a service holding this playlist; otherwise the strip shows the stopped,
     * no-track state. Nothing happens when the layout has no seek bar.
     */
    private void updatePlayerUi(){
        this.seekBar = ((SeekBar)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.seekbar));
        if (this.seekBar != null)
        {
            if ((this.audioService != null) && (isPlayingCurrentPlaylist())){
                String currentTime;
                this.seekBar.setEnabled(true);
                // Prepared: max becomes the duration, the title is filled when none is shown,
                // elapsed and total times are set, and the one-second progress loop starts if
                // playing. Unprepared: progress goes to 0 and the time labels are left as they
                // were.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title comes from the service when the title view was dropped, no title
                    // was set, or the no-track placeholder shows.
                    if ((this.trackTitleView == null) || (this.currentTitle == null) || (this.currentTitle.equals(getString(com.ixdaren.selenagomezsongsoffline.R.string.no_track))))
                    {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int i = this.audioService.getCurrentPosition();

                    if (i != -1) {
                        this.seekBar.setProgress(i);
                        currentTime = TimeFormatter.format(i);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    // A duration of -1 shows 0:00 as the total.
                    i = this.audioService.getDuration();
                    String totalTime;

                    if (i != -1) {
                        totalTime = TimeFormatter.format(i);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);

                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // the time label follows the drag either way. A new listener replaces the
                        // old one on each call.
                        if ((fromUser) && (Audio621792.this.audioService != null)) {
                            if (Audio621792.this.isPlayingCurrentPlaylist())
                                Audio621792.this.audioService.seekTo(i);
                            Audio621792.this.setCurrentTime(TimeFormatter.format(i));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            }else{
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");

                setTotalTime("0:00");
                setTrackTitle(getString(com.ixdaren.selenagomezsongsoffline.R.string.no_track));
                stopBlinking();

                // Rows are redrawn so none keeps a playing state.
                RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
                if (localAdapter != null)
                    localAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the current playlist in the manager's static slot before starting the save, since the
     * save intent carries only the file name.
     */
    private void savePlaylist(){
        Intent localIntent = new Intent("com.ixdaren.selenagomezsongsoffline.Audio621792.PlaylistManager.action.SAVE", null, this, Audio621792_PlaylistManager.class);
        localIntent.putExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.FILENAME", "Audio621792_playlist.json");
        Audio621792_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(localIntent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stopping can fall on a hidden tick, so the label is made visible afterwards. The label must
     * already have been looked up.
     */
    private void stopBlinking(){
        if ((this.blinkTask != null) && (this.currentTimeView != null)){
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the action and the row position as the item id, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. Track info needs a non-null item; the ringtone entry also needs a phone radio. An
     * invalid position gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.ixdaren.selenagomezsongsoffline.R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(com.ixdaren.selenagomezsongsoffline.R.string.audio_context_menu_title);
            }
            if ((this.ringtoneEnabled) && (canSetRingtone()))
                menu.add(1, position, 0, com.ixdaren.selenagomezsongsoffline.R.string.audio_context_menu_ringtone);
            if (this.notificationEnabled)
                menu.add(2, position, 0, com.ixdaren.selenagomezsongsoffline.R.string.audio_context_menu_notification_sound);
            if (this.alarmEnabled)
                menu.add(3, position, 0, com.ixdaren.selenagomezsongsoffline.R.string.audio_context_menu_alarm_sound);
            if (this.shareEnabled)
                menu.add(4, position, 0, com.ixdaren.selenagomezsongsoffline.R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.ixdaren.selenagomezsongsoffline.R.string.Audio621792_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.ixdaren.selenagomezsongsoffline.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the settings screen opened by requestWriteSettingsPermission. A granted
     * permission replays the stored request through handlePermissionAndSetSound, which checks
     * storage permission next; a still-missing one drops it. Other codes go straight to the base
     * class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((this.pendingRequestCode != -1) && (this.pendingItemIndex != -1)) {
                    handlePermissionAndSetSound(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id; a null view or an id without a branch does nothing.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == com.ixdaren.selenagomezsongsoffline.R.id.play)
            {
                // Play hands this screen's playlist to the service and plays its current index, or
                // 0 without a playlist; PLAYER_TYPE 0 matches the bind intent in onStart.
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;

                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index = 0;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.TRACK_INDEX", index);
                    intent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else
            {
                Intent localIntent;

                // Pause and stop need a service but do not check which playlist it holds.
                if (id == com.ixdaren.selenagomezsongsoffline.R.id.pause)
                {
                    if (this.audioService != null)
                    {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                else
                {
                    if (id == com.ixdaren.selenagomezsongsoffline.R.id.stop)
                    {
                        if (this.audioService != null)
                        {
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    else
                    {
                        // When the service is not on this playlist, prev and next only move the
                        // local index and redraw the rows without playing anything.
                        if (id == com.ixdaren.selenagomezsongsoffline.R.id.prev)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                localIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                                startService(localIntent);
                            }
                            else if (this.playlist != null)
                            {
                                this.playlist.previous();
                                RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
                                if (localAdapter != null)
                                    localAdapter.notifyDataSetChanged();
                            }
                            else
                            {
                                Toast.makeText(this, com.ixdaren.selenagomezsongsoffline.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            if (id == com.ixdaren.selenagomezsongsoffline.R.id.next)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    localIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                                    startService(localIntent);
                                }
                                else if (this.playlist != null)
                                {
                                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                                    RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
                                    if (localAdapter != null)
                                        localAdapter.notifyDataSetChanged();
                                }
                                else
                                {
                                    Toast.makeText(this, com.ixdaren.selenagomezsongsoffline.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                if (id == com.ixdaren.selenagomezsongsoffline.R.id.indicator_shuffle)
                                {
                                    // The shuffle button toggles between SEQUENTIAL and SHUFFLE
                                    // with a toast.
                                    Playlist.ShuffleMode shuffletype = getShuffleMode();
                                    if (shuffletype == Playlist.ShuffleMode.SEQUENTIAL)
                                    {
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.ixdaren.selenagomezsongsoffline.R.string.audio_shuffle_is_on));
                                    }
                                    else
                                    {
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.ixdaren.selenagomezsongsoffline.R.string.audio_shuffle_is_off));
                                    }
                                }
                                else
                                {
                                    if (id == com.ixdaren.selenagomezsongsoffline.R.id.indicator_repeat)
                                    {
                                        // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS
                                        // and back to OFF, toasting each change.
                                        Playlist.RepeatMode repeatmode = getRepeatMode();
                                        switch (repeatmode)
                                        {
                                            case OFF:
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.ixdaren.selenagomezsongsoffline.R.string.repeating_current_song));
                                                break;
                                            case ALL_TRACKS:
                                                setRepeatMode(Playlist.RepeatMode.OFF, getString(com.ixdaren.selenagomezsongsoffline.R.string.repeat_is_off));
                                                break;
                                            case ONE_TRACK:
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.ixdaren.selenagomezsongsoffline.R.string.repeating_all_songs));
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the group id set when the entry was added; the item id is the row position.
     * Every handled group returns true even if nothing happened. Groups 11 to 19 are not among
     * those onCreateTrackContextMenu adds.
     */
    @Override
    public boolean onContextItemSelected(MenuItem paramMenuItem)
    {
        int i = paramMenuItem.getItemId();
        // An item id of -1 carries no row, so the base class handles it.
        if (i == -1)
            return super.onContextItemSelected(paramMenuItem);
        switch (paramMenuItem.getGroupId())
        {
            default:
                return super.onContextItemSelected(paramMenuItem);
            // The three sound groups first ask for permission to write system settings when it is
            // missing; the code and row then travel through onActivityResult.
            case 1:
                if (this.ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        handlePermissionAndSetSound(1, i);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, i);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        handlePermissionAndSetSound(2, i);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, i);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        handlePermissionAndSetSound(3, i);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, i);
                    }
                }
                break;
            // Share sends the row's listening_to text as plain text through an ACTION_SEND intent,
            // or toasts when the playlist or item is missing.
            case 4:
                if (this.shareEnabled)
                {
                    Intent shareIntent = null;
                    if (this.playlist != null)
                    {
                        AudioItem localAudioItem = this.playlist.getItem(i);
                        if (localAudioItem != null)
                        {
                            String text = buildNowPlayingText(localAudioItem);
                            if (text.length() == 0)
                                text = getString(com.ixdaren.selenagomezsongsoffline.R.string.listening_to, new Object[] { ActivityTitles.getTitle(this, this.activityIndex) });
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else
                        {
                            Toast.makeText(this, com.ixdaren.selenagomezsongsoffline.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, com.ixdaren.selenagomezsongsoffline.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            // Track info stores the item and shows progress dialog 3, whose onPrepareDialog starts
            // the lookup.
            case 6:
                if (this.playlist != null)
                {
                    AudioItem localAudioItem = this.playlist.getItem(i);
                    if (localAudioItem != null)
                    {
                        this.pendingTrackItem = localAudioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play for a downloadable, non-stream row: builds a play intent for that
            // row and wraps it in a PendingIntent with a fresh id from UniqueIds, so distinct
            // requests do not share one. It also embeds a PendingIntent that reloads the playlist
            // file, under its own id.
            case 11:
                if (this.playlist != null)
                {
                    AudioItem localAudioItem = this.playlist.getItem(i);
                    if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
                    {
                        int j = UniqueIds.next();
                        Playlist localPlaylist = this.playlist;
                        String str = localAudioItem.title;
                        Intent localIntent1 = new Intent("com.ixdaren.selenagomezsongsoffline.audio.action.PLAY", null, this, AudioService.class);
                        localIntent1.putExtra("com.ixdaren.selenagomezsongsoffline.extra.TRACK_INDEX", i);
                        localIntent1.putExtra("com.ixdaren.selenagomezsongsoffline.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null)
                            localIntent1.putExtra("com.ixdaren.selenagomezsongsoffline.extra.PLAYLIST_ID", localPlaylist.id);
                        localIntent1.putExtra("com.ixdaren.selenagomezsongsoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio621792_PlaylistManager.getActionPrefix());
                        if ((str != null) && (!str.isEmpty()))
                            localIntent1.putExtra("com.ixdaren.selenagomezsongsoffline.extra.TITLE", str);
                        Intent localIntent2 = Audio621792_PlaylistManager.createLoadIntent(this, "Audio621792_playlist.json");
                        localIntent1.putExtra("com.ixdaren.selenagomezsongsoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), localIntent2, 0));
                        PendingIntent localPendingIntent = PendingIntent.getService(this, j, localIntent1, 0);
                        if (localPendingIntent != null)
                        {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent carries the uri, AUTOPLAY true and the play
                            // PendingIntent.
                            if (this.cacheService != null)
                            {
                                this.cacheService.requestDownload(localAudioItem.uri, false, true, localPendingIntent);
                            }
                            else
                            {
                                Intent localIntent3 = new Intent("com.ixdaren.selenagomezsongsoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                localIntent3.putExtra("com.ixdaren.selenagomezsongsoffline.extra.FROM_URI", localAudioItem.uri);
                                localIntent3.putExtra("com.ixdaren.selenagomezsongsoffline.extra.AUTOPLAY", true);
                                localIntent3.putExtra("com.ixdaren.selenagomezsongsoffline.extra.AUTOPLAY_INTENT", localPendingIntent);
                                startService(localIntent3);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, com.ixdaren.selenagomezsongsoffline.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same service call or intent as above, with AUTOPLAY false and no
            // play intent.
            case 12:
                if (this.playlist != null)
                {
                    AudioItem localAudioItem = this.playlist.getItem(i);
                    if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
                        if (this.cacheService == null)
                        {
                            Intent localIntent1 = new Intent("com.ixdaren.selenagomezsongsoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            localIntent1.putExtra("com.ixdaren.selenagomezsongsoffline.extra.FROM_URI", localAudioItem.uri);
                            localIntent1.putExtra("com.ixdaren.selenagomezsongsoffline.extra.AUTOPLAY", false);
                            startService(localIntent1);
                        }
                        else
                        {
                            this.cacheService.downloadItem(localAudioItem.uri);
                        }
                }
                break;
            // Cancel download needs a bound cache service and acts only on a QUEUED or DOWNLOADING
            // entry, asking FileDownloader to cancel the uri with the current time and the open
            // cache file name.
            case 13:
                if ((this.playlist != null) && (this.cacheService != null))
                {
                    AudioItem localAudioItem = this.playlist.getItem(i);
                    if (localAudioItem != null)
                    {
                        AudioCacheService service = this.cacheService;
                        String str = localAudioItem.uri;
                        if ((service.cacheMap != null) && (str != null) && (str.length() > 0))
                        {
                            CacheItem.Status status = service.cacheMap.getStatus(str);
                            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
                            {
                                Intent localIntent1 = new Intent("com.ixdaren.selenagomezsongsoffline.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                localIntent1.putExtra("com.ixdaren.selenagomezsongsoffline.extra.FROM_URI", str);
                                localIntent1.putExtra("com.ixdaren.selenagomezsongsoffline.extra.TIMESTAMP", System.currentTimeMillis());
                                localIntent1.putExtra("com.ixdaren.selenagomezsongsoffline.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
                                service.startService(localIntent1);
                            }
                        }
                    }
                }
                break;
            // Both groups simply play the row.
            case 14:
            case 15:
                playTrack(i);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row that is the current track of a playlist the
            // service holds; resumePosition and resume playback are cleared first.
            case 16:
                if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(i)))
                {
                    this.audioService.resumePosition = 0;
                    this.audioService.setResumePlayback(false);
                    Intent localIntent1 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(localIntent1);
                }
                break;
            case 17:
                if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(i)))
                {
                    this.audioService.resumePosition = 0;
                    this.audioService.setResumePlayback(false);
                    Intent localIntent1 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(localIntent1);
                }
                break;
            // For the row playing now, the player also seeks to 0; for any other row only the
            // cache service's saved position is zeroed, which needs the cache service. The rows
            // are redrawn when something changed.
            case 18:
                if ((this.audioService != null) && (this.playlist != null))
                {
                    boolean changed = false;
                    if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(i)))
                    {
                        this.audioService.resumePosition = 0;
                        this.audioService.setResumePlayback(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null)
                            this.cacheService.setSavedPosition(this.playlist.getItemUri(i), 0);
                        changed = true;
                    }
                    else if (this.cacheService != null)
                    {
                        this.cacheService.setSavedPosition(this.playlist.getItemUri(i), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
                        if (localAdapter != null)
                            localAdapter.notifyDataSetChanged();
                    }
                }
                break;
            // Delete removes the row's cached file through the bound service, or with a DELETE
            // intent when it is not bound.
            case 19:
                if (this.playlist != null)
                {
                    AudioItem localAudioItem = this.playlist.getItem(i);
                    if (localAudioItem != null)
                        if (this.cacheService == null)
                        {
                            Intent localIntent1 = new Intent("com.ixdaren.selenagomezsongsoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            localIntent1.putExtra("com.ixdaren.selenagomezsongsoffline.extra.FROM_URI", localAudioItem.uri);
                            startService(localIntent1);
                        }
                        else
                        {
                            this.cacheService.deleteItem(localAudioItem.uri);
                        }
                }
                break;
        }
        return true;
    }

    /**
     * Wires the controls, finds this activity's index, restores saved dialog and menu state and
     * gets a playlist. Services are bound later in onStart, so the refreshAdapter call here cannot
     * auto-play and leaves that to the player connection.
     */
    @Override
    public void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        // Must exist before onStart registers the receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.ixdaren.selenagomezsongsoffline.R.string.Audio621792_activity_title);
        ViewStub localViewStub = (ViewStub)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.music_controls);
        if (localViewStub != null) {
            localViewStub.setLayoutResource(com.ixdaren.selenagomezsongsoffline.R.layout.music_controls);
            // The inflated layout keeps its own root id.
            localViewStub.setInflatedId(View.NO_ID);
            if (localViewStub.inflate() == null) {
                localViewStub.setVisibility(View.GONE);
            }
        }
        // Every control uses this activity as click listener; a control missing from the layout is
        // skipped.
        if (this.playButton == null)
            this.playButton = ((ImageButton)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.play));
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = ((ImageButton)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.pause));
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        ImageButton localImageButton = (ImageButton)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.prev);
        if (localImageButton != null) {
            localImageButton.setOnClickListener(this);
        }
        localImageButton = (ImageButton)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.next);
        if (localImageButton != null) {
            localImageButton.setOnClickListener(this);
        }
        localImageButton = (ImageButton)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.stop);
        if (localImageButton != null) {
            localImageButton.setOnClickListener(this);
        }
        localImageButton = (ImageButton)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.indicator_shuffle);
        if (localImageButton != null) {
            localImageButton.setOnClickListener(this);
        }
        localImageButton = (ImageButton)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.indicator_repeat);
        if (localImageButton != null) {
            localImageButton.setOnClickListener(this);
        }
        this.recyclerView = ((RecyclerView)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.recycler));
        // Tells the list that content changes do not alter its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo = false;
        // activityIndex starts at -1 on each instance, so the search runs on every creation; names
        // in the array are relative to the package. Example: an entry "Audio621792" at position 2
        // matches the package name plus ".Audio621792" and gives 2.
        if (this.activityIndex == -1) {
            String[] classNames = getResources().getStringArray(com.ixdaren.selenagomezsongsoffline.R.array.activity_000_classes);
            String thisClassName = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            this.activityIndex = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (thisClassName.equals(packagePrefix + classNames[i])) {
                    this.activityIndex = i;
                    break;
                }
            }
        }
        if (paramBundle != null) {
            this.showingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            // Keys must match those written in onSaveInstanceState.
            this.lastBadHtml = paramBundle.getString("LastBad7Html");
            this.pendingTrackItem = paramBundle.getParcelable("GettingTrackInfo");
            // A saved pending item alone also counts as restoring track info, so the playlist load
            // below asks for max age 0.
            if (this.pendingTrackItem != null)
                restoringTrackInfo = true;

            this.trackTitle = paramBundle.getString("TrackInfoTitle");
            this.trackAlbum = paramBundle.getString("TrackInfoAlbum");
            this.trackArtist = paramBundle.getString("TrackInfoArtist");
            this.trackYear = paramBundle.getString("TrackInfoYear");
            this.trackShoutcast = paramBundle.getString("TrackInfoShoutcast");
            this.trackDescription = paramBundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once, before any service connects.
            this.currentTitle = paramBundle.getString("StatusText");
            if (this.currentTitle != null)
                setTrackTitle(this.currentTitle);
            this.startProgressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
        }

        Intent localIntent = getIntent();
        if (localIntent != null) {
            // -1 when the launch intent has no AutoPlayTrack extra.
            this.autoPlayIndex = localIntent.getIntExtra("AutoPlayTrack", -1);
            localIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // While the manager is already loading, no second load starts; its broadcast will bring
        // the playlist. A fresh start then recomputes expandability, and a running expansion shows
        // the refresh progress again.
        if (!Audio621792_PlaylistManager.isLoading(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // Zero while track info is shown or restored, otherwise 86400000 ms, one day.
                long maxAge = ((!this.showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
                loadPlaylist(maxAge);
            }
            else
            {
                // A fixed playlist is built from the four track string arrays and shown at once,
                // with the stored modes and this class as owner.
                Playlist.Builder localPlaylistBuilder = new Playlist.Builder(this);
                localPlaylistBuilder.id = "Audio621792/playlist_0";
                localPlaylistBuilder.source = Playlist.Builder.Source.RESOURCES;
                Resources localResources = getResources();
                localPlaylistBuilder.setTracks(localResources.getStringArray(com.ixdaren.selenagomezsongsoffline.R.array.Audio621792_track_files), localResources.getStringArray(com.ixdaren.selenagomezsongsoffline.R.array.Audio621792_track_titles), localResources.getStringArray(com.ixdaren.selenagomezsongsoffline.R.array.Audio621792_track_descriptions), localResources.getStringArray(com.ixdaren.selenagomezsongsoffline.R.array.Audio621792_track_types));
                localPlaylistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                localPlaylistBuilder.shuffleMode = getShuffleMode();
                localPlaylistBuilder.repeatMode = getRepeatMode();
                localPlaylistBuilder.ownerClassName = getClass().getName();
                this.playlist = localPlaylistBuilder.build();
                refreshAdapter();
            }
        } else {
            if (paramBundle == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio621792_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // The hardware volume keys control playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null)
            this.displayRotation = display.getRotation();
        // -1 derives the accent from the toolbar theme; onToolbarSwatchReady may apply it again
        // with swatch colors.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: 2 is the track info view, 3 an indeterminate progress dialog shown during a
     * lookup. Each is built once and reused by showDialog until removed; onPrepareDialog fills it
     * on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id){
        Dialog dialog;
        switch (id)
        {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.ixdaren.selenagomezsongsoffline.R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(com.ixdaren.selenagomezsongsoffline.R.string.track_info_dialog_title);
                dialog = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface paramDialogInterface, int which) {
                        // Clearing the flag marks the dialog closed, so onPrepareDialog and the
                        // saved state no longer treat it as showing.
                        Audio621792.this.showingTrackInfo = false;
                    }
                }
                ).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface paramDialogInterface) {
                        Audio621792.this.showingTrackInfo = false;
                    }
                }
                ).create();
                break;
            case 3:
                ProgressDialog localProgressDialog = new ProgressDialog(this);
                dialog = localProgressDialog;
                localProgressDialog.setMessage(getString(com.ixdaren.selenagomezsongsoffline.R.string.getting_track_info));
                localProgressDialog.setIndeterminate(true);
                localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface paramDialogInterface) {
                        // Cancelling the progress dialog cancels the lookup and removes dialog 3;
                        // with no task it only dismisses.
                        if ((Audio621792.this.trackInfoTask != null))
                        {
                            Audio621792.this.trackInfoTask.cancel(true);
                            Audio621792.this.trackInfoTask = null;
                            Audio621792.this.pendingTrackItem = null;
                            Audio621792.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater localMenuInflater = getMenuInflater();
        localMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is pinned to the action bar. Otherwise it is
        // removed.
        if (this.shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else{
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists; a progress request made before the
        // menu existed is shown now.
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
                showRefreshAction();
        }else{
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(localMenuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops references; the services were already unbound in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true, except the two shuffle items, which return false and so also
     * reach the base class; repeat items return false without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem paramMenuItem)
    {
        boolean bool;

        switch (paramMenuItem.getItemId())
        {
            // Saves the scroll first so the refreshed list reopens at the same row.
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                bool = true;
                break;
            case R.id.stop:
                if (this.audioService != null)
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                bool = true;
                break;
            // The item only toasts no_current_track.
            case R.id.goto_current_track:
                Toast.makeText(this, com.ixdaren.selenagomezsongsoffline.R.string.no_current_track, Toast.LENGTH_LONG).show();
                bool = true;
                break;
            // Prefers the service's now-playing text while a track is prepared, wrapped in
            // listening_to and followed by the uri for web items; otherwise the local current
            // item; falls back to the activity title. Example: text "Song" for a web item at uri U
            // gives listening_to("Song"), a space and U.
            case R.id.share:
            {
                String str1 = "";
                if ((this.audioService != null) && (this.audioService.isPrepared())) {
                    String str2 = this.audioService.getNowPlayingText();
                    if ((str2 != null) && (str2.length() > 0) && (!str2.equals(getString(com.ixdaren.selenagomezsongsoffline.R.string.no_track)))){
                        str1 = getString(com.ixdaren.selenagomezsongsoffline.R.string.listening_to, new Object[] { str2 });
                    }
                    AudioItem localAudioItem = this.audioService.getCurrentItem();
                    if ((localAudioItem != null) && (localAudioItem.isWebUrl())) {
                        if (str1.length() > 0)
                            str1 = str1 + " ";
                        str1 = str1 + localAudioItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    // Without a prepared track, buildNowPlayingText describes the local current
                    // item and already wraps it in listening_to.
                    AudioItem localAudioItem = this.playlist.getCurrentItem();
                    str1 = buildNowPlayingText(localAudioItem);
                }

                if (str1.length() == 0)
                    str1 = getString(com.ixdaren.selenagomezsongsoffline.R.string.listening_to, new Object[] { ActivityTitles.getTitle(this, this.activityIndex) });

                Intent localIntent = new Intent("android.intent.action.SEND");
                localIntent.setType("text/plain");
                localIntent.putExtra("android.intent.extra.TEXT", str1);
                startActivity(localIntent);
                bool = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                bool = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                bool = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    bool = true;
                } else {
                    bool = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    bool = true;
                } else {
                    bool = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    bool = true;
                } else {
                    bool = false;
                }
                break;
            default:
                bool = false;
        }
        return bool||super.onOptionsItemSelected(paramMenuItem);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll and player state are written on every pause, so refreshAdapter can restore
        // the row after the next creation.
        saveListScroll();
        this.retainingConfig = false;
    }

    /**
     * Dialog 2 copies the saved fields into its view; dialog 3 starts the lookup for
     * pendingTrackItem, which ends in showTrackInfoDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2){
            // Skipped once the dialog was closed or before the view was inflated.
            if ((!this.showingTrackInfo) || (this.trackInfoView == null))
                return;
            TextView localTextView = (TextView)this.trackInfoView.findViewById(com.ixdaren.selenagomezsongsoffline.R.id.title_text);
            // An empty or null title shows track_has_no_title instead.
            if (localTextView != null) {
                if ((this.trackTitle != null) && (this.trackTitle.length() > 0))
                    localTextView.setText(this.trackTitle);
                else
                    localTextView.setText(getString(com.ixdaren.selenagomezsongsoffline.R.string.track_has_no_title));
            }
            // Each of artist, album, year, stream status and description shows its heading,
            // divider and text only when non-empty, and all three are hidden otherwise.
            View localView = this.trackInfoView.findViewById(com.ixdaren.selenagomezsongsoffline.R.id.artist_heading);
            View line = this.trackInfoView.findViewById(com.ixdaren.selenagomezsongsoffline.R.id.artist_line);
            TextView artistTextView = (TextView)this.trackInfoView.findViewById(com.ixdaren.selenagomezsongsoffline.R.id.artist_text);
            if ((this.trackArtist != null) && (this.trackArtist.length() > 0)) {
                if (localView != null)
                    localView.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (artistTextView != null)
                {
                    artistTextView.setText(this.trackArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else{
                if (localView != null)
                    localView.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (artistTextView != null)
                    artistTextView.setVisibility(View.GONE);
            }
            localView = this.trackInfoView.findViewById(com.ixdaren.selenagomezsongsoffline.R.id.album_heading);
            line = this.trackInfoView.findViewById(com.ixdaren.selenagomezsongsoffline.R.id.album_line);
            TextView albumTextView = (TextView)this.trackInfoView.findViewById(com.ixdaren.selenagomezsongsoffline.R.id.album_text);
            if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0)) {
                if (localView != null)
                    localView.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (albumTextView != null)
                {
                    albumTextView.setText(this.trackAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else{
                if (localView != null)
                    localView.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (albumTextView != null)
                    albumTextView.setVisibility(View.GONE);
            }
            localView = this.trackInfoView.findViewById(com.ixdaren.selenagomezsongsoffline.R.id.year_heading);
            line = this.trackInfoView.findViewById(com.ixdaren.selenagomezsongsoffline.R.id.year_line);
            TextView yearTextView = (TextView)this.trackInfoView.findViewById(com.ixdaren.selenagomezsongsoffline.R.id.year_text);
            if ((this.trackYear != null) && (this.trackYear.length() > 0)) {
                if (localView != null)
                    localView.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (yearTextView != null)
                {
                    yearTextView.setText(this.trackYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else{
                if (localView != null)
                    localView.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (yearTextView != null)
                    yearTextView.setVisibility(View.GONE);
            }
            localView = this.trackInfoView.findViewById(com.ixdaren.selenagomezsongsoffline.R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(com.ixdaren.selenagomezsongsoffline.R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(com.ixdaren.selenagomezsongsoffline.R.id.shoutcast_text);
            if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0)) {
                if (localView != null)
                    localView.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (shoutcastTextView != null)
                {
                    shoutcastTextView.setText(this.trackShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else{
                if (localView != null)
                    localView.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (shoutcastTextView != null)
                    shoutcastTextView.setVisibility(View.GONE);
            }
            localView = this.trackInfoView.findViewById(com.ixdaren.selenagomezsongsoffline.R.id.description_heading);
            line = this.trackInfoView.findViewById(com.ixdaren.selenagomezsongsoffline.R.id.description_line);
            TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(com.ixdaren.selenagomezsongsoffline.R.id.description_text);
            if ((this.trackDescription != null) && (this.trackDescription.length() > 0)) {
                if (localView != null)
                    localView.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (descriptionTextView != null){
                    descriptionTextView.setText(this.trackDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it applies after the view has taken its new text,
                    // restoring the offset saved across recreation.
                    final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(com.ixdaren.selenagomezsongsoffline.R.id.scrollview);
                    if (localScrollView != null) {
                        localScrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                localScrollView.scrollTo(0, Audio621792.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (localView != null)
                    localView.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (descriptionTextView != null)
                    descriptionTextView.setVisibility(View.GONE);
            }
        }else if (id == 3){

            // The item was set by the context menu or restored from the bundle, so a recreated
            // activity restarts its lookup here.
            final AudioItem item = this.pendingTrackItem;
            if (item != null){
                if (item.type.isLiveStream()){
                    // A live stream whose uri differs from lastBadHtml gets its metadata from the
                    // stream through a listener; otherwise the dialog shows at once with empty
                    // metadata.
                    if (isDifferentFromLastHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio621792_StreamInfoListener(this, item));
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfoDialog(item, ShoutcastMetadata.empty());
                    return;
                }
                this.pendingTrackItem = item;
                TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(ShoutcastMetadata info) {
                        Audio621792.this.showTrackInfoDialog(item, info);
                    }
                };
                // Assets are read through a file descriptor, with the name taken relative to the
                // playlist folder when one is set. Example: folder "music" and uri "a.mp3" open
                // "music/a.mp3".
                if (item.isAsset()){
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String foldername = this.playlist.folder;
                        if ((foldername != null) && (!"".equals(foldername))) {
                            fileName = foldername + "/" + fileName;
                        }
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                        return;
                    } catch (IOException localIOException) {
                        // A failed open drops the lookup and removes the progress dialog without
                        // showing track info.
                        localIOException.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio621792.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is looked up from its uri by RemoteInfoTask.
                RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                return;
            }

            // With no pending item there is nothing to look up, so only the progress dialog is
            // removed.
            if (handler != null)
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio621792.this.removeDialog(3);
                    }
                });
        }
    }

    /**
     * Checks the shuffle and repeat submenu items matching the current modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null){
            SubMenu shuffleMenu = modeItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem localMenuItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (localMenuItem != null)
                    localMenuItem.setChecked(true);
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null){
            SubMenu repeatMenu = modeItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                // OFF and any unlisted mode check repeat_mode_off.
                int itemId = R.id.repeat_mode_off;
                switch (repeatmode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem localMenuItem2 = repeatMenu.findItem(itemId);
                if (localMenuItem2 != null)
                    localMenuItem2.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match those passed to requestPermissions in handlePermissionAndSetSound.
        // Only a granted first result counts. An empty result array, from an interrupted
        // request, counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including those passed to the base class.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * After a return from the background, an expandable playlist follows the manager's last
     * status: EXPANDED re-expands and SAVED reloads with a one-day max age; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.resetAdCounter();
            PlaylistStatus status = Audio621792_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle paramBundle)
    {
        super.onRestoreInstanceState(paramBundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll is captured only while track info
     * is showing; otherwise no scroll key is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle paramBundle)
    {
        super.onSaveInstanceState(paramBundle);
        if (this.pendingTrackItem != null)
            paramBundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        paramBundle.putString("LastBad7Html", this.lastBadHtml);
        paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo){
            if (this.trackInfoView != null) {
                View localScrollView = this.trackInfoView.findViewById(com.ixdaren.selenagomezsongsoffline.R.id.scrollview);
                if (localScrollView != null) {
                    this.trackInfoScrollY = localScrollView.getScrollY();
                    paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        paramBundle.putString("TrackInfoTitle", this.trackTitle);
        paramBundle.putString("TrackInfoAlbum", this.trackAlbum);
        paramBundle.putString("TrackInfoArtist", this.trackArtist);
        paramBundle.putString("TrackInfoYear", this.trackYear);
        paramBundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        paramBundle.putString("TrackInfoDescription", this.trackDescription);
        paramBundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        paramBundle.putString("StatusText", this.currentTitle);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarted prevents a second bind while the first connection is pending. onStop
        // clears both flags after unbinding.
        if ((!this.serviceBound) && (!this.serviceStarted))
        {
            this.serviceStarted = true;
            // Binds with a START intent and BIND_AUTO_CREATE, which creates the service if needed;
            // the connection callback then sets serviceBound.
            Intent localIntent = new Intent("com.ixdaren.selenagomezsongsoffline.audio.action.START", null, this, AudioService.class);
            localIntent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.PLAYER_TYPE", 0);
            bindService(localIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever its flag is clear; onStop unbinds it
        // unconditionally.
        if (!this.cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only if its field is null, and onStop unregisters and nulls
        // it, so updates arrive only while started.
        if (this.audioServiceReceiver == null)
        {
            IntentFilter localIntentFilter1 = new IntentFilter("com.ixdaren.selenagomezsongsoffline.broadcast.STATE_CHANGED");
            localIntentFilter1.addAction("com.ixdaren.selenagomezsongsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localIntentFilter1.addAction("com.ixdaren.selenagomezsongsoffline.broadcast.POSITION_CHANGED");
            localIntentFilter1.addAction("com.ixdaren.selenagomezsongsoffline.broadcast.TRACK_CHANGED");
            localIntentFilter1.addAction("com.ixdaren.selenagomezsongsoffline.broadcast.ERROR");
            localIntentFilter1.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio621792.AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter1);
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter localIntentFilter2 = new IntentFilter("com.ixdaren.selenagomezsongsoffline.SetRingtoneService.RINGTONE_SET");
            localIntentFilter2.addAction("com.ixdaren.selenagomezsongsoffline.SetRingtoneService.ERROR");
            localIntentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio621792.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, localIntentFilter2);
        }
        if (this.playlistReceiver == null)
        {
            IntentFilter localIntentFilter3 = new IntentFilter("com.ixdaren.selenagomezsongsoffline.Audio621792.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntentFilter3.addAction("com.ixdaren.selenagomezsongsoffline.Audio621792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntentFilter3.addAction("com.ixdaren.selenagomezsongsoffline.Audio621792.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntentFilter3.addAction("com.ixdaren.selenagomezsongsoffline.Audio621792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntentFilter3.addAction("com.ixdaren.selenagomezsongsoffline.Audio621792.PlaylistManager.broadcast.ERROR");
            localIntentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistReceiver, localIntentFilter3);
        }
        if (this.cacheReceiver == null)
        {
            IntentFilter localIntentFilter4 = new IntentFilter("com.ixdaren.selenagomezsongsoffline.AudioCache.broadcast.LOADED");
            localIntentFilter4.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, localIntentFilter4);
        }
        // Shows the stopped state until the player connects and calls updatePlayerUi again.
        updatePlayerUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The playlist is saved on every stop of an expandable playlist unless a save is already
        // running.
        if ((this.playlistExpandable) && (!Audio621792_PlaylistManager.isSaving(this)))
            savePlaylist();
        // Cancelling keeps a finished sync from redrawing a stopped screen.
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds a bind still waiting for its connection or lost with it too. Clearing
        // serviceStarted lets the next onStart bind again.
        if (this.serviceBound || this.serviceStarted)
        {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        // onStart always leaves the cache service bound, whether or not its connection arrived.
        unbindService(this.cacheConnection);
        this.cacheServiceBound = false;
        if (this.audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Dropped so the next start looks the views up again.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accent)
    {
        // A color of -1 leaves the controls' background unchanged. An accent of -1 derives the
        // accent from the theme.
        if (color != -1)
        {
            this.toolbarColor = color;
            LinearLayout localLayout = (LinearLayout)findViewById(com.ixdaren.selenagomezsongsoffline.R.id.music_controls);
            if (localLayout != null) {
                localLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(accent);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Gives audio_main as this screen's layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(com.ixdaren.selenagomezsongsoffline.R.layout.audio_main);
    }

    /**
     * Registered for the cache LOADED broadcast in onStart.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache map has loaded: the rows' cache statuses are put right against it.
            Audio621792.this.startCacheSync();
        }
    }

    /**
     * Updates the player strip from the service's local broadcasts, ignoring all of them unless
     * the service holds this playlist, so another list's playback leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String extra;

            String action = intent.getAction();
            if (!Audio621792.this.isPlayingCurrentPlaylist())
                return;
            if ("com.ixdaren.selenagomezsongsoffline.broadcast.STATE_CHANGED".equals(action))
            {
                extra = intent.getStringExtra("com.ixdaren.selenagomezsongsoffline.extra.STATE");
                intent.getIntExtra("com.ixdaren.selenagomezsongsoffline.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name. Preparing shows the service
                // title, the pause button and zero progress; Stopped resets the strip; Playing
                // refreshes it in full; Paused shows play and starts the blink. The rows are
                // redrawn after every state change.
                switch (AudioService.State.valueOf(extra))
                {
                    case Preparing:
                        if (Audio621792.this.audioService != null)
                            Audio621792.this.setTrackTitle(Audio621792.this.audioService.getNowPlayingText());
                        Audio621792.this.updatePlayPauseButtons(true);
                        Audio621792.this.stopBlinking();
                        if (Audio621792.this.seekBar != null)
                            Audio621792.this.seekBar.setProgress(0);
                        Audio621792.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio621792.this.resetProgress();
                        Audio621792.this.updatePlayPauseButtons(false);
                        Audio621792.this.stopBlinking();
                        // Stopped blanks the title only when it is not already the no-track
                        // placeholder.
                        if ((Audio621792.this.currentTitle != null) && (!Audio621792.this.currentTitle.equals(Audio621792.this.getString(com.ixdaren.selenagomezsongsoffline.R.string.no_track))))
                            Audio621792.this.setTrackTitle("");
                        break;
                    case Playing:
                        Audio621792.this.updatePlayerUi();
                        Audio621792.this.updatePlayPauseButtons(true);
                        Audio621792.this.stopBlinking();
                        break;
                    case Paused:
                        Audio621792.this.updatePlayPauseButtons(false);
                        Audio621792.this.startBlinkingIfNeeded();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter localAdapter = Audio621792.this.recyclerView.getAdapter();
                if (localAdapter != null){
                    localAdapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek position is shown only while a seek bar is cached.
            if ("com.ixdaren.selenagomezsongsoffline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Audio621792.this.seekBar != null)
                {
                    int i = intent.getIntExtra("com.ixdaren.selenagomezsongsoffline.extra.SEEK_POSITION", 0);
                    Audio621792.this.seekBar.setProgress(i);
                    Audio621792.this.setCurrentTime(TimeFormatter.format(i));
                }
                return;
            }
            // Empty text becomes the no-track placeholder; non-empty text is blanked while the
            // player is stopped and a real title shows, matching the Stopped branch.
            if ("com.ixdaren.selenagomezsongsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                extra = intent.getStringExtra("com.ixdaren.selenagomezsongsoffline.extra.NOW_PLAYING_TEXT");
                if ((extra == null) || (extra.length() == 0))
                {
                    extra = Audio621792.this.getString(com.ixdaren.selenagomezsongsoffline.R.string.no_track);
                }else{
                    if ((Audio621792.this.audioService != null) && (Audio621792.this.audioService.getState() == AudioService.State.Stopped) && (Audio621792.this.currentTitle != null) && (!Audio621792.this.currentTitle.equals(Audio621792.this.getString(com.ixdaren.selenagomezsongsoffline.R.string.no_track))))
                        extra = "";
                }
                Audio621792.this.setTrackTitle(extra);
                return;
            }
            // An ERROR shows its message as the title; TRACK_CHANGED passes through without
            // effect.
            if (!"com.ixdaren.selenagomezsongsoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixdaren.selenagomezsongsoffline.broadcast.ERROR".equals(action)){
                extra = intent.getStringExtra("com.ixdaren.selenagomezsongsoffline.extra.ERROR_MESSAGE");
                if (extra != null)
                    Audio621792.this.setTrackTitle(extra);
            }
        }
    }

    // Reconciles the cache state of every track with the files on storage and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
         * both services from the worker thread.
         */
        Audio621792 activity;

        @Override
        protected final Object doInBackground(Object[] paramArrayOfObject)
        {
            boolean changed = false;

            if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
                boolean mediaIsMounted;
                String mediaState = Environment.getExternalStorageState();
                // Read-only media counts as mounted, since the task only checks that files exist.
                if (("mounted".equals(mediaState)) || ("mounted_ro".equals(mediaState)))
                    mediaIsMounted = true;
                else
                    mediaIsMounted = false;
                // Network availability is read once per run and applies to every row.
                boolean networkAvailable = NetworkChecker.isAvailable();

                // With the player bound, a row is the playing track when its uri matches the
                // player's item after normalizeUri, ignoring case, and only when the player holds
                // this playlist; otherwise the empty item is used.
                if (this.activity.audioService != null)
                {
                    boolean loaderIsPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());

                    AudioItem currentLoaderTrack;
                    if (loaderIsPlaying)
                        currentLoaderTrack = this.activity.audioService.getCurrentItem();
                    else
                        currentLoaderTrack = AudioItem.empty();

                    int trackCount = this.activity.playlist.size();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
                    {
                        AudioItem localAudioItem = this.activity.playlist.getItem(i);
                        if (localAudioItem != null)
                        {
                            String str = localAudioItem.uri;
                            boolean trackIsPlaying;
                            if ((currentLoaderTrack != null) && (localAudioItem.uri != null) && (currentLoaderTrack.uri != null))
                                trackIsPlaying = AudioItem.normalizeUri(localAudioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentLoaderTrack.uri));
                            else
                                trackIsPlaying = false;
                            // For a cached row: a downloaded flag without its file is cleared; a
                            // DOWNLOADED status sets the flag when the file exists and falls back
                            // to NONE when it does not. Example: DOWNLOADED while storage is
                            // unmounted becomes NONE.
                            if (this.activity.cacheService.hasItem(str))
                            {
                                CacheItem cachedTrack = this.activity.cacheService.item(str);
                                boolean fileExists;
                                if (cachedTrack.downloaded)
                                {
                                    fileExists = (mediaIsMounted) && (this.activity.cacheFileExists(cachedTrack.fileName));
                                    if (!fileExists)
                                    {
                                        this.activity.cacheService.setItemFlagged(str, false);
                                        changed = true;
                                    }
                                }
                                else if (cachedTrack.status == CacheItem.Status.DOWNLOADED)
                                {
                                    fileExists = (mediaIsMounted) && (this.activity.cacheFileExists(cachedTrack.fileName));
                                    if (fileExists)
                                        this.activity.cacheService.setItemFlagged(str, true);
                                    else
                                        this.activity.cacheService.setItemStatus(str, CacheItem.Status.NONE);
                                    changed = true;
                                }
                                CacheItem.Status trackStatus = cachedTrack.status;
                                // With the network up, a QUEUED downloadable non-stream row starts
                                // downloading again; a PLAYING or STREAMING status on a row the
                                // player is not on becomes STOPPED.
                                if ((networkAvailable) && (trackStatus == CacheItem.Status.QUEUED))
                                {
                                    if ((localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
                                        this.activity.cacheService.downloadItem(localAudioItem.uri);
                                }
                                else if (((trackStatus == CacheItem.Status.PLAYING) || (trackStatus == CacheItem.Status.STREAMING))
                                        && ((!loaderIsPlaying) || (!trackIsPlaying)))
                                {
                                    this.activity.cacheService.setItemStatus(str, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing row is then marked STREAMING, PLAYING or PAUSED from the
                            // service's state, with or without an earlier cache entry.
                            if ((loaderIsPlaying) && (trackIsPlaying))
                            {
                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                        this.activity.cacheService.setItemStatus(str, CacheItem.Status.STREAMING);
                                    else
                                        this.activity.cacheService.setItemStatus(str, CacheItem.Status.PLAYING);
                                    changed = true;
                                }
                                else if (this.activity.audioService.isPaused())
                                {
                                    this.activity.cacheService.setItemStatus(str, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                }
                else {

                    // Without the player only the file checks run; a row whose file is in place,
                    // or whose status is neither flagged nor DOWNLOADED, is skipped without
                    // setting changed.
                    int trackCount = this.activity.playlist.size();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem localAudioItem = this.activity.playlist.getItem(i);
                        if (localAudioItem != null) {
                            String trackFilename = localAudioItem.uri;

                            if (this.activity.cacheService.hasItem(trackFilename))
                            {
                                CacheItem cachedTrack = this.activity.cacheService.item(trackFilename);
                                boolean fileExists;
                                if (cachedTrack.downloaded)
                                {
                                    fileExists = (mediaIsMounted) && (this.activity.cacheFileExists(cachedTrack.fileName));
                                    if (fileExists)
                                        continue;
                                    this.activity.cacheService.setItemFlagged(trackFilename, false);
                                }
                                else if (cachedTrack.status == CacheItem.Status.DOWNLOADED)
                                {
                                    fileExists = (mediaIsMounted) && (this.activity.cacheFileExists(cachedTrack.fileName));
                                    if (fileExists)
                                        this.activity.cacheService.setItemFlagged(trackFilename, true);
                                    else {
                                        this.activity.cacheService.setItemStatus(trackFilename, CacheItem.Status.NONE);
                                    }
                                }
                                else{
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }

                }

            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object paramObject)
        {
            Boolean changed = (Boolean)paramObject;
            // Redraws only when something changed and the task was not cancelled.
            if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED adopt the playlist from the manager's
     * static slot with the stored modes, sync it to the service and refresh the list; LOADED also
     * resyncs the cache, saves and refreshes the player strip, while EXPANDED ends the refresh
     * progress. NOT_LOADED starts an expansion, SAVED is ignored, and an ERROR with status
     * ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleType;
            Playlist newPlaylist;
            String statusName;

            boolean loaderIsPlaying;
            if ("com.ixdaren.selenagomezsongsoffline.Audio621792.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                // Computed before the swap: false without a service or when the service holds a
                // different non-null playlist; when true, the new list is pushed to the service
                // again after the sync.
                if ((Audio621792.this.audioService == null) || ((Audio621792.this.audioService.getPlaylist() != null) && (!Audio621792.this.audioService.getPlaylist().isSameAs(Audio621792.this.playlist))))
                    loaderIsPlaying = false;
                else
                    loaderIsPlaying = true;

                repeatMode = Audio621792.this.getRepeatMode();
                shuffleType = Audio621792.this.getShuffleMode();

                newPlaylist = Audio621792_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null){
                    Audio621792.this.playlist = newPlaylist;
                    Audio621792.this.playlist.repeatMode = repeatMode;
                    Audio621792.this.playlist.shuffleMode = shuffleType;
                    Audio621792.this.syncPlaylistWithService(Audio621792.this.playlist);
                    Audio621792.this.refreshAdapter();
                    // The cache service may have been bound before this playlist came.
                    Audio621792.this.startCacheSync();
                    Audio621792.this.updateModeIndicators();
                    // Saving right after a load writes the file back with the modes just applied.
                    Audio621792.this.savePlaylist();
                    if (loaderIsPlaying)
                    {
                        Audio621792.this.audioService.setPlaylist(Audio621792.this.playlist);
                        Audio621792.this.audioService.resumePosition = 0;
                    }
                    Audio621792.this.updatePlayerUi();
                    if ((Audio621792.this.audioService != null) && (Audio621792.this.isPlayingCurrentPlaylist()) && (Audio621792.this.audioService.getState() == AudioService.State.Paused))
                        Audio621792.this.startBlinkingIfNeeded();
                }
            }else{
                if ("com.ixdaren.selenagomezsongsoffline.Audio621792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                    Audio621792.this.expandPlaylist();
                }else{
                    if ("com.ixdaren.selenagomezsongsoffline.Audio621792.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                    {
                        if ((Audio621792.this.audioService == null) || ((Audio621792.this.audioService.getPlaylist() != null) && (!Audio621792.this.audioService.getPlaylist().isSameAs(Audio621792.this.playlist))))
                            loaderIsPlaying = false;
                        else
                            loaderIsPlaying = true;

                        repeatMode = Audio621792.this.getRepeatMode();
                        shuffleType = Audio621792.this.getShuffleMode();

                        newPlaylist = Audio621792_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null){
                            Audio621792.this.playlist = newPlaylist;
                            Audio621792.this.playlist.repeatMode = repeatMode;
                            Audio621792.this.playlist.shuffleMode = shuffleType;
                            Audio621792.this.syncPlaylistWithService(Audio621792.this.playlist);
                            Audio621792.this.refreshAdapter();
                            Audio621792.this.updateModeIndicators();
                            if (loaderIsPlaying)
                            {
                                Audio621792.this.audioService.setPlaylist(Audio621792.this.playlist);
                                Audio621792.this.audioService.resumePosition = 0;
                            }
                        }
                        // The refresh progress ends even when no playlist came back.
                        Audio621792.this.hideRefreshAction();
                    }else{
                        if (!"com.ixdaren.selenagomezsongsoffline.Audio621792.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                            if ("com.ixdaren.selenagomezsongsoffline.Audio621792.PlaylistManager.broadcast.ERROR".equals(action)){
                                statusName = intent.getStringExtra("com.ixdaren.selenagomezsongsoffline.PlaylistManager.extra.STATUS");
                                if (statusName != null){
                                    // valueOf throws for a status name PlaylistStatus does not
                                    // define.
                                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                                    switch (playlistStatus)
                                    {
                                        case ERROR_EXPANDING:
                                            Audio621792.this.hideRefreshAction();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.ixdaren.selenagomezsongsoffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ixdaren.selenagomezsongsoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
