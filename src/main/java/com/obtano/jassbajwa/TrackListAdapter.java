/*
 * Adapts a Playlist to RecyclerView rows: each row shows an item's title and description, and the
 * current track's row also shows the player's state. Taps and long presses go to the two listeners
 * given at construction, with the row's adapter position at the moment of the event. setPlaylist
 * swaps the data and redraws every row.
 */
package com.obtano.jassbajwa;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list. A tap reports the row to the item click listener; a long
 * press opens a context menu that the context menu listener fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder>
{
    interface ItemClickListener
    {
        /**
         * The position comes from getAdapterPosition, which can be RecyclerView.NO_POSITION when
         * the data changed after the last layout.
         */
        void onItemClick(int position);
    }

    interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static final class TrackHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackHolder(final View row)
        {
            super(row);
            title = (TextView)row.findViewById(R.id.track_row_title);
            description = (TextView)row.findViewById(R.id.track_row_description);
            state = (TextView)row.findViewById(R.id.track_row_state);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; the adapter then reports no rows and getItem returns null.
     */
    private Playlist playlist;

    TrackListAdapter(final Context context, final ItemClickListener clickListener,
            final ContextMenuListener menuListener, final Playlist playlist, final int rowLayout)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(final Playlist playlist)
    {
        this.playlist = playlist;
        // All rows are rebound because the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    Object getItem(final int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so the row's layout parameters resolve against it.
        final TrackHolder holder =
            new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        // The listeners are set once per holder and read the position when the event happens, so a
        // recycled holder reports the row it currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(final ContextMenu menu, final View view,
                    final ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    /**
     * The current track's row shows the player's state while it is not stopped.
     */
    @Override
    public void onBindViewHolder(final TrackHolder holder, final int position)
    {
        // The playlist is not checked for null here: with a null playlist getItemCount returns 0,
        // so no row is bound.
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // With the current index at 2 and any state but Stopped, row 2 shows the state's enum name
        // and every other row hides the label; GONE also frees the label's space.
        final boolean marked = playlist.isCurrentIndex(position)
            && playlist.playerState != AudioService.PlaybackState.Stopped;
        holder.state.setText(marked ? playlist.playerState.name() : "");
        holder.state.setVisibility(marked ? View.VISIBLE : View.GONE);
    }
}
