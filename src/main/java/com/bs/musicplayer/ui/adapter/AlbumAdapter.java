/*
 * Shows albums in a RecyclerView, one row per album, where some rows use an ad layout that also
 * carries a native ad from AdManager's shared list. Ad rows are not extra rows: AdViewHolder
 * extends AlbumViewHolder, so every position is bound with the album at that index, and the item
 * count equals the album count. Tapping a row opens SongByTypeFragment for the album in
 * MainActivity. The more button opens a bottom sheet whose actions shuffle, play next or queue the
 * album's songs through MediaLibrary, or hand the album to an optional AlbumClickListener for
 * changing its art.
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

import com.bs.musicplayer.bean.Album;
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
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.musica.studio.music.player.mp3.R;

import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter {
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_AD = 1;

    private Context context;
    /**
     * The list AdManager holds at construction time, kept by reference, so later changes to that
     * same list show up on the next bind.
     */
    private List<UnifiedNativeAd> nativeAds;
    private List<Album> albums;
    /**
     * Time of the last accepted more-button click, used for the 500 ms debounce.
     */
    private long lastClickTime = 0;

    public AlbumAdapter(Context context, List<Album> albums) {
        this.context = context;
        this.albums = albums;
        this.nativeAds = AdManager.getInstance().nativeAds;
    }

    // Every seventh row, except the last one, is an ad slot
    @Override
    public final int getItemViewType(int position) {
        // Positions 0, 7, 14 and so on qualify unless they are the last index. With 8 albums,
        // position 7 equals size - 1 and stays normal; with one album, position 0 is also the last
        // and is normal.
        if (position % 7 == 0 && position < albums.size() - 1) {
            return TYPE_AD;
        }
        return TYPE_NORMAL;
    }

    @Override
    public final int getItemCount() {
        return albums.size();
    }


    @Override
    @NonNull
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createAlbumViewHolder(parent, viewType);
    }

    @NonNull
    private AlbumViewHolder createAlbumViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // An ad row gets AdViewHolder, which still finds the album views, so the same binding code
        // serves both types.
        if (viewType == TYPE_AD) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_album_ads, parent, false);
            return new AdViewHolder(view);
        } else {
            return new AlbumViewHolder(inflater.inflate(R.layout.adapter_album, parent, false));
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createAlbumViewHolder only returns AlbumViewHolder or its
        // subclass.
        AlbumViewHolder albumHolder = (AlbumViewHolder) holder;
        bindAlbumViewHolder(albumHolder, position);
    }


    @SuppressLint("SetTextI18n")
    private void bindAlbumViewHolder(@NonNull AlbumViewHolder albumHolder, int position) {

        // The cast is valid because getItemViewType gives the same answer here as when the holder
        // was created. Ads repeat by position modulo the list size: with 3 ads, position 7 shows
        // ad 1. With no ads the ad view is left unpopulated.
        if (getItemViewType(position) == TYPE_AD && !nativeAds.isEmpty()) {
            AdViewHolder adViewHolder = (AdViewHolder) albumHolder;
            AppUtils.populateNativeAd(nativeAds.get(position % nativeAds.size()), adViewHolder.adView, true);
        }

        // Ad rows fall through to here and bind their album as well.
        Album album = albums.get(position);

        // Disk caching is off and images are decoded at 200x200, with the placeholder shown until
        // the album-art URI loads.
        RequestOptions options = new RequestOptions().centerCrop().placeholder(R.drawable.ic_album_art).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate().override(200, 200);
        Glide.with(context).load(MediaLibrary.getAlbumArtUri(album.id)).apply(options).into(albumHolder.albumImage);
        albumHolder.titleView.setText(album.name);
        albumHolder.contentView.setText(album.songs.size() + " " + context.getString(R.string.songs));
        // The lambda captures this album, so the sheet acts on the row's data as of this bind.
        albumHolder.moreButton.setOnClickListener(view -> onAlbumMoreClicked(album, view));
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView albumImage, moreButton;
        TextView titleView, contentView;

        AlbumViewHolder(@NonNull View itemView) {
            super(itemView);
            albumImage = itemView.findViewById(R.id.imgAlbumAdapter);
            moreButton = itemView.findViewById(R.id.imgMoreAlbumAdapter);
            titleView = itemView.findViewById(R.id.tvTitleAlbumAdapter);
            contentView = itemView.findViewById(R.id.tvContentAlbumAdapter);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // Negative while a data change is not yet laid out.
            if (position < 0) return;
            Album album = albums.get(position);
            // Requires the adapter to have been built with a MainActivity context; any other
            // Context throws ClassCastException here.
            MainActivity activity = (MainActivity) context;
            activity.addFragment(SongByTypeFragment.newInstance(album));
        }
    }

    private void onAlbumMoreClicked(Album album, View view) {
        // Clicks within 500 ms of the last accepted one are ignored. An accepted click at 1000 ms
        // blocks one at 1300 ms, and one at 1600 ms passes, because the ignored click did not move
        // lastClickTime.
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return;
        }

        // Stamped before the null check, so a click on a null album still starts a new window.
        lastClickTime = System.currentTimeMillis();

        if (album == null) {
            return;
        }

        // Inflated without a parent because the dialog becomes its container; the child views are
        // then looked up through the dialog.
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_bottom_sheet_album, null);
        BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(context, R.style.dialogBottomSheet);
        mBottomSheetDialog.setContentView(contentView);

        ImageView imgSong = mBottomSheetDialog.findViewById(R.id.imgSongDialogAlbum);
        TextView tvTitle = mBottomSheetDialog.findViewById(R.id.tvTitleDialogAlbum);
        TextView tvArtist = mBottomSheetDialog.findViewById(R.id.tvArtistDialogAlbum);
        View shuffle = mBottomSheetDialog.findViewById(R.id.layoutShuffleDialogAlbum);
        View layoutPlayNext = mBottomSheetDialog.findViewById(R.id.layoutPlayNextDialogAlbum);
        View layoutAddQueue = mBottomSheetDialog.findViewById(R.id.layoutQueueDialogAlbum);
        View rename = mBottomSheetDialog.findViewById(R.id.layoutRenameDialogAlbum);
        View delete = mBottomSheetDialog.findViewById(R.id.layoutDeleteDialogAlbum);
        View layoutChangeAlbumArt = mBottomSheetDialog.findViewById(R.id.layoutChangeAlbumArt);
        RequestOptions options = new RequestOptions().centerCrop().placeholder(R.drawable.ic_album_art).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate().priority(Priority.HIGH);

        assert imgSong != null;
        Glide.with(context).load(MediaLibrary.getAlbumArtUri(album.id)).apply(options).into(imgSong);
        assert tvTitle != null;
        tvTitle.setText(album.name);
        assert tvArtist != null;
        tvArtist.setText(album.artist);
        assert rename != null;
        // Rename and delete rows are hidden for albums.
        rename.setVisibility(View.GONE);
        assert delete != null;
        delete.setVisibility(View.GONE);

        assert shuffle != null;
        // Each action listener dismisses the sheet and works on the album captured when the sheet
        // was opened.
        shuffle.setOnClickListener(v -> shuffleAlbum(album, mBottomSheetDialog, v));
        assert layoutPlayNext != null;
        layoutPlayNext.setOnClickListener(v -> playAlbumNext(mBottomSheetDialog, album, v));
        assert layoutAddQueue != null;
        layoutAddQueue.setOnClickListener(v -> addAlbumToQueue(mBottomSheetDialog, album, v));
        assert layoutChangeAlbumArt != null;
        layoutChangeAlbumArt.setOnClickListener(v -> changeAlbumArt(mBottomSheetDialog, album, v));


        mBottomSheetDialog.show();
    }

    private void shuffleAlbum(Album album, BottomSheetDialog mBottomSheetDialog, View view) {
        List<Song> songs = album.songs;
        // Passes the album's song list to MediaLibrary to shuffle and start playing.
        MediaLibrary.shuffleAndPlay(context, songs);
        mBottomSheetDialog.dismiss();

    }

    private void playAlbumNext(BottomSheetDialog mBottomSheetDialog, Album album, View view) {
        mBottomSheetDialog.dismiss();
        List<Song> songs = album.songs;

        MediaLibrary.addListToPlayNext(context, songs);
    }

    /**
     * Differs from playAlbumNext only in which MediaLibrary list method receives album.songs.
     */
    private void addAlbumToQueue(BottomSheetDialog mBottomSheetDialog, Album album, View view) {
        mBottomSheetDialog.dismiss();
        List<Song> songs = album.songs;
        MediaLibrary.addListToQueue(context, songs);
    }

    /**
     * Optional receiver for the change-art action; while it is null, that action only closes the
     * sheet.
     */
    public AlbumClickListener albumClickListener = null;
    private void changeAlbumArt(BottomSheetDialog mBottomSheetDialog, Album album, View view) {
        mBottomSheetDialog.dismiss();
        if (albumClickListener != null) {
            albumClickListener.onAlbumSelected(album);
        }
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    private AlbumAdapter setOnAlbumClickListener(AlbumClickListener listener) {
        albumClickListener = listener;
        return this;
    }


    /**
     * Inherits the album views and row click handling, so tapping an ad row also opens its album.
     */
    final class AdViewHolder extends AlbumViewHolder {

        UnifiedNativeAdView adView;

        AdViewHolder(View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.ad_view);

        }
    }

    /**
     * Callback for the change-album-art action, given the album whose sheet was open.
     */
    public interface AlbumClickListener {
        void onAlbumSelected(Album album);
    }
}
