/*
 * Adapts a list of Playlist objects to adapter_playlist rows: artwork, a hidden more button, the
 * name and a song count. The artwork comes from the first song. Glide loads it either from the
 * song file or from the album art URI, with the default playlist drawable as placeholder and as
 * the image for empty playlists. A click resolves to the Playlist at the holder's current position
 * and goes to clickListener when one is set.
 */
package com.bs.musicplayer.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.bean.Playlist;
import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.util.MediaLibrary;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.musica.studio.music.player.mp3.R;

import java.util.List;

/**
 * Lists playlists one row each. The row art comes from the playlist's first song and the subtitle
 * shows its song count. The list is kept as passed in, not copied.
 */
public final class PlaylistPickerAdapter extends RecyclerView.Adapter {
    /**
     * Package-private and shared by reference with the caller, so the caller's edits show up here.
     * Counting, binding and clicks all index into it.
     */
    List<Playlist> playlists;
    /**
     * Public and assignable at any time. Each click reads it afresh, so a listener set after rows
     * are bound still receives taps.
     */
    public PlaylistClickListener clickListener = null;
    /**
     * Used for inflation, Glide requests and the songs string. Glide.with(context) ties image
     * loads to this context's lifecycle.
     */
    private Context context;

    public PlaylistPickerAdapter(Context context, List<Playlist> playlists) {
        this.context = context;
        this.playlists = playlists;
    }

    @Override
    public final int getItemCount() {
        // The row count follows the list's live size, so the list must not be null.
        return playlists.size();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder always returns a PlaylistViewHolder.
        PlaylistViewHolder playlistViewHolder = (PlaylistViewHolder) holder;
        // position indexes the shared list directly, so the list must not shrink between a change
        // and the matching notify call.
        Playlist playlist = playlists.get(position);

        // The options are built anew on every bind. Disk caching is off, so artwork is decoded
        // from its source each time a row is bound. dontAnimate avoids a fade when a recycled row
        // is rebound, and HIGH priority puts these requests ahead of normal ones.
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_playlist_default)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(Priority.HIGH);

        List<Song> songs = playlist.songs;
        // A null or empty song list skips the first-song lookup and falls through to the default
        // drawable.
        if (songs != null && songs.size() > 0) {
            Song song = songs.get(0);
            // A song with id 0 has its art read from the file at song.path. Any other id loads the
            // album art URI for that id.
            if (song.id == 0L) {
                Glide.with(context).load(MediaLibrary.getEmbeddedArtwork(song.path))
                        .apply(options).into(playlistViewHolder.artwork);
            } else {
                Glide.with(context).load(MediaLibrary.getAlbumArtUri(song.id))
                        .apply(options).into(playlistViewHolder.artwork);
            }
        } else {
            // The drawable goes through Glide, not setImageResource. This replaces any request
            // still pending on a recycled row's view, so older artwork cannot land on it later.
            Glide.with(context).load(R.drawable.ic_playlist_default)
                    .into(playlistViewHolder.artwork);

        }
        // The more button is hidden on every row this adapter binds.
        playlistViewHolder.moreButton.setVisibility(View.GONE);
        playlistViewHolder.titleText.setText(playlist.name);
        // Subtitle is the count, a space, then the localized word, e.g. 12 songs gives "12 "
        // followed by R.string.songs.
        playlistViewHolder.subtitleText.setText((songs != null ? songs.size() : 0) + " " + context.getString(R.string.songs));
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    private PlaylistPickerAdapter setClickListener(PlaylistClickListener clickListener) {
        // Has the same effect as assigning the public field directly.
        this.clickListener = clickListener;
        return this;
    }

    @Override
    @NonNull
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // viewType is ignored because every row shares one layout.
        return inflateHolder(viewGroup);
    }

    @NonNull
    private PlaylistViewHolder inflateHolder(@NonNull ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView attaches the row itself. Passing the parent
        // still gives the row its layout params.
        return new PlaylistViewHolder(inflater.inflate(R.layout.adapter_playlist, viewGroup, false));
    }

    /**
     * Binds a holder exactly as onBindViewHolder does.
     */
    @SuppressLint("SetTextI18n")
    private void bindHolder(@NonNull PlaylistViewHolder playlistViewHolder, int index) {
        // index must be a valid position in the list, or List.get throws
        // IndexOutOfBoundsException.
        Playlist playlist = playlists.get(index);

        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_playlist_default)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(Priority.HIGH);

        List<Song> songs = playlist.songs;
        if (songs != null && songs.size() > 0) {
            Song song = songs.get(0);
            if (song.id == 0L) {
                Glide.with(context).load(MediaLibrary.getEmbeddedArtwork(song.path))
                        .apply(options).into(playlistViewHolder.artwork);
            } else {
                Glide.with(context).load(MediaLibrary.getAlbumArtUri(song.id))
                        .apply(options).into(playlistViewHolder.artwork);
            }
        } else {
            Glide.with(context).load(R.drawable.ic_playlist_default)
                    .into(playlistViewHolder.artwork);

        }
        playlistViewHolder.moreButton.setVisibility(View.GONE);
        playlistViewHolder.titleText.setText(playlist.name);
        playlistViewHolder.subtitleText.setText((songs != null ? songs.size() : 0) + " " + context.getString(R.string.songs));
    }

    /**
     * The listener receives the Playlist object itself, not a position, so it does not need this
     * adapter's list.
     */
    public interface PlaylistClickListener {
        void onPlaylistClick(Playlist playlist);
    }

    /**
     * The whole row view is the click target.
     */
    final class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Looked up once per holder and reused each time the holder is recycled and rebound.
         */
        ImageView artwork;
        ImageView moreButton;
        TextView  titleText;
        TextView  subtitleText;

        PlaylistViewHolder(@NonNull View view) {
            super(view);
            artwork = view.findViewById(R.id.imgPlaylistAdapter);
            moreButton = view.findViewById(R.id.imgMorePlaylistAdapter);
            titleText = view.findViewById(R.id.tvTitlePlaylistAdapter);
            subtitleText = view.findViewById(R.id.tvContentPlaylistAdapter);
            // The holder is its own click listener, so the tap can read the holder's position
            // directly.
            view.setOnClickListener(this);
        }

        @Override
        public final void onClick(View view) {
            int i = getAdapterPosition();
            // Negative while a data change is not yet laid out.
            if (i < 0) return;
            // Looked up at click time, so after the list changes the tap reports the playlist now
            // at that row, not the one first bound there.
            Playlist playlist = playlists.get(i);
            // Clicks do nothing until a listener is set.
            if (PlaylistPickerAdapter.this.clickListener != null)
                PlaylistPickerAdapter.this.clickListener.onPlaylistClick(playlist);
        }
    }
}
