/*
 * Binds each RecyclerView row to one AudioItem of the current Playlist, and setPlaylist swaps that
 * playlist and redraws every row. Binding and the long-press menu both look up the row's cache
 * entry in the shared cache map through cacheItem. Each Row holder sends taps and menu creation
 * back to the two listeners given at construction, using the row's adapter position. The menu
 * listener runs after the adapter's own entries, so the screen's items always follow the cache
 * choices.
 */
package com.mivorio.dev842139.app975206;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist: title, description, and the player's and the cache's
 * state of the track. A tap plays the row; a long press opens its menu, with the cache choices for
 * a downloadable track ahead of the screen's own.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {
    /**
     * Receives the adapter position the row holds at the moment of the tap.
     */
    public interface PlaylistItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called for every long press, with the same menu the adapter may already have filled.
     */
    public interface PlaylistItemMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    /**
     * The same cache file name that SetRingtoneService reads downloaded tracks from.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistItemMenuListener menuListener;
    /**
     * Inflated for each row; it must contain views with the ids title, description and state.
     */
    private final int rowLayout;
    /**
     * May be null; getItem and getItemCount then behave as for an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener, PlaylistItemMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, because no change set between the two playlists is known.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    private static CacheItem cacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // The entry is looked up by the track's uri; while the cache map is not loaded, an empty
        // entry stands in, so callers never get null.
        return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        AudioItem item = playlist.getItem(position);
        // A null or empty title falls back to the uri, so the row is never blank.
        row.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        row.description.setText(item.description);
        // A current track whose player is stopped counts as not current, so it shows its cache
        // state instead.
        boolean current = playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlayerState.Stopped;
        CacheItem cached = cacheItem(item);
        // Precedence is player state, then downloaded, then queued or downloading, else blank; a
        // playing track that is also downloaded shows Playing.
        String state = "";
        if (current) {
            state = playlist.playerState.name();
        } else if (cached.downloaded) {
            state = context.getString(R.string.row_downloaded);
        } else if (cached.state == CacheItem.State.QUEUED || cached.state == CacheItem.State.DOWNLOADING) {
            state = context.getString(R.string.status_downloading);
        }
        // Set even when empty, because a recycled holder would otherwise keep the previous row's
        // text.
        row.state.setText(state);
        row.itemView.setActivated(current);
    }

    final class Row extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        Row(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            state = view.findViewById(R.id.state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            int position = getAdapterPosition();
            AudioItem item = getItem(position);
            // Cache choices are offered only for cacheable tracks that are not live; other rows
            // get only the screen's entries.
            if (item != null && item.isCacheable() && !item.source.isLive()) {
                CacheItem cached = cacheItem(item);
                boolean downloading = cached.state == CacheItem.State.QUEUED || cached.state == CacheItem.State.DOWNLOADING;
                boolean current = playlist.isCurrentIndex(position);
                if (!cached.downloaded && !downloading) {
                    // The group id names the action and the item id carries the row position, so
                    // the selection handler knows both.
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                // Pause needs the track to be playing, while stop needs only not stopped; a paused
                // current track gets stop but not pause.
                if (current && playlist.playerState == AudioService.PlayerState.Playing) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (current && playlist.playerState != AudioService.PlayerState.Stopped) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                if (cached.progress > 0 || current) {
                    menu.add(18, position, 0, R.string.audio_context_menu_move_to_front);
                }
                if (cached.downloaded) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_cache);
                }
            }
            // Runs for every row, including those that received no cache choices.
            menuListener.onCreateItemMenu(menu, position);
        }
    }
}
