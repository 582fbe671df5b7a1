/*
 * Binds the chosen songs of a two-pane multi-selection to rows of the platform two-line list
 * layout, with the title above the artist. The item list lives in BaseRightAdapter and is read
 * through getItemAt. Each holder listens for clicks on its whole row and forwards the position to
 * the listener, which decides what the tap does.
 */
package com.bs.musicplayer.selection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.bean.Song;
import com.yalantis.multiselection.lib.adapter.BaseRightAdapter;

/**
 * Right pane of the multi-selection: the selected songs, in the order chosen, one row each with
 * title and artist. A tap reports the row's position to the listener.
 */
public class PlaylistSelectionAdapter extends BaseRightAdapter<Song, PlaylistSelectionAdapter.ViewHolder> {
    private final ItemClickListener listener;
    private final Context context;

    public PlaylistSelectionAdapter(ItemClickListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the stored context. attachToRoot is false because RecyclerView attaches
        // the row itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // position must lie inside the base adapter's current list.
        Song song = getItemAt(position);
        holder.title.setText(song.title);
        holder.artist.setText(song.artist);
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView artist;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(android.R.id.text1);
            artist = itemView.findViewById(android.R.id.text2);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Read at click time, so it reflects moves made since binding. While a change is not
            // yet laid out it can be -1 (NO_POSITION), and that value is passed on as it is.
            listener.onItemClick(getAdapterPosition());
        }
    }
}
