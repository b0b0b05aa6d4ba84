/*
 * onBindViewHolder reads each row's track and the current-track and player state from the playlist
 * field, which setPlaylist replaces. The view holder reports taps and long presses by the row's
 * adapter position at the moment of the event, not the position it was bound at.
 */
package com.lorralio.najwakaram;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track rows of a playlist. A row shows the track's title and description; the current track
 * is shown in bold, and marked as playing while the player plays it. A tap reports the row to the
 * click listener; a long press builds the row's context menu through the menu listener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * Assigned directly, it shows only after the adapter is notified; setPlaylist does both.
     */
    Playlist playlist;

    public AudioListAdapter(Context context, TrackClickListener clickListener,
                            TrackMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Swapping the playlist can change any row, so every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives no rows, so onBindViewHolder never runs without a playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the list itself.
        View row = LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false);
        return new TrackViewHolder(row);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentTrack(position);
        // A missing item shows as an empty row instead of failing.
        String title = item != null ? item.title : "";
        // Only the current track gets the playing label, and only while the player is playing;
        // when paused it stays bold without the label.
        if (current && playlist.playerState == PlaybackState.Playing) {
            title = context.getString(R.string.track_playing, title);
        }
        holder.titleView.setText(title);
        // The typeface is set on every bind because holders are reused; a recycled row from the
        // current track would otherwise stay bold.
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.descriptionView.setText(item != null ? item.description : "");
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.row_title);
            descriptionView = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // After the list changes, the current position can differ from the one the row was
            // bound at, and during a layout pass it can be RecyclerView.NO_POSITION.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
