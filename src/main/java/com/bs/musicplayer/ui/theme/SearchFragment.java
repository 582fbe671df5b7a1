/*
 * Shows a searchable list of the device's songs over a theme background, with a mini player bar
 * and a banner ad. onViewCreated finds the views, starts a LoadSongsTask that reads every song off
 * the main thread, and then wires the input so each text change refilters the loaded list by
 * title. allSongs holds the full library and filteredSongs holds what the adapter shows;
 * filterSongs rebuilds the second from the first. Playback callbacks refresh the mini bar and the
 * affected rows. Setting a ringtone may first send the user to the system write-settings screen,
 * resuming in onActivityResult.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.base.BaseFragment;
import com.bs.musicplayer.bean.Theme;
import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.adapter.SongListAdapter;
import com.bs.musicplayer.util.AppUtils;
import com.bs.musicplayer.util.KeyboardUtils;
import com.bs.musicplayer.util.MediaLibrary;
import com.musica.studio.music.player.mp3.R;

import java.util.ArrayList;
import java.util.List;

public final class SearchFragment extends BaseFragment implements SongListAdapter.SongActionListener {

    /**
     * Request code for the write-settings screen; onActivityResult acts only on results carrying
     * this value.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 453;
    /**
     * Full song library; the adapter is built on this same list, so LoadSongsTask refills it in
     * place rather than replacing it.
     */
    private List<Song> allSongs = new ArrayList<>();
    /**
     * Last text seen by the watcher; playback callbacks reapply it so the shown list stays
     * filtered.
     */
    String query = "";
    /**
     * Path of the song whose row was last marked as current, so onSongChanged can redraw that row
     * once another song takes over.
     */
    private String currentSongPath = "";
    /**
     * Reused on every filter pass: cleared and refilled, then handed to the adapter.
     */
    private List<Song> filteredSongs = new ArrayList<>();

    private SongListAdapter adapter;

    private ImageView hideButton;
    private ImageView cancelButton;

    EditText searchInput;
    private RecyclerView songList;
    private ProgressBar progressBar;

    private TextView noSongText;
    private ImageView blurImage;

    /**
     * Song waiting for a ringtone; kept in a field because a permission round trip can separate
     * the request from applyRingtone.
     */
    private Song ringtoneSong = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        bindListeners();
    }

    /**
     * Must run before bindListeners, which uses the views found here.
     */
    private void initViews(View view) {
        FrameLayout adViewContainer = view.findViewById(R.id.admob);
        AppUtils.loadBannerAd(activity, adViewContainer);

        Song song = PlayerPrefs.getCurrentSong(activity);
        if (song != null) {
            currentSongPath = song.path;
        }
        blurImage = view.findViewById(R.id.imgBlurSearch);
        hideButton = view.findViewById(R.id.imgHideSearch);
        cancelButton = view.findViewById(R.id.imgCancelSearch);
        searchInput = view.findViewById(R.id.edtSearch);
        songList = view.findViewById(R.id.rvSearch);
        progressBar = view.findViewById(R.id.progressBar);
        noSongText = view.findViewById(R.id.tvNoSong);

        // The adapter reports long clicks, ringtone requests and data changes back through this
        // fragment.
        adapter = new SongListAdapter(activity, allSongs, 8);
        adapter.actionListener = this;
        songList.setLayoutManager(new LinearLayoutManager(activity));
        songList.setAdapter(adapter);

        Theme currentTheme = PlayerPrefs.getSelectedTheme(activity);
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.bg_theme_1)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .dontAnimate();
        // Loads the theme's title when it is non-null, else its id; with disk caching off the
        // image is fetched again on each load.
        com.bumptech.glide.Glide.with(activity)
                .load(currentTheme.title != null ? currentTheme.title : currentTheme.id)
                .apply(options)
                .into(blurImage);

        // Puts a fresh mini player bar into the minibarSearch container; the playback callbacks
        // find it later by type among the child fragments.
        Fragment fragment = new MiniBarFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.minibarSearch, fragment).commit();
        // The song list stays empty, with the cancel button hidden, until this task posts its
        // result.
        new LoadSongsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        // Dropping the bitmap means the image view no longer holds the background once the
        // fragment is destroyed.
        if (blurImage != null) {
            blurImage.setImageBitmap(null);
        }
        super.onDestroy();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        // The hide button goes back through the activity, as the system back key would.
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

        // Clearing the text fires afterTextChanged with an empty query, which matches every song
        // and so shows the whole list again.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!searchInput.getText().toString().equals("")) {
                    searchInput.setText("");
                }
            }
        });

        // Filtering runs on every edit, so the list follows each keystroke.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                query = s.toString();
                filterSongs(query);
            }
        });

        // The keyboard's search action filters again and returns true to consume it; other actions
        // fall through.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    filterSongs(searchInput.getText().toString());
                    return true;
                }
                return false;
            }
        });

        // Returning false hides the keyboard on touch while still letting the list scroll and
        // handle clicks.
        songList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyboardUtils.hideKeyboard(activity, searchInput);
                return false;
            }
        });
    }

    /**
     * Case-insensitive substring match on title: query "lo" keeps "Hello" and "LOVE". An empty
     * query matches every song, since every string contains "".
     */
    private void filterSongs(String query) {
        filteredSongs.clear();
        for (Song s : allSongs) {
            if (s.title.toLowerCase().contains(query.toLowerCase()))
                filteredSongs.add(s);
        }
        // The no-song text appears when nothing matches, including when the library itself is
        // empty.
        if (filteredSongs.size() <= 0) {
            noSongText.setVisibility(View.VISIBLE);
        } else {
            noSongText.setVisibility(View.GONE);
        }
        adapter.updateSongs(filteredSongs);
    }

    @Override
    public void onStop() {
        KeyboardUtils.hideKeyboard(activity, searchInput);
        super.onStop();
    }

    /**
     * Redraws two rows: the one for the previous currentSongPath, to clear its current mark, and
     * the one for the new song, which is also scrolled into view.
     */
    public void onSongChanged() {
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f != null && f.isAdded() && f instanceof MiniBarFragment) {
                ((MiniBarFragment) f).refreshSongInfo();
            }
        }
        Song song = PlayerPrefs.getCurrentSong(activity);
        if (allSongs.size() > 0) {
            for (int i = 0; i < allSongs.size(); i++) {
                Song s = allSongs.get(i);
                String path = s.path;
                if (path.equals(currentSongPath)) {
                    adapter.notifyItemChanged(i);
                }
                if (song != null && path.equals(song.path)) {
                    adapter.notifyItemChanged(i);
                    songList.scrollToPosition(i);
                }
            }
        }
        // Stored only after the loop, so the loop can still find the old row; with no current song
        // it becomes "", which leaves no row for the next call to redraw.
        currentSongPath = song != null ? song.path : "";
        // Refilters only when the box holds text; filterSongs hands the adapter a rebuilt list.
        if (!searchInput.getText().toString().equals(""))
            filterSongs(query);
    }

    /**
     * Marks the mini bar paused and redraws the first row whose path matches the current song.
     */
    public void onPlaybackPaused() {
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f != null && f.isAdded() && f instanceof MiniBarFragment) {
                ((MiniBarFragment) f).showPaused();
            }
        }
        Song song = PlayerPrefs.getCurrentSong(activity);
        if (song != null) {
            if (allSongs.size() > 0) {
                for (int i = 0; i < allSongs.size(); i++) {
                    Song s = allSongs.get(i);
                    if (s.path.equals(song.path)) {
                        adapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
        if (!searchInput.getText().toString().equals(""))
            filterSongs(query);
    }

    /**
     * Same steps as onPlaybackPaused, but the mini bar shows the playing state.
     */
    public void onPlaybackResumed() {
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f != null && f.isAdded() && f instanceof MiniBarFragment) {
                ((MiniBarFragment) f).showPlaying();
            }
        }
        Song song = PlayerPrefs.getCurrentSong(activity);
        if (song != null) {
            if (allSongs.size() > 0) {
                for (int i = 0; i < allSongs.size(); i++) {
                    Song s = allSongs.get(i);
                    if (s.path.equals(song.path)) {
                        adapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
        if (!searchInput.getText().toString().equals(""))
            filterSongs(query);
    }

    /**
     * Same steps again, with the mini bar set to stopped.
     */
    public void onPlayerStateChanged() {
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f != null && f.isAdded() && f instanceof MiniBarFragment) {
                ((MiniBarFragment) f).showStopped();
            }
        }
        Song song = PlayerPrefs.getCurrentSong(activity);
        if (song != null) {
            if (allSongs.size() > 0) {
                for (int i = 0; i < allSongs.size(); i++) {
                    Song s = allSongs.get(i);
                    if (s.path.equals(song.path)) {
                        adapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
        if (!searchInput.getText().toString().equals(""))
            filterSongs(query);
    }

    private void loadSongs() {
        new LoadSongsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSongPlay(Song song) {
    }

    /**
     * Inner class, so its callbacks read and change the fragment's views and lists directly.
     */
    @SuppressLint("StaticFieldLeak")
    public final class LoadSongsTask extends AsyncTask<Void, Void, List<Song>> {

        /**
         * With this false, the result is shown by notifyDataSetChanged alone, without the slide-in
         * animation.
         */
        private boolean animateOnLoad = false;

        @Override
        protected void onPreExecute() {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            cancelButton.setVisibility(View.GONE);
        }

        @Override
        protected List<Song> doInBackground(Void... params) {
            return loadSongsInBackground();
        }

        @Override
        protected void onPostExecute(List<Song> songs) {
            applyResults(songs);
        }

        private List<Song> loadSongsInBackground() {
            return MediaLibrary.getAllSongs(activity);
        }

        /**
         * Refills allSongs in place, because the adapter was built on that same list object.
         */
        private void applyResults(List<Song> songs) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            cancelButton.setVisibility(View.VISIBLE);
            // Clearing before adding keeps a reload from stacking duplicates on earlier results.
            allSongs.clear();
            allSongs.addAll(songs);
            if (allSongs != null && allSongs.size() > 0) {
                noSongText.setVisibility(View.GONE);
            } else {
                noSongText.setVisibility(View.VISIBLE);
            }
            if (animateOnLoad) {
                animateList();
            } else {
                adapter.notifyDataSetChanged();
            }
            // Applies any text typed while loading; with an empty query this shows all loaded
            // songs.
            filterSongs(query);
            // Opens the keyboard once results are ready, so the user can type straight away.
            KeyboardUtils.showKeyboard(activity, searchInput);
        }
    }

    /**
     * Opens multi-selection over the full library rather than the filtered view, and does nothing
     * when the library is empty.
     */
    @Override
    public void onListLongClick() {
        if (allSongs == null || allSongs.size() <= 0) return;
        KeyboardUtils.hideKeyboard(activity, searchInput);
        ((MainActivity) activity).addFragment(MultiSelectionFragment.newInstance((ArrayList<Song>) allSongs));
    }

    @Override
    public void onDataChanged() {
        // Runs only on about half of the calls, picked by the parity of the current time.
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) activity).showInterstitialAd();
        }
    }

    /**
     * A null song only shows a failure toast. Otherwise the song is stored first, so the settings
     * round trip can still reach it.
     */
    @Override
    public void onSongRingtoneSet(Song song) {
        if (song == null) {
            Toast.makeText(activity, activity.getString(R.string.msg_cannot_set_ringtone), Toast.LENGTH_SHORT).show();
            return;
        }
        ringtoneSong = song;
        // From Android M on, changing the default ringtone needs the write-settings grant, which
        // only the user can give on the system screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(activity)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The "package:" URI opens that screen for this app alone.
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
            } else {
                applyRingtone();
                ((MainActivity) activity).showInterstitialAd();
            }
        } else {
            applyRingtone();
            ((MainActivity) activity).showInterstitialAd();
        }
    }

    private void applyRingtone() {
        if (ringtoneSong != null) {
            try {
                long songId = MediaLibrary.getSongIdByPath(activity, ringtoneSong.path);
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media._ID, songId);
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                activity.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Media._ID + "=" + songId, null);
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/media"), songId);
                RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, contentUri);
                Toast.makeText(activity, activity.getString(R.string.msg_set_as_ring_tone_success), Toast.LENGTH_SHORT).show();
            } catch (Throwable e) {
                Toast.makeText(activity, activity.getString(R.string.msg_cannot_set_ringtone), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, activity.getString(R.string.msg_cannot_set_ringtone), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The settings screen does not report the grant in its result code, so canWrite is checked
     * again here instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The version check matches the branch that sent the user away; only this request code
        // leads to applying the ringtone.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(activity)) {
                Toast.makeText(activity, activity.getString(R.string.need_enable_premission), Toast.LENGTH_SHORT).show();
            } else {
                applyRingtone();
            }
        }
    }

    /**
     * Repeats the background load from initViews, picking up whichever theme is selected at the
     * time of the call.
     */
    private void refreshBlurBackground() {
        Theme currentTheme = PlayerPrefs.getSelectedTheme(activity);
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.bg_theme_1)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .dontAnimate();
        com.bumptech.glide.Glide.with(activity)
                .load(currentTheme.title != null ? currentTheme.title : currentTheme.id)
                .apply(options)
                .into(blurImage);
    }

    /**
     * Sets the slide-in layout animation, refreshes the data, then schedules the animation so it
     * plays on the next layout pass.
     */
    private void animateList() {
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_slide_right);
        songList.setLayoutAnimation(controller);
        adapter.notifyDataSetChanged();
        songList.scheduleLayoutAnimation();
    }

    @Override
    public void onSongRemovedFromPlaylist(Song song, int position) {
    }
}
