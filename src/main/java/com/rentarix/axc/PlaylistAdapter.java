/*
 * Binds a Playlist's items to rows inflated from the layout given at construction, and sends taps
 * and long presses back to the two listeners as adapter positions. The playlist is the only state
 * that changes: setPlaylist swaps it and redraws every row, and a null playlist gives zero rows.
 * Each view holder registers itself as its row's click and context-menu listener, so the listeners
 * get the row's position when the event happens, not when the row was bound.
 */
package com.rentarix.axc;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description; the current track is
 * in bold. A tap plays the row, a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Inflated for every row; it must hold views with the ids row_title and row_description, which
     * the holder looks up.
     */
    private final int layoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener,
                           Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn because the new playlist can differ in length and in its
        // current track.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // There is no null check on playlist here: getItemCount returns 0 while it is null, so
        // RecyclerView binds no row then.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // The NORMAL branch matters for recycled rows. Without it, a row that was bold for the old
        // current track would stay bold.
        holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            // The views are found once per holder, so binding does not search the row's views
            // again.
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition counts inserts and removes made since the bind. It is
            // RecyclerView.NO_POSITION (-1) while the row is being removed, and that value reaches
            // the listener unchanged.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
