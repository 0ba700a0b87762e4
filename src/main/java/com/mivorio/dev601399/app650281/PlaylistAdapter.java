/*
 * Binds a Playlist to a RecyclerView. Each row is inflated from the layout id given to the
 * constructor, filled from the AudioItem at its position, and marked with a play arrow when the
 * playlist reports that position as current. Row holders turn clicks and context-menu requests
 * into calls on the two listener interfaces, passing the holder's adapter position. setPlaylist
 * swaps the playlist and redraws every row, and while the playlist is null the list shows no rows.
 */
package com.mivorio.dev601399.app650281;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with a play arrow on the current track. A click
 * selects a track; a long press opens the row's context menu, which the listener fills and the
 * activity handles in onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /**
     * Called with the adapter position of the clicked row. Either listener may be null, and the
     * matching event is then ignored.
     */
    public interface TrackSelectListener {
        void onTrackSelected(int index);
    }

    public interface TrackMenuListener {
        void populateTrackMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final, so setPlaylist can replace it. Null is allowed and means an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectListener selectListener, TrackMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Any row may change, so the whole list is rebound rather than single items.
        notifyDataSetChanged();
    }

    /**
     * Returns null while no playlist is set instead of throwing.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself. The parent is still
        // passed so the row's layout params are resolved against it.
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // playlist is non-null here, because getItemCount returns 0 without one and so no row is
        // bound. Rows are recycled, so non-current rows clear the image explicitly or an old arrow
        // would remain.
        if (playlist.isCurrentIndex(position))
            holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        else
            holder.state.setImageDrawable(null);
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        TrackHolder(View row) {
            super(row);
            // The row layout must contain views with these three ids and of these types, or the
            // casts or the later setText calls fail.
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            // Makes the row long-clickable; a long press then shows this row's context menu.
            row.setOnCreateContextMenuListener(this);
        }

        // The position is -1 (NO_POSITION) while the list is being rebuilt.
        @Override
        public void onClick(View view) {
            if (selectListener != null)
                selectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null)
                menuListener.populateTrackMenu(menu, getAdapterPosition());
        }
    }
}
