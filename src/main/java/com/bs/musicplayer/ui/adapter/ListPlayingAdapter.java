/*
 * Shows the current playing list as title and artist rows and highlights the row whose path
 * matches the stored current song. It keeps PlayerPrefs in step as the user taps, removes or drags
 * rows. A tap makes that row the current song, stores the list and index, and sends the now-play
 * action. Removing and reordering edit the in-memory list, then store the playing song's new index
 * and the list, and when shuffle is on they start SongService with the shuffle-refresh action.
 * Songs are matched by path throughout, not by object identity.
 */
package com.bs.musicplayer.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.callback.DragStartListener;
import com.bs.musicplayer.callback.ItemTouchAdapter;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.service.SongService;
import com.bs.musicplayer.util.Logger;
import com.musica.studio.music.player.mp3.R;

import java.util.Collections;
import java.util.List;

/**
 * As an ItemTouchAdapter, it receives drag and swipe callbacks that edit the same list the rows
 * display.
 */
public final class ListPlayingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ItemTouchAdapter {
    Context context;
    /**
     * Removal and reordering change this list in place before saving it, so the caller's list sees
     * the same changes.
     */
    List<Song> songs;
    private final DragStartListener dragStartListener;

    public ListPlayingAdapter(Context context, List<Song> songs,
                              DragStartListener dragStartListener) {
        this.context = context;
        this.songs = songs;
        this.dragStartListener = dragStartListener;
    }

    @Override
    public final int getItemCount() {
        return songs.size();
    }

    @Override
    @NonNull
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent);
    }

    @NonNull
    private ListPlayingViewHolder createHolder(@NonNull ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return new ListPlayingViewHolder(inflater
                .inflate(R.layout.adapter_list_playing, parent, false));
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        bindHolder(((ListPlayingViewHolder) holder), position);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindHolder(@NonNull ListPlayingViewHolder holder, int position) {
        Song song = this.songs.get(position);
        holder.title.setText(song.title);
        holder.artist.setText(song.artist);

        // Highlight the song that is currently playing
        Song songPlayed = PlayerPrefs.getCurrentSong(context);
        // With no stored current song, no row is highlighted.
        if (songPlayed != null && songPlayed.path.equals(song.path)) {
            holder.title.setTextColor(context.getResources()
                    .getColor(R.color.colorAccent));
            holder.artist.setTextColor(context.getResources()
                    .getColor(R.color.colorAccent));
        } else {
            // Resetting the colors matters because a recycled row may still carry the accent from
            // an earlier bind.
            holder.title.setTextColor(context.getResources()
                    .getColor(R.color.colorWhite));
            holder.artist.setTextColor(context.getResources()
                    .getColor(R.color.colorGrey));
        }

        // The lambda captures the song, not the position, so removal finds it by path even after
        // rows have moved.
        holder.removeButton.setOnClickListener(v -> removeSong(song));

        // Pressing the sort handle starts dragging the row
        holder.sortHandle.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                dragStartListener.onStartDrag(holder);
            }
            // Returning false leaves the touch to the view's other handlers once the drag has been
            // requested.
            return false;
        });
    }

    final class ListPlayingViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        ImageView sortHandle, removeButton;
        TextView title, artist;

        ListPlayingViewHolder(@NonNull View itemView) {
            super(itemView);
            sortHandle = itemView.findViewById(R.id.imgSortListPlaying);
            removeButton = itemView.findViewById(R.id.imgRemoveListPlaying);
            title = itemView.findViewById(R.id.tvTitleListPlaying);
            artist = itemView.findViewById(R.id.tvArtistListPlaying);

            itemView.setOnClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            int curentSelectedIndex = getAdapterPosition();
            Logger.debug("fai9ofgaofagihfgfhb==" + curentSelectedIndex);
            if (curentSelectedIndex < 0) return;

            // The old index is read before the new one is saved, so the previously highlighted row
            // can be redrawn afterwards.
            int oldPosition = PlayerPrefs.getSongPosition(context);
            Song selectedSong = songs.get(curentSelectedIndex);
            PlayerPrefs.saveCurrentSong(context, selectedSong);
            PlayerPrefs.savePlayingList(context, songs);

            PlayerPrefs.saveSongPosition(context, curentSelectedIndex);

            if (PlayerPrefs.isShuffleEnabled(context)) {
                context.startService(new Intent(context, SongService.class)
                        .setAction("ACTION_REFRESH_LIST_SHUFFLE"));
            }
            // The action is sent after the song, list and index are stored, so it sees the new
            // selection.
            PlayerPrefs.sendNowPlayAction(context);

            // If song 3 was playing and row 5 is tapped, rows 3 and 5 are both redrawn, which
            // moves the highlight.
            ListPlayingAdapter.this.notifyItemChanged(oldPosition);
            ListPlayingAdapter.this.notifyItemChanged(curentSelectedIndex);
        }
    }

    /**
     * Refuses to remove the playing song and shows a toast instead. Otherwise it drops the song
     * and re-saves the playing song's index and the list, because removing an earlier row shifts
     * that index down, for example from 4 to 3.
     */
    private void removeSong(Song songRemove) {
        Song songPlayed = PlayerPrefs.getCurrentSong(context);

        if (songPlayed.path.equals(songRemove.path)) {
            Toast.makeText(context,
                    context.getString(R.string.cannot_remove_curent_playing_song),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        for (int i = 0; i < songs.size(); i++) {
            // Only the first row with a matching path is removed, so a duplicate path stays in the
            // list.
            if (songs.get(i).path.equals(songRemove.path)) {
                songs.remove(i);
                notifyDataSetChanged();
                break;
            }
        }

        // The playing song may have moved, so store its new index
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).path.equals(songPlayed.path)) {
                PlayerPrefs.saveSongPosition(context, i);
                break;
            }
        }

        // The list is stored after the index, so both describe the edited list.
        PlayerPrefs.savePlayingList(context, songs);

        if (PlayerPrefs.isShuffleEnabled(context)) {
            context.startService(new Intent(context, SongService.class)
                    .setAction("ACTION_REFRESH_LIST_SHUFFLE"));
        }
    }

    @Override
    public final boolean onItemMove(int fromPosition, int toPosition) {
        // Collections.swap exchanges just these two entries. That equals a move only when the
        // positions are adjacent, such as 2 to 3, and it then keeps the list in step with
        // notifyItemMoved.
        Collections.swap(songs, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);

        Song songPlayed = PlayerPrefs.getCurrentSong(context);
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).path.equals(songPlayed.path)) {
                PlayerPrefs.saveSongPosition(context, i);
                break;
            }
        }

        PlayerPrefs.savePlayingList(context, songs);

        if (PlayerPrefs.isShuffleEnabled(context)) {
            context.startService(new Intent(context, SongService.class)
                    .setAction("ACTION_REFRESH_LIST_SHUFFLE"));
        }

        // Returning true reports that the move was applied to the data.
        return true;
    }

    @Override
    public final void onItemDismiss(int position) {
        // Removes as the remove button does: the playing song stays (its swiped row is drawn back)
        // and the stored current index follows the playing song.
        notifyItemChanged(position);
        // The song is read at this position before removeSong changes the list.
        removeSong(songs.get(position));
    }
}
