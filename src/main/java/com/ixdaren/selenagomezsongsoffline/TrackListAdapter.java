/*
 * Binds a Playlist to RecyclerView rows. Titles, the current index and the player state all come
 * from the playlist the adapter holds, and each ViewHolder hands its row's adapter position to one
 * of the two listeners. Taps go straight to the selection listener. On a long press the context
 * menu listener adds its entries before addTrackActions appends the rest. setPlaylist swaps the
 * data and redraws every row, and a null playlist shows an empty list.
 */
package com.ixdaren.selenagomezsongsoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description; the current track's title
 * is bold. A tap selects the track, and a long press opens the row's context menu: the
 * listener's entries first, then the download and playback entries that fit the row. Each
 * entry's item id is the row's position.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    /**
     * Gets the adapter position of the tapped row, never NO_POSITION.
     */
    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    /**
     * Called with the row's menu before this adapter's track actions are appended.
     */
    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * May be null. getItem and getItemCount check for it, and addTrackActions returns early
     * because getItem then gives null.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackSelectedListener selectedListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is rebound because the rows, their count and the bold current row may all
        // change.
        notifyDataSetChanged();
    }

    /**
     * The track at that position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        return this.playlist == null ? null : this.playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return this.playlist == null ? 0 : this.playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(this.inflater.inflate(R.layout.track_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item == null ? null : item.title);
        holder.description.setText(item == null ? null : item.description);
        // The playlist is used without a null check because rows are bound only while getItemCount
        // is above 0, which needs a non-null playlist.
        holder.title.setTypeface(null, this.playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Adds groups 11 to 19 for the row, as Audio621792.onContextItemSelected reads them. Cache
     * states come from the shared audio_cache.dat map, player states from the playlist.
     */
    private void addTrackActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null)
            return;
        // Stays null, and downloaded stays false, when the cache map is missing or does not know
        // the uri; such a row counts as neither downloading nor downloaded.
        CacheItem.Status status = null;
        boolean downloaded = false;
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if ((cache != null) && (item.uri != null) && cache.hasItem(item.uri)) {
            status = cache.getStatus(item.uri);
            downloaded = cache.item(item.uri).downloaded;
        }
        boolean downloading = (status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING);
        // Live streams and items already queued, downloading or downloaded get no download
        // entries.
        if (item.isDownloadable() && !item.type.isLiveStream() && !downloading && !downloaded) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading)
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        AudioService.State state = this.playlist.playerState;
        boolean current = this.playlist.isCurrent(position);
        // Preparing counts as playing, so a track that is still loading offers pause and stop
        // instead of play. Example: the current track playing and downloaded gives pause, stop,
        // restart and delete download (16, 17, 18, 19).
        boolean playing = current && ((state == AudioService.State.Playing) || (state == AudioService.State.Preparing));
        boolean paused = current && (state == AudioService.State.Paused);
        // A row that is not current, or the current row when stopped, gets play (14); only the
        // paused current row gets resume (15).
        if (paused)
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        else if (!playing)
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        if (playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (playing || paused)
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        if (downloaded)
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.track_item_title);
            this.description = (TextView) view.findViewById(R.id.track_item_description);
            view.setOnClickListener(this);
            // Makes the row long-clickable; a long press then shows the activity's context menu.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION while the row is being removed or its data changed before the next
            // layout; the tap is then dropped.
            if (position != RecyclerView.NO_POSITION)
                TrackListAdapter.this.selectedListener.onTrackSelected(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;
            TrackListAdapter.this.contextMenuListener.onCreateTrackContextMenu(menu, position);
            // Each entry's order is 0, so the menu shows entries in the order added, which puts
            // the listener's entries first.
            addTrackActions(menu, position);
        }
    }
}
