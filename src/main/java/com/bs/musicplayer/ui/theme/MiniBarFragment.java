/*
 * Shows the current song in a compact bar with play, next and previous buttons and a progress bar.
 * A ProgressUpdater posted on the fragment's Handler keeps the bar moving by reposting itself
 * every 100 ms. onViewCreated looks up the views, fills them from PlayerPrefs.getCurrentSong
 * through refresh, and only then attaches the click listeners. Button taps send playback actions
 * through PlayerPrefs, and a tap on the bar opens NowPlayingFragment. Outside callers set the
 * button icon and start or stop the progress loop through showPaused, showPlaying and showStopped,
 * and onDestroyView cancels any pending update.
 */
package com.bs.musicplayer.ui.theme;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bs.musicplayer.base.BaseFragment;
import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.service.SongService;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.util.MediaLibrary;
import com.musica.studio.music.player.mp3.R;

public final class MiniBarFragment extends BaseFragment implements View.OnClickListener {

	private View miniBarLayout;
	private ImageView songArt;
	private ImageView playButton;
	private ImageView nextButton;
	private ImageView previousButton;
	private TextView titleText;
	private TextView artistText;
	/**
	 * Left package-private so ProgressUpdater, in the same package, can set its progress on each
	 * tick.
	 */
	ProgressBar progressBar;
	/**
	 * Set to null in onDestroyView and made anew in onViewCreated. Every use below checks for
	 * null, so no progress updates are scheduled while the view is gone.
	 */
	Handler handler = new Handler();
	/**
	 * Created in bindViews. refreshSongInfo and showPaused post it, and showStopped and
	 * onDestroyView remove it.
	 */
	private Runnable progressRunnable;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_play_minibar, container, false);
		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A new Handler is needed each time the view is created, because onDestroyView sets the
		// field to null; without it, a recreated view would never schedule progress updates.
		handler = new Handler();

		// bindViews must run before refresh, because refreshSongInfo writes to the bound views and
		// posts progressRunnable, which bindViews creates.
		bindViews(view);
		refresh();
		bindListeners();

	}

	private void bindViews(View view) {
		miniBarLayout = view.findViewById(R.id.layoutPlayMiniBar);
		songArt     = view.findViewById(R.id.imgSongMinibar);
		playButton  = view.findViewById(R.id.imgPlayMinibar);
		nextButton  = view.findViewById(R.id.imgNextMinibar);
		previousButton = view.findViewById(R.id.imgPreviousMinibar);
		titleText   = view.findViewById(R.id.tvTitleSongMinibar);
		artistText  = view.findViewById(R.id.tvArtistMinibar);
		progressBar = view.findViewById(R.id.progressMinibar);
		// The updater keeps a reference to this fragment and reads its handler and progressBar on
		// every tick.
		progressRunnable = new ProgressUpdater(this);
	}


	private void bindListeners() {
		miniBarLayout.setOnClickListener(this);
		playButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		previousButton.setOnClickListener(this);
	}

	// ===== Lifecycle =====

	@Override
	public void onDestroyView() {
		if (handler != null && progressRunnable != null) {
			handler.removeCallbacks(progressRunnable);
			// The handler is nulled only when progressRunnable exists, so the null checks
			// elsewhere then stop any new posting.
			handler = null;
		}
		super.onDestroyView();
	}


	@Override
	public void onClick(View v) {
		// When there is no current song, every click is ignored, including the tap on the bar.
		Song currentSong = PlayerPrefs.getCurrentSong(activity);
		if (currentSong == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.imgNextMinibar:
			PlayerPrefs.sendNextSongAction(activity);
			break;
		case R.id.imgPlayMinibar:
			PlayerPrefs.sendTogglePlayPauseAction(activity);
			break;
		case R.id.imgPreviousMinibar:
			PlayerPrefs.sendPreviousSongAction(activity);
			break;
		// Casts activity to MainActivity and opens a new NowPlayingFragment on each tap of the
		// bar.
		case R.id.layoutPlayMiniBar:
			((MainActivity) activity).showSlideUp(new NowPlayingFragment());
			break;
		}
	}

	public void refreshSongInfo() {
		// With no current song this returns early, so the text, art and icon keep their previous
		// values and the progress loop is not started.
		Song song = PlayerPrefs.getCurrentSong(activity);
		if (song == null) {
			return;
		}
		titleText.setText(song.title);
		artistText.setText(song.artist);
		// Art is scaled to 90 by 90 pixels and not kept in the disk cache; the default song
		// drawable shows while it loads.
		com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
				.centerCrop()
				.placeholder(R.drawable.ic_songs_default)
				.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
				.dontAnimate()
				.override(90, 90);
		// An id of 0 means the art is read from the file itself. Any other id loads album art
		// by URI.
		if (song.id == 0L) {
			com.bumptech.glide.Glide.with(this)
			.load(MediaLibrary.getEmbeddedArtwork(song.path))
			.apply(options)
			.into(songArt);
		} else {
			com.bumptech.glide.Glide.with(this)
			.load(MediaLibrary.getAlbumArtUri(song.id))
			.apply(options)
			.into(songArt);
		}

		// While SongService.playing is true the button shows ic_play_minibar, and otherwise it
		// shows ic_pause_minibar.
		if (SongService.playing) {
			playButton.setImageResource(R.drawable.ic_play_minibar);
		} else {
			playButton.setImageResource(R.drawable.ic_pause_minibar);
		}
		// Starts the progress loop after 100 ms; ProgressUpdater then keeps it going by reposting
		// itself.
		if (handler != null && progressRunnable != null) {
			handler.postDelayed(progressRunnable, 100);
		}
	}

	/**
	 * Only delegates to refreshSongInfo.
	 */
	public void refresh() {
		refreshSongInfo();
	}

	// ===== Playback State =====

	public final void showPaused() {
		// Sets the play icon and restarts the progress loop, the same way refreshSongInfo does.
		playButton.setImageResource(R.drawable.ic_play_minibar);
		if (handler != null && progressRunnable != null) {
			handler.postDelayed(progressRunnable, 100);
		}
	}

	public final void showPlaying() {
		playButton.setImageResource(R.drawable.ic_pause_minibar);
	}

	/**
	 * Gives the same icon as showPlaying, cancels the progress loop and resets the bar to 0.
	 */
	public final void showStopped() {
		playButton.setImageResource(R.drawable.ic_pause_minibar);
		if (handler != null && progressRunnable != null) {
			handler.removeCallbacks(progressRunnable);
		}
		progressBar.setProgress(0);
	}

	// ===== Art Loading =====
	
	// Reloads only the album art, without touching the play button or the progress bar
	public final void loadAlbumArt() {
		Song song = PlayerPrefs.getCurrentSong(activity);
		if (song == null) return;
		// Unlike refreshSongInfo, this sets no 90 by 90 size and asks Glide for high priority.
		com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
				.centerCrop()
				.placeholder(R.drawable.ic_songs_default)
				.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
				.dontAnimate()
				.priority(com.bumptech.glide.Priority.HIGH);
		if (song.id == 0L) {
			com.bumptech.glide.Glide.with(this)
			.load(MediaLibrary.getEmbeddedArtwork(song.path))
			.apply(options)
			.into(songArt);
		} else {
			com.bumptech.glide.Glide.with(this)
			.load(MediaLibrary.getAlbumArtUri(song.id))
			.apply(options)
			.into(songArt);
		}
	}

}
