/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the playlist held at that
 * moment, and setPlaylist swaps it and rebinds every row. onBindViewHolder marks the row for which
 * the playlist reports the current index. Each RowHolder is an inner class, so it forwards clicks
 * and context-menu requests to the adapter's two listeners with its adapter position.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and a mark on the current track. A tap reports the row
 * to the AudioItemListener. A long press opens the row's context menu, which the
 * AudioContextListener fills; since the menu is opened from the row view, its choices reach the
 * activity's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface AudioItemListener {
        void onItemSelected(int position);
    }

    public interface AudioContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final AudioItemListener itemListener;
    private final AudioContextListener contextListener;
    private final int rowLayout;
    /**
     * Not final: setPlaylist replaces it, and it may be null, which makes the list empty.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, AudioItemListener itemListener,
            AudioContextListener contextListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows the given playlist; null empties the list. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the new list may differ in length, order and current track.
        notifyDataSetChanged();
    }

    /** The track at position, or null without a playlist or for a position out of range. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is not attached here; RecyclerView adds it to the parent itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleView.setText((item != null) ? item.title : null);
        String description = (item != null) ? item.description : null;
        holder.descriptionView.setText(description);
        // An empty or missing description is GONE, so the title row closes up instead of keeping a
        // blank line.
        holder.descriptionView.setVisibility(((description != null) && (description.length() > 0)) ? View.VISIBLE : View.GONE);
        boolean current = (playlist != null) && playlist.isCurrentIndex(position);
        // INVISIBLE rather than GONE keeps the marker's space, so rows line up whether or not they
        // are current.
        holder.currentView.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Inner, not static, so it can reach the adapter's listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final ImageView currentView;

        RowHolder(View row) {
            super(row);
            titleView = row.findViewById(R.id.row_title);
            descriptionView = row.findViewById(R.id.row_description);
            currentView = row.findViewById(R.id.row_current);
            row.setOnClickListener(this);
            // With no long-click listener of its own, a long press opens this context menu.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a data change is
            // still pending, so the listener may receive -1.
            itemListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Same position rule as onClick: -1 is possible while the list is being rebound.
            contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
