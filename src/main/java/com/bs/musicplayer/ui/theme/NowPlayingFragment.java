/*
 * Runs the now-playing screen: it shows the current song from PlayerPrefs with its title, artist,
 * artwork and a blurred copy of the artwork, and keeps the time labels and seek bar in step with
 * SongService's media player. A Runnable posted on the fragment's Handler every 100 ms drives the
 * progress display. A seek drag stops that chain and restarts it once the new position is handed
 * to the service. Button taps become intents or PlayerPrefs actions for SongService, or open
 * dialogs for the sleep timer, more options, the playing queue, lyrics and playlists.
 * onViewCreated must run before the public update methods, because they write to the view fields
 * it looks up.
 */
package com.bs.musicplayer.ui.theme;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.base.BaseFragment;
import com.bs.musicplayer.bean.Album;
import com.bs.musicplayer.bean.Artist;
import com.bs.musicplayer.bean.Playlist;
import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.database.SongDatabaseManager;
import com.bs.musicplayer.lyrics.LyricsFetcher;
import com.bs.musicplayer.lyrics.LyricsReader;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.receiver.AlarmReceiver;
import com.bs.musicplayer.service.SongService;
import com.bs.musicplayer.callback.DragStartListener;
import com.bs.musicplayer.touch.ItemTouchCallback;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.adapter.PlaylistPickerAdapter;
import com.bs.musicplayer.util.AppPrefs;
import com.bs.musicplayer.util.AppUtils;
import com.bs.musicplayer.util.KeyboardUtils;
import com.bs.musicplayer.util.Logger;
import com.bs.musicplayer.util.MediaLibrary;
import com.bs.musicplayer.util.TimeUtils;
import com.bs.musicplayer.util.UriUtils;
import com.bsoft.core.AdConfig;
import com.bsoft.core.AdManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.musica.studio.music.player.mp3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

/**
 * Every button on the screen reports to onClick, which dispatches by view id. The
 * DragStartListener side lets ListPlayingAdapter start a row drag through the ItemTouchHelper that
 * showPlayingList creates.
 */
public class NowPlayingFragment extends BaseFragment implements View.OnClickListener, DragStartListener {
    /**
     * Built in onViewCreated and reposts itself on handler every 100 ms. Seek bar handling and
     * onDestroyView stop it with removeCallbacks. updateNowPlayingInfo, showPlayIcon and
     * onStopTrackingTouch start it again.
     */
    public Runnable progressUpdater;
    /**
     * Bound to the main thread. It becomes null in onDestroyView, so callers check it before
     * posting, and onViewCreated makes a new one for the next view.
     */
    public Handler handler = new Handler();
    /**
     * Its progress is written by progressUpdater as a share of the song's length.
     * onStopTrackingTouch reads it back as a value out of 100.
     */
    public SeekBar seekBar;
    TextView tvTimeEnd;
    /**
     * Holds the lyrics last shown, taken either from the song file or from the LyricsLoader
     * callback. When the loader is used, the callback sets it after the dialog is already open.
     */
    String lyrics;
    /**
     * Minutes chosen on the sleep timer bar. Each dialog starts it at the stored minutes that its
     * bar shows; once the bar has moved it is at least 1.
     */
    int sleepTimerMinutes = 0;
    private ImageView ivSong, ivHide, ivEqualizer, ivAlarm, ivMore, ivFavorite, ivListPlaying, ivRepeat, ivShuffle,
            ivPrevious, ivNext, ivAlbumArtBlurred;
    private TextView tvTitle, tvArtist;
    public TextView tvTimeStart;
    private View rootView;
    /**
     * playingAdapter and playingList stay null until showPlayingList first opens the queue sheet,
     * so refreshPlayingList checks both before using them.
     */
    private com.bs.musicplayer.ui.adapter.ListPlayingAdapter playingAdapter;
    private RecyclerView playingList;
    /**
     * This same list instance goes to ListPlayingAdapter, and refreshPlayingList refills it in
     * place. Replacing the field with a new list would leave the adapter showing the old contents.
     */
    private List<Song> songs = new ArrayList<>();
    public ImageView btnPlayPause;
    /**
     * Only set in showPlayingList. onStartDrag calls it without a check, so drags work only after
     * the queue sheet has been opened.
     */
    private ItemTouchHelper itemTouchHelper;
    private AdConfig adConfig;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_now_playing, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fresh Handler is needed on each view creation because onDestroyView sets the field to
        // null. The no-argument constructor binds it to the calling thread's looper, which is the
        // main thread in onViewCreated.
        handler = new Handler();

        ivAlbumArtBlurred = view.findViewById(R.id.album_art_blurred);
        ivSong = view.findViewById(R.id.imgSongNowPlaying);
        ivHide = view.findViewById(R.id.imgHideNowPlaying);
        ivEqualizer = view.findViewById(R.id.imgEqualizerNowPlaying);
        ivAlarm = view.findViewById(R.id.imgAlarmNowPlaying);
        ivMore = view.findViewById(R.id.imgMoreNowPlaying);
        ivFavorite = view.findViewById(R.id.imgFavoriteNowPlaying);
        ivListPlaying = view.findViewById(R.id.imgListPlaying);
        ivRepeat = view.findViewById(R.id.imgRepeat);
        ivShuffle = view.findViewById(R.id.imgShuffle);
        ivPrevious = view.findViewById(R.id.imgPrevious);
        btnPlayPause = view.findViewById(R.id.imgPlayPause);
        ivNext = view.findViewById(R.id.imgNext);
        tvTitle = view.findViewById(R.id.tvTitleNowPlaying);
        tvArtist = view.findViewById(R.id.tvArtistNowPlaying);
        tvTimeStart = view.findViewById(R.id.tvTimeStart);
        tvTimeEnd = view.findViewById(R.id.tvTimeEnd);
        seekBar = view.findViewById(R.id.seekBarNowPlaying);

        // Each tick takes the song length and the player position, clamps the position, writes
        // both time labels and the seek bar, and then posts itself again. For example, a 200000 ms
        // song at position 50000 ms shows the formatted 50000 and 200000 ms values, with the bar
        // at the percentage TimeUtils computes for them.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                try {
                    Song song = PlayerPrefs.getCurrentSong(activity);
                    long totalDuration;
                    long currentDuration = 0;

                    // Get total duration
                    if (song != null) {
                        // The song's artistId field is read as the total duration in milliseconds.
                        // It is formatted as a duration here, and the seek code divides it by 1000
                        // to get seconds.
                        totalDuration = song.artistId;
                    } else {
                        totalDuration = 0;
                    }

                    // Get current position
                    if (SongService.mediaPlayer != null) {
                        // SongService holds the player in a static field. When it is null there is
                        // nothing loaded, so the position is shown as 0.
                        currentDuration = SongService.mediaPlayer.getCurrentPosition();
                    } else {
                        currentDuration = 0;
                    }

                    // Clamping keeps the start label and the bar from going past the end, for
                    // example when the player reports a position slightly beyond the stored
                    // length.
                    if (currentDuration > totalDuration) {
                        currentDuration = totalDuration;
                    }

                    // Set text
                    tvTimeEnd.setText(TimeUtils.formatDuration(totalDuration));

                    // With a zero length, for example when there is no current song, the start
                    // label is fixed at "0:00" instead of a formatted position.
                    if (totalDuration == 0) {
                        tvTimeStart.setText("0:00");

                    } else {
                        tvTimeStart.setText(TimeUtils.formatDuration(currentDuration));
                    }

                    int progress = TimeUtils.percentage(currentDuration, totalDuration);
                    seekBar.setProgress(progress);
                    // The repost comes after setProgress on purpose. setProgress fires
                    // onProgressChanged, which removes any pending tick, so reposting afterwards
                    // keeps the chain alive.
                    handler.postDelayed(this, 100);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        };
        
        // These fill the screen from the stored state. updateNowPlayingInfo also posts the first
        // progress tick, since handler and progressUpdater both exist by now.
        updateNowPlayingInfo();
        updateRepeatButton();
        updateShuffleButton();
        updateAlarmIcon();
        
        // A native ad is shown only when AdManager already holds one, and it always takes the
        // first ad in that shared list. Otherwise the ad view keeps its layout visibility.
        if (!AdManager.getInstance().nativeAds.isEmpty()) {
            UnifiedNativeAd nativeAd = AdManager.getInstance().nativeAds.get(0);
            UnifiedNativeAdView adView = view.findViewById(R.id.ad_view_now_playing);
            adView.setVisibility(View.VISIBLE);

            // Set the media view.
            MediaView mediaView = adView.findViewById(R.id.ad_media);
            // Every asset view is registered on the UnifiedNativeAdView before setNativeAd is
            // called at the end. The ad SDK ties clicks and impressions to those registered views.
            adView.setMediaView(mediaView);
            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            // Set other ad assets.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_icon));
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

            // A missing icon is hidden with INVISIBLE rather than GONE, so the space it takes in
            // the layout stays reserved.
            NativeAd.Image icon = nativeAd.getIcon();
            if (icon == null) {
                adView.getIconView().setVisibility(View.INVISIBLE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
            // check before trying to display them.
            if (nativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.GONE);
                if (nativeAd.getAdvertiser() == null) {
                    adView.getAdvertiserView().setVisibility(View.INVISIBLE);
                } else {
                    ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                    adView.getAdvertiserView().setVisibility(View.VISIBLE);
                }
            } else {
                ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
                // Star rating and advertiser are shown one at a time: a rating hides the
                // advertiser with GONE, and without a rating the advertiser text shows if the ad
                // has one.
                adView.getAdvertiserView().setVisibility(View.GONE);
            }

            // Assign native ad object to the native view.
            adView.setNativeAd(nativeAd);
        }
        
        // Listeners
        ivHide.setOnClickListener(this);
        // Each of these buttons goes to this fragment's onClick, which chooses the action by view
        // id.
        ivEqualizer.setOnClickListener(this);
        ivAlarm.setOnClickListener(this);
        ivMore.setOnClickListener(this);
        ivFavorite.setOnClickListener(this);
        ivListPlaying.setOnClickListener(this);
        ivRepeat.setOnClickListener(this);
        ivShuffle.setOnClickListener(this);
        ivPrevious.setOnClickListener(this);
        btnPlayPause.setOnClickListener(this);
        ivNext.setOnClickListener(this);
        
        // Seek bar change listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // This fires for user drags and also for the updater's own setProgress calls. Removing
            // the pending tick keeps the updater from pulling the thumb back while the user drags.
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // remove message Handler from updating progress bar
                handler.removeCallbacks(progressUpdater);
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                // On release, the bar's percentage is turned into a position in milliseconds and
                // handed to SongService, and then the updater is started again.
                try {
                    handler.removeCallbacks(progressUpdater);
                    // Get current song
                    Song song = PlayerPrefs.getCurrentSong(activity);
                    long totalDuration;
                    totalDuration = song != null ? song.artistId : 0;

                    // forward or backward to certain seconds
                    int currentPosition = (int) totalDuration / 1000;
                    double fraction = seekBar.getProgress() / 100.0;
                    // The long length is cast to int before dividing, and the product is cut to
                    // whole seconds before converting back to milliseconds. For example, 215000 ms
                    // with progress 40 gives 215 s, then 0.4 × 215 = 86 s, so the seek goes to
                    // 86000 ms.
                    int seekForward = (int) (fraction * currentPosition) * 1000;
                    try {
                        // The target goes through a static field on SongService and must be set
                        // before the ACTION_UPDATE_TIME_TASK intent is sent, since the service
                        // reads it when it handles that action.
                        SongService.seekPosition = seekForward;
                        activity.startService(new Intent(activity, SongService.class)
                                .setAction("ACTION_UPDATE_TIME_TASK"));
                        // update timer progress again
                        handler.postDelayed(progressUpdater, 100);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Takes a root view and performs the same lookups, progress Runnable, initial updates and
     * native ad binding as onViewCreated. It does not attach click or seek listeners;
     * setClickListeners does that, and it must run after the views are found.
     */
    private void bindViews(View view) {
        ivAlbumArtBlurred = view.findViewById(R.id.album_art_blurred);
        ivSong = view.findViewById(R.id.imgSongNowPlaying);
        ivHide = view.findViewById(R.id.imgHideNowPlaying);
        ivEqualizer = view.findViewById(R.id.imgEqualizerNowPlaying);
        ivAlarm = view.findViewById(R.id.imgAlarmNowPlaying);
        ivMore = view.findViewById(R.id.imgMoreNowPlaying);
        ivFavorite = view.findViewById(R.id.imgFavoriteNowPlaying);
        ivListPlaying = view.findViewById(R.id.imgListPlaying);
        ivRepeat = view.findViewById(R.id.imgRepeat);
        ivShuffle = view.findViewById(R.id.imgShuffle);
        ivPrevious = view.findViewById(R.id.imgPrevious);
        btnPlayPause = view.findViewById(R.id.imgPlayPause);
        ivNext = view.findViewById(R.id.imgNext);
        tvTitle = view.findViewById(R.id.tvTitleNowPlaying);
        tvArtist = view.findViewById(R.id.tvArtistNowPlaying);
        tvTimeStart = view.findViewById(R.id.tvTimeStart);
        tvTimeEnd = view.findViewById(R.id.tvTimeEnd);
        seekBar = view.findViewById(R.id.seekBarNowPlaying);
        
        // Same per-tick steps as the updater built in onViewCreated: read the length and position,
        // clamp, write the labels and the bar, then repost every 100 ms.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                try {
                    Song song = PlayerPrefs.getCurrentSong(activity);
                    long totalDuration;
                    long currentDuration = 0;

                    // Get total duration
                    if (song != null) {
                        totalDuration = song.artistId;
                    } else {
                        totalDuration = 0;
                    }

                    // Get current position
                    if (SongService.mediaPlayer != null) {
                        currentDuration = SongService.mediaPlayer.getCurrentPosition();
                    } else {
                        currentDuration = 0;
                    }

                    if (currentDuration > totalDuration) {
                        currentDuration = totalDuration;
                    }

                    // Set text
                    tvTimeEnd.setText(TimeUtils.formatDuration(totalDuration));

                    if (totalDuration == 0) {
                        tvTimeStart.setText("0:00");

                    } else {
                        tvTimeStart.setText(TimeUtils.formatDuration(currentDuration));
                    }

                    int progress = TimeUtils.percentage(currentDuration, totalDuration);
                    seekBar.setProgress(progress);
                    handler.postDelayed(this, 100);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        };
        
        // The views and progressUpdater are assigned above, so these updates can write to them and
        // post the first tick.
        updateNowPlayingInfo();
        updateRepeatButton();
        updateShuffleButton();
        updateAlarmIcon();
        
        // Same native ad binding as in onViewCreated, using the first ad in AdManager's list when
        // there is one.
        if (!AdManager.getInstance().nativeAds.isEmpty()) {
            UnifiedNativeAd nativeAd = AdManager.getInstance().nativeAds.get(0);
            UnifiedNativeAdView adView = view.findViewById(R.id.ad_view_now_playing);
            adView.setVisibility(View.VISIBLE);

            // Set the media view.
            MediaView mediaView = adView.findViewById(R.id.ad_media);
            adView.setMediaView(mediaView);
            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            // Set other ad assets.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_icon));
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

            NativeAd.Image icon = nativeAd.getIcon();
            if (icon == null) {
                adView.getIconView().setVisibility(View.INVISIBLE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
            // check before trying to display them.
            if (nativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.GONE);
                if (nativeAd.getAdvertiser() == null) {
                    adView.getAdvertiserView().setVisibility(View.INVISIBLE);
                } else {
                    ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                    adView.getAdvertiserView().setVisibility(View.VISIBLE);
                }
            } else {
                ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
                adView.getAdvertiserView().setVisibility(View.GONE);
            }

            // Assign native ad object to the native view.
            adView.setNativeAd(nativeAd);
        }
    }

    /**
     * Static form of the ad binding. It needs only the root view that holds ad_view_now_playing,
     * and it returns without changes when AdManager has no ads.
     */
    private static void populateNativeAd(View view) {
        if (AdManager.getInstance().nativeAds.isEmpty()) {
            return;
        }
        // The first ad in the shared list is used each time, so every caller shows the same ad
        // object until AdManager changes its list.
        UnifiedNativeAd nativeAd = AdManager.getInstance().nativeAds.get(0);
        UnifiedNativeAdView adView = view.findViewById(R.id.ad_view_now_playing);
        adView.setVisibility(View.VISIBLE);

        // Set the media view.
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        adView.setMediaView(mediaView);
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        NativeAd.Image icon = nativeAd.getIcon();
        if (icon == null) {
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
            if (nativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
            adView.getAdvertiserView().setVisibility(View.GONE);
        }

        // Assign native ad object to the native view.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Attaches the click and seek listeners that onViewCreated sets inline. It needs the view
     * fields to be assigned first, for example by bindViews.
     */
    private void setClickListeners() {
        ivHide.setOnClickListener(this);
        ivEqualizer.setOnClickListener(this);
        ivAlarm.setOnClickListener(this);
        ivMore.setOnClickListener(this);
        ivFavorite.setOnClickListener(this);
        ivListPlaying.setOnClickListener(this);
        ivRepeat.setOnClickListener(this);
        ivShuffle.setOnClickListener(this);
        ivPrevious.setOnClickListener(this);
        btnPlayPause.setOnClickListener(this);
        ivNext.setOnClickListener(this);

        // Seek bar change listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // As in onViewCreated, any progress change cancels the pending update so the thumb
            // stays where the user is dragging.
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // remove message Handler from updating progress bar
                handler.removeCallbacks(progressUpdater);
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    handler.removeCallbacks(progressUpdater);
                    // Get current song
                    Song song = PlayerPrefs.getCurrentSong(activity);
                    long totalDuration;
                    totalDuration = song != null ? song.artistId : 0;

                    // forward or backward to certain seconds
                    int currentPosition = (int) totalDuration / 1000;
                    double fraction = seekBar.getProgress() / 100.0;
                    // Same arithmetic as in onViewCreated: the length is truncated to whole
                    // seconds, scaled by progress/100, truncated again, and turned back into
                    // milliseconds.
                    int seekForward = (int) (fraction * currentPosition) * 1000;
                    try {
                        SongService.seekPosition = seekForward;
                        activity.startService(new Intent(activity, SongService.class)
                                .setAction("ACTION_UPDATE_TIME_TASK"));
                        // update timer progress again
                        handler.postDelayed(progressUpdater, 100);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onDestroyView() {
        // After this the handler is null until the next onViewCreated, so updateNowPlayingInfo
        // and showPlayIcon no longer restart the updater.
        if (handler != null && progressUpdater != null) {
            // Callbacks are removed before the field is cleared, so no queued tick runs against
            // the destroyed views. If progressUpdater is null, handler is left as it is.
            handler.removeCallbacks(progressUpdater);
            handler = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The view fields outlive the view hierarchy, so the images are cleared to drop their
        // bitmaps when the fragment goes away.
        ivSong.setImageBitmap(null);
        ivAlbumArtBlurred.setImageBitmap(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Each case matches one of the ids wired to this listener in onViewCreated. Taps from any
        // other view do nothing.
        switch (v.getId()) {
            case R.id.imgHideNowPlaying:
                activity.onBackPressed();
                break;

            case R.id.imgEqualizerNowPlaying:
                // The equalizer screen opens only when the service has created all three audio
                // effects. Otherwise an error is shown and the service is asked to set them up
                // again, so a later tap can succeed.
                if (SongService.equalizer != null && SongService.bassBoost != null
                        && SongService.presetReverb != null) {
                    try {
                        // Querying a band frequency checks that the equalizer can still be used.
                        // If the call throws, the user gets an error toast and the equalizer
                        // screen is not opened.
                        Logger.debug("afafaffaf== " + SongService.equalizer.getCenterFreq((short) 0));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ((MainActivity) activity).showSlideUp(new EqualizerFragment());
                } else {
                    Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();

                    // ACTION_REFRESH_EQUALIZER asks SongService to rebuild its effects. This tap
                    // still ends with the error toast.
                    activity.startService(new Intent(activity, SongService.class)
                            .setAction("ACTION_REFRESH_EQUALIZER"));
                }
                break;

            case R.id.imgAlarmNowPlaying:
                // Builds the sleep timer dialog inline. It has the same steps as
                // showSleepTimerDialog: show the remaining time, seed the bar from stored minutes,
                // and arm or cancel an AlarmReceiver broadcast.
                Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_alarm);
                TextView tvTimeAlarm = dialog.findViewById(R.id.tvTimeAlarm);
                TextView minutesAlarm = dialog.findViewById(R.id.tvMinutesTimer);
                SwitchCompat swAlarm = dialog.findViewById(R.id.swAlarm);
                SeekBar seekBarTimer = dialog.findViewById(R.id.seekBarTimer);
                tvTimeAlarm.setTextColor(Color.WHITE);

                boolean getSwitchAlarm;
                getSwitchAlarm = AppPrefs.getAlarmSwitch(activity);

                long oldTimer;
                oldTimer = AppPrefs.getOldTimer(activity);

                // oldTimer is the saved absolute deadline in epoch milliseconds. If it is 10
                // minutes ahead, the label shows the formatted 600000 ms followed by " '". A past
                // deadline shows "0 '" while the switch is on.
                if (oldTimer - System.currentTimeMillis() > 0) {
                    String timerforward;
                    timerforward = TimeUtils.formatDuration(oldTimer - System.currentTimeMillis()) + " " + "'";
                    if (getSwitchAlarm) {
                        tvTimeAlarm.setText(timerforward);
                    } else {
                        tvTimeAlarm.setText("");
                    }

                } else {
                    if (getSwitchAlarm) {
                        tvTimeAlarm.setText("0 '");
                    } else {
                        tvTimeAlarm.setText("");
                    }
                }

                // The bar runs from 0 to 150 minutes. onProgressChanged lifts 0 to 1, so a timer
                // is never shorter than one minute.
                seekBarTimer.setMax(150);

                int getAlarmTime;
                getAlarmTime = AppPrefs.getAlarmTime(activity);
                // Seeding this field from the stored value means a drag-free release would reuse
                // the saved minutes rather than a value from an earlier dialog.
                sleepTimerMinutes = getAlarmTime;

                seekBarTimer.setProgress(getAlarmTime);
                minutesAlarm.setText(getAlarmTime + " " + getString(R.string.minutes));
                // While the switch is off the bar is disabled, so the timer length can only be
                // changed while the timer is armed.
                seekBarTimer.setEnabled(getSwitchAlarm);
                swAlarm.setChecked(getSwitchAlarm);

                Intent intentAlarm = new Intent(activity, AlarmReceiver.class);
                // The same request code 1021 and the same AlarmReceiver intent give back an equal
                // PendingIntent on every call. So each new alarm replaces the previous one, and
                // cancel finds it even from a later dialog.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 1021, intentAlarm,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

                swAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        AppPrefs.setAlarmSwitch(activity, isChecked);
                        seekBarTimer.setEnabled(isChecked);
                        int alarmTime = AppPrefs.getAlarmTime(activity);

                        // The stored minutes become an absolute wall-clock deadline. For example,
                        // 30 minutes is 30 × 1000 × 60 = 1,800,000 ms past now. At the 150-minute
                        // maximum the int product is 9,000,000, well inside the int range.
                        long deadline = alarmTime * 1000 * 60 + System.currentTimeMillis();

                        if (isChecked) {
                            if (alarmManager != null) {
                                // setExactAndAllowWhileIdle on API 23+ also fires in Doze.
                                // setExact on API 19+ asks for exact delivery, and older releases
                                // use set, which was exact before API 19.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, deadline,
                                            pendingIntent);
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, deadline, pendingIntent);
                                } else {
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, deadline, pendingIntent);
                                }
                                // The deadline is saved only when an alarm was actually scheduled.
                                // Dialogs read it back to show the time left.
                                AppPrefs.setOldTimer(activity, deadline);
                            }

                            // The label shows the chosen length in minutes at arming time, not a
                            // countdown.
                            tvTimeAlarm.setText(alarmTime + "'");

                        } else {
                            tvTimeAlarm.setText("");
                            // Turning the switch off cancels the pending broadcast but keeps the
                            // saved minutes and the old deadline in AppPrefs.
                            if (alarmManager != null) {
                                alarmManager.cancel(pendingIntent);
                            }
                        }

                        // Retints the alarm icon on the main screen from the switch state just
                        // saved.
                        updateAlarmIcon();
                    }
                });

                seekBarTimer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress 0 is stored as 1 minute, so a deadline computed from this field
                        // is always at least one minute ahead.
                        if (progress <= 0) {
                            sleepTimerMinutes = 1;
                        } else {
                            sleepTimerMinutes = progress;
                        }
                        minutesAlarm.setText(sleepTimerMinutes + " " + getString(R.string.minutes));
                        tvTimeAlarm.setText(sleepTimerMinutes + " " + "'");
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        if (alarmManager != null) {
                            // The release reschedules with set, which from API 19 lets the system
                            // batch the delivery time. It replaces the armed alarm because it uses
                            // the same PendingIntent.
                            long deadline = sleepTimerMinutes * 1000 * 60 + System.currentTimeMillis();
                            alarmManager.set(AlarmManager.RTC_WAKEUP, deadline,
                                    pendingIntent);
                            AppPrefs.setOldTimer(activity, deadline);
                        }

                        // Saving the minutes makes the next switch-on and the next dialog use this
                        // length.
                        AppPrefs.setAlarmTime(activity, sleepTimerMinutes);
                    }
                });

                // Only the window's animation style is changed, in its existing layout parameters,
                // before the dialog is shown.
                Window window = dialog.getWindow();

                if (window != null) {
                    WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.windowAnimations = R.style.PauseDialogAnimation;
                }

                dialog.show();
                break;

            case R.id.imgMoreNowPlaying:
                showMoreDialog();
                break;

            case R.id.imgFavoriteNowPlaying:
                toggleFavorite();
                break;

            case R.id.imgListPlaying:
                showPlayingList();
                break;

            case R.id.imgRepeat:
                // SongService handles the repeat and shuffle actions. This fragment's icons change
                // only when updateRepeatButton or updateShuffleButton is called.
                Intent repeatIntent = new Intent(activity, SongService.class);
                repeatIntent.setAction("ACTION_REPEAT");
                activity.startService(repeatIntent);
                break;
            case R.id.imgShuffle:
                Intent shuffleIntent = new Intent(activity, SongService.class);
                shuffleIntent.setAction("ACTION_SHUFFLE");
                activity.startService(shuffleIntent);
                break;
            case R.id.imgPrevious:
                // Previous, play/pause and next go through PlayerPrefs helpers, which send the
                // matching action for the current activity.
                PlayerPrefs.sendPreviousSongAction(activity);
                break;
            case R.id.imgPlayPause:
                PlayerPrefs.sendTogglePlayPauseAction(activity);
                break;
            case R.id.imgNext:
                PlayerPrefs.sendNextSongAction(activity);
                break;
        }
    }

    /**
     * Toggles the current song in TABLE_FAVORITE and then notifies MainActivity. The database is
     * opened before the null checks and closed at the end on every path.
     */
    private void toggleFavorite() {
        Song song = PlayerPrefs.getCurrentSong(activity);
        SongDatabaseManager databaseManager = new SongDatabaseManager(activity);
        databaseManager.open();

        if (activity != null) {
            if (song != null) {
                // Favorites are keyed by file path, so removal deletes every row with this
                // SONG_PATH.
                if (databaseManager.isFavorite(song)) {
                    databaseManager.database.delete("TABLE_FAVORITE", "SONG_PATH=?",
                            new String[]{song.path});
                } else {
                    // Before insertion the song's size field is set to the current epoch
                    // milliseconds, and that value is stored with the favorite row.
                    song.size = System.currentTimeMillis();
                    databaseManager.insertSong(activity, "TABLE_FAVORITE",
                            song);
                }

                // MainActivity's static handler gets MSG_FAVORITE_CHANGED only when a song was
                // toggled. If the handler is null, no other screen is told.
                if (MainActivity.handler != null) {
                    MainActivity.handler.sendEmptyMessage(MainActivity.MSG_FAVORITE_CHANGED);
                }
            }
        }

        databaseManager.close();
    }

    /**
     * Standalone form of the sleep timer dialog opened from the alarm button in onClick, with the
     * same display rules, the same 1021 PendingIntent and the same switch and bar behaviour.
     */
    @SuppressLint("SetTextI18n")
    private void showSleepTimerDialog() {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alarm);

        TextView tvTimeAlarm = dialog.findViewById(R.id.tvTimeAlarm);
        TextView minutesAlarm = dialog.findViewById(R.id.tvMinutesTimer);
        SwitchCompat swAlarm = dialog.findViewById(R.id.swAlarm);
        SeekBar seekBarTimer = dialog.findViewById(R.id.seekBarTimer);
        tvTimeAlarm.setTextColor(Color.WHITE);

        boolean getSwitchAlarm = AppPrefs.getAlarmSwitch(activity);
        long oldTimer = AppPrefs.getOldTimer(activity);

        // The time left is the saved deadline minus now. The label shows it only while the switch
        // is on, and a deadline already passed shows "0 '".
        if (oldTimer - System.currentTimeMillis() > 0) {
            String timerforward = TimeUtils.formatDuration(oldTimer - System.currentTimeMillis()) + " " + "'";
            if (getSwitchAlarm) {
                tvTimeAlarm.setText(timerforward);
            } else {
                tvTimeAlarm.setText("");
            }

        } else {
            if (getSwitchAlarm) {
                tvTimeAlarm.setText("0 '");
            } else {
                tvTimeAlarm.setText("");
            }
        }

        seekBarTimer.setMax(150);

        int getAlarmTime = AppPrefs.getAlarmTime(activity);
        sleepTimerMinutes = getAlarmTime;

        // The bar starts at the stored minutes, and sleepTimerMinutes is seeded with the same
        // value so the two agree before any drag.
        seekBarTimer.setProgress(getAlarmTime);
        minutesAlarm.setText(getAlarmTime + " " + getString(R.string.minutes));
        seekBarTimer.setEnabled(getSwitchAlarm);
        swAlarm.setChecked(getSwitchAlarm);

        Intent intentAlarm = new Intent(activity, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 1021, intentAlarm,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        swAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setAlarmSwitch(activity, isChecked);
                seekBarTimer.setEnabled(isChecked);
                int alarmTime = AppPrefs.getAlarmTime(activity);

                // For example, a stored 45 minutes gives a deadline of now + 2,700,000 ms,
                // computed in int before it is added to the long time.
                long deadline = alarmTime * 1000 * 60 + System.currentTimeMillis();

                if (isChecked) {
                    if (alarmManager != null) {
                        // Chooses the most exact alarm call the running API level offers, as in
                        // the inline dialog.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, deadline,
                                    pendingIntent);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, deadline, pendingIntent);
                        } else {
                            alarmManager.set(AlarmManager.RTC_WAKEUP, deadline, pendingIntent);
                        }
                        AppPrefs.setOldTimer(activity, deadline);
                    }

                    tvTimeAlarm.setText(alarmTime + "'");
                } else {
                    tvTimeAlarm.setText("");
                    if (alarmManager != null) {
                        alarmManager.cancel(pendingIntent);
                    }
                }

                updateAlarmIcon();
            }
        });

        seekBarTimer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The minimum length is 1 minute even though the bar can reach 0.
                if (progress <= 0) {
                    sleepTimerMinutes = 1;
                } else {
                    sleepTimerMinutes = progress;
                }
                minutesAlarm.setText(sleepTimerMinutes + " " + getString(R.string.minutes));
                tvTimeAlarm.setText(sleepTimerMinutes + " " + "'");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (alarmManager != null) {
                    // The alarm is rescheduled at each release from the minutes just chosen, and
                    // that deadline is saved for the countdown display.
                    long deadline = sleepTimerMinutes * 1000 * 60 + System.currentTimeMillis();
                    alarmManager.set(AlarmManager.RTC_WAKEUP, deadline, pendingIntent);
                    AppPrefs.setOldTimer(activity, deadline);
                }

                AppPrefs.setAlarmTime(activity, sleepTimerMinutes);
            }
        });

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.windowAnimations = R.style.PauseDialogAnimation;
        }
        dialog.show();
    }

    /**
     * Accent tint means the sleep timer switch is on, and white means it is off. It reads only the
     * stored switch state, not whether an alarm is actually pending.
     */
    public final void updateAlarmIcon() {
        if (AppPrefs.getAlarmSwitch(activity)) {
            ivAlarm.setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent),
                    PorterDuff.Mode.SRC_IN);
        } else {
            ivAlarm.setColorFilter(ContextCompat.getColor(activity, R.color.colorWhite),
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Opens a bottom sheet for the current song with add-to-playlist, lyrics, share, album and
     * artist actions. It shows an error toast and returns if there is no current song.
     */
    private void showMoreDialog() {

        Song song = PlayerPrefs.getCurrentSong(activity);
        if (song == null) {
            Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
            return;
        }

        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_more_now_playing, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(activity, R.style.dialogBottomSheet);
        dialog.setContentView(view);

        // ini view
        ImageView imgSong = dialog.findViewById(R.id.imgSongDialogNowPlaying);
        TextView tvTitle = dialog.findViewById(R.id.tvTitleDialogNowPlaying);
        TextView tvArtist = dialog.findViewById(R.id.tvArtistDialogNowPlaying);
        ImageView imgHide = dialog.findViewById(R.id.imgHideDialogMoreNowPlaying);
        View layoutAddPlaylist = dialog.findViewById(R.id.layoutAddPlaylistNowPlaying);
        View layoutShowLyric = dialog.findViewById(R.id.layoutShowLyricNowPlaying);
        View layoutShare = dialog.findViewById(R.id.layoutShareNowPlaying);
        View layoutViewAlbum = dialog.findViewById(R.id.layoutViewAlbumNowPlaying);
        View layoutViewArtist = dialog.findViewById(R.id.layoutViewArtistNowPlaying);

        // Set image and text

        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_album_art)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(Priority.HIGH);
        // A song id of 0 means the art is embedded in the file, so it is read from the path. Any
        // other id is used to build the album art URI.
        if (song.id == 0) {
            assert imgSong != null;
            Glide.with(activity)
                    .load(MediaLibrary.getEmbeddedArtwork(song.path))
                    .apply(options)
                    .into(imgSong);
        } else {
            assert imgSong != null;
            Glide.with(activity)
                    .load(MediaLibrary.getAlbumArtUri(song.id))
                    .apply(options)
                    .into(imgSong);
        }

        // The views come from dialog_more_now_playing, and the asserts state that the layout
        // provides them.
        assert tvTitle != null;
        tvTitle.setText(song.title);
        assert tvArtist != null;
        tvArtist.setText(song.artist);

        // Listener
        assert imgHide != null;
        imgHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        assert layoutAddPlaylist != null;
        // Each action first dismisses this sheet, so only one dialog is open at a time.
        layoutAddPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showAddToPlaylistDialog();
            }
        });

        assert layoutShowLyric != null;
        layoutShowLyric.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showLyricsDialog();
            }
        });

        assert layoutShare != null;
        layoutShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                shareSong();
            }
        });

        assert layoutViewAlbum != null;
        layoutViewAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The song captured when the sheet opened is passed on, even if playback has moved
                // on before the tap.
                openAlbum(song);
            }
        });

        assert layoutViewArtist != null;
        layoutViewArtist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openArtist(song);
            }
        });

        dialog.show();
    }

    /**
     * Opens the queue sheet. It refills the shared songs list from PlayerPrefs, gives it to a new
     * adapter, attaches drag support, and scrolls to the current song.
     */
    private void showPlayingList() {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_list_playing, null);

        final BottomSheetDialog dialog = new BottomSheetDialog(activity, R.style.dialogBottomSheet);
        dialog.setContentView(view);

        playingList = dialog.findViewById(R.id.rvListPlaying);
        // The list is cleared and refilled in place rather than replaced, so any adapter that
        // already holds it sees the same contents.
        songs.clear();
        songs.addAll(PlayerPrefs.getPlayingList(activity));
        playingAdapter = new com.bs.musicplayer.ui.adapter.ListPlayingAdapter(activity, songs, this);
        assert playingList != null;
        playingList.setLayoutManager(new LinearLayoutManager(activity));
        playingList.setAdapter(playingAdapter);

        // ItemTouchCallback works on the adapter, and the helper is kept in a field so onStartDrag
        // can use it when a row's handle is touched.
        ItemTouchCallback callback = new ItemTouchCallback(playingAdapter);
        // Attach ItemTouchHelper to RecyclerView
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(playingList);

        // The stored position is used only when it is inside the list. For example, position 5 in
        // a 3-song queue leaves the list at the top.
        int songPosition = PlayerPrefs.getSongPosition(activity);
        if (songPosition < songs.size()) {
            playingList.scrollToPosition(songPosition);
        }
        dialog.show();
    }

    /**
     * Reloads the queue into the shared list and notifies the adapter. It works whether or not the
     * sheet has been opened: without an adapter only the list changes.
     */
    public final void refreshPlayingList() {
        if (songs != null) {
            songs.clear();
            songs.addAll(PlayerPrefs.getPlayingList(activity));
            int songPosition = PlayerPrefs.getSongPosition(activity);
            // Scrolling happens only when the list view exists and the stored position is valid
            // for the new contents.
            if (songPosition < songs.size() && playingList != null) {
                playingList.scrollToPosition(songPosition);
            }
        }

        if (playingAdapter != null) {
            playingAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called by ListPlayingAdapter when a drag handle is touched, and passes the row to the
     * ItemTouchHelper created in showPlayingList.
     */
    @Override
    public final void onStartDrag(RecyclerView.ViewHolder viewHolder) {

        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * The song's albumId is passed as the artist id to MediaLibrary. A null result shows a toast
     * and keeps the user on this screen.
     */
    private void openArtist(Song song) {
        // Get artist
        Artist artist = MediaLibrary.getArtistById(activity, song.albumId);
        if (artist == null) {
            Toast.makeText(activity, activity.getString(R.string.cannot_view_artist), Toast.LENGTH_SHORT).show();
            return;
        }

        // This screen is taken off the back stack first, so the artist page opens over whatever
        // was below it.
        popSelfFromBackStack();
        ((MainActivity) activity).showSlideUp(SongByTypeFragment.newInstance(artist));
    }

    /**
     * The song's id is used as the album id, the same value that selects album art elsewhere in
     * this class.
     */
    private void openAlbum(Song song) {
        Album album = MediaLibrary.getAlbumById(activity, song.id);
        if (album == null) {
            Toast.makeText(activity, activity.getString(R.string.cannot_view_album), Toast.LENGTH_SHORT).show();
            return;
        }

        popSelfFromBackStack();
        ((MainActivity) activity).showSlideUp(SongByTypeFragment.newInstance(album));
    }

    /**
     * Pops every back stack entry named after this class, starting from the top, and stops at the
     * first entry with another name. For example, with the stack Home, NowPlaying, NowPlaying, two
     * pops are queued and Home stays. Because popBackStack is asynchronous, the loop walks the
     * entries counted before any pop runs.
     */
    final void popSelfFromBackStack() {


        try {
            // Errors from the fragment manager are caught and printed, so a failed pop still lets
            // the caller open the next screen.
            @SuppressLint("RestrictedApi") FragmentManager fm = activity.getSupportFragmentManager();
            int count = fm.getBackStackEntryCount();

            for (int i = count - 1; i >= 0; i--) {
                final String name = fm.getBackStackEntryAt(i).getName();
                if (name != null && name.equals(NowPlayingFragment.class.getName())) {
                    fm.popBackStack();
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows lyrics for the current song. It tries text embedded in the audio file first, then the
     * online loader using the artist and title, and shows fixed messages when neither gives any
     * lyrics.
     */
    private void showLyricsDialog() {

        Song song = PlayerPrefs.getCurrentSong(activity);
        if (song == null) {
            Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
            return;
        }

        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_lyrics, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(activity, R.style.dialogBottomSheet);
        dialog.setContentView(view);
        // The sheet cannot be dismissed by back or by touching outside, so only the hide button
        // closes it.
        dialog.setCancelable(false);

        // ini view
        ImageView imgSong = dialog.findViewById(R.id.imgSongDialogLyrics);
        TextView tvTitle = dialog.findViewById(R.id.tvTitleDialogLyrics);
        TextView tvArtist = dialog.findViewById(R.id.tvArtistDialogLyrics);
        ImageView imgHide = dialog.findViewById(R.id.imgHideDialogMoreLyrics);

        // Set image and text
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_album_art)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(Priority.HIGH);
        if (song.id == 0) {
            assert imgSong != null;
            Glide.with(activity)
                    .load(MediaLibrary.getEmbeddedArtwork(song.path))
                    .apply(options)
                    .into(imgSong);
        } else {
            assert imgSong != null;
            Glide.with(activity)
                    .load(MediaLibrary.getAlbumArtUri(song.id))
                    .apply(options)
                    .into(imgSong);
        }

        assert tvTitle != null;
        tvTitle.setText(song.title);
        assert tvArtist != null;
        tvArtist.setText(song.artist);

// Listener
        assert imgHide != null;
        imgHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView lyricsText = dialog.findViewById(R.id.lyrics_text);
        // LyricsReader reads the song file at its path, and a null result moves on to the online
        // lookup.
        lyrics = LyricsReader.readLyrics(new File(song.path));
        if (lyrics != null) {
            lyricsText.setText(lyrics);
        } else {
            String artist = song.artist;
            if (artist != null) {
                // Everything from the last " feat" onwards is dropped before the lookup. For
                // example, "Artist A feat. Artist B" becomes "Artist A", and an artist with no "
                // feat" is used unchanged.
                int featIndex = artist.lastIndexOf(" feat");
                if (featIndex != -1) {
                    artist = artist.substring(0, featIndex);
                }
                // LyricsFetcher is initialised with the context before every lookup.
                LyricsFetcher.init(getContext());
                LyricsLoader.load(artist, song.title, new LyricsLoader.Callback() {
                    private void showLyrics(String lyricsSong) {
                        lyrics = lyricsSong;
                        // The loader's fixed no-lyrics reply is matched exactly, trailing newline
                        // included, and replaced with the app's own no_lyrics text. Any other
                        // string is shown as-is.
                        if (lyricsSong.equals("Sorry, We don't have lyrics for this song yet.\n")) {
                            lyricsText.setText(R.string.no_lyrics);
                        } else {
                            lyricsText.setText(lyricsSong);
                        }
                    }

                    @Override
                    public final void onFailed() {
                        lyricsText.setText(R.string.cannot_load_lyrics);
                    }

                    @Override
                    public final void onLoaded(Object lyrics) {
                        showLyrics((String) lyrics);
                    }
                });
            } else {
                lyricsText.setText(R.string.no_lyrics);
            }
        }

        dialog.show();
    }

    /**
     * Fills the given TextView with lyrics, using the same file-first, then online order as
     * showLyricsDialog, and stores the text in the lyrics field.
     */
    private void loadLyrics(final TextView lyricsText, Song song) {

        lyrics = LyricsReader.readLyrics(new File(song.path));
        if (lyrics != null) {
            lyricsText.setText(lyrics);
        } else {
            String artist = song.artist;
            if (artist != null) {
                // Same artist trimming as in showLyricsDialog: cut at the last " feat" before the
                // search.
                int featIndex = artist.lastIndexOf(" feat");
                if (featIndex != -1) {
                    artist = artist.substring(0, featIndex);
                }
                LyricsFetcher.init(getContext());
                LyricsLoader.load(artist, song.title, new LyricsLoader.Callback() {

                    private void showLyrics(String lyricsSong) {
                        lyrics = lyricsSong;
                        if (lyricsSong.equals("Sorry, We don't have lyrics for this song yet.\n")) {
                            lyricsText.setText(R.string.no_lyrics);
                        } else {
                            lyricsText.setText(lyricsSong);
                        }
                    }

                    @Override
                    public final void onFailed() {
                        lyricsText.setText(R.string.cannot_load_lyrics);
                    }

                    @Override
                    public final void onLoaded(Object lyrics) {
                        showLyrics((String) lyrics);
                    }
                });
            } else {
                lyricsText.setText(R.string.no_lyrics);
            }
        }

    }

    /**
     * Shares the current song's file: UriUtils builds a Uri for the path and
     * AppUtils.shareAudioFile sends it. Without a current song an error toast is shown.
     */
    private void shareSong() {
        Song song = PlayerPrefs.getCurrentSong(activity);
        if (song != null) {
            Uri fileUri = UriUtils.getUriForFile(activity, new File(song.path));
            AppUtils.shareAudioFile(activity, fileUri);
        } else {
            Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lists existing playlists for the current song. Picking one adds the song, and the create row
     * opens a naming dialog that adds the song to the new playlist. It returns silently if nothing
     * is playing.
     */
    private void showAddToPlaylistDialog() {

        final Song song = PlayerPrefs.getCurrentSong(activity);
        if (song == null) {
            return;
        }

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_list_playlist);

        // Ini View
        View viewCreate = dialog.findViewById(R.id.layoutCreatePlaylistDialog);
        RecyclerView rvListPlaylist = dialog.findViewById(R.id.rvListPlaylistDialog);

        // Playlists are read from MediaLibrary each time the dialog opens, so new ones appear
        // without a refresh call.
        List<Playlist> playlistList = MediaLibrary.getAllPlaylists(activity);
        PlaylistPickerAdapter playlistAdapter = new PlaylistPickerAdapter(activity, playlistList);
        // The dialog is dismissed before the insert, and the insert's result shows as a toast.
        playlistAdapter.clickListener = new PlaylistPickerAdapter.PlaylistClickListener() {
            @Override
            public final void onPlaylistClick(Playlist playlist) {
                dialog.dismiss();
                addSongToPlaylist(playlist, song);
            }
        };
        rvListPlaylist.setLayoutManager(new LinearLayoutManager(activity));
        rvListPlaylist.setAdapter(playlistAdapter);


        // Set Listener
        viewCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The song captured when this dialog opened goes on to the naming dialog, so a new
                // playlist is tied to that song.
                dialog.dismiss();
                showRenameDialog(song);
            }
        });

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.windowAnimations = R.style.PauseDialogAnimation;
        }

        dialog.show();

    }

    /**
     * Adds the song to the playlist with this name and shows a toast for the result.
     * ADD_SONG_ERROR and ADD_SONG_AVAILABLE have their own messages, and every other result counts
     * as added.
     */
    private void addSongToPlaylist(Playlist playlist, Song song) {

        SongDatabaseManager db = new SongDatabaseManager(activity);
        db.open();

        String result;
        // Only the playlist's name is passed to the database, so any Playlist object with the
        // right name works, including one built on the spot.
        result = db.addSongToPlaylist(activity, song, playlist.name);

        switch (result) {
            case "ADD_SONG_ERROR":
                Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
                break;
            case "ADD_SONG_AVAILABLE":
                Toast.makeText(activity, activity.getString(R.string.song_available_playlist), Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(activity, activity.getString(R.string.added_playlist), Toast.LENGTH_SHORT).show();
                break;
        }

        // MSG_PLAYLIST_CHANGED is sent whatever the result, including an error or a song already
        // present.
        if (MainActivity.handler != null) {
            MainActivity.handler.sendEmptyMessage(MainActivity.MSG_PLAYLIST_CHANGED);
        }

        db.close();
    }

    /**
     * Asks for a new playlist name, creates the playlist, then adds the song to it. Touching
     * outside does not close it, so the user leaves through cancel or a successful create.
     */
    private void showRenameDialog(final Song song) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rename);
        dialog.setCanceledOnTouchOutside(false);
        final EditText edtRename = dialog.findViewById(R.id.edtRename);
        // AppUtils.pathFilter limits which characters can be typed into the name.
        edtRename.setFilters(new InputFilter[]{AppUtils.pathFilter});
        TextView tvTitle = dialog.findViewById(R.id.tvRename);
        tvTitle.setText(activity.getString(R.string.create_new));
        TextView tvOk = dialog.findViewById(R.id.tvRenameOk);
        TextView tvCancel = dialog.findViewById(R.id.tvRenameCancel);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = edtRename.getText().toString().trim();
                // The name is trimmed first, so a name of only spaces is rejected as blank.
                if (edtRename.getText() == null || name.isEmpty()) {
                    Toast.makeText(activity, activity.getString(R.string.name_cannot_blank), Toast.LENGTH_SHORT)
                            .show();
                } else if (name.length() > 100) {
                    // Names over 100 characters after trimming are rejected and the dialog stays
                    // open for editing.
                    Toast.makeText(activity,
                            activity.getString(R.string.file_name_too_long),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // MediaLibrary reports the outcome as a string code. Any value other than the
                    // two handled below is treated as success.
                    String result = MediaLibrary.createPlaylist(activity, name);

                    switch (result) {
                        case "PLAYLIST_CREATE_ERROR":
                            dialog.dismiss();
                            Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT)
                                    .show();
                            break;
                        // A name that already exists keeps the dialog open so the user can pick
                        // another.
                        case "PLAYLIST_EXISTS":
                            Toast.makeText(activity, activity.getString(R.string.playlist_exits), Toast.LENGTH_SHORT)
                                    .show();
                            break;
                        default:
                            dialog.dismiss();

                            KeyboardUtils.hideKeyboard(activity, edtRename);
                            // The new playlist is represented by its name and an empty song list,
                            // which is enough because addSongToPlaylist uses only the name.
                            Playlist playlist = new Playlist(name, new ArrayList<Song>());
                            addSongToPlaylist(playlist, song);
                            break;
                    }
                }
            }
        });

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.windowAnimations = R.style.PauseDialogAnimation;
        }
        dialog.show();
    }

    /**
     * Refreshes title, artist, artwork, blurred backdrop, play/pause icon and favorite icon from
     * the current song, then posts a progress tick. With no current song it returns before
     * changing anything, and no tick is posted.
     */
    public final void updateNowPlayingInfo() {
        Song song = PlayerPrefs.getCurrentSong(activity);
        if (song == null) {
            return;
        }

        // Setup song info

        tvTitle.setText(song.title);
        tvArtist.setText(song.artist);

        // Glide fills the sharp image view, while a separate Bitmap is fetched here because Blurry
        // needs a decoded source.
        Bitmap artwork = null;

        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_album_art)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(Priority.HIGH);

        if (song.id == 0) {
            Glide.with(this)
                    .load(MediaLibrary.getEmbeddedArtwork(song.path))
                    .apply(options)
                    .into(ivSong);
            // For embedded art the file is read a second time, apart from Glide's own load.
            artwork = MediaLibrary.getEmbeddedArtwork(song.path);
        } else {
            Glide.with(this)
                    .load(MediaLibrary.getAlbumArtUri(song.id))
                    .apply(options)
                    .into(ivSong);
            artwork = MediaLibrary.getAlbumArt(activity, song.id);
        }

        // With no art found the placeholder drawable is decoded, so the blur always has a source.
        if(artwork == null){
            artwork = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_album_art);
        }
        // The blur runs asynchronously with radius 50 and writes into the backdrop view when it
        // finishes.
        Blurry.with(activity)
                .radius(50)
                .async()
                .from(artwork)
                .into(ivAlbumArtBlurred);

        // The icon follows SongService's static playing flag: ic_play while it is true, ic_pause
        // otherwise.
        if (SongService.playing) {
            btnPlayPause.setImageResource(R.drawable.ic_play);
        } else {
            btnPlayPause.setImageResource(R.drawable.ic_pause);
        }

        updateFavoriteButton();


        // The tick is posted only while a view exists. After onDestroyView both the handler and
        // the chain stay stopped until the next onViewCreated.
        if (handler != null && progressUpdater != null) {
            handler.postDelayed(progressUpdater, 100);
        }
    }

    /**
     * Updates the song display and then reloads the queue list.
     */
    private void refreshAll() {
        updateNowPlayingInfo();
        refreshPlayingList();
    }


    /**
     * Repeat modes 0, 1 and 2 map to none, one and all. Any other stored value leaves the icon as
     * it was.
     */
    public final void updateRepeatButton() {
        switch (PlayerPrefs.getRepeatMode(activity)) {
            case 0:
                ivRepeat.setImageResource(R.drawable.ic_repeat_none);
                break;
            case 1:
                ivRepeat.setImageResource(R.drawable.ic_repeat_one);
                break;
            case 2:
                ivRepeat.setImageResource(R.drawable.ic_repeat_all);
                break;
        }
    }

    /**
     * The shuffle icon shows the pressed style only while the stored shuffle flag is on.
     */
    public final void updateShuffleButton() {
        boolean shuffle = PlayerPrefs.isShuffleEnabled(activity);
        ivShuffle.setImageResource(shuffle ? R.drawable.ic_shuffle_press : R.drawable.ic_shuffle_normal);
    }

    /**
     * Opens the favorites database just for this check and closes it afterwards. With no current
     * song the normal icon is shown without a lookup.
     */
    public final void updateFavoriteButton() {
        Song song = PlayerPrefs.getCurrentSong(activity);
        SongDatabaseManager databaseManager = new SongDatabaseManager(activity);
        databaseManager.open();

        boolean isFavorite = song != null && databaseManager.isFavorite(song);
        ivFavorite.setImageResource(isFavorite ? R.drawable.ic_favorite_press : R.drawable.ic_favorite_normal);

        databaseManager.close();
    }

    /**
     * Sets ic_play and restarts the progress chain when a view exists, so the time display starts
     * moving again.
     */
    private void showPlayIcon() {
        btnPlayPause.setImageResource(R.drawable.ic_play);
        if (handler != null && progressUpdater != null) {
            handler.postDelayed(progressUpdater, 100);
        }
    }

    /**
     * Changes only the icon. The progress chain keeps its current state.
     */
    private void showPauseIcon() {
        btnPlayPause.setImageResource(R.drawable.ic_pause);
    }

    /**
     * Puts the labels and bar back to the start position, showing the formatted 0 and progress 0,
     * with the pause icon. The end label keeps its value.
     */
    private void resetProgressUI() {
        btnPlayPause.setImageResource(R.drawable.ic_pause);
        tvTimeStart.setText(TimeUtils.formatDuration(0));
        seekBar.setProgress(0);
    }

    /**
     * Loads the current song's sharp artwork and blurred backdrop in the same way as
     * updateNowPlayingInfo, without touching the text, icons or progress. It returns when there is
     * no current song.
     */
    private void updateAlbumArt() {
        Song song = PlayerPrefs.getCurrentSong(activity);
        if (song == null) {
            return;
        }

        // Load album art
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_album_art)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(Priority.HIGH);

        Bitmap artwork = null;

        // An id of 0 again selects art embedded in the file, and any other id selects album art.
        if (song.id == 0) {
            Glide.with(this)
                    .load(MediaLibrary.getEmbeddedArtwork(song.path))
                    .apply(options)
                    .into(ivSong);
            artwork = MediaLibrary.getEmbeddedArtwork(song.path);
        } else {
            Glide.with(this)
                    .load(MediaLibrary.getAlbumArtUri(song.id))
                    .apply(options)
                    .into(ivSong);
            artwork = MediaLibrary.getAlbumArt(activity, song.id);
        }

        // The placeholder drawable is decoded when no artwork exists, so the backdrop is never
        // left without a source.
        if(artwork == null){
            artwork = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_album_art);
        }
        Blurry.with(activity)
                .radius(50)
                .async()
                .from(artwork)
                .into(ivAlbumArtBlurred);

    }
}
