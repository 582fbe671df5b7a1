/*
 * Shows a list of artists in a RecyclerView. Each row shows a thumbnail taken from the album art
 * of the artist's first song, the artist's name, and its album and song counts. Every seventh
 * position (0, 7, 14, ...) is inflated from an ad layout that receives a native ad and is also
 * bound with the artist at that index. Tapping a row opens a SongByTypeFragment for the artist
 * through the hosting MainActivity. The row's more button opens a bottom sheet whose shuffle, play
 * next and queue actions close the sheet and pass the artist's whole song list to MediaLibrary.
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

import com.bs.musicplayer.bean.Artist;
import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.theme.SongByTypeFragment;
import com.bs.musicplayer.util.AppUtils;
import com.bs.musicplayer.util.MediaLibrary;
import com.bsoft.core.AdManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.musica.studio.music.player.mp3.R;

import java.util.List;

public class ArtistAdapter extends RecyclerView.Adapter {
    /**
     * View type codes; a TYPE_AD row still maps to the artist at the same index, because ad slots
     * are not added to the count.
     */
    private static final int TYPE_ITEM = 0, TYPE_AD = 1;
    private List<Artist> artists;
    /**
     * Native ads are read from the AdManager singleton once, here in the constructor; when the
     * list is empty, ad rows show only their artist data.
     */
    private List<UnifiedNativeAd> ads;
    private Context context;
    /**
     * Time of the last accepted more-button tap, shared by every row, so one 500 ms window covers
     * the whole list.
     */
    private long lastClickTime = 0L;

    /**
     * The context is cast to MainActivity when a row is tapped, so row clicks need it to be that
     * activity.
     */
    public ArtistAdapter(Context context, List<Artist> artists) {
        this.context = context;
        this.artists = artists;
        ads = AdManager.getInstance().nativeAds;
    }

    // Every seventh position uses the native ad layout
    @Override
    public final int getItemViewType(int position) {
        if (position % 7 == 0) {
            return TYPE_AD;
        }
        return TYPE_ITEM;
    }

    @Override
    public final int getItemCount() {
        // Counts artists only, so ad layouts replace rows rather than adding them: 20 artists give
        // 20 rows, and 3 of them (0, 7, 14) use the ad layout.
        return artists.size();
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The ad layout must also contain the artist row's view ids, because ArtistAdViewHolder
        // inherits ArtistViewHolder's lookups and is bound with artist data.
        if (viewType == TYPE_AD) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_artist_ads, parent, false);
            return new ArtistAdViewHolder(view);
        } else {
            return new ArtistViewHolder(inflater.inflate(R.layout.adapter_artist, parent, false));
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Both holder types extend ArtistViewHolder, so this cast holds for either layout.
        ArtistViewHolder holder = (ArtistViewHolder) viewHolder;
        if (getItemViewType(position) == TYPE_AD) {
            if (!ads.isEmpty()) {
                // Ads are cycled by position modulo the ad count: with 3 ads, position 14 gets
                // ads.get(2) and position 21 gets ads.get(0).
                AppUtils.populateNativeAd(ads.get(position % ads.size()), ((ArtistAdViewHolder) holder).adContainer, false);
            }
        }
        // There is no return after the ad branch, so an ad row also shows the artist at its
        // position.
        Artist artist = artists.get(position);
        // Row thumbnails are decoded at 100x100, skip the disk cache and the fade-in, and show the
        // default artist icon until they load.
        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_artists_default)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .override(100, 100);
        // The image comes from the first song's album art, so artist.songs must hold at least one
        // song or get(0) throws.
        Glide.with(context)
                .load(MediaLibrary.getAlbumArtUri(artist.songs.get(0).id))
                .apply(requestOptions)
                .into(holder.artistImage);

        holder.titleView.setText(artist.name);

        int totalSongs = artist.songs.size();
        String content = artist.albumCount + " " + context.getString(R.string.albums) + " | " + totalSongs + " " + context.getString(R.string.songs);
        holder.subtitleView.setText(content);
        // The listener is set again on each bind, so a recycled holder opens the menu for its
        // current artist.
        holder.moreButton.setOnClickListener(v -> showArtistMenu(artist, v));
    }

    @SuppressLint("SetTextI18n")
    private void showArtistMenu(Artist artist, View view) {
        // Ignore taps that follow the previous one within 500 ms
        if (System.currentTimeMillis() - lastClickTime < 500) return;
        // The timestamp is updated before the null check, so a tap that carries a null artist
        // still starts a new 500 ms window.
        lastClickTime = System.currentTimeMillis();
        if (artist == null)
            return;

        // Reuses the album bottom sheet layout. The rename, delete and change-art rows are hidden
        // below, which leaves shuffle, play next and queue.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_bottom_sheet_album, null);
        BottomSheetDialog dialog = new BottomSheetDialog(context, R.style.dialogBottomSheet);
        dialog.setContentView(dialogView);

        ImageView imgThumb = dialog.findViewById(R.id.imgSongDialogAlbum);
        TextView title = dialog.findViewById(R.id.tvTitleDialogAlbum);
        TextView subTitle = dialog.findViewById(R.id.tvArtistDialogAlbum);
        View layoutShuffle = dialog.findViewById(R.id.layoutShuffleDialogAlbum);
        View layoutPlayNext = dialog.findViewById(R.id.layoutPlayNextDialogAlbum);
        View layoutQueue = dialog.findViewById(R.id.layoutQueueDialogAlbum);
        View layoutRename = dialog.findViewById(R.id.layoutRenameDialogAlbum);
        View layoutDelete = dialog.findViewById(R.id.layoutDeleteDialogAlbum);
        View layoutAlbumArt = dialog.findViewById(R.id.layoutChangeAlbumArt);

        // Unlike the row thumbnail, this request has no size override and gets HIGH priority.
        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_albums_default)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(Priority.HIGH);
        assert imgThumb != null;
        Glide.with(context)
                .load(MediaLibrary.getAlbumArtUri(artist.songs.get(0).id))
                .apply(requestOptions)
                .into(imgThumb);

        assert title != null;
        title.setText(artist.name);

        int totalSongs = artist.songs.size();
        String content = artist.albumCount + " " + context.getString(R.string.albums) + " | " + totalSongs + " " + context.getString(R.string.songs);
        assert subTitle != null;
        subTitle.setText(content);

        assert layoutRename != null;
        layoutRename.setVisibility(View.GONE);
        assert layoutDelete != null;
        layoutDelete.setVisibility(View.GONE);
        assert layoutAlbumArt != null;
        layoutAlbumArt.setVisibility(View.GONE);

        assert layoutShuffle != null;
        // Each action dismisses the sheet first and then hands the artist's full song list to
        // MediaLibrary; the clicked view argument is not used.
        layoutShuffle.setOnClickListener(v -> shuffleArtist(dialog, artist, v));
        assert layoutPlayNext != null;
        layoutPlayNext.setOnClickListener(v -> playArtistNext(dialog, artist, v));
        assert layoutQueue != null;
        layoutQueue.setOnClickListener(v -> queueArtist(dialog, artist, v));

        dialog.show();
    }

    private void shuffleArtist(BottomSheetDialog dialog, Artist artist, View v) {
        dialog.dismiss();
        List<Song> songs = artist.songs;
        MediaLibrary.shuffleAndPlay(context, songs);
    }

    private void playArtistNext(BottomSheetDialog dialog, Artist artist, View v) {
        dialog.dismiss();
        List<Song> songs = artist.songs;
        MediaLibrary.addListToPlayNext(context, songs);
    }

    private void queueArtist(BottomSheetDialog dialog, Artist artist, View v) {
        dialog.dismiss();
        List<Song> songs = artist.songs;
        MediaLibrary.addListToQueue(context, songs);
    }

    /**
     * Holds the row views and is the base class of the ad holder, so both layouts need these ids.
     */
    class ArtistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView artistImage, moreButton;
        TextView titleView, subtitleView;

        ArtistViewHolder(@NonNull View itemView) {
            super(itemView);
            artistImage = itemView.findViewById(R.id.imgArtistAdapter);
            moreButton = itemView.findViewById(R.id.imgMoreArtistAdapter);
            titleView = itemView.findViewById(R.id.tvTitleArtistAdapter);
            subtitleView = itemView.findViewById(R.id.tvContentArtistAdapter);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Negative while a data change is not yet laid out.
            if (position < 0) return;
            // The list is read at tap time, so the artist opened is the one at the holder's
            // current position.
            Artist artist = artists.get(position);
            ((MainActivity) context).addFragment(SongByTypeFragment.newInstance(artist));
        }
    }

    /**
     * Adds the native ad container to the artist views it inherits.
     */
    final class ArtistAdViewHolder extends ArtistViewHolder {
        UnifiedNativeAdView adContainer;

        ArtistAdViewHolder(View itemView) {
            super(itemView);
            adContainer = itemView.findViewById(R.id.ad_view);
        }
    }
}
