/*
 * Shows the tracks of a Playlist as RecyclerView rows and sends taps and context menus back to the
 * screen with the row's position. The listeners are set once per row holder, and each reads the
 * holder's adapter position when the event happens, not when the row is bound. Binding a row uses
 * the playlist's current index and player state for the mark, and a lookup in the audio cache for
 * the cache label. A null playlist shows as an empty list, and setPlaylist redraws every row.
 */
package com.mivorio.dev455392.app959679;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description, a mark on the current row (playing or paused) and
 * the row's cache state. A tap and a row's context menu go to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Gets the adapter position at the moment of the tap.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Lets the screen add its own entries to a row's menu.
     */
    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The cache entries of a row's menu, groups 11 to 19 (preload, download, cancel, play, pause, stop, reset, delete). */
    static void addCacheMenuItems(ContextMenu menu, int position) {
        // Each group id names an action; the item id carries the row position, so the menu handler
        // can tell which row it came from. Group 15 is not used.
        int[] groups = {11, 12, 13, 14, 16, 17, 18, 19};
        int[] titles = {R.string.audio_context_menu_preload, R.string.audio_context_menu_download, R.string.audio_context_menu_cancel_download,
                R.string.audio_context_menu_play, R.string.audio_context_menu_pause, R.string.audio_context_menu_stop,
                R.string.audio_context_menu_reset_position, R.string.audio_context_menu_delete_cached_file};
        // The groups and titles arrays are read in step, so they must stay the same length and in
        // the same order.
        for (int i = 0; i < groups.length; i++)
            menu.add(groups[i], position, 0, titles[i]);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;
        final TextView cacheState;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            cacheState = (TextView) row.findViewById(R.id.row_cache_state);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayout;
    /** The words for the cache states, in CacheState's order. */
    private final String[] cacheStateLabels;
    /**
     * May be null, which shows an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.cacheStateLabels = context.getResources().getStringArray(R.array.cache_states);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, because the new playlist may differ in length and in its current
        // track.
        notifyDataSetChanged();
    }

    /** The AudioItem of a row, null when there is none. */
    public Object getItem(int position) {
        // Null both when there is no playlist and when the position is out of range.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated from the given layout; RowHolder expects the ids row_title,
        // row_description, row_state and row_cache_state in it.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at the time of the tap, so a holder that has been rebound
                // reports its new row; while the layout is changing this can be -1 (NO_POSITION).
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                // The position is read when the menu opens, so it matches the row being shown at
                // that moment.
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Never null, because position is always below getItemCount, which is the playlist's size.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The current row is drawn as selected.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setSelected(current);
        AudioService.PlaybackState state = playlist.playerState;
        // The play icon shows while the track is Playing or Preparing; in any other state, such as
        // paused, the pause icon shows.
        boolean sounding = current && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing);
        holder.state.setImageResource(sounding ? R.drawable.ic_play_black_24dp : R.drawable.ic_pause_black_24dp);
        // The mark shows only on the current row, and is hidden there too when the player is
        // Stopped.
        holder.state.setVisibility(current && state != AudioService.PlaybackState.Stopped ? View.VISIBLE : View.INVISIBLE);
        // With no cache map found, every row shows the NONE state.
        AudioCacheMap cache = AudioCacheService.lookup(AudioService.CACHE_FILE);
        CacheItem.CacheState cacheState = cache == null ? CacheItem.CacheState.NONE : cache.getStatus(item.uri);
        // Indexed by ordinal, so the cache_states array needs an entry for every CacheState, in
        // the same order.
        holder.cacheState.setText(cacheStateLabels[cacheState.ordinal()]);
    }
}
