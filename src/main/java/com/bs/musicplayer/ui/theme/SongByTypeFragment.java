/*
 * Shows the songs of one album, artist, genre, playlist or folder under a collapsing header with
 * cover art, a themed background, a mini player bar and an options sheet. A static factory stores
 * the chosen bean and a numeric type code in the arguments. onCreate reads them back into the
 * matching bean field and the shared songs list, and onViewCreated binds that list to a
 * SongListAdapter and fills the header. The host then calls the public playback methods to refresh
 * the mini bar and the affected rows. The adapter calls back through SongActionListener for
 * long-click selection, playlist removal and ringtone setting, and SongLoadTask reloads the list
 * in the background and refreshes the adapter when it finishes.
 */
package com.bs.musicplayer.ui.theme;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.base.BaseFragment;
import com.bs.musicplayer.bean.Album;
import com.bs.musicplayer.bean.Artist;
import com.bs.musicplayer.bean.Folder;
import com.bs.musicplayer.bean.Genres;
import com.bs.musicplayer.bean.Theme;
import com.bs.musicplayer.bean.Playlist;
import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.database.SongDatabaseManager;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.adapter.SongListAdapter;
import com.bs.musicplayer.util.AppUtils;
import com.bs.musicplayer.util.Logger;
import com.bs.musicplayer.util.MediaLibrary;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.musica.studio.music.player.mp3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Song types: 20 album, 21 artist, 22 genres, 23 playlist, 24 folder.
 */
public class SongByTypeFragment extends BaseFragment implements SongListAdapter.SongActionListener {

    /**
     * Argument keys: onCreate reads the int under SONG_TYPE first and uses it to choose which one
     * of the five parcelable keys to read, so every factory must write both the type code and the
     * matching bean key.
     */
    private static final String SONG_TYPE_KEY = "SONG_TYPE";
    private static final String KEY_BUNDLE_ALBUM_KEY = "KEY_BUNDLE_ALBUM";
    private static final String KEY_BUNDLE_ARTIST_KEY = "KEY_BUNDLE_ARTIST";
    private static final String KEY_BUNDLE_FOLDER_KEY = "KEY_BUNDLE_FOLDER";
    private static final String KEY_BUNDLE_PLAYLIST_KEY = "KEY_BUNDLE_PLAYLIST";
    private static final String KEY_BUNDLE_GENRES_KEY = "KEY_BUNDLE_GENRES";

    private ImageView blurImage;
    private ImageView hideImage;
    private ImageView moreImage;
    private FloatingActionButton fab;

    private CollapsingToolbarLayout collapsingLayout;
    private Toolbar toolbar;
    private ImageView bigCoverImage;
    private ImageView smallCoverImage;
    private RecyclerView recyclerView;


    /**
     * Type code read from the arguments; every switch in this class branches on it, and a code
     * with no case leaves the header, dialog art and reload step untouched.
     */
    int songType;
    /**
     * Only the bean that matches songType is set in onCreate; the other four stay null, and each
     * switch case checks its own bean for null before using it.
     */
    Album album = null;
    Artist artist = null;
    Folder folder = null;
    Playlist playlist = null;
    Genres genres = null;

    private SongListAdapter adapter;
    /**
     * Starts as an empty list, so the adapter still gets a list when the arguments or the bean are
     * missing; onCreate may replace it with the bean's own list.
     */
    List<Song> songs = new ArrayList<Song>();
    private View progressBarLayout;

    /**
     * Path of the row last shown as playing, or "" when none; onSongChanged uses it to refresh the
     * previous row before it stores the new path.
     */
    private String currentSongPath = "";

    /**
     * Request code passed to startActivityForResult for the write-settings screen and matched
     * again in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 473;
    /**
     * Song waiting to become the ringtone; it is kept across the trip to the system settings
     * screen so onActivityResult can finish the job.
     */
    private Song ringtoneSong = null;

    /**
     * Each factory builds a fresh fragment whose arguments hold the bean under its own key plus
     * the type code that onCreate switches on; here an album is stored with code 20.
     */
    public static SongByTypeFragment newInstance(Album album) {
        SongByTypeFragment fragment = new SongByTypeFragment();
        Bundle b = new Bundle();
        b.putParcelable(KEY_BUNDLE_ALBUM_KEY, album);
        b.putInt(SONG_TYPE_KEY, 20);
        fragment.setArguments(b);
        return fragment;
    }

    public static SongByTypeFragment newInstance(Artist artist) {
        SongByTypeFragment fragment = new SongByTypeFragment();
        Bundle b = new Bundle();
        b.putParcelable(KEY_BUNDLE_ARTIST_KEY, artist);
        b.putInt(SONG_TYPE_KEY, 21);
        fragment.setArguments(b);
        return fragment;
    }

    public static SongByTypeFragment newInstance(Folder folder) {
        SongByTypeFragment fragment = new SongByTypeFragment();
        Bundle b = new Bundle();
        b.putParcelable(KEY_BUNDLE_FOLDER_KEY, folder);
        b.putInt(SONG_TYPE_KEY, 24);
        fragment.setArguments(b);
        return fragment;
    }

    public static SongByTypeFragment newInstance(Playlist playlist) {
        SongByTypeFragment fragment = new SongByTypeFragment();
        Bundle b = new Bundle();
        b.putParcelable(KEY_BUNDLE_PLAYLIST_KEY, playlist);
        b.putInt(SONG_TYPE_KEY, 23);
        fragment.setArguments(b);
        return fragment;
    }

    public static SongByTypeFragment newInstance(Genres genres) {
        SongByTypeFragment fragment = new SongByTypeFragment();
        Bundle b = new Bundle();
        b.putParcelable(KEY_BUNDLE_GENRES_KEY, genres);
        b.putInt(SONG_TYPE_KEY, 22);
        fragment.setArguments(b);
        return fragment;
    }

    public SongByTypeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, songType stays 0 and songs stays the empty list, so the screen shows
        // an empty list with no header title or art.
        if (getArguments() != null) {
            // Bundle.getInt returns 0 when the key is absent, which matches no case below.
            songType = getArguments().getInt(SONG_TYPE_KEY);
            switch (songType) {
                case 20:
                    album = getArguments().getParcelable(KEY_BUNDLE_ALBUM_KEY);
                    // A missing parcelable returns early, leaving both the bean field null and
                    // songs empty; the null checks in onViewCreated then skip the header for this
                    // type.
                    if (album == null) { return; }
                    // Uses the bean's own list reference rather than a copy, so later in-place
                    // changes to songs (SongLoadTask's clear and addAll, or a playlist row
                    // removal) change this list too.
                    songs = album.songs;
                    break;
                case 21:
                    artist = getArguments().getParcelable(KEY_BUNDLE_ARTIST_KEY);
                    if (artist == null) { return; }
                    songs = artist.songs;
                    break;
                case 23:
                    playlist = getArguments().getParcelable(KEY_BUNDLE_PLAYLIST_KEY);
                    if (playlist == null) { return; }
                    songs = playlist.songs;
                    break;
                case 24:
                    folder = getArguments().getParcelable(KEY_BUNDLE_FOLDER_KEY);
                    if (folder == null) { return; }
                    songs = folder.songs;
                    break;
                case 22:
                    genres = getArguments().getParcelable(KEY_BUNDLE_GENRES_KEY);
                    if (genres == null) { return; }
                    songs = genres.songs;
                    break;
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_song_by_type, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Places a banner ad into the admob frame of the inflated layout.
        FrameLayout admob = view.findViewById(R.id.admob);
        AppUtils.loadBannerAd(this.activity, admob);
        // Records the path now playing, so the first onSongChanged can also redraw the row that
        // was highlighted before the change.
        Song playingSong = PlayerPrefs.getCurrentSong(activity);
        if (playingSong != null) {
            currentSongPath = playingSong.path;
        }
        progressBarLayout = view.findViewById(R.id.layoutProgressBarFolder);
        blurImage = view.findViewById(R.id.imgBlurSongByType);
        hideImage = view.findViewById(R.id.imgHideCollapsing);
        moreImage = view.findViewById(R.id.imgMoreCollapsing);
        fab = view.findViewById(R.id.fabCollapsing);
        collapsingLayout = view.findViewById(R.id.collapsingLayout);
        toolbar = view.findViewById(R.id.toolbarCollapsing);
        bigCoverImage = view.findViewById(R.id.imgBigCollapsing);
        smallCoverImage = view.findViewById(R.id.imgSmallCollapsing);
        recyclerView = view.findViewById(R.id.rvCollapsing);


        // The adapter receives this same songs reference and the type code; setting actionListener
        // routes row events to the SongActionListener methods further down.
        adapter = new SongListAdapter(this.activity, this.songs, this.songType);
        adapter.actionListener = this;
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);

        // Sets the toolbar and collapsing titles from the bean's name and loads the header art; a
        // null bean leaves the header untitled.
        switch (this.songType) {
            case 20:
                if (album != null) {
                    collapsingLayout.setTitle(this.album.name);
                    toolbar.setTitle(this.album.name);
                    // Album and artist headers load album art (the artist's first song's); folder, playlist and
                    // genre headers instead use the first song's cover, or the default art when
                    // the list is null or empty.
                    this.loadAlbumArt(this.album.id);
                }
                break;
            case 21:
                if (artist != null) {
                    collapsingLayout.setTitle(this.artist.name);
                    toolbar.setTitle(this.artist.name);
                    this.loadAlbumArt(this.artist.songs.get(0).id);
                }
                break;
            case 24:
                if (folder != null) {
                    collapsingLayout.setTitle(this.folder.name);
                    toolbar.setTitle(this.folder.name);
                    List<Song> s = this.folder.songs;
                    if (s != null && s.size() > 0) {
                        showSongCover(s.get(0));
                    } else {
                        showSongCover(null);
                    }
                }
                break;
            case 23:
                if (playlist != null) {
                    collapsingLayout.setTitle(this.playlist.name);
                    toolbar.setTitle(this.playlist.name);
                    List<Song> s = this.playlist.songs;
                    if (s != null && s.size() > 0) {
                        showSongCover(s.get(0));
                    } else {
                        showSongCover(null);
                    }
                }
                break;
            case 22:
                if (genres != null) {
                    collapsingLayout.setTitle(this.genres.name);
                    toolbar.setTitle(this.genres.name);
                    List<Song> s = this.genres.songs;
                    if (s != null && s.size() > 0) {
                        showSongCover(s.get(0));
                    } else {
                        showSongCover(null);
                    }
                }
                break;
        }

        // A new MiniBarFragment is put into the minibarSongType container with replace, so the
        // container holds only this one; the playback methods below reach it by scanning the child
        // fragments.
        MiniBarFragment miniBar = new MiniBarFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.minibarSongType, miniBar)
                .commit();

        // The background image follows the selected theme: Glide receives the theme's title when
        // it is non-null and its id otherwise.
        Theme item = PlayerPrefs.getSelectedTheme(activity);

        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.bg_theme_1)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(com.bumptech.glide.Priority.HIGH);
        Glide.with(activity)
                .load(item.title != null ? item.title : item.id)
                .apply(options)
                .into(blurImage);

        // The hide button acts like the back key of the host activity.
        hideImage.setOnClickListener(v -> activity.onBackPressed());

        // The floating button shuffles and plays the whole current list.
        fab.setOnClickListener(v -> MediaLibrary.shuffleAndPlay(activity, songs));

        moreImage.setOnClickListener(v -> showOptionsDialog());
    }

    private void initViews(View view) {
        FrameLayout admob = view.findViewById(R.id.admob);
        AppUtils.loadBannerAd(this.activity, admob);
        Song playingSong = PlayerPrefs.getCurrentSong(activity);
        if (playingSong != null) {
            currentSongPath = playingSong.path;
        }
        progressBarLayout = view.findViewById(R.id.layoutProgressBarFolder);
        blurImage = view.findViewById(R.id.imgBlurSongByType);
        hideImage = view.findViewById(R.id.imgHideCollapsing);
        moreImage = view.findViewById(R.id.imgMoreCollapsing);
        fab = view.findViewById(R.id.fabCollapsing);
        collapsingLayout = view.findViewById(R.id.collapsingLayout);
        toolbar = view.findViewById(R.id.toolbarCollapsing);
        bigCoverImage = view.findViewById(R.id.imgBigCollapsing);
        smallCoverImage = view.findViewById(R.id.imgSmallCollapsing);
        recyclerView = view.findViewById(R.id.rvCollapsing);

        adapter = new SongListAdapter(this.activity, this.songs, this.songType);
        adapter.actionListener = this;
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);

        updateHeader();

        MiniBarFragment miniBar = new MiniBarFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.minibarSongType, miniBar)
                .commit();

        loadBlurBackground();
    }

    private void setListeners() {
        hideImage.setOnClickListener(v -> activity.onBackPressed());

        fab.setOnClickListener(v -> MediaLibrary.shuffleAndPlay(activity, songs));

        moreImage.setOnClickListener(v -> showOptionsDialog());
    }

    @Override
    public void onDestroy() {
        // Drops the bitmaps held by the three image views before the fragment itself is destroyed.
        this.smallCoverImage.setImageBitmap(null);
        this.bigCoverImage.setImageBitmap(null);
        this.blurImage.setImageBitmap(null);
        super.onDestroy();
    }

    @SuppressLint("SetTextI18n")
    private void showOptionsDialog() {
        LayoutInflater lf = LayoutInflater.from(activity);
        @SuppressLint("InflateParams") View sheetView = lf.inflate(R.layout.dialog_bottom_sheet_album, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(activity, R.style.dialogBottomSheet);
        dialog.setContentView(sheetView);
        ImageView image = dialog.findViewById(R.id.imgSongDialogAlbum);
        TextView title = dialog.findViewById(R.id.tvTitleDialogAlbum);
        TextView artistAlbum = dialog.findViewById(R.id.tvArtistDialogAlbum);
        View shuffle = dialog.findViewById(R.id.layoutShuffleDialogAlbum);
        View playNext = dialog.findViewById(R.id.layoutPlayNextDialogAlbum);
        View addQueue = dialog.findViewById(R.id.layoutQueueDialogAlbum);
        View rename = dialog.findViewById(R.id.layoutRenameDialogAlbum);
        View delete = dialog.findViewById(R.id.layoutDeleteDialogAlbum);
        View albumArt = dialog.findViewById(R.id.layoutChangeAlbumArt);

        String titleText = "";
        String artistText = "";
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_album_art)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(com.bumptech.glide.Priority.HIGH);
        Song firstSong;
        // firstSong is null for a null or empty list; only the playlist and genre cases use it to
        // pick their art.
        if (this.songs == null || this.songs.size() <= 0) {
            firstSong = null;
        } else {
            firstSong = this.songs.get(0);
        }

        assert image != null;
        // The title and subtitle stay "" when songType has no case or its bean is null.
        switch (this.songType) {
            case 20:
                if (this.album != null) {
                    titleText = this.album.name;
                    artistText = this.album.artist;
                    Glide.with(activity)
                            .load(MediaLibrary.getAlbumArtUri(this.album.id))
                            .apply(options)
                            .into(image);
                }
                break;
            case 21:
                if (this.artist != null) {
                    titleText = this.artist.name;
                    // For an artist the subtitle combines counts with localized words; 3 albums
                    // and 12 songs give "3 <albums> | 12 <songs>".
                    artistText = this.artist.albumCount + " " + activity.getString(R.string.albums)
                            + " | "
                            + this.artist.songs.size() + " " + activity.getString(R.string.songs);
                    Glide.with(activity)
                            .load(MediaLibrary.getAlbumArtUri(this.artist.songs.get(0).id))
                            .apply(options)
                            .into(image);
                }
                break;
            case 24:
                if (this.folder != null) {
                    titleText = this.folder.name;
                    artistText = this.folder.songs.size() + " " + activity.getString(R.string.songs);
                    // Folders always show the default folder icon and skip the shared Glide
                    // options.
                    Glide.with(activity).load(R.drawable.ic_folders_default).into(image);

                }
                break;
            case 23:
                if (this.playlist != null) {
                    titleText = this.playlist.name;
                    artistText = this.playlist.songs.size() + " " + activity.getString(R.string.songs);
                    // The art is chosen in three ways: the default songs icon when there is no
                    // first song, the file's embedded artwork when the first song's id is 0, and
                    // otherwise the album-art URI built from that id.
                    if (firstSong == null) {
                        Glide.with(activity).load(R.drawable.ic_songs_default).into(image);
                    } else if (firstSong.id == 0) {
                        Glide.with(activity)
                                .load(MediaLibrary.getEmbeddedArtwork(firstSong.path))
                                .apply(options)
                                .into(image);
                    } else {
                        Glide.with(activity)
                                .load(MediaLibrary.getAlbumArtUri(firstSong.id))
                                .apply(options)
                                .into(image);
                    }
                }
                break;
            case 22:
                if (this.genres != null) {
                    titleText = this.genres.name;
                    artistText = this.genres.songs.size() + " " + activity.getString(R.string.songs);
                    if (firstSong == null) {
                        Glide.with(activity).load(R.drawable.ic_songs_default).into(image);
                    } else if (firstSong.id == 0) {
                        Glide.with(activity)
                                .load(MediaLibrary.getEmbeddedArtwork(firstSong.path))
                                .apply(options)
                                .into(image);
                    } else {
                        Glide.with(activity)
                                .load(MediaLibrary.getAlbumArtUri(firstSong.id))
                                .apply(options)
                                .into(image);
                    }
                }
                break;
        }


        assert title != null;
        title.setText(titleText);

        assert artistAlbum != null;
        artistAlbum.setText(artistText);

        assert rename != null;
        // Rename, delete and change-art rows are hidden, so this sheet offers only shuffle, play
        // next and add to queue.
        rename.setVisibility(View.GONE);
        assert delete != null;
        delete.setVisibility(View.GONE);
        assert albumArt != null;
        albumArt.setVisibility(View.GONE);

        assert shuffle != null;
        shuffle.setOnClickListener(v -> {
            dialog.dismiss();
            // Each action first closes the sheet and then passes a new ArrayList with the same
            // songs, so MediaLibrary gets a list separate from the one the adapter shows.
            List<Song> songsToSend = new ArrayList<>();
            songsToSend.clear();
            songsToSend.addAll(songs);
            MediaLibrary.shuffleAndPlay(activity, songsToSend);
        });

        assert playNext != null;
        playNext.setOnClickListener(v -> {
            dialog.dismiss();
            List<Song> songsToSend = new ArrayList<>();
            songsToSend.clear();
            songsToSend.addAll(songs);
            MediaLibrary.addListToPlayNext(activity, songsToSend);
        });

        assert addQueue != null;
        addQueue.setOnClickListener(v -> {
            dialog.dismiss();
            List<Song> songsToSend = new ArrayList<>();
            songsToSend.clear();
            songsToSend.addAll(songs);
            MediaLibrary.addListToQueue(activity, songsToSend);
        });
        // The sheet is shown only after all of its views and listeners are set.
        dialog.show();
    }


    @SuppressLint("SetTextI18n")
    private void updateHeader() {
        switch (this.songType) {
            case 20:
                if (album != null) {
                    collapsingLayout.setTitle(this.album.name);
                    toolbar.setTitle(this.album.name);
                    this.loadAlbumArt(this.album.id);
                }
                break;
            case 21:
                if (artist != null) {
                    collapsingLayout.setTitle(this.artist.name);
                    toolbar.setTitle(this.artist.name);
                    this.loadAlbumArt(this.artist.id);
                }
                break;
            case 24:
                if (folder != null) {
                    collapsingLayout.setTitle(this.folder.name);
                    toolbar.setTitle(this.folder.name);
                    List<Song> s = this.folder.songs;
                    if (s != null && s.size() > 0) {
                        showSongCover(s.get(0));
                    } else {
                        showSongCover(null);
                    }
                }
                break;
            case 23:
                if (playlist != null) {
                    collapsingLayout.setTitle(this.playlist.name);
                    toolbar.setTitle(this.playlist.name);
                    List<Song> s = this.playlist.songs;
                    if (s != null && s.size() > 0) {
                        showSongCover(s.get(0));
                    } else {
                        showSongCover(null);
                    }
                }
                break;
            case 22:
                if (genres != null) {
                    collapsingLayout.setTitle(this.genres.name);
                    toolbar.setTitle(this.genres.name);
                    List<Song> s = this.genres.songs;
                    if (s != null && s.size() > 0) {
                        showSongCover(s.get(0));
                    } else {
                        showSongCover(null);
                    }
                }
                break;
        }
    }

    /**
     * Loads the art for the given id into both the small and the big cover, with the album-art
     * drawable as placeholder; caching is off, so every call fetches the image again.
     */
    private void loadAlbumArt(long albumId) {
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_album_art)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(com.bumptech.glide.Priority.HIGH);

        Glide.with(this.activity)
                .load(MediaLibrary.getAlbumArtUri(albumId))
                .apply(options)
                .into(this.smallCoverImage);

        Glide.with(this.activity)
                .load(MediaLibrary.getAlbumArtUri(albumId))
                .apply(options)
                .into(this.bigCoverImage);
    }

    /**
     * Fills both covers from one song: with a null song both show the plain album-art drawable
     * without the shared options, with an id of 0 they show the file's embedded artwork, and
     * otherwise they show the album-art URI for its id.
     */
    private void showSongCover(Song s) {
        if (s == null) {
            Glide.with(this.activity)
                    .load(R.drawable.ic_album_art)
                    .into(this.smallCoverImage);

            Glide.with(this.activity)
                    .load(R.drawable.ic_album_art)
                    .into(this.bigCoverImage);
            return;
        }
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_album_art)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(com.bumptech.glide.Priority.HIGH);

        // no album id: load the artwork embedded in the file
        if (s.id == 0) {
            Glide.with(this.activity)
                    .load(MediaLibrary.getEmbeddedArtwork(s.path))
                    .apply(options)
                    .into(this.bigCoverImage);

            Glide.with(this.activity)
                    .load(MediaLibrary.getEmbeddedArtwork(s.path))
                    .apply(options)
                    .into(this.smallCoverImage);
            return;
        }


        // Songs with a non-zero id get their art from MediaLibrary.getAlbumArtUri, applied the
        // same way to both covers.
        Glide.with(this.activity)
                .load(MediaLibrary.getAlbumArtUri(s.id))
                .apply(options)
                .into(this.smallCoverImage);

        Glide.with(this.activity)
                .load(MediaLibrary.getAlbumArtUri(s.id))
                .apply(options)
                .into(this.bigCoverImage);
    }

    /**
     * Called when the current song changes: it refreshes the mini bar, then redraws both the row
     * that was playing and the row now playing, and scrolls to the new one.
     */
    public void onSongChanged() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();

        // Only MiniBarFragment children that are still added are updated; other children are
        // skipped.
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof MiniBarFragment) {
                    ((MiniBarFragment) fragment).refreshSongInfo();
                }
            }
        }
        Song currentSong = PlayerPrefs.getCurrentSong(activity);

        if (this.songs.size() > 0) {
            for (int i = 0; i < this.songs.size(); i++) {
                String songPath = this.songs.get(i).path;
                // Redraws the previous row; for this, currentSongPath must still hold the old
                // path, which is why it is updated only after the loop.
                if (songPath.equals(this.currentSongPath)) {
                    this.adapter.notifyItemChanged(i);
                }
                // With the old song at index 2 and the new one at index 5, rows 2 and 5 are
                // redrawn and the list scrolls to 5; if the same song plays again, its row is
                // redrawn twice.
                if (currentSong != null && songPath.equals(currentSong.path)) {
                    this.adapter.notifyItemChanged(i);
                    this.recyclerView.scrollToPosition(i);
                }
            }
        }

        // Stores the new path for the next change, or "" when nothing is playing.
        this.currentSongPath = currentSong != null ? currentSong.path : "";
    }

    /**
     * Puts the mini bar in its paused state and redraws the row of the current song so it can show
     * the pause.
     */
    public void onPlaybackPaused() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();

        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof MiniBarFragment) {
                    ((MiniBarFragment) fragment).showPaused();
                }
            }
        }

        Song currentSong = PlayerPrefs.getCurrentSong(activity);
        // Nothing more to redraw when no song is current or the list is empty.
        if (currentSong == null || this.songs.size() <= 0) { return; }

        // Stops at the first row with a matching path, so a second row with the same path is not
        // redrawn.
        for (int i = 0; i < this.songs.size(); i++) {
            if (this.songs.get(i).path.equals(currentSong.path)) {
                this.adapter.notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Same flow as onPlaybackPaused, but the mini bar is set to its stopped state.
     */
    public void onPlayerStateChanged() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();

        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof MiniBarFragment) {
                    ((MiniBarFragment) fragment).showStopped();
                }
            }
        }

        Song currentSong = PlayerPrefs.getCurrentSong(activity);
        if (currentSong == null || this.songs.size() <= 0) { return; }

        for (int i = 0; i < this.songs.size(); i++) {
            if (this.songs.get(i).path.equals(currentSong.path)) {
                this.adapter.notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Same flow as onPlaybackPaused, but the mini bar is set to its playing state.
     */
    public void onPlaybackResumed() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();

        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof MiniBarFragment) {
                    ((MiniBarFragment) fragment).showPlaying();
                }
            }
        }

        Song currentSong = PlayerPrefs.getCurrentSong(activity);
        if (currentSong == null || this.songs.size() <= 0) { return; }

        for (int i = 0; i < this.songs.size(); i++) {
            if (this.songs.get(i).path.equals(currentSong.path)) {
                this.adapter.notifyItemChanged(i);
                return;
            }
        }
    }

    private void loadSongs() {
        new SongLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("StaticFieldLeak")
    public final class SongLoadTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work starts, so the progress layout
            // shows at once.
            progressBarLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            switch (songType) {
                case 20:
                    // Fetches the album again by its id; when the lookup returns null, songs keeps
                    // its old contents but the album field becomes null.
                    album = MediaLibrary.getAlbumById(activity, album.id);
                    if (album != null) {
                        songs.clear();
                        songs.addAll(album.songs);
                    }
                    break;
                case 21:
                    artist = MediaLibrary.getArtistById(activity, artist.id);
                    if (artist != null) {
                        songs.clear();
                        songs.addAll(artist.songs);
                    }
                    break;
                case 24: {
                    FragmentActivity context = activity;
                    String folderPath = folder.path;
                    List<Song> folderSongs = new ArrayList<>();
                    Folder loadedFolder;
                    // The folder is scanned only when there is a context and the stored path is
                    // not "". Otherwise folder becomes null and songs is left as it was.
                    if (context != null && !folderPath.equals("")) {
                        File dir = new File(folderPath);
                        // File.listFiles returns null when the path is not a directory or cannot
                        // be read; the scan is then skipped, but a Folder with no songs is still
                        // built, so songs ends up empty.
                        File[] files = dir.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                // Only direct children that are files are checked; subfolders are
                                // not searched.
                                if (file == null || file.isDirectory()) {
                                    continue;
                                }
                                // The name is lowercased before the suffix check, so "Track.MP3"
                                // becomes "track.mp3" and matches ".mp3".
                                String fileName = file.getName().toLowerCase(Locale.getDefault());
                                if (fileName.endsWith(".mp3")
                                        || fileName.endsWith(".m4a")
                                        || fileName.endsWith(".ogg")
                                        || fileName.endsWith(".wma")
                                        || fileName.endsWith(".aac")
                                        || fileName.endsWith(".wav")
                                        || fileName.endsWith(".pcm")
                                        || fileName.endsWith(".aiff")
                                        || fileName.endsWith(".flac")) {
                                    // Files that MediaLibrary cannot turn into a Song return null
                                    // and are left out.
                                    Song song = MediaLibrary.getSongFromPath(context, file.getAbsolutePath());
                                    if (song != null) {
                                        folderSongs.add(song);
                                    }
                                }
                            }
                        }
                        // The rebuilt folder is named after the directory's last path part and
                        // keeps the original path.
                        loadedFolder = new Folder(dir.getName(), folderPath, folderSongs);
                    } else {
                        loadedFolder = null;
                    }
                    folder = loadedFolder;
                    if (folder != null) {
                        songs.clear();
                        songs.addAll(folder.songs);
                    }
                    break;
                }
                case 23:
                    // Playlists are looked up again by name rather than by id.
                    playlist = MediaLibrary.getPlaylist(activity, playlist.name);
                    if (playlist != null) {
                        songs.clear();
                        songs.addAll(playlist.songs);
                    }
                    break;
                case 22:
                    genres = MediaLibrary.getGenreById(activity, genres.id);
                    Logger.debug("afhgafgaf=== 111");
                    if (genres != null) {
                        songs.clear();
                        songs.addAll(genres.songs);
                    }
                    break;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread after the work ends: it hides the progress layout and tells
            // the adapter that the whole list may have changed.
            progressBarLayout.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }

        private void onLoadFinished() {
            progressBarLayout.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * A long click on the list opens the multi-selection screen in the host activity with the
     * current list, but only when the list has songs.
     */
    @Override
    public void onListLongClick() {
        if (this.songs != null && this.songs.size() > 0) {
            ((MainActivity) this.activity).addFragment(MultiSelectionFragment.newInstance((ArrayList<Song>) this.songs));
        }
    }

    @Override
    public void onSongRemovedFromPlaylist(Song s, int pos) {
        // Removal works only on a playlist screen that has its playlist loaded; on any other type
        // the callback does nothing.
        if (this.songType == 23 && playlist != null) {
            SongDatabaseManager dbManager = new SongDatabaseManager(activity);
            dbManager.open();
            String playlistName = playlist.name;
            if (activity != null && s != null) {
                // Deletes every TABLE_PLAYLIST row with this path in this playlist, so repeated
                // entries of the same file all leave the table, while only the row at pos leaves
                // the list below.
                dbManager.database.delete("TABLE_PLAYLIST", "SONG_PATH=? and PLAYLIST_NAME=?",
                        new String[]{s.path, playlistName});
                if (MainActivity.handler != null) {
                    // MSG_PLAYLIST_CHANGED is sent only when the handler exists and a row delete was
                    // attempted.
                    MainActivity.handler.sendEmptyMessage(MainActivity.MSG_PLAYLIST_CHANGED);
                }
            }
            dbManager.close();
            // The list entry at pos is removed and the adapter is notified even when the song or
            // the activity was null and no delete ran.
            this.songs.remove(pos);
            this.adapter.notifyItemRemoved(pos);
        }
    }

    @Override
    public void onDataChanged() {
        // Shows an interstitial ad only when the current millisecond count is even, which is about
        // half of the data changes.
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) activity).showInterstitialAd();
        }
    }

    @Override
    public void onSongPlay(Song s) {

    }

    /**
     * Sets the given song as the phone ringtone. From Android 6.0 (API 23) on this needs the
     * write-settings permission, so without it the user is sent to the settings screen and
     * onActivityResult finishes the job.
     */
    @Override
    public void onSongRingtoneSet(Song song) {
        if (song == null) {
            Toast.makeText(activity, activity.getString(R.string.msg_cannot_set_ringtone), Toast.LENGTH_SHORT).show();
            return;
        }
        // Stored before the permission check so the song is still known when the settings screen
        // returns.
        this.ringtoneSong = song;
        // Settings.System.canWrite tells whether the app may change system settings such as the
        // default ringtone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canWrite = Settings.System.canWrite(activity);
            if (canWrite) {
                setAsRingtone();
                ((MainActivity) activity).showInterstitialAd();
            } else {
                //If you don't have the permission, ask user for it
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: URI opens the write-settings page of this app in particular.
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            }
        } else {
            setAsRingtone();
            ((MainActivity) activity).showInterstitialAd();
        }
    }

    /**
     * Marks ringtoneSong as a ringtone in the MediaStore and makes it the default ringtone, with a
     * toast for success or failure.
     */
    private void setAsRingtone() {
        if (this.ringtoneSong == null) {
            Toast.makeText(activity, activity.getString(R.string.msg_cannot_set_ringtone), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Looks up the MediaStore id from the file path, since that id is needed both for the
            // row update and for the ringtone URI.
            long songId = MediaLibrary.getSongIdByPath(activity, this.ringtoneSong.path);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns._ID, songId);
            // The update flags only the row whose _ID equals songId as a ringtone.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
            activity.getContentResolver()
                    .update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                            MediaStore.MediaColumns._ID + "=" + songId, null);
            Uri newUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/media"),
                    songId);
            RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, newUri);
            Toast.makeText(activity, activity.getString(R.string.msg_set_as_ring_tone_success), Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {
            Toast.makeText(activity, activity.getString(R.string.msg_cannot_set_ringtone), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returning from the settings screen, this checks the permission again and sets the stored
     * song as ringtone only if the user granted it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean canWrite = Settings.System.canWrite(activity);

                // If the permission is still denied, a toast asks the user to enable it and the
                // ringtone is left unchanged.
                if (!canWrite) {
                    Toast.makeText(activity, activity.getString(R.string.need_enable_premission), Toast.LENGTH_SHORT).show();
                    return;
                }
                setAsRingtone();
            }
        }
    }

    private void loadBlurBackground() {
        Theme item = PlayerPrefs.getSelectedTheme(activity);

        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.bg_theme_1)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(com.bumptech.glide.Priority.HIGH);
        Glide.with(activity)
                .load(item.title != null ? item.title : item.id)
                .apply(options)
                .into(blurImage);
    }
}
