/*
 * Shows a list of songs in a RecyclerView, highlights the song saved as current in PlayerPrefs,
 * and plays a song when its row is tapped. A tap either writes the tapped song, the adapter's
 * whole list and the index into PlayerPrefs and then asks SongService to act, or hands the song to
 * SongActionListener, depending on sourceType. Each row's "more" button opens a bottom sheet whose
 * entries dismiss it and then queue, favorite, add to a playlist, share, rename or delete the
 * song, or pass it to the listener. These entries change PlayerPrefs, the SQLite tables behind
 * SongDatabaseManager, MediaStore or the file itself, then message MainActivity.handler or
 * SongService. Rows whose position is a multiple of 7 get an ad view holder filled from
 * AdManager's native ad list.
 */
package com.bs.musicplayer.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.bean.Playlist;
import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.database.SongDatabaseManager;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.service.SongService;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.view.WaveBar;
import com.bs.musicplayer.util.AppUtils;
import com.bs.musicplayer.util.KeyboardUtils;
import com.bs.musicplayer.util.Logger;
import com.bs.musicplayer.util.MediaLibrary;
import com.bs.musicplayer.util.TimeUtils;
import com.bs.musicplayer.util.UriUtils;
import com.bsoft.core.AdManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.musica.studio.music.player.mp3.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int VIEW_TYPE_SONG = 0;
    private static final int VIEW_TYPE_AD = 1;
    /**
     * Used for every inflation, Glide load, PlayerPrefs call, dialog and startService call, so it
     * must be able to show dialogs and start services.
     */
    Context context;
    /**
     * Held by reference, not copied; onClick saves this same list as the playing list and uses
     * adapter positions as indexes into it.
     */
    private List<Song> songs;
    /**
     * Taken from AdManager once in the constructor; ad rows pick from it by position modulo its
     * size.
     */
    private List<UnifiedNativeAd> adList;
    /**
     * Null-checked before every call, so any action that only delegates is silently dropped while
     * it is null.
     */
    public SongActionListener actionListener = null;
    /**
     * Compared against 10, 23, 6 and 24 to choose tap behaviour and which menu entries are shown;
     * it never changes after construction.
     */
    private int sourceType;
    /**
     * Wall-clock time in milliseconds of the last accepted "more" tap, used by onMoreClicked to
     * drop repeats within 500 ms.
     */
    private long lastClickTime = 0;

    /**
     * Callbacks for actions the adapter leaves to its host: playing a song when sourceType is 10,
     * a long press on a row, removal from a playlist, setting a ringtone, and refreshing after
     * favorites or playlists change.
     */
    public interface SongActionListener {
        void onSongPlay(Song song);

        void onListLongClick();

        void onSongRemovedFromPlaylist(Song song, int pos);

        void onSongRingtoneSet(Song song);

        void onDataChanged();
    }

    @Override
    public final int getItemViewType(int position) {
        // Mỗi 7 bài hát → 1 quảng cáo
        int adInterval = 7;
        // Positions 0, 7 and 14 are ad rows, positions 1 to 6 are songs. The row count stays
        // songs.size(), so an ad row takes the index of a song rather than being inserted between
        // songs.
        if (position % adInterval == 0) {
            return VIEW_TYPE_AD;
        }
        return VIEW_TYPE_SONG;
    }

    @NonNull
    @Override
    public final SongViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // AdViewHolder extends SongViewHolder, so both branches fit the adapter's holder type; the
        // ad holder still runs the song view lookups and installs the row click listeners on the
        // ad layout.
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == VIEW_TYPE_AD) {
            View adView = LayoutInflater.from(context).inflate(R.layout.item_song_ads, parent, false);
            return new AdViewHolder(adView);
        }
        return new SongViewHolder(inflater.inflate(R.layout.adapter_list_song, parent, false));
    }

    @Override
    public final void onBindViewHolder(@NonNull SongViewHolder holder, int position) {
        // The type is recomputed from the position, so it always agrees with what
        // onCreateViewHolder was given for this row.
        int viewType = getItemViewType(position);
        // Chỉ bind quảng cáo native nếu item là quảng cáo và adList không rỗng
        if(viewType == VIEW_TYPE_AD && !adList.isEmpty()) {
            AdViewHolder adHolder = (AdViewHolder) holder;
            // The isEmpty check above keeps the modulo from dividing by zero. With 3 ads, position
            // 14 gives 14 % 3 = 2 and uses the third ad; when the list is empty, an ad row gets no
            // ad content.
            UnifiedNativeAd nativeAd = adList.get(position % adList.size());
            AppUtils.populateNativeAd(nativeAd, adHolder.adView, false);
        }
        // This runs for ad rows too, since the ad branch does not return; the song at the same
        // index is read either way.
        final Song song = songs.get(position);

        // Images are decoded at 90x90 and the disk cache is skipped, so each bind decodes the
        // artwork again from its source.
        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_songs_default)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .override(90, 90);

        if (song.id == 0) {
            // load cover not appear in MediaStore
            Glide.with(context).load(MediaLibrary.getEmbeddedArtwork(song.path)).apply(requestOptions).into(holder.coverView);
        } else {
            // Songs known to MediaStore get their artwork from the album-art URI that MediaLibrary
            // builds from the song id.
            Glide.with(context).load(MediaLibrary.getAlbumArtUri(song.id)).apply(requestOptions).into(holder.coverView);
        }

        holder.titleView.setText(song.title);
        holder.artistView.setText(song.artist);
        // Read from preferences on every bind; rows show the saved current song only as of their
        // last bind.
        Song currentSong = PlayerPrefs.getCurrentSong(this.context);

        // Matched by path rather than id, so songs with id 0 that are not in MediaStore can still
        // be marked as current.
        if (currentSong != null && currentSong.path.equals(song.path)) {
            // With sourceType 10 the current song keeps the normal white and grey colours and the
            // wave bar's visibility is left as the recycled holder had it.
            if (sourceType == 10) {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.colorWhite));
                holder.artistView.setTextColor(context.getResources().getColor(R.color.colorGrey));
            } else {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.colorAccent));
                holder.artistView.setTextColor(context.getResources().getColor(R.color.colorAccent));
            }
            if (sourceType != 10) {
                holder.waveBar.setVisibility(View.VISIBLE);
            }

            // SongService.playing is read once per bind; the bar's playing state only changes when
            // the row is bound again.
            holder.waveBar.setPlaying(SongService.playing);
        } else {
            // reset UI for normal item
            holder.titleView.setTextColor(context.getResources().getColor(R.color.colorWhite));
            holder.artistView.setTextColor(context.getResources().getColor(R.color.colorGrey));
            holder.waveBar.setVisibility(View.GONE);
        }
        // The "more" button, and with it the whole bottom-sheet menu, is unavailable when
        // sourceType is 10.
        holder.moreView.setVisibility(sourceType == 10 ? View.GONE: View.VISIBLE);
        // Only reflects song.selected; no checked-change listener is attached here, so toggling
        // the box does not write back to the song.
        holder.checkBox.setChecked(song.selected);

        // The position is read when the button is tapped, not captured at bind time, so rows that
        // shifted since the bind pass their current index.
        holder.moreView.setOnClickListener(v -> onMoreClicked(song, holder.getAdapterPosition()));
    }

    @Override
    public final int getItemCount() {
        // Ad rows do not add to the count; it is exactly the number of songs.
        return songs.size();
    }

    /**
     * Reads the native ad list from AdManager here, so ads that AdManager holds at construction
     * are the ones this adapter uses.
     */
    public SongListAdapter(Context context, List<Song> songs, int sourceType) {
        this.context = context;
        this.songs = songs;
        this.sourceType = sourceType;
        adList = AdManager.getInstance().nativeAds;
    }
    /**
     * Replaces the list reference and rebinds every row; there is no diffing, so all visible rows
     * reload their artwork.
     */
    public final void updateSongs(List<Song> newSongs) {
        this.songs = newSongs;
        notifyDataSetChanged();
    }

    /**
     * Caches the row's views and acts as the click and long-click listener for the whole row.
     */
    class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ImageView coverView, moreView;
        CheckBox checkBox;
        TextView titleView, artistView;
        WaveBar waveBar;

        SongViewHolder(@NonNull View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.imgSongAdapter);
            moreView = itemView.findViewById(R.id.imgMoreSongAdapter);
            waveBar = itemView.findViewById(R.id.waveBar);
            checkBox = itemView.findViewById(R.id.checkboxSong);
            titleView = itemView.findViewById(R.id.tvTitleSongAdapter);
            artistView = itemView.findViewById(R.id.tvContentSongAdapter);

            // The holder listens on the full item view; the "more" button gets its own listener in
            // onBindViewHolder.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Returns NO_POSITION (-1) when the row was removed or the data changed and was not
            // yet laid out; returning here keeps songs.get(-1) from being called.
            int pos = getAdapterPosition();
            if (pos < 0) {
                return;
            }

            Song song = songs.get(pos);

            // Song, list and index are written to PlayerPrefs first, so the shuffle refresh and
            // the now-play action sent afterwards run against the tapped song and this adapter's
            // list.
            if (sourceType != 10) {
                PlayerPrefs.saveCurrentSong(context, song);
                // The whole adapter list is saved, and pos is a valid index into it because ad
                // rows do not shift song indexes.
                PlayerPrefs.savePlayingList(context, songs);
                PlayerPrefs.saveSongPosition(context, pos);

                if (PlayerPrefs.isShuffleEnabled(context)) {
                    // Rebuilds the shuffle order for the newly saved list before playback is
                    // requested.
                    context.startService(new Intent(context, SongService.class).setAction("ACTION_REFRESH_LIST_SHUFFLE"));
                }

                PlayerPrefs.sendNowPlayAction(context);
            } else {
                // In source type 10 nothing is written to PlayerPrefs; playback is entirely up to
                // the listener.
                if (actionListener != null)
                    actionListener.onSongPlay(song);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int pos = getAdapterPosition();
            // Negative while a data change is not yet laid out, as in onClick.
            if (pos < 0) {
                return true;
            }
            Song song = songs.get(pos);

            // The listener is told only that a long press happened; it receives neither the song
            // nor the position.
            if (actionListener != null)
                actionListener.onListLongClick();

            return true;    //if false --> when long click, will trigger onClick
        }
    }

    // Lớp ViewHolder cho quảng cáo Native
    final class AdViewHolder extends SongViewHolder {
        /**
         * The native ad container that AppUtils.populateNativeAd fills in onBindViewHolder.
         */
        UnifiedNativeAdView adView;

        AdViewHolder(View view) {
            super(view);
            adView = view.findViewById(R.id.ad_view);
        }
    }


    /**
     * Drops taps within 500 ms of the last accepted one: a tap at 1000 ms is taken, one at 1300 ms
     * is ignored (300 < 500), one at 1600 ms is taken. Then it builds the bottom sheet, shows or
     * hides entries by sourceType and by whether this is the current song, and wires each entry to
     * a handler that closes over song and pos.
     */
    private void onMoreClicked(Song song, int pos) {

        if (System.currentTimeMillis() - lastClickTime < 500) {
            return;
        }

        // Updated before the null check, so even a tap on a null song starts a new 500 ms window.
        lastClickTime = System.currentTimeMillis();

        if (song == null)
            return;

        final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_bottom_sheet_song, null);
        BottomSheetDialog dialog = new BottomSheetDialog(context, R.style.dialogBottomSheet);
        dialog.setContentView(dialogView);

        ImageView imgSongCover = dialog.findViewById(R.id.imgSongDialogSong);
        TextView tvTitle = dialog.findViewById(R.id.tvTitleDialogSong);
        TextView tvArtist = dialog.findViewById(R.id.tvArtistDialogSong);

        ImageView imgDetail = dialog.findViewById(R.id.imgDetailDialogSong);

        View layoutRemoveFavorite = dialog.findViewById(R.id.layoutRemoveFavoriteDialogSong);
        View layoutRemovePlaylist = dialog.findViewById(R.id.layoutRemovePlaylistDialogSong);
        View layoutPlayNext = dialog.findViewById(R.id.layoutPlayNextDialogSong);
        View layoutAddFavorite = dialog.findViewById(R.id.layoutAddFavoriteDialogSong);
        View layoutAddPlaylist = dialog.findViewById(R.id.layoutAddPlaylistDialogSong);
        View layoutQueue = dialog.findViewById(R.id.layoutQueueDialogSong);
        View layoutShare = dialog.findViewById(R.id.layoutShareDialogSong);
        View layoutSetRingtone = dialog.findViewById(R.id.layoutSetRingtoneDialogSong);
        View layoutRename = dialog.findViewById(R.id.layoutRenameDialogSong);
        View layoutDelete = dialog.findViewById(R.id.layoutDeleteDialogSong);

        // Java assertions are off unless enabled at run time, so these lines do not stop a null; a
        // missing view would fail at the following call instead.
        assert layoutRemovePlaylist != null;
        // Source type 23 shows "remove from playlist" and hides "add to playlist"; source type 6
        // shows "remove from favorites" and hides "add to favorites"; source type 24 hides "set
        // ringtone".
        layoutRemovePlaylist.setVisibility(sourceType == 23 ? View.VISIBLE : View.GONE);
        assert layoutRemoveFavorite != null;
        layoutRemoveFavorite.setVisibility(sourceType == 6 ? View.VISIBLE : View.GONE);
        assert layoutAddFavorite != null;
        layoutAddFavorite.setVisibility(sourceType == 6 ? View.GONE : View.VISIBLE);
        assert layoutAddPlaylist != null;
        layoutAddPlaylist.setVisibility(sourceType == 23 ? View.GONE : View.VISIBLE);
        assert layoutSetRingtone != null;
        layoutSetRingtone.setVisibility(sourceType == 24 ? View.GONE : View.VISIBLE);
        Song currentSong = PlayerPrefs.getCurrentSong(context);
        // Rename and delete are hidden for the song that is current; renameSong and
        // showDeleteDialog also refuse it with a toast.
        if (currentSong != null && currentSong.path.equals(song.path)) {
            assert layoutDelete != null;
            layoutDelete.setVisibility(View.GONE);
            assert layoutRename != null;
            layoutRename.setVisibility(View.GONE);
        }

        // Unlike the row artwork there is no size override, and the load is given high priority.
        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_songs_default)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(com.bumptech.glide.Priority.HIGH);

        if (song.id == 0) {
            // load cover not appear in MediaStore
            assert imgSongCover != null;
            Glide.with(context).load(MediaLibrary.getEmbeddedArtwork(song.path)).apply(requestOptions).into(imgSongCover);
        } else {
            assert imgSongCover != null;
            Glide.with(context).load(MediaLibrary.getAlbumArtUri(song.id)).apply(requestOptions).into(imgSongCover);
        }

        assert tvTitle != null;
        tvTitle.setText(song.title);
        assert tvArtist != null;
        tvArtist.setText(song.artist);

        assert imgDetail != null;
        // Every handler gets the sheet so it can dismiss it before doing its own work.
        imgDetail.setOnClickListener(v -> showDetailFromMenu(dialog, song, v));

        layoutRemoveFavorite.setOnClickListener(v -> removeFromFavorites(dialog, song, v));
        // pos is the adapter position from when the "more" button was tapped; it is passed
        // unchanged to the listener even if the list changed while the sheet was open.
        layoutRemovePlaylist.setOnClickListener(v -> removeFromPlaylist(dialog, song, pos, v));
        assert layoutPlayNext != null;
        layoutPlayNext.setOnClickListener(v -> playNext(dialog, song, v));
        assert layoutQueue != null;
        layoutQueue.setOnClickListener(v -> addToQueue(dialog, song, v));
        layoutAddFavorite.setOnClickListener(v -> addToFavorites(dialog, song, v));
        layoutAddPlaylist.setOnClickListener(v -> addToPlaylist(dialog, song, v));
        assert layoutShare != null;
        layoutShare.setOnClickListener(v -> shareSong(dialog, song, v));
        layoutSetRingtone.setOnClickListener(v -> setRingtone(dialog, song, pos, v));
        assert layoutRename != null;
        layoutRename.setOnClickListener(v -> renameSong(dialog, song, v));
        assert layoutDelete != null;
        layoutDelete.setOnClickListener(v -> deleteSong(dialog, song, v));

        dialog.show();
    }

    /**
     * Closes the sheet and shows a detail dialog filled straight from the Song fields named below.
     */
    private void showDetailFromMenu(BottomSheetDialog dialog, Song song, View view) {
        dialog.dismiss();

        Dialog detailDialog = new Dialog(context);
        detailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        detailDialog.setContentView(R.layout.dialog_deitail);

        TextView tvTitle = detailDialog.findViewById(R.id.tvTitleDetail);
        TextView tvArtist = detailDialog.findViewById(R.id.tvArtistDetail);
        TextView tvPath = detailDialog.findViewById(R.id.tvPathDetail);
        TextView tvDuration = detailDialog.findViewById(R.id.tvDurationDetail);
        TextView tvFileSize = detailDialog.findViewById(R.id.tvSizeDetail);
        TextView tvCreateTime = detailDialog.findViewById(R.id.tvCreateTimeDetail);
        TextView tvOkDetail = detailDialog.findViewById(R.id.tvOkDetail);

        tvTitle.setText(song.title);
        tvArtist.setText(song.artist);
        tvPath.setText(song.path);
        // The text shown as duration is TimeUtils.formatDuration applied to song.artistId, and the
        // size text is song.albumArt as stored.
        tvDuration.setText(TimeUtils.formatDuration(song.artistId));
        tvFileSize.setText(song.albumArt);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss", Locale.getDefault());

        // song.duration is taken as seconds and multiplied to milliseconds: a value of 60 becomes
        // 60000 ms, one minute after the epoch, printed in the device's time zone.
        String s = "" + sdf.format(new Date(song.duration * 1000L));
        Logger.debug("afihaf9affhf== " + song.duration);
        tvCreateTime.setText(s);
        tvOkDetail.setOnClickListener(v -> detailDialog.dismiss());

        Window window = detailDialog.getWindow();
        if (window != null) {
            // Applies the shared dialog animation style; skipped if the dialog has no window.
            window.getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        }

        detailDialog.show();
    }

    /**
     * Closes the sheet, then deletes the song's favorite rows when SongDatabaseManager reports it
     * as a favorite, or shows an error toast otherwise. The database is opened before the null
     * checks and closed at the end in every case.
     */
    private void removeFromFavorites(BottomSheetDialog dialog, Song song, View view) {
        dialog.dismiss();

        SongDatabaseManager songDBManager = new SongDatabaseManager(context);
        songDBManager.open();

        if (context != null && song != null) {
            if (songDBManager.isFavorite(song)) {
                SQLiteDatabase db = songDBManager.database;

                // Writes through the manager's raw database and matches on path, so every favorite
                // row with this path is removed.
                db.delete("TABLE_FAVORITE", "SONG_PATH=?", new String[]{song.path});
                Toast.makeText(context, context.getString(R.string.removed_from_favorite), Toast.LENGTH_SHORT).show();
                if (MainActivity.handler != null) {
                    // Other screens learn of the change only through this message; no listener
                    // callback is made here.
                    MainActivity.handler.sendEmptyMessage(MainActivity.MSG_FAVORITE_CHANGED);
                }
            } else {
                Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }

        songDBManager.close();
    }

    /**
     * Only closes the sheet and forwards song and position; the playlist is changed by the
     * listener, if one is set.
     */
    private void removeFromPlaylist(BottomSheetDialog dialog, Song song, int pos, View view) {
        dialog.dismiss();
        if (actionListener != null)
            actionListener.onSongRemovedFromPlaylist(song, pos);
    }

    /**
     * Moves the song to play right after the current one in the saved playing list, or makes it
     * the only song when that list is empty. Refuses the song that is already current.
     */
    private void playNext(BottomSheetDialog dialog, Song song, View view) {
        dialog.dismiss();

        if (context != null && song != null) {
            Song currentSong = PlayerPrefs.getCurrentSong(context);

            if (currentSong != null && song.path.equals(currentSong.path)) {
                Toast.makeText(context, context.getString(R.string.song_is_playing), Toast.LENGTH_SHORT).show();
                return;
            }

            boolean isEmptyQueue;
            // True only when no current song is saved; then MSG_SONG_CHANGED is sent at the end,
            // even if a list exists and the first branch runs.
            isEmptyQueue = (currentSong == null);

            // Shadows the adapter's songs field; edits here go to the list PlayerPrefs returned,
            // not to the rows on screen.
            List<Song> songs = PlayerPrefs.getPlayingList(context);
            int songPos = PlayerPrefs.getSongPosition(context);

            boolean isShuffle = PlayerPrefs.isShuffleEnabled(context);

            if (songs.size() > 0) {
                // remove song if available in current list
                for (int i = 0; i < songs.size(); i++) {
                    if (song.path.equals(songs.get(i).path)) {
                        // Only the first entry with this path is removed before it is inserted
                        // again.
                        songs.remove(i);

                        // when songs move location forward: check if songPos changed
                        if (i < songPos) {
                            // Example: list [A, B, C, D] with C current at 2, play A next: A at 0
                            // is removed, giving [B, C, D], and the saved position becomes 1. The
                            // local songPos is not updated, so the fallback below reads the
                            // position again from PlayerPrefs.
                            PlayerPrefs.saveSongPosition(context, songPos - 1);
                        }

                        break;  //only support one song in list (false if allow duplicate)
                    }
                }

                // add song to indexOfCurrent + 1
                boolean added = false;
                for (int i = 0; i < songs.size(); i++) {
                    if (currentSong != null && currentSong.path.equals(songs.get(i).path)) {
                        // Continuing the example, C is found at index 1 and A is inserted at 2,
                        // giving [B, C, A, D].
                        songs.add(i + 1, song);
                        added = true;
                        break;  //only one position
                    }
                }
                // Without the current song in the list, the song goes after the saved position,
                // which is what plays next.
                if (!added) {
                    // Math.min keeps the index within the list: with saved position 5 and 3 songs
                    // it inserts at min(6, 3) = 3, which appends.
                    songs.add(Math.min(PlayerPrefs.getSongPosition(context) + 1, songs.size()), song);
                }

                if (isShuffle) {
                    // apply content change
                    context.startService(new Intent(context, SongService.class).setAction("ACTION_REFRESH_LIST_SHUFFLE"));
                }
            } else {
                // An empty list makes this song current at index 0, and the media player is told
                // to reload.
                songs.add(song);
                PlayerPrefs.saveCurrentSong(context, song);
                PlayerPrefs.saveSongPosition(context, 0);

                // apply content change
                if (isShuffle) {
                    context.startService(new Intent(context, SongService.class).setAction("ACTION_REFRESH_LIST_SHUFFLE"));
                }

                context.startService(new Intent(context, SongService.class).setAction("ACTION_REFRESH_MEDIA_PLAYER"));
            }

            // Saved after both branches, so the new order is persisted whether the list was empty
            // or not.
            PlayerPrefs.savePlayingList(context, songs);

            if (MainActivity.handler != null && isEmptyQueue) {
                MainActivity.handler.sendEmptyMessage(MainActivity.MSG_SONG_CHANGED);
            }

            Toast.makeText(context, context.getString(R.string.add_song_to_playnext_sucsess), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Appends the song to the end of the saved playing list unless a song with the same path is
     * already in it. When nothing is current or the list is empty, it also sets index 0 as current
     * and asks SongService to reload the player.
     */
    private void addToQueue(BottomSheetDialog dialog, Song song, View view) {
        dialog.dismiss();
        if (context != null && song != null) {
            Song currentSong = PlayerPrefs.getCurrentSong(context);

            boolean isEmptyQueue = false;
            List<Song> songs = PlayerPrefs.getPlayingList(context);

            if (currentSong == null || songs.size() <= 0) {
                songs.add(song);
                isEmptyQueue = true;

                // songs.get(0) is the added song only when the list was empty; if a list exists
                // without a current song, its first entry becomes current and the new song goes to
                // the end.
                PlayerPrefs.saveCurrentSong(context, songs.get(0));
                PlayerPrefs.saveSongPosition(context, 0);
                context.startService(new Intent(context, SongService.class).setAction("ACTION_REFRESH_MEDIA_PLAYER"));
            } else {
                // check song available in playing list
                for (Song s : songs) {
                    // Duplicates are found by path; this return skips saving, the shuffle refresh
                    // and the success toast.
                    if (s.path.equals(song.path)) {
                        Toast.makeText(context, context.getString(R.string.song_was_in_queue), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // add to list
                songs.add(song);
            }
            PlayerPrefs.savePlayingList(context, songs);

            // Runs for both branches, so a shuffled order is rebuilt whenever the list grows.
            if (PlayerPrefs.isShuffleEnabled(context)) {
                // apply content change
                context.startService(new Intent(context, SongService.class).setAction("ACTION_REFRESH_LIST_SHUFFLE"));
            }

            if (MainActivity.handler != null && isEmptyQueue) {
                MainActivity.handler.sendEmptyMessage(MainActivity.MSG_SONG_CHANGED);
            }

            Toast.makeText(context, context.getString(R.string.add_song_to_queue_sucsess), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes the sheet and inserts the song into TABLE_FAVORITE unless SongDatabaseManager already
     * reports it as a favorite. The listener's onDataChanged is called afterwards in every case,
     * including the duplicate case.
     */
    private void addToFavorites(BottomSheetDialog dialog, Song song, View view) {
        dialog.dismiss();

        SongDatabaseManager songDBManager = new SongDatabaseManager(context);
        songDBManager.open();

        if (context != null && song != null) {
            if (songDBManager.isFavorite(song)) {
                Toast.makeText(context, context.getString(R.string.song_available_favorite), Toast.LENGTH_SHORT).show();
            } else {
                // This writes into the same Song object the row was bound with, so the list's copy
                // carries the new value too.
                song.size = System.currentTimeMillis();  // DẤU THỜI GIAN
                songDBManager.insertSong(context, "TABLE_FAVORITE", song);

                Toast.makeText(context, context.getString(R.string.added_favorites), Toast.LENGTH_SHORT).show();
                if (MainActivity.handler != null) {
                    MainActivity.handler.sendEmptyMessage(MainActivity.MSG_FAVORITE_CHANGED);
                }
            }
        }

        songDBManager.close();

        if (actionListener != null)
            actionListener.onDataChanged();
    }

    /**
     * Closes the sheet and shows a dialog listing every playlist from MediaLibrary; picking one
     * adds the song to it, and the create entry opens a dialog for a new playlist that then
     * receives the song.
     */
    private void addToPlaylist(BottomSheetDialog dialog, Song song, View view) {
        dialog.dismiss();
        if (song == null) {
            return;
        }

        Dialog dialogPlaylist = new Dialog(context);
        dialogPlaylist.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPlaylist.setContentView(R.layout.dialog_list_playlist);

        View layoutCreate = dialogPlaylist.findViewById(R.id.layoutCreatePlaylistDialog);
        RecyclerView recyclerView = dialogPlaylist.findViewById(R.id.rvListPlaylistDialog);

        List<Playlist> playLists = MediaLibrary.getAllPlaylists(context);

        PlaylistPickerAdapter playlistAdapter = new PlaylistPickerAdapter(context, playLists);
        // Both this picker and the create entry dismiss the list dialog before going on.
        playlistAdapter.clickListener = playlist -> {
            dialogPlaylist.dismiss();
            addSongToPlaylist(playlist, song);
        };

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(playlistAdapter);

        layoutCreate.setOnClickListener(v -> {
            dialogPlaylist.dismiss();
            showCreatePlaylistDialog(song);
        });

        Window window = dialogPlaylist.getWindow();
        if (window != null) {
            window.getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        }

        dialogPlaylist.show();

    }

    private void shareSong(BottomSheetDialog dialog, Song song, View view) {
        dialog.dismiss();

        // The Uri comes from UriUtils for the song's file path, and sharing is left to
        // AppUtils.shareAudioFile.
        Uri fileUri = UriUtils.getUriForFile(context, new File(song.path));
        AppUtils.shareAudioFile(context, fileUri);
    }

    /**
     * Only closes the sheet and hands the song to the listener; pos is not passed on.
     */
    private void setRingtone(BottomSheetDialog dialog, Song song, int pos, View view) {
        dialog.dismiss();
        if (actionListener != null)
            actionListener.onSongRingtoneSet(song);
    }

    /**
     * Refuses the current song, then shows a rename dialog prefilled with the title. The dialog
     * only closes on cancel or on a successful or failed rename, because outside touches do not
     * cancel it.
     */
    private void renameSong(BottomSheetDialog dialog, Song song, View view) {
        dialog.dismiss();
        if (song == null) return;

        Song currentSong = PlayerPrefs.getCurrentSong(context);

        if (currentSong != null && currentSong.path.equals(song.path)) {
            Toast.makeText(context, context.getString(R.string.cannot_rename_current_song), Toast.LENGTH_SHORT).show();
            return;
        }

        Dialog dialogRename = new Dialog(context);
        dialogRename.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogRename.setContentView(R.layout.dialog_rename);
        dialogRename.setCanceledOnTouchOutside(false);

        EditText edtRename = dialogRename.findViewById(R.id.edtRename);
        // Set before setText, so the prefilled title also passes through the filter.
        edtRename.setFilters(new InputFilter[]{AppUtils.pathFilter});
        edtRename.setText(song.title);
        edtRename.setSelectAllOnFocus(true);

        TextView tvRenameCancel = dialogRename.findViewById(R.id.tvRenameCancel);
        TextView tvRenameOk = dialogRename.findViewById(R.id.tvRenameOk);

        tvRenameCancel.setOnClickListener(v -> dialogRename.dismiss());
        tvRenameOk.setOnClickListener(v -> applyRename(edtRename, song, dialogRename, v));

        Window window = dialogRename.getWindow();
        if (window != null) {
            window.getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        }

        dialogRename.show();
    }

    /**
     * Closes the sheet first; the current-song check and the confirmation happen in
     * showDeleteDialog.
     */
    private void deleteSong(BottomSheetDialog dialog, Song song, View view) {
        dialog.dismiss();
        showDeleteDialog(song);
    }

    /**
     * Renames the file keeping its extension, then carries the new title and path into the four
     * database tables, MediaStore and the saved playing list. Example: "/music/Old Song.mp3"
     * renamed to "New" becomes "/music/New.mp3".
     */
    private void applyRename(EditText edtRename, Song song, Dialog dialogRename, View view) {
        String newFileName = edtRename.getText().toString().trim();

        if (edtRename.getText() != null && !newFileName.isEmpty()) {
            // The limit counts characters after trimming; 101 characters are refused with the
            // dialog left open.
            if (newFileName.length() > 100) {
                Toast.makeText(context, context.getString(R.string.file_name_too_long), Toast.LENGTH_SHORT).show();
                return;
            }
            String editedName = edtRename.getText().toString().trim();
            // The extension is everything from the last dot in the full path, dot included, such
            // as ".mp3".
            String extension = song.path.substring(song.path.lastIndexOf("."));
            String newPath = new File(song.path).getParent() + File.separator + editedName + extension;

            File old = new File(song.path);
            File newFile = new File(newPath);

            // When the target exists the dialog stays open so another name can be tried.
            if (newFile.exists()) {
                Toast.makeText(context, context.getString(R.string.file_name_exits), Toast.LENGTH_SHORT).show();
            } else {
                dialogRename.dismiss();

                // renameTo returns false rather than throwing on failure; nothing else is updated
                // unless it succeeds.
                if (old.renameTo(newFile)) {
                    // Every field except title and path is copied from the old song.
                    Song newSong = new Song(newFileName, song.album, song.artist, newPath,
                            song.id, song.albumId, song.artistId, song.duration,
                            song.albumArt, song.genre, song.size);

                    // update database
                    SongDatabaseManager songDBManager = new SongDatabaseManager(context);
                    songDBManager.open();
                    SQLiteDatabase db = songDBManager.database;

                    ContentValues cv = new ContentValues();
                    cv.put("SONG_TITLE", newSong.title);
                    cv.put("SONG_PATH", newSong.path);

                    // Each table is matched on the old path, so rows anywhere in the app that
                    // pointed to the old file now point to the new one.
                    db.update("TABLE_RECENTLY", cv, "SONG_PATH=?", new String[]{song.path});
                    db.update("TABLE_FAVORITE", cv, "SONG_PATH=?", new String[]{song.path});
                    db.update("TABLE_PLAYLIST", cv, "SONG_PATH=?", new String[]{song.path});
                    db.update("TABLE_RINGTONE", cv, "SONG_PATH=?", new String[]{song.path});

                    songDBManager.close();

                    //update MediaStore
                    try {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Audio.Media.DATA, newSong.path);
                        values.put(MediaStore.Audio.Media.TITLE, newSong.title);

                        context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                                MediaStore.Audio.Media.DATA + " =? ", new String[]{song.path});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // update play list
                    List<Song> songs = PlayerPrefs.getPlayingList(context);
                    if (songs != null && songs.size() > 0) {
                        for (int i = 0; i < songs.size(); i++) {
                            // Only the first entry with the old path is replaced, and the list is
                            // saved only when one is found.
                            if (songs.get(i).path.equals(song.path)) {
                                songs.set(i, newSong);
                                PlayerPrefs.savePlayingList(context, songs);

                                if (PlayerPrefs.isShuffleEnabled(context)) {
                                    // apply content change
                                    context.startService(new Intent(context, SongService.class).setAction("ACTION_REFRESH_LIST_SHUFFLE"));
                                }
                                break;
                            }
                        }
                    }

                    if (MainActivity.handler != null) {
                        // Sent after any successful rename, whether or not the playing list held
                        // the song.
                        MainActivity.handler.sendEmptyMessage(MainActivity.MSG_LIST_CHANGED);
                    }

                    Toast.makeText(context, context.getString(R.string.toast_file_renamed), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_file_not_renamed), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(context, context.getString(R.string.name_cannot_blank), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Refuses the current song, then asks for confirmation before deleting the file; the database,
     * playing list and handler are updated only when File.delete returns true.
     */
    private void showDeleteDialog(Song song) {
        if (song == null) return;

        Song currentSong = PlayerPrefs.getCurrentSong(context);

        if (currentSong != null && currentSong.path.equals(song.path)) {
            Toast.makeText(context, context.getString(R.string.cannot_delete_current_song), Toast.LENGTH_SHORT).show();
            return;
        }

        Dialog dialogDelete = new Dialog(context);
        dialogDelete.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDelete.setContentView(R.layout.dialog_delete_question);
        dialogDelete.setCanceledOnTouchOutside(false);

        TextView tvDeleteCancel = dialogDelete.findViewById(R.id.deleteCancel);
        TextView tvDeleteOK = dialogDelete.findViewById(R.id.deleteOK);

        tvDeleteCancel.setOnClickListener(v -> dialogDelete.dismiss());
        tvDeleteOK.setOnClickListener(v -> {
            dialogDelete.dismiss();
            boolean deleted = new File(song.path).delete();

            if (deleted) {
                // update database
                SongDatabaseManager songDBManager = new SongDatabaseManager(context);
                songDBManager.open();

                // Removal from the database is left to SongDatabaseManager.removeSong.
                songDBManager.removeSong(song);

                songDBManager.close();

                // update play list
                List<Song> songs = PlayerPrefs.getPlayingList(context);
                if (songs != null && songs.size() > 0) {
                    for (int i = 0; i < songs.size(); i++) {
                        if (songs.get(i).path.equals(song.path)) {
                            // Example: list [A, B, C] with C current at 2; deleting A at 0 leaves
                            // [B, C] and the saved position becomes 1, still pointing at C.
                            songs.remove(i);
                            // An entry before the current one shifts the current song down by one.
                            int songPos = PlayerPrefs.getSongPosition(context);
                            if (i < songPos) {
                                PlayerPrefs.saveSongPosition(context, songPos - 1);
                            }
                            PlayerPrefs.savePlayingList(context, songs);

                            if (PlayerPrefs.isShuffleEnabled(context)) {
                                // apply content change
                                context.startService(new Intent(context, SongService.class).setAction("ACTION_REFRESH_LIST_SHUFFLE"));
                            }
                            // Only the first entry with this path is removed.
                            break;
                        }
                    }
                }

                if (MainActivity.handler != null) {
                    MainActivity.handler.sendEmptyMessage(MainActivity.MSG_LIST_CHANGED);
                }
                Toast.makeText(context, context.getString(R.string.delete_successfully), Toast.LENGTH_SHORT).show();
            } else {
                // On failure nothing else is touched; the confirmation dialog is already closed.
                Toast.makeText(context, context.getString(R.string.delete_fail), Toast.LENGTH_SHORT).show();
            }
        });

        Window window = dialogDelete.getWindow();
        if (window != null) {
            window.getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        }

        dialogDelete.show();
    }

    @SuppressLint("SetTextI18n")
    private void showDetails(Song song) {
        Dialog dialogDeitail = new Dialog(context);
        dialogDeitail.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDeitail.setContentView(R.layout.dialog_deitail);

        TextView tvTitle = dialogDeitail.findViewById(R.id.tvTitleDetail);
        TextView tvArtist = dialogDeitail.findViewById(R.id.tvArtistDetail);
        TextView tvPath = dialogDeitail.findViewById(R.id.tvPathDetail);
        TextView tvDuration = dialogDeitail.findViewById(R.id.tvDurationDetail);
        TextView tvFileSize = dialogDeitail.findViewById(R.id.tvSizeDetail);
        TextView tvCreateTime = dialogDeitail.findViewById(R.id.tvCreateTimeDetail);
        TextView tvOkDetail = dialogDeitail.findViewById(R.id.tvOkDetail);

        tvTitle.setText(song.title);
        tvArtist.setText(song.artist);
        tvPath.setText(song.path);
        tvDuration.setText(TimeUtils.formatDuration(song.artistId));
        tvFileSize.setText(song.albumArt);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss", Locale.getDefault());

        String s = "" + sdf.format(new Date(song.duration * 1000L));
        Logger.debug("afihaf9affhf== " + song.duration);
        tvCreateTime.setText(s);

        tvOkDetail.setOnClickListener(v -> dialogDeitail.dismiss());

        Window window = dialogDeitail.getWindow();
        if (window != null) {
            window.getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        }

        dialogDeitail.show();
    }

    /**
     * Same checks and dialog as renameSong, without a bottom sheet to dismiss; OK also goes to
     * applyRename.
     */
    private void showRenameDialog(Song song) {
        if (song == null) return;

        Song currentSong = PlayerPrefs.getCurrentSong(context);

        if (currentSong != null && currentSong.path.equals(song.path)) {
            Toast.makeText(context, context.getString(R.string.cannot_rename_current_song), Toast.LENGTH_SHORT).show();
            return;
        }

        Dialog dialogRename = new Dialog(context);
        dialogRename.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogRename.setContentView(R.layout.dialog_rename);
        dialogRename.setCanceledOnTouchOutside(false);

        EditText edtRename = dialogRename.findViewById(R.id.edtRename);
        edtRename.setFilters(new InputFilter[]{AppUtils.pathFilter});
        edtRename.setText(song.title);
        edtRename.setSelectAllOnFocus(true);

        TextView tvRenameCancel = dialogRename.findViewById(R.id.tvRenameCancel);
        TextView tvRenameOk = dialogRename.findViewById(R.id.tvRenameOk);

        tvRenameCancel.setOnClickListener(v -> dialogRename.dismiss());
        tvRenameOk.setOnClickListener(v -> applyRename(edtRename, song, dialogRename, v));

        Window window = dialogRename.getWindow();
        if (window != null) {
            window.getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        }

        dialogRename.show();
    }

    /**
     * Same playlist picker as addToPlaylist, without a bottom sheet to dismiss.
     */
    private void showPlaylistDialog(Song song) {
        if (song == null) {
            return;
        }

        Dialog dialogPlaylist = new Dialog(context);
        dialogPlaylist.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPlaylist.setContentView(R.layout.dialog_list_playlist);

        View layoutCreate = dialogPlaylist.findViewById(R.id.layoutCreatePlaylistDialog);
        RecyclerView recyclerView = dialogPlaylist.findViewById(R.id.rvListPlaylistDialog);

        List<Playlist> playLists = MediaLibrary.getAllPlaylists(context);

        PlaylistPickerAdapter playlistAdapter = new PlaylistPickerAdapter(context, playLists);
        playlistAdapter.clickListener = playlist -> {
            dialogPlaylist.dismiss();
            addSongToPlaylist(playlist, song);
        };

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(playlistAdapter);

        layoutCreate.setOnClickListener(v -> {
            dialogPlaylist.dismiss();
            showCreatePlaylistDialog(song);
        });

        Window window = dialogPlaylist.getWindow();
        if (window != null) {
            window.getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        }

        dialogPlaylist.show();
    }

    /**
     * Adds the song to the playlist by name through SongDatabaseManager and reports the returned
     * code as a toast. MSG_PLAYLIST_CHANGED is sent for every outcome, while onDataChanged runs
     * only on success.
     */
    private void addSongToPlaylist(Playlist playlist, Song song) {
        SongDatabaseManager songDBManager = new SongDatabaseManager(context);
        songDBManager.open();

        String addRtn = songDBManager.addSongToPlaylist(context, song, playlist.name);
        // Any code other than the two listed ones counts as success.
        switch (addRtn) {
            case "ADD_SONG_AVAILABLE":
                Toast.makeText(context, context.getString(R.string.song_available_playlist), Toast.LENGTH_SHORT).show();
                break;
            case "ADD_SONG_ERROR":
                Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(context, context.getString(R.string.added_playlist), Toast.LENGTH_SHORT).show();
                if (actionListener != null)
                    actionListener.onDataChanged();
                break;
        }

        if (MainActivity.handler != null) {
            MainActivity.handler.sendEmptyMessage(MainActivity.MSG_PLAYLIST_CHANGED);
        }

        songDBManager.close();
    }

    /**
     * Reuses the rename layout, retitled, to ask for a playlist name, creates the playlist through
     * MediaLibrary and then adds the song to it.
     */
    private void showCreatePlaylistDialog(Song song) {
        Dialog playlistDialog = new Dialog(context);
        playlistDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        playlistDialog.setContentView(R.layout.dialog_rename);
        playlistDialog.setCanceledOnTouchOutside(false);

        EditText edtNewPlaylist = playlistDialog.findViewById(R.id.edtRename);
        edtNewPlaylist.setFilters(new InputFilter[]{AppUtils.pathFilter});

        TextView tv = playlistDialog.findViewById(R.id.tvRename);
        tv.setText(context.getString(R.string.create_new));

        TextView tvCreateOk = playlistDialog.findViewById(R.id.tvRenameOk);
        TextView tvCreateCancel = playlistDialog.findViewById(R.id.tvRenameCancel);

        tvCreateCancel.setOnClickListener(v -> playlistDialog.dismiss());

        tvCreateOk.setOnClickListener(v -> {
            String newTitle = edtNewPlaylist.getText().toString().trim();

            // Blank and overlong names keep the dialog open so the name can be edited.
            if (edtNewPlaylist.getText() == null || newTitle.isEmpty()) {
                Toast.makeText(context, context.getString(R.string.name_cannot_blank), Toast.LENGTH_SHORT).show();
                return;
            }

            if (newTitle.length() > 100) {
                Toast.makeText(context, context.getString(R.string.file_name_too_long), Toast.LENGTH_SHORT).show();
                return;
            }

            // An existing name keeps the dialog open; a creation error closes it.
            switch (MediaLibrary.createPlaylist(context, newTitle)) {
                case "PLAYLIST_CREATE_ERROR":
                    playlistDialog.dismiss();
                    Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
                    break;
                case "PLAYLIST_EXISTS":
                    Toast.makeText(context, context.getString(R.string.playlist_exits), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    playlistDialog.dismiss();
                    KeyboardUtils.hideKeyboard(context, edtNewPlaylist);

                    // addSongToPlaylist reads only the playlist's name, so a Playlist built with
                    // an empty song list is enough.
                    addSongToPlaylist(new Playlist(newTitle, new ArrayList<>()), song);
                    break;
            }
        });

        Window window = playlistDialog.getWindow();
        if (window != null) {
            window.getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        }

        playlistDialog.show();
    }

    /**
     * Returns the adapter so calls can be chained; the field is also public and can be assigned
     * directly.
     */
    private SongListAdapter setActionListener(SongActionListener actionListener) {
        this.actionListener = actionListener;
        return this;
    }
}
