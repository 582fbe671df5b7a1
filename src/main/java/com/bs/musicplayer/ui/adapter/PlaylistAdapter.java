/*
 * Binds a list of Playlist objects into RecyclerView rows and turns every seventh position (0, 7,
 * 14, ...) into a native ad row, using the ads taken from AdManager. Each row shows the first
 * song's artwork, the playlist name and its song count. Tapping a row asks MainActivity to open a
 * SongByTypeFragment for that playlist, and tapping the more icon opens a bottom sheet. The sheet
 * passes the playlist's songs to MediaLibrary for shuffle, play next or queue, or opens a rename
 * or delete dialog. Rename rewrites both the JSON list kept in AppPrefs and the TABLE_PLAYLIST
 * rows; a successful rename or delete sends MSG_PLAYLIST_CHANGED through MainActivity.handler.
 */
package com.bs.musicplayer.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.bean.Playlist;
import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.database.SongDatabaseManager;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.theme.SongByTypeFragment;
import com.bs.musicplayer.util.AppUtils;
import com.bs.musicplayer.util.MediaLibrary;
import com.bs.musicplayer.util.AppPrefs;
import com.bs.musicplayer.util.KeyboardUtils;
import com.bsoft.core.AdManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.musica.studio.music.player.mp3.R;

import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> {
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder.
     */
    private final static int TYPE_PLAYLIST = 0;
    private final static int TYPE_AD = 1;
    /**
     * Shared by showPlaylistMenu and showMenuDialog, so a tap on either within 500 ms of the last
     * accepted tap is ignored.
     */
    private long lastClickTime = 0;

    /**
     * The caller's list is kept by reference. Every adapter position, ad rows included, maps
     * one-to-one onto an index of this list. The rename dialog also checks new names for
     * duplicates against this list.
     */
    List<Playlist> playlists;
    /**
     * Read once when the adapter is built. If it is empty, ad rows get no ad bound.
     */
    private List<UnifiedNativeAd> nativeAds;
    /**
     * Used to inflate views, load Glide images, show dialogs and read strings. Row clicks cast it
     * to MainActivity, so it must be that activity or the cast throws ClassCastException.
     */
    Context context;

    public PlaylistAdapter(Context context, List<Playlist> list) {  // constuct
        this.context = context;
        playlists = list;
        nativeAds = AdManager.getInstance().nativeAds;
    }

    @NonNull
    @Override
    public PlaylistViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        // RecyclerView passes the value from getItemViewType here, so 1 (TYPE_AD)
        // inflates the ad layout and anything else inflates a playlist row.
        if (viewType == TYPE_AD) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_playlist_ads, viewGroup, false);
            return new AdViewHolder(view);
        } else {
            return new PlaylistViewHolder(mInflater.inflate(R.layout.adapter_playlist, viewGroup, false));
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull PlaylistViewHolder playlistViewHolder, int position) {

        // There is no return after the ad is bound, so ad positions also go on through the
        // playlist binding below, using the playlist at the same index.
        if (getItemViewType(position) == TYPE_AD) {
            if (!nativeAds.isEmpty()) {
                // Ads are reused round-robin by position. With 3 ads, position 0 takes ad 0,
                // position 7 takes ad 7 % 3 = 1, and position 14 takes ad 2.
                AppUtils.populateNativeAd(nativeAds.get(position % (nativeAds.size())),
                        ((AdViewHolder) playlistViewHolder).adView, false);
            }
        }

        final Playlist playlist = playlists.get(position);

        // Disk caching is turned off, so Glide reads the artwork again rather than from its disk
        // cache. The default playlist icon shows while the image loads.
        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_playlist_default)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(Priority.HIGH);

        List<Song> songs = playlist.songs;

        // Only the first song's artwork stands for the whole playlist. A null or empty song list
        // shows the default icon without the options above.
        if (songs != null && songs.size() > 0) {

            Song song = songs.get(0);

                // An id of 0 falls back to artwork read from the song file's path; any other
                // id loads the album art URI.
                if (song.id == 0) {
                    Glide.with(context)
                            .load(MediaLibrary.getEmbeddedArtwork(song.path))
                            .apply(requestOptions)
                            .into(playlistViewHolder.imgPlaylist);
                } else {
                    Glide.with(context)
                            .load(MediaLibrary.getAlbumArtUri(song.id))
                            .apply(requestOptions)
                            .into(playlistViewHolder.imgPlaylist);
                }
        } else {
            Glide.with(context)
                    .load(R.drawable.ic_playlist_default)
                    .into(playlistViewHolder.imgPlaylist);
        }

        playlistViewHolder.tvTitle.setText(playlist.name);
        // The count is the song list size followed by the localized word, for example "12 songs".
        // A null song list counts as 0.
        playlistViewHolder.tvContent.setText((songs != null ? songs.size() : 0) + " " + context.getString(R.string.songs));
        // Set on every bind because holders are recycled. The lambda captures the playlist of this
        // bind, not of the holder's first use.
        playlistViewHolder.imgMore.setOnClickListener(view -> showPlaylistMenu(playlist, view));
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 and every multiple of 7 are ad rows. Positions 1 to 6 and 8 to 13 are
        // playlist rows.
        if (position % 7 == 0) {
            return TYPE_AD;
        }
        return TYPE_PLAYLIST;
    }

    @Override
    public int getItemCount() {
        // No extra entries are added for ads, so the count is exactly the playlist count.
        return playlists.size();
    }

    /**
     * Extends PlaylistViewHolder so that one holder type covers both row kinds. It adds the native
     * ad view that onBindViewHolder casts to.
     */
    class AdViewHolder extends PlaylistViewHolder {

        UnifiedNativeAdView adView;

        AdViewHolder(View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.ad_view);
        }
    }

    @SuppressLint("SetTextI18n")
    private void showPlaylistMenu(final Playlist playlist, final View view) {
        // Debounce example: a tap at t=1000 is accepted and stored; a tap at 1300 is 300 ms later
        // and is dropped; a tap at 1600 is accepted. The timestamp is stored before the null
        // check, so a null playlist still resets the window.
        if (System.currentTimeMillis() - lastClickTime < 500)
            return;
        lastClickTime = System.currentTimeMillis();
        if (playlist == null) return;
        // Inflated with no parent and then set as the content of the sheet. The views below are
        // found through the dialog only after setContentView.
        View sheetViewAlbum = LayoutInflater.from(context).inflate(R.layout.dialog_bottom_sheet_album,
                null);
        final BottomSheetDialog bottomSheetAlbum = new BottomSheetDialog(context, R.style.dialogBottomSheet);
        bottomSheetAlbum.setContentView(sheetViewAlbum);

        final ImageView imgSongDialogAlbum = bottomSheetAlbum.findViewById(R.id.imgSongDialogAlbum);
        final TextView tvTitleDialogAlbum = bottomSheetAlbum.findViewById(R.id.tvTitleDialogAlbum);
        final TextView tvArtistDialogAlbum = bottomSheetAlbum.findViewById(R.id.tvArtistDialogAlbum);

        final View layoutShuffleDialogAlbum = bottomSheetAlbum.findViewById(R.id.layoutShuffleDialogAlbum);
        final View layoutPlayNextDialogAlbum = bottomSheetAlbum.findViewById(R.id.layoutPlayNextDialogAlbum);
        final View layoutQueueDialogAlbum = bottomSheetAlbum.findViewById(R.id.layoutQueueDialogAlbum);
        final View layoutRenameDialogAlbum = bottomSheetAlbum.findViewById(R.id.layoutRenameDialogAlbum);
        final View layoutDeleteDialogAlbum = bottomSheetAlbum.findViewById(R.id.layoutDeleteDialogAlbum);

        final View layoutChangeAlbumArt = bottomSheetAlbum.findViewById(R.id.layoutChangeAlbumArt);

        // While loading, the sheet uses the album default as its placeholder. An empty playlist
        // loads the playlist default instead.
        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_albums_default)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(Priority.HIGH);

        List<Song> songs = playlist.songs;
        assert imgSongDialogAlbum != null;

        if (songs != null && songs.size() != 0) {

            Song song = songs.get(0);
            if (song.id == 0) {
                Glide.with(context)
                        .load(MediaLibrary.getEmbeddedArtwork(song.path))
                        .apply(requestOptions)
                        .into(imgSongDialogAlbum);
            } else {
                Glide.with(context)
                        .load(MediaLibrary.getAlbumArtUri(song.id))
                        .apply(requestOptions)
                        .into(imgSongDialogAlbum);
            }
        } else {
            Glide.with(context)
                    .load(R.drawable.ic_playlist_default)
                    .into(imgSongDialogAlbum);
        }

        assert tvTitleDialogAlbum != null;
        tvTitleDialogAlbum.setText(playlist.name);
        assert tvArtistDialogAlbum != null;
        tvArtistDialogAlbum.setText((songs != null ? songs.size() : 0) + " " + context.getString(R.string.songs));
        assert layoutChangeAlbumArt != null;
        // The change-art entry of this layout is hidden, so the sheet offers only shuffle, play
        // next, queue, rename and delete.
        layoutChangeAlbumArt.setVisibility(View.GONE);


        assert layoutShuffleDialogAlbum != null;
        layoutShuffleDialogAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Each action closes the sheet first. It then reads playlist.songs at click time
                // rather than when the sheet was built.
                bottomSheetAlbum.dismiss();
                List<Song> listSong = playlist.songs;
                MediaLibrary.shuffleAndPlay(context, listSong);
            }
        });

        assert layoutPlayNextDialogAlbum != null;
        layoutPlayNextDialogAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                bottomSheetAlbum.dismiss();
                List<Song> listSong = playlist.songs;
                MediaLibrary.addListToPlayNext(context, listSong);
            }
        });

        assert layoutQueueDialogAlbum != null;
        layoutQueueDialogAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                bottomSheetAlbum.dismiss();
                List<Song> listSong = playlist.songs;
                MediaLibrary.addListToQueue(context, listSong);
            }
        });

        assert layoutRenameDialogAlbum != null;
        layoutRenameDialogAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                bottomSheetAlbum.dismiss();
                // Rename and delete open their own dialogs after the sheet has closed.
                showRenameDialog(playlist);
            }
        });

        assert layoutDeleteDialogAlbum != null;
        layoutDeleteDialogAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                bottomSheetAlbum.dismiss();
                showDeleteDialog(playlist);
            }
        });
        bottomSheetAlbum.show();
    }

    /**
     * Builds the same sheet as showPlaylistMenu, with the same 500 ms debounce and the same shared
     * lastClickTime.
     */
    private void showMenuDialog(final Playlist playlist) {
        if (System.currentTimeMillis() - lastClickTime < 500) return;
        lastClickTime = System.currentTimeMillis();
        if (playlist == null) return;
        View sheetViewAlbum = LayoutInflater.from(context).inflate(R.layout.dialog_bottom_sheet_album,
                null);
        final BottomSheetDialog bottomSheetAlbum = new BottomSheetDialog(context, R.style.dialogBottomSheet);
        bottomSheetAlbum.setContentView(sheetViewAlbum);

        final ImageView imgSongDialogAlbum = bottomSheetAlbum.findViewById(R.id.imgSongDialogAlbum);
        final TextView tvTitleDialogAlbum = bottomSheetAlbum.findViewById(R.id.tvTitleDialogAlbum);
        final TextView tvArtistDialogAlbum = bottomSheetAlbum.findViewById(R.id.tvArtistDialogAlbum);

        final View layoutShuffleDialogAlbum = bottomSheetAlbum.findViewById(R.id.layoutShuffleDialogAlbum);
        final View layoutPlayNextDialogAlbum = bottomSheetAlbum.findViewById(R.id.layoutPlayNextDialogAlbum);
        final View layoutQueueDialogAlbum = bottomSheetAlbum.findViewById(R.id.layoutQueueDialogAlbum);
        final View layoutRenameDialogAlbum = bottomSheetAlbum.findViewById(R.id.layoutRenameDialogAlbum);
        final View layoutDeleteDialogAlbum = bottomSheetAlbum.findViewById(R.id.layoutDeleteDialogAlbum);

        final View layoutChangeAlbumArt = bottomSheetAlbum.findViewById(R.id.layoutChangeAlbumArt);

        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_albums_default)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(Priority.HIGH);

        List<Song> songs = playlist.songs;
        assert imgSongDialogAlbum != null;
        if (songs != null && songs.size() != 0) {

            Song song = songs.get(0);
            // As in the list rows, an id of 0 loads artwork from the song file's path. Any other
            // id loads the album art URI.
            if (song.id == 0) {
                Glide.with(context)
                        .load(MediaLibrary.getEmbeddedArtwork(song.path))
                        .apply(requestOptions)
                        .into(imgSongDialogAlbum);

            } else {
                Glide.with(context)
                        .load(MediaLibrary.getAlbumArtUri(song.id))
                        .apply(requestOptions)
                        .into(imgSongDialogAlbum);
            }
        } else {
            Glide.with(context)
                    .load(R.drawable.ic_playlist_default)
                    .into(imgSongDialogAlbum);
        }
        assert tvTitleDialogAlbum != null;
        tvTitleDialogAlbum.setText(playlist.name);
        assert tvArtistDialogAlbum != null;
        tvArtistDialogAlbum.setText((songs != null ? songs.size() : 0) + " " + context.getString(R.string.songs));
        assert layoutChangeAlbumArt != null;
        // The change-art entry is hidden here too.
        layoutChangeAlbumArt.setVisibility(View.GONE);


        assert layoutShuffleDialogAlbum != null;
        layoutShuffleDialogAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                bottomSheetAlbum.dismiss();
                List<Song> listSong = playlist.songs;
                MediaLibrary.shuffleAndPlay(context, listSong);

            }
        });
        assert layoutPlayNextDialogAlbum != null;
        layoutPlayNextDialogAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                bottomSheetAlbum.dismiss();
                List<Song> listSong = playlist.songs;
                MediaLibrary.addListToPlayNext(context, listSong);
            }
        });
        assert layoutQueueDialogAlbum != null;
        layoutQueueDialogAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                bottomSheetAlbum.dismiss();
                List<Song> listSong = playlist.songs;
                MediaLibrary.addListToQueue(context, listSong);

            }
        });

        assert layoutRenameDialogAlbum != null;
        layoutRenameDialogAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                bottomSheetAlbum.dismiss();
                showRenameDialog(playlist);
            }
        });

        assert layoutDeleteDialogAlbum != null;
        layoutDeleteDialogAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                bottomSheetAlbum.dismiss();
                showDeleteDialog(playlist);
            }
        });

        bottomSheetAlbum.show();
    }

    /**
     * Asks for confirmation before deleting the playlist, matched by its name. A touch outside
     * does not close the dialog, so only Cancel or OK closes it. This method does not change the
     * adapter's own list.
     */
    private void showDeleteDialog(final Playlist playlist) {
        if (playlist == null) return;
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete_question);
        dialog.setCanceledOnTouchOutside(false);
        TextView tvMess = dialog.findViewById(R.id.tvDeleteQuestion);
        tvMess.setText(context.getString(R.string.delete_playlist_question));

        TextView deleteCancel = dialog.findViewById(R.id.deleteCancel);
        TextView deleteOK = dialog.findViewById(R.id.deleteOK);

        deleteCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dialog.dismiss();
            }

        });

        deleteOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The dialog is closed before the delete, so it closes whatever the result is.
                dialog.dismiss();

                // A true result shows a success toast and notifies MainActivity. A false result
                // shows only the error toast.
                if (MediaLibrary.deletePlaylist(context, playlist.name)) {
                    Toast.makeText(context, context.getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                    // The handler is static and may not be set. In that case no change message is
                    // sent, but the success toast still shows.
                    if (MainActivity.handler != null) {
                        MainActivity.handler.sendEmptyMessage(MainActivity.MSG_PLAYLIST_CHANGED);
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        Window window = dialog.getWindow();
        if (window != null) {
            // The animation style is set on the window attributes before show() so that it applies
            // when the dialog opens.
            window.getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        }
        dialog.show();
    }

    /**
     * Validates the new name, then renames the playlist in the JSON list stored in AppPrefs and in
     * TABLE_PLAYLIST. A validation failure shows a toast and leaves the dialog open.
     */
    @SuppressLint("SetTextI18n")
    private void showRenameDialog(final Playlist playlist) {
        if (playlist == null) return;
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rename);
        dialog.setCanceledOnTouchOutside(false);

        final EditText edtRename = dialog.findViewById(R.id.edtRename);
        edtRename.setFilters(new InputFilter[]{AppUtils.pathFilter});
        // The field is filled with the current name and selects all of it on focus, so typing
        // replaces the whole name.
        edtRename.setText(playlist.name);
        edtRename.setSelectAllOnFocus(true);

        TextView tvRenameOk = dialog.findViewById(R.id.tvRenameOk);
        TextView tvRenameCancel = dialog.findViewById(R.id.tvRenameCancel);

        tvRenameCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dialog.dismiss();
            }
        });

        tvRenameOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                // Leading and trailing spaces are removed, so "  Rock  " is checked and saved as
                // "Rock".
                String namePlaylistNew = edtRename.getText().toString().trim();
                // A name that is empty after trimming, such as "   ", is rejected.
                if (edtRename.getText() == null || namePlaylistNew.isEmpty()) {
                    Toast.makeText(context, context.getString(R.string.name_cannot_blank), Toast.LENGTH_SHORT).show();
                    return;
                }
                // A name of 100 characters is accepted. A name of 101 or more is rejected.
                if (namePlaylistNew.length() > 100) {
                    Toast.makeText(context, context.getString(R.string.file_name_too_long), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The check uses exact, case-sensitive equals: "rock" does not clash with "Rock".
                // The playlist being renamed is in this list too, so submitting its unchanged name
                // shows the "exists" toast.
                for (int i = 0; i < playlists.size(); i++) {
                    if (playlists.get(i).name.equals(namePlaylistNew)) {
                        Toast.makeText(context, context.getString(R.string.playlist_exits), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Rename the playlist in the stored JSON and in the database
                String oldName = playlist.name;
                boolean renamed = false;
                if (context != null) {
                    Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                    String json = AppPrefs.getPlaylistList(context);
                    List<Playlist> list = null;
                    try {
                        // If parsing throws, the stack trace is printed and list stays null. The
                        // rename then ends with the error toast.
                        list = gson.fromJson(json, new TypeToken<List<Playlist>>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (list != null && list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            // Each stored entry whose name equals the old name is replaced by a
                            // new Playlist with the new name and the same songs. The JSON is saved
                            // and the database updated inside the loop, once per matching entry.
                            if (oldName.equals(list.get(i).name)) {
                                list.set(i, new Playlist(namePlaylistNew, list.get(i).songs));
                                AppPrefs.setPlaylistList(context, gson.toJson(list));
                                SongDatabaseManager playlistDb = new SongDatabaseManager(context);
                                playlistDb.open();
                                ContentValues values = new ContentValues();
                                values.put("PLAYLIST_NAME", namePlaylistNew);
                                // Updates every row whose PLAYLIST_NAME equals the old name. The
                                // old name is passed as a bound argument, not built into the SQL
                                // text.
                                playlistDb.database.update("TABLE_PLAYLIST", values, "PLAYLIST_NAME=?",
                                        new String[]{oldName});
                                playlistDb.close();
                                renamed = true;
                            }
                        }
                    }
                }
                // After validation passes, the dialog closes and the keyboard hides whether or not
                // a stored entry was renamed.
                dialog.dismiss();
                KeyboardUtils.hideKeyboard(context, edtRename);
                // renamed stays false if the stored list was empty, failed to parse or had no
                // entry with the old name.
                if (!renamed) {
                    Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(context, context.getString(R.string.rename_playlist_succses), Toast.LENGTH_SHORT).show();
                // As with delete, a missing handler skips only the change message.
                if (MainActivity.handler != null) {
                    MainActivity.handler.sendEmptyMessage(MainActivity.MSG_PLAYLIST_CHANGED);
                }
            }
        });

        Window window = dialog.getWindow();
        if (window != null) {
            window.getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        }
        dialog.show();
    }

    /**
     * Holds one row's views. A tap anywhere on the row opens that row's playlist.
     */
    class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imgPlaylist, imgMore;
        TextView tvTitle, tvContent;

        PlaylistViewHolder(@NonNull View itemView) {
            super(itemView);

            imgPlaylist = itemView.findViewById(R.id.imgPlaylistAdapter);
            imgMore = itemView.findViewById(R.id.imgMorePlaylistAdapter);
            tvTitle = itemView.findViewById(R.id.tvTitlePlaylistAdapter);
            tvContent = itemView.findViewById(R.id.tvContentPlaylistAdapter);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            // getAdapterPosition gives the current position at click time, not the one from the
            // last bind.
            final int position = getAdapterPosition();
            // Negative while a data change is not yet laid out.
            if (position < 0) return;
            // The position indexes the adapter's list directly, matching how onBindViewHolder maps
            // positions.
            Playlist playlist = playlists.get(position);
            ((MainActivity) context).addFragment(SongByTypeFragment.newInstance(playlist));
        }
    }
}
