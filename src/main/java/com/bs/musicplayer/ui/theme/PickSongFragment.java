/*
 * Lists the device's .mp3 songs so the user can pick one for the ringtone editor, either from the
 * list or from a system file chooser. onViewCreated binds the views, hands allSongs to the
 * adapter, loads the theme background and starts LoadSongsTask. That task picks the .mp3 files
 * from MediaLibrary off the main thread, then fills allSongs and reapplies the current search.
 * Search mode swaps the normal header for a search field, whose text SearchTextWatcher uses to
 * filter songs by title. When the editor reports success, the fragment sends MainActivity a
 * library-changed message and goes back; if it is stopped at that moment, it waits until onResume.
 */
package com.bs.musicplayer.ui.theme;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.bs.musicplayer.ringdroid.RingdroidHelper;
import com.bs.musicplayer.service.SongService;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.adapter.SongListAdapter;
import com.bs.musicplayer.util.AppUtils;
import com.bs.musicplayer.util.KeyboardUtils;
import com.bs.musicplayer.util.MediaLibrary;
import com.bs.musicplayer.util.UriUtils;
import com.musica.studio.music.player.mp3.R;

import java.util.ArrayList;
import java.util.List;

public final class PickSongFragment extends BaseFragment implements View.OnClickListener, SongListAdapter.SongActionListener {


	/**
	 * The full loaded list. The adapter is built over it, and updateSongs replaces its contents in
	 * place.
	 */
	private List<Song> allSongs = new ArrayList<>();
	/**
	 * Reused for every search; filterSongs clears it, refills it with the matches and passes it to
	 * adapter.updateSongs.
	 */
	private List<Song> filteredSongs = new ArrayList<>();
	/**
	 * Written by SearchTextWatcher on each edit and reread when loading finishes, so text typed
	 * during loading still filters the list.
	 */
	String searchQuery = "";

	
	// ===== Constants =====
	private static final int REQUEST_CODE_PICK_FILE = 436;
	
	// ===== Views =====
	
	private ImageView backgroundImage;
	private ImageView hideButton;
	private ImageView searchButton;
	private ImageView cancelButton;
	private ImageView folderButton;
	private View normalLayout;
	private View searchLayout;
	private EditText searchEdit;
	private RecyclerView songList;
	private ProgressBar progressBar;
	private TextView noSongText;

	// ===== Data & State =====
	private SongListAdapter adapter;
	
	private boolean searchMode = false;
	/**
	 * Starts true, becomes false in onStop and true again in onResume. It decides whether a
	 * successful edit can go back at once.
	 */
	private boolean isResumed = true;
	/**
	 * Set when the editor succeeds while the fragment is stopped; onResume then does the deferred
	 * library message and back press.
	 */
	private boolean pendingBack = false;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pick_song, container, false);
		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		bindViews(view);

		// allSongs is still empty here; the list fills once LoadSongsTask finishes.
		adapter = new SongListAdapter(activity, allSongs, 10);
		songList.setLayoutManager(new LinearLayoutManager(activity));
		songList.setAdapter(adapter);
		// Routes list taps to onSongPlay and the other SongActionListener callbacks of this
		// fragment.
		adapter.actionListener = this;

		refreshBackground();

		// The thread pool executor lets the load run alongside other AsyncTasks instead of waiting
		// behind them on the default serial executor.
		new LoadSongsTask ().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		bindListeners();

	}

	private void bindViews(View view) {
		// A banner ad is loaded into the admob frame while the views are bound.
		FrameLayout adLayout = view.findViewById(R.id.admob);
		AppUtils.loadBannerAd(activity, adLayout);

		normalLayout   = view.findViewById(R.id.layoutPickSongNormal);
		searchLayout   = view.findViewById(R.id.layoutPickSongSearch);
		backgroundImage = view.findViewById(R.id.imgBlurPickSong);
		hideButton     = view.findViewById(R.id.imgHidePickSong);
		searchButton   = view.findViewById(R.id.imgSearchPickSong);
		cancelButton   = view.findViewById(R.id.imgCancelPickSong);
		folderButton   = view.findViewById(R.id.imgFolderPickSong);
		searchEdit     = view.findViewById(R.id.edtSearchPickSong);
		progressBar    = view.findViewById(R.id.progressBar);
		noSongText     = view.findViewById(R.id.tvNoSong);
		songList       = view.findViewById(R.id.rvPickSong);
	}

	@SuppressLint("ClickableViewAccessibility")
	private void bindListeners() {
		hideButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		folderButton.setOnClickListener(this);

		searchEdit.addTextChangedListener(new SearchTextWatcher(this));
		searchEdit.setOnEditorActionListener(this::onEditorAction);
		// Returning false hides the keyboard on any touch but still lets the list scroll and
		// handle taps.
		songList.setOnTouchListener(this::onListTouch);
	}

	private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		// Only the keyboard's search key filters here and consumes the action; other actions fall
		// through to default handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			filterSongs(searchEdit.getText().toString()+ "");
			return true;
		}
		return false;
	}

	private boolean onListTouch(View v, MotionEvent event) {
		KeyboardUtils.hideKeyboard(activity, searchEdit);
		return false;
	}

	@Override
	public void onDestroy() {
		if (backgroundImage != null) {
			backgroundImage.setImageBitmap(null);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgCancelPickSong:
			// The first cancel tap clears the text, which refilters with an empty query and shows
			// every song; a second tap on an empty field leaves search mode.
			if (!searchEdit.getText().toString().equals("")) {
				searchEdit.setText("");
			} else {
				searchMode = false;
				updateSearchVisibility();
				KeyboardUtils.hideKeyboard(activity, searchEdit);
			}
			break;

		case R.id.imgFolderPickSong:
			openFilePicker();
			break;

		case R.id.imgHidePickSong:
			onHidePressed();
			break;

		case R.id.imgSearchPickSong:
			searchMode = true;
			updateSearchVisibility();
			KeyboardUtils.showKeyboard(activity, searchEdit);
			break;
		}
	}
	
	// ===== Background =====
	
	private void refreshBackground() {
		Theme theme = PlayerPrefs.getSelectedTheme(activity);
		com.bumptech.glide.request.RequestOptions bgOptions = new com.bumptech.glide.request.RequestOptions().centerCrop()
				.placeholder(R.drawable.bg_theme_1)
				.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).dontAnimate().priority(com.bumptech.glide.Priority.HIGH);
		// When the selected theme has a title, that string is passed to Glide as the image source;
		// otherwise the theme id is loaded as an Integer resource.
		com.bumptech.glide.Glide.with(activity).load(theme.title != null ? theme.title : Integer.valueOf(theme.id))
		.apply(bgOptions).into(backgroundImage);
	}

	// ===== Song Filtering =====
	
	void filterSongs(String query) {
		// Matches are case-insensitive substrings of the title, so the query "Love" keeps "lovely
		// day", and an empty query keeps every song.
		filteredSongs.clear();
		for (Song song : allSongs) {
			if (song.title.toLowerCase().contains(query.toLowerCase())) {
				filteredSongs.add(song);
			}
		}
		// The empty-list text follows the filter result, so it also appears when songs exist but
		// none match.
		if (filteredSongs.size() > 0) {
			noSongText.setVisibility(View.GONE);
		} else {
			noSongText.setVisibility(View.VISIBLE);
		}
		adapter.updateSongs(filteredSongs);
	}

	private void openFilePicker() {
		Intent target = new Intent();
		target.setType("audio/*");
		target.setAction(Intent.ACTION_GET_CONTENT);
		// The chooser shows only audio types; the pick returns to onActivityResult under
		// REQUEST_CODE_PICK_FILE.
		Intent intent = Intent.createChooser(target, "open file");
		startActivityForResult(intent, REQUEST_CODE_PICK_FILE);
	}

	// ===== Hide / Search Visibility =====
	
	public void onHidePressed() {
		// In search mode this only clears the text and leaves search mode. Otherwise it pops the
		// back stack entry named after the class of the fragment in R.id.myLayout, together with
		// every entry above it.
		if (searchMode) {
			if (!searchEdit.getText().toString().equals("")) {
				searchEdit.setText("");
			}
			searchMode = false;
			updateSearchVisibility();
			KeyboardUtils.hideKeyboard(activity, searchEdit);
		} else {
			Fragment topFragment = activity.getSupportFragmentManager().findFragmentById(R.id.myLayout);
			if (topFragment != null) {
				activity.getSupportFragmentManager()
				.popBackStack(topFragment.getClass().getName(), androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}
	}

	private void updateSearchVisibility() {
		int searchVisibility = searchMode ? View.VISIBLE : View.GONE;
		int normalVisibility = !searchMode ? View.VISIBLE : View.GONE;
		searchLayout.setVisibility(searchVisibility);
		normalLayout.setVisibility(normalVisibility);
	}

	// ===== SongActionListener =====
	
	@Override
	public void onSongPlay(Song song) {
		if (song == null) {
			Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
			return;
		}
		KeyboardUtils.hideKeyboard(activity, searchEdit);
		openRingtoneEditor(song.path);
	}

	@Override public void onListLongClick() {}
	@Override public void onSongRemovedFromPlaylist(Song song, int position) {}
	@Override public void onSongRingtoneSet(Song song) {}
	@Override
	public void onDataChanged() {
		// Shows an interstitial only when the current millisecond count is even, which is about
		// half the calls.
		if (System.currentTimeMillis() % 2 == 0) {
			((MainActivity) activity).showInterstitialAd();
		}
	}

	// ===== Activity Result =====
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When no data comes back, the result is ignored.
		if (data == null) return;
		if (requestCode == REQUEST_CODE_PICK_FILE) {
			Uri uri = data.getData();
			// A URI that UriUtils cannot turn into a path gives an error toast instead of opening
			// the editor.
			String path = UriUtils.getPathFromUri(activity, uri);
			if (path == null) {
				Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
			} else {
				openRingtoneEditor(path);
			}
		}
	}

	private void openRingtoneEditor(String path) {
		// Sends the stop-notification action only when SongService is playing, before the editor
		// opens.
		if (SongService.playing) {
			PlayerPrefs.sendStopNotificationAction(activity);
		}
		((MainActivity) activity).addFragment(RingdroidHelper.edit(path, new RingdroidHelper.EditorCallback() {
			@Override
			public void onSuccess() {
				// Going back happens right away only while resumed; otherwise pendingBack defers
				// it to onResume.
				if (isResumed) {
					if (MainActivity.handler != null) {
						MainActivity.handler.sendEmptyMessage(MainActivity.MSG_LIBRARY_CHANGED);
					}
					activity.onBackPressed();
				} else {
					pendingBack = true;
				}
			}

			@Override
			public void onError() {
				Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
			}
		}));
	}

	@Override
	public void onResume() {
		super.onResume();
		isResumed = true;
		// The flag is cleared first, so the deferred back press happens only once.
		if (pendingBack) {
			pendingBack = false;
			if (MainActivity.handler != null) {
				MainActivity.handler.sendEmptyMessage(MainActivity.MSG_LIBRARY_CHANGED);
			}
			activity.onBackPressed();
		}
	}

	@Override
	public void onStop() {
		// Resumed is cleared in onStop, not onPause, so a success that arrives while paused but
		// not yet stopped still goes back at once.
		isResumed = false;
		KeyboardUtils.hideKeyboard(activity, searchEdit);
		super.onStop();
	}

	@SuppressLint("StaticFieldLeak")
	final class LoadSongsTask extends AsyncTask<Void, Void, List<Song>> {

		/**
		 * Keeps a song only if the text after the last dot, trimmed and lowercased, is ".mp3". For
		 * example, "/m/a.MP3" is kept, "/m/a.m4a" is dropped, and "/m/a" has no dot and is
		 * skipped.
		 */
		final List<Song> loadSongs() {
			List<Song> mp3Songs = new ArrayList<>();
			List<Song> allSongs = MediaLibrary.getAllSongs(activity);
			if (allSongs.size() > 0) {
				for (int i = 0; i < allSongs.size(); i++) {
					Song song = allSongs.get(i);
					int dotIndex = song.path.lastIndexOf(".");
					// Files without an extension cannot be mp3 files
					if (dotIndex < 0) {
						continue;
					}
					String ext = song.path.substring(dotIndex);
					if (ext.trim().toLowerCase().equals(".mp3")) {
						mp3Songs.add(song);
					}
				}
			}
			return mp3Songs;
		}

		final void updateSongs(List<Song> songs) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			// Shows again the search and folder buttons that onPreExecute hid while loading.
			searchButton.setVisibility(View.VISIBLE);
			folderButton.setVisibility(View.VISIBLE);
			allSongs.clear();
			allSongs.addAll(songs);
			if (allSongs == null || allSongs.size() <= 0)
				noSongText.setVisibility(View.VISIBLE);
			else {
				noSongText.setVisibility(View.GONE);
			}
			adapter.notifyDataSetChanged();
			// Reapplies the stored query, so the adapter ends up showing filteredSongs.
			// filterSongs also resets the empty-list text from the match count.
			filterSongs(searchQuery + "");
		}

		@Override
		protected void onPreExecute() {
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			searchButton.setVisibility(View.GONE);
			folderButton.setVisibility(View.GONE);
		}

		@Override
		protected List<Song> doInBackground(Void[] params) {
			return loadSongs();
		}

		@Override
		protected void onPostExecute(List<Song> songs) {
			// Runs on the main thread, where updateSongs can change the views and the adapter.
			updateSongs(songs);
		}

	}

}
