/*
 * Lists folders in a RecyclerView, each row showing the folder path and its song count. Every
 * seventh position (0, 7, 14, ...) is inflated from an ad layout that receives a native ad and is
 * also bound with the folder at that index. Tapping a row opens SongByTypeFragment for the folder
 * through MainActivity. The more button opens a bottom sheet whose shuffle, play next and queue
 * actions dismiss the sheet and pass the folder's songs to MediaLibrary.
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

import com.bs.musicplayer.bean.Folder;
import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.theme.SongByTypeFragment;
import com.bs.musicplayer.util.AppUtils;
import com.bs.musicplayer.util.MediaLibrary;
import com.bsoft.core.AdManager;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.musica.studio.music.player.mp3.R;

import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter {
    /**
     * A TYPE_AD row still shows the folder at its index, because ad slots do not add to the count.
     */
    private static final int TYPE_ITEM = 0, TYPE_AD = 1;
    private List<Folder> folders;
    private List<UnifiedNativeAd> ads;
    private Context context;
    /**
     * Shared by all rows, so a tap on any row's more button blocks the others for 500 ms.
     */
    private long lastClickTime = 0L;

    /**
     * Ads are read from AdManager once here, and the context must be a MainActivity for row taps
     * to work.
     */
    public FolderAdapter(Context context, List<Folder> folders) {
        this.context = context;
        this.folders = folders;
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
        // Only folders are counted, so 8 folders give 8 rows, and positions 0 and 7 use the ad
        // layout.
        return folders.size();
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The ad layout also needs the folder row's view ids, since FolderAdViewHolder inherits
        // those lookups.
        if (viewType == TYPE_AD) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_folder_ads, parent, false);
            return new FolderAdViewHolder(view);
        } else {
            return new FolderViewHolder(inflater.inflate(R.layout.adapter_folder, parent, false));
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Both holder types extend FolderViewHolder, so this cast holds for either layout.
        FolderViewHolder holder = (FolderViewHolder) viewHolder;
        if (getItemViewType(position) == TYPE_AD) {
            if (!ads.isEmpty()) {
                // Picks ads in rotation: with 2 ads, position 7 gets ads.get(1) and position 14
                // gets ads.get(0); nothing is filled in when the list is empty.
                AppUtils.populateNativeAd(ads.get(position % ads.size()),
                        ((FolderAdViewHolder) holder).adContainer,
                        false);
            }
        }
        // The ad row falls through to here as well and shows its folder.
        Folder folder = folders.get(position);
        // No image is loaded into folderImage here, so the row keeps whatever its layout sets.
        holder.titleView.setText(folder.path);

        int totalSongs = folder.songs.size();
        String content = totalSongs + " " + context.getString(R.string.songs);
        holder.subtitleView.setText(content);
        // The listener is set again on every bind, so a recycled row opens the menu for its
        // current folder.
        holder.moreButton.setOnClickListener(v -> showFolderMenu(folder, v));
    }

    @SuppressLint("SetTextI18n")
    private void showFolderMenu(Folder folder, View view) {
        // Ignore taps that follow the previous one within 500 ms
        if (System.currentTimeMillis() - lastClickTime < 500) return;
        // Set before the null check, so a null folder still resets the window.
        lastClickTime = System.currentTimeMillis();
        if (folder == null)
            return;

        // Reuses the album sheet; only shuffle, play next and queue remain visible once the other
        // three rows are hidden below.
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

        assert imgThumb != null;
        // Folders have no art, so the sheet always shows the default folder icon.
        Glide.with(context)
                .load(R.drawable.ic_folders_default)
                .into(imgThumb);

        assert title != null;
        // The title shows the path and the subtitle shows the name, while list rows show only the
        // path.
        title.setText(folder.path);
        assert subTitle != null;
        subTitle.setText(folder.name);

        assert layoutRename != null;
        layoutRename.setVisibility(View.GONE);
        assert layoutDelete != null;
        layoutDelete.setVisibility(View.GONE);
        assert layoutAlbumArt != null;
        layoutAlbumArt.setVisibility(View.GONE);

        assert layoutShuffle != null;
        // Each handler dismisses the sheet before handing folder.songs to MediaLibrary.
        layoutShuffle.setOnClickListener(v -> shuffleFolder(dialog, folder, v));
        assert layoutPlayNext != null;
        layoutPlayNext.setOnClickListener(v -> playFolderNext(dialog, folder, v));
        assert layoutQueue != null;
        layoutQueue.setOnClickListener(v -> queueFolder(dialog, folder, v));

        dialog.show();
    }


    private void shuffleFolder(BottomSheetDialog dialog, Folder folder, View v) {
        dialog.dismiss();
        List<Song> songs = folder.songs;
        MediaLibrary.shuffleAndPlay(context, songs);
    }

    private void playFolderNext(BottomSheetDialog dialog, Folder folder, View v) {
        dialog.dismiss();
        List<Song> songs = folder.songs;
        MediaLibrary.addListToPlayNext(context, songs);
    }

    private void queueFolder(BottomSheetDialog dialog, Folder folder, View v) {
        dialog.dismiss();
        List<Song> songs = folder.songs;
        MediaLibrary.addListToQueue(context, songs);
    }

    /**
     * Base holder for both layouts; its click listener is attached to the whole row.
     */
    class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView folderImage, moreButton;
        TextView titleView, subtitleView;

        FolderViewHolder(@NonNull View itemView) {
            super(itemView);
            folderImage = itemView.findViewById(R.id.imgFolderAdapter);
            moreButton = itemView.findViewById(R.id.imgMoreFolderAdapter);
            titleView = itemView.findViewById(R.id.tvTitleFolderAdapter);
            subtitleView = itemView.findViewById(R.id.tvContentFolderAdapter);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Negative while a data change is not yet laid out.
            if (position < 0) return;
            // Looked up at tap time, using the holder's current position.
            Folder folder = folders.get(position);
            ((MainActivity) context).addFragment(SongByTypeFragment.newInstance(folder));
        }
    }

    /**
     * Adds the native ad view to the inherited folder views.
     */
    final class FolderAdViewHolder extends FolderViewHolder {
        UnifiedNativeAdView adContainer;

        FolderAdViewHolder(View itemView) {
            super(itemView);
            adContainer = itemView.findViewById(R.id.ad_view);
        }
    }
}
