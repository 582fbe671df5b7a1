/*
 * Runs music playback in a started service. Start intents, media-session callbacks and audio-focus
 * changes lead to togglePlayPause, playNext, playPrevious or playSong. The current song, its list
 * index, the playing list, the shuffle flag and the repeat mode live in PlayerPrefs and are read
 * again on each call. The player, its audio effects and the playing flag sit in static fields that
 * other classes read directly. Each playSong call discards the MediaPlayer and builds a new one,
 * so setupEqualizer must follow to rebind the effects to the new audio session. onCompletion picks
 * the next song from the repeat mode and a private shuffle queue that refreshShuffleList refills.
 */
package com.bs.musicplayer.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.Toast;

import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.receiver.MediaButtonIntentReceiver;
import com.bs.musicplayer.receiver.NoisyAudioStreamReceiver;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.util.AppPrefs;
import com.bs.musicplayer.util.Logger;
import com.bs.musicplayer.widgets.BigWidget;
import com.bs.musicplayer.widgets.StandardWidget;
import com.musica.studio.music.player.mp3.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Foreground playback service driven by intents in onStartCommand. Other classes read its state
 * through the static fields, and it reports changes to MainActivity.handler as message codes: 1 new song
 * started, 2 resumed, 3 paused or failed, 4 repeat changed, 5 shuffle changed, 6 end of list
 * reached.
 */
@SuppressLint("Registered")
public class SongService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static final String ACTION_TOGGLE_PLAY_PAUSE = "ACTION_TOGGLE_PLAY_PAUSE";
    public static final String ACTION_NOW_PLAY = "ACTION_NOW_PLAY";
    public static final String ACTION_NEXT_SONG = "ACTION_NEXT_SONG";
    public static final String ACTION_PREVIOUS_SONG = "ACTION_PREVIOUS_SONG";

    public static final String ACTION_SHUFFLE = "ACTION_SHUFFLE";
    public static final String ACTION_REPEAT = "ACTION_REPEAT";
    public static final String ACTION_STOP_NOTIFICATION = "ACTION_STOP_NOTIFICATION";
    public static final String ACTION_REFRESH_MEDIA_PLAYER = "ACTION_REFRESH_MEDIA_PLAYER";
    public static final String ACTION_REFRESH_LIST_SHUFFLE = "ACTION_REFRESH_LIST_SHUFFLE";
    public static final String ACTION_UPDATE_TIME_TASK = "ACTION_UPDATE_TIME_TASK";
    public static final String ACTION_REFRESH_EQUALIZER = "ACTION_REFRESH_EQUALIZER";
    public static final String ACTION_UPDATE_CHANGE_ALBUM_ART = "ACTION_UPDATE_CHANGE_ALBUM_ART";

    public static final String CHANNEL_ID = "Music_Player_V3";
    /**
     * Rebuilt by playSong and prepareMediaPlayer, which release the previous instance first, so a
     * reference kept elsewhere can go stale.
     */
    public static MediaPlayer mediaPlayer;

    /**
     * togglePlayPause branches on this flag instead of asking the MediaPlayer. The paths that
     * start, pause, fail or finish playback set it by hand.
     */
    public static boolean playing;
    /**
     * Target in milliseconds for ACTION_UPDATE_TIME_TASK. A caller sets it before sending that
     * intent, because the intent itself carries no position.
     */
    public static int seekPosition;

    /**
     * setupEqualizer releases and recreates the three effects together whenever the player
     * changes, because each is tied to one audio session id.
     */
    public static Equalizer equalizer;

    public static BassBoost bassBoost;

    public static PresetReverb presetReverb;
    /**
     * Cleared on a transient focus loss and set again on gain. A permanent loss leaves it
     * unchanged.
     */
    public static boolean focusGained = true;
    /** True from onCreate to onDestroy. */
    public static boolean isRunning;

    private static final int NOTIFICATION_ID = 1994;
    private MediaButtonIntentReceiver mediaButtonReceiver;
    private AudioManager audioManager;
    private MediaSessionCompat mediaSession;
    private boolean hasError;
    /**
     * Queue of list indices still to play in shuffle mode. playNext, playPrevious and onCompletion
     * take from the front, and refreshShuffleList refills it without the current song.
     */
    private List<Integer> shuffleOrder = new ArrayList<>();

    private NoisyAudioStreamReceiver headsetReceiver = new NoisyAudioStreamReceiver();
    private NoisyAudioStreamReceiver noisyReceiver = new NoisyAudioStreamReceiver();

    /**
     * Set only by the focus listener after it pauses. A later AUDIOFOCUS_GAIN therefore resumes
     * only playback the system interrupted, not a pause the user chose.
     */
    private boolean pausedByFocus = false;

    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public final void onAudioFocusChange(int focusChange) {
            // Transient losses, duckable ones included, pause rather than lower the volume.
            // togglePlayPause clears pausedByFocus, so the flag must be set after that call for
            // the gain branch to see it.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (playing) {
                    togglePlayPause();
                    // Unlike a user pause, which keeps the notification, this removes it.
                    stopForeground(true);
                    pausedByFocus = true;
                }
                focusGained = false;
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (!playing && pausedByFocus) {
                    togglePlayPause();
                }
                focusGained = true;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // togglePlayPause leaves pausedByFocus false here, so regaining focus later does
                // not restart playback.
                if (playing) {
                    togglePlayPause();
                }
            }
        }
    };

    /**
     * onError clears it, and preparing or starting a song sets it again. While it is false,
     * onCompletion returns early, so the completion that follows an error does not advance the
     * list.
     */
    private boolean playable = true;
    /**
     * Never set: the headset-hook branch returns true, so no onPlay or onPause follows its toggle.
     */
    boolean ignoreNextToggle = false;

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        AppPrefs.setFirstHeadset(SongService.this, false);

        //Audio Becoming noisy receiver
        noisyReceiver = new NoisyAudioStreamReceiver();
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, filter);

        // The static flag can outlive an earlier instance in the same process, so it is reset
        // before the new player is prepared.
        playing = false;
        // Loads the saved current song without starting it, so the first toggle plays from the
        // start of that song. audioManager is assigned only after this, which works because
        // preparing never requests focus.
        prepareMediaPlayer();
        setupEqualizer();
        setupMediaSession();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Before Lollipop, media-button broadcasts come through this high-priority receiver. On
        // later versions they reach the session callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mediaButtonReceiver == null) {
                IntentFilter mediaButtonFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonReceiver = new MediaButtonIntentReceiver();
                mediaButtonFilter.setPriority(1000);
                registerReceiver(mediaButtonReceiver, mediaButtonFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY, returned here and at the end, means the system does not recreate the
        // service after killing it while no start intent is pending.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case ACTION_TOGGLE_PLAY_PAUSE:
                    togglePlayPause();
                    break;
                case ACTION_PREVIOUS_SONG:
                    playPrevious();
                    break;
                case ACTION_NEXT_SONG:
                    playNext();
                    break;
                case ACTION_NOW_PLAY:
                    playSong();
                    break;
                case ACTION_SHUFFLE:
                    boolean shuffled;
                    // Flips the saved flag. Turning shuffle on rebuilds the queue first, so the
                    // next skip draws from indices other than the current song.
                    if (PlayerPrefs.isShuffleEnabled(this)) {
                        shuffled = false;
                    } else {
                        shuffled = true;
                        refreshShuffleList();
                    }
                    PlayerPrefs.saveShuffle(getApplicationContext(), shuffled);

                    updateWidgets();
                    if (MainActivity.handler != null) MainActivity.handler.sendEmptyMessage(MainActivity.MSG_SHUFFLE_CHANGED);

                    break;
                case ACTION_REPEAT:
                    int repeatMode = PlayerPrefs.getRepeatMode(this);
                    List<Song> playingList = PlayerPrefs.getPlayingList(this);

                    // The repeat mode cycles 0, 2, 1, 0. Moving to 1 does not turn looping on
                    // here, so the song under way finishes and onCompletion replays it; playSong
                    // then sets looping for later runs. Leaving 1 turns looping off so the track
                    // can complete and advance.
                    if (repeatMode == 0) {
                        if (mediaPlayer != null && playingList.size() != 1) {
                            mediaPlayer.setLooping(false);
                        }
                        repeatMode = 2;
                    } else if (repeatMode == 1) {
                        if (mediaPlayer != null) {
                            mediaPlayer.setLooping(false); // đảm bảo phát xong sẽ hoàn thành
                        }
                        repeatMode = 0;
                    } else if (repeatMode == 2) {
                        repeatMode = 1;
                    }

                    // Saved before the widgets and the activity are told, so they read the new
                    // mode.
                    getSharedPreferences(AppPrefs.PREFERENCES_FILE, MODE_PRIVATE).edit().putInt("SONG_PREFERENCES_REPEAT", repeatMode).apply();
                    updateWidgets();
                    if (MainActivity.handler != null) MainActivity.handler.sendEmptyMessage(MainActivity.MSG_REPEAT_CHANGED);

                    break;
                case ACTION_STOP_NOTIFICATION:
                    // Pauses first so the player is silent before the notification and foreground
                    // status are removed.
                    if (playing) {
                        togglePlayPause();
                    }
                    stopForeground(true);
                    break;
                case ACTION_REFRESH_MEDIA_PLAYER:
                    // Reloads the saved current song into a fresh player without starting it.
                    prepareMediaPlayer();
                    break;
                case ACTION_REFRESH_LIST_SHUFFLE:
                    refreshShuffleList();
                    break;
                case ACTION_UPDATE_TIME_TASK:
                    if (mediaPlayer != null) {
                        mediaPlayer.seekTo(seekPosition);
                    }
                    break;
                case ACTION_REFRESH_EQUALIZER:
                    setupEqualizer();
                    break;
                case ACTION_UPDATE_CHANGE_ALBUM_ART:
                    // Refreshes only when a current song exists, because both refreshed views
                    // describe that song.
                    if (PlayerPrefs.getCurrentSong(getApplicationContext()) != null) {
                        updateWidgets();
                        updateNotification();
                    }
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * AudioFocus Request
     */

    private void requestAudioFocus() {
        // On O and later, focus is requested with an AudioFocusRequest that accepts delayed gain,
        // so a held request can be granted later through AUDIOFOCUS_GAIN on the listener. Older
        // versions use the stream-based call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            AudioFocusRequest focusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(audioAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(audioFocusListener)
                            .build();
            audioManager.requestAudioFocus(focusRequest);
        } else {
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * ACTION_AUDIO_BECOMING_NOISY Receiver
     */
    private void registerNoisyReceiver() {
        noisyReceiver = new NoisyAudioStreamReceiver();
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, filter);
    }

    /**
     * Unregistering a receiver that is not registered throws, and the catch absorbs that.
     */
    private void unregisterNoisyReceiver() {
        try {
            if (noisyReceiver != null) {
                unregisterReceiver(noisyReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * MEDIA PLAYER
     */

    private void prepareMediaPlayer() {
        // The old player is stopped and released before the reference is replaced, which frees its
        // native resources.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        try {
            Song song = PlayerPrefs.getCurrentSong(this);
            // Without a saved song the new player stays idle, and hasError keeps its previous
            // value.
            if (song != null) {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(song.path);
                // prepare() blocks until the file is ready and leaves the player prepared but not
                // started.
                mediaPlayer.prepare();
                hasError = false;
                playable = true;
            }
            // An IOException from setDataSource or prepare skips the widget refresh and the effect
            // setup. It leaves hasError true, so togglePlayPause refuses to start this player.
            updateWidgets();
            setupEqualizer();
        } catch (IOException e) {
            e.printStackTrace();
            hasError = true;
        }

        // Attached after the try so the listeners are set whether or not preparation succeeded.
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }


    private void setupEqualizer() {
        if (mediaPlayer == null) {
            return;
        }

        // Old effects are released before new ones are built on the current player's session id.
        if (presetReverb != null) {
            presetReverb.release();
        }

        if (bassBoost != null) {
            bassBoost.release();
        }

        if (equalizer != null) {
            equalizer.release();
        }

        try {
            equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());

            bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
            BassBoost.Settings bassSetting = bassBoost.getProperties();
            // The Settings go through their string form and get strength 52, but setStrength below
            // replaces that value, so the saved preference decides the final strength.
            BassBoost.Settings currentSettings = new BassBoost.Settings(bassSetting.toString());

            currentSettings.strength = 52;
            bassBoost.setProperties(currentSettings);

            presetReverb = new PresetReverb(0, mediaPlayer.getAudioSessionId());
            presetReverb.setPreset(PresetReverb.PRESET_NONE);

            // The saved bass strength is multiplied by 52.63158 and cut to a short: 19 gives 1000
            // and 10 gives 526. The reverb index times 6 is divided by 19 with integer division:
            // 19 gives 6, 10 gives 3 and 3 gives 0.
            short bassBoostStrength = (short) (PlayerPrefs.getBassStrength(getApplicationContext()) * 52.63158f);
            short reverbStrength = (short) ((PlayerPrefs.getReverbPresetIndex(getApplicationContext()) * 6) / 19);

            bassBoost.setStrength(bassBoostStrength);
            presetReverb.setPreset(reverbStrength);

            int currentPreset = PlayerPrefs.getEqualizerPreset(getApplicationContext());
            // Values of 8 and above use the five custom band levels saved as strings, applied to
            // band indices 0 to 4. Lower values pick a device equalizer preset by number.
            if (currentPreset >= 8) {
                short band1 = Short.parseShort(PlayerPrefs.getSeekBar60Hz(getApplicationContext()));
                short band2 = Short.parseShort(PlayerPrefs.getSeekBar230Hz(getApplicationContext()));
                short band3 = Short.parseShort(PlayerPrefs.getSeekBar910Hz(getApplicationContext()));
                short band4 = Short.parseShort(PlayerPrefs.getSeekBar3600Hz(getApplicationContext()));
                short band5 = Short.parseShort(PlayerPrefs.getSeekBar14000Hz(getApplicationContext()));

                equalizer.setBandLevel((short) 0, band1);
                equalizer.setBandLevel((short) 1, band2);
                equalizer.setBandLevel((short) 2, band3);
                equalizer.setBandLevel((short) 3, band4);
                equalizer.setBandLevel((short) 4, band5);
            } else {
                equalizer.usePreset((short) currentPreset);
            }

            // All three effects follow the one switch together.
            if (AppPrefs.getEqualizerSwitch(this)) {
                bassBoost.setEnabled(true);
                presetReverb.setEnabled(true);
                equalizer.setEnabled(true);
            } else {
                bassBoost.setEnabled(false);
                presetReverb.setEnabled(false);
                equalizer.setEnabled(false);
            }

            Logger.debug("ahahahhahahha== " + equalizer.getCenterFreq((short) 0));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("fapfofhfohf==" + e.getMessage());
            AppPrefs.setEqualizerSwitch(getApplicationContext(), false);
        }
    }

    private void playSong() {
        Song song = PlayerPrefs.getCurrentSong(getApplicationContext());
        if (song == null) {
            return;
        }


        // Both branches end with a new player and rebuilt effects. Any old player is stopped and
        // released first.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            setupEqualizer();
        } else {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            mediaPlayer = new MediaPlayer();
            setupEqualizer();
        }

        // The error listener is attached before the data source is set. The completion listener is
        // attached only after a successful start.
        mediaPlayer.setOnErrorListener(this);

        try {
            // The error flags are cleared for the new song. playing is set true early and goes
            // back to false in the catch if loading fails.
            playable = true;
            hasError = false;
            requestAudioFocus();
            playing = true;
            mediaPlayer.reset();
            mediaPlayer.setDataSource(song.path);
            // Repeat mode 1 loops inside the player, and a looping MediaPlayer does not report
            // completion, so the song repeats without onCompletion.
            if (PlayerPrefs.getRepeatMode(this) == 1) {
                mediaPlayer.setLooping(true);
            } else {
                mediaPlayer.setLooping(false);
            }

            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(this);

            // Posting the notification through startForeground makes this a foreground service
            // while music plays.
            updateNotification();
        } catch (IOException e) {
            e.printStackTrace();
            hasError = true;
            playing = false;
            stopForeground(true);
            Toast.makeText(getApplicationContext(), getString(R.string.cannot_play_this_song), Toast.LENGTH_SHORT).show();
        }

        // Sent even when loading failed, so the activity redraws for the newly selected song
        // either way.
        if (MainActivity.handler != null) {
            MainActivity.handler.sendEmptyMessage(MainActivity.MSG_SONG_CHANGED);
        }

        updateWidgets();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes the platform call onCompletion after an error. Clearing playable
        // first makes that call return at once instead of moving to the next song. hasError limits
        // the stop and message 3 to the first error since the last load.
        playable = false;
        Logger.debug("aifhgahfoiafgiaffogfafvf");
        if (!hasError) {
            hasError = true;
            playing = false;
            stopForeground(true);
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
            if (MainActivity.handler != null) {
                MainActivity.handler.sendEmptyMessage(3);
            }
        }
        return false;
    }

    final void togglePlayPause() {
        // The pause branch calls updateNotification, which re-enters the foreground. The following
        // stopForeground(false) drops foreground status but leaves the paused notification
        // showing.
        if (playing) {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
                playing = false;
                pausedByFocus = false;
                updateNotification();
                updateWidgets();

                stopForeground(false);
                if (MainActivity.handler != null) {
                    MainActivity.handler.sendEmptyMessage(3);
                }
            }
        } else {
            // Resuming needs a player that loaded without error, and it requests focus before
            // start. Otherwise a toast is shown and playing stays false.
            if (mediaPlayer != null && !hasError) {
                requestAudioFocus();
                mediaPlayer.start();
                playing = true;
                updateNotification();
                updateWidgets();
                if (MainActivity.handler != null) {
                    MainActivity.handler.sendEmptyMessage(2);
                }
            } else {
                Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

        }
    }

    final void playNext() {
        List<Song> playList = PlayerPrefs.getPlayingList(this);
        if (playList == null || playList.size() <= 0) {
            return;
        }
        int selectPos = PlayerPrefs.getSongPosition(this);
        if (!PlayerPrefs.isShuffleEnabled(this)) {
            // Without shuffle the index steps by one and wraps: in a five-song list, position 4
            // goes to 0.
            if (selectPos < playList.size() - 1) {
                selectPos++;
            } else {
                selectPos = 0;
            }
        } else {
            // In shuffle the index comes from the front of the queue. If the queue is still empty
            // after a refill, as with a one-song list whose only song is excluded, selectPos stays
            // the current position and that song restarts.
            if (shuffleOrder != null && shuffleOrder.size() > 0) {
                selectPos = shuffleOrder.remove(0);
            } else {
                refreshShuffleList();
                if (shuffleOrder != null && shuffleOrder.size() > 0) {
                    selectPos = shuffleOrder.remove(0);
                }
            }
        }
        // selectSong must save the choice first, because playSong reads the current song back from
        // preferences.
        selectSong(playList, selectPos);

        playSong();
    }

    final void playPrevious() {
        List<Song> playList = PlayerPrefs.getPlayingList(this);
        if (playList == null || playList.size() <= 0) {
            return;
        }
        int selectPos = PlayerPrefs.getSongPosition(this);
        // Without shuffle, position 0 wraps to the last index. In shuffle, stepping back takes the
        // next queued index exactly as playNext does, since the queue keeps no history.
        if (!PlayerPrefs.isShuffleEnabled(this)) {
            if (selectPos > 0) {
                selectPos--;
            } else {
                selectPos = playList.size() - 1;
            }
        } else {
            if (shuffleOrder != null && shuffleOrder.size() > 0) {
                selectPos = shuffleOrder.remove(0);
            } else {
                refreshShuffleList();
                if (shuffleOrder != null && shuffleOrder.size() > 0) {
                    selectPos = shuffleOrder.remove(0);
                }
            }
        }
        selectSong(playList, selectPos);
        playSong();
    }
    /**
     * Same cycle as the ACTION_REPEAT branch of onStartCommand: 0 to 2, 2 to 1 and 1 to 0.
     */
    private void cycleRepeat() {
        int repeatMode = PlayerPrefs.getRepeatMode(this);
        List<Song> playingList = PlayerPrefs.getPlayingList(this);

        if (repeatMode == 0) {
            if (mediaPlayer != null && playingList.size() != 1) {
                mediaPlayer.setLooping(false);
            }
            repeatMode = 2;
        } else if (repeatMode == 1) {
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(false); // đảm bảo phát xong sẽ hoàn thành
            }
            repeatMode = 0;
        } else if (repeatMode == 2) {
            repeatMode = 1;
        }

        getSharedPreferences(AppPrefs.PREFERENCES_FILE, MODE_PRIVATE).edit().putInt("SONG_PREFERENCES_REPEAT", repeatMode).apply();
        updateWidgets();

        if (MainActivity.handler != null) {
            MainActivity.handler.sendEmptyMessage(MainActivity.MSG_REPEAT_CHANGED);
        }
    }

    /**
     * Same as the ACTION_SHUFFLE branch: the queue is rebuilt only when shuffle turns on.
     */
    private void toggleShuffle() {
        boolean shuffled;
        if (PlayerPrefs.isShuffleEnabled(this)) {
            shuffled = false;
        } else {
            shuffled = true;
            refreshShuffleList();
        }
        PlayerPrefs.saveShuffle(getApplicationContext(), shuffled);
        updateWidgets();
        if (MainActivity.handler != null) {
            MainActivity.handler.sendEmptyMessage(MainActivity.MSG_SHUFFLE_CHANGED);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        boolean shuffle = PlayerPrefs.isShuffleEnabled(this);
        int repeatMode = PlayerPrefs.getRepeatMode(this);
        int selectPos = PlayerPrefs.getSongPosition(this);
        List<Song> playList = PlayerPrefs.getPlayingList(this);

        // A one-song list whose load failed stops here, so the same broken file is not retried.
        if (playList.size() == 1 && hasError) {
            return;
        }

        // Also stops the completion call that follows onError.
        if (!playable) {
            return;
        }

        // In shuffle, repeat 1 replays the current song, and repeat 2 refills the queue when it
        // runs out so the order starts again. Repeat 0 plays the queue once and then stops.
        if (shuffle) {
            if (repeatMode == 1) {
                if (!hasError) {
                    playSong();
                }
            } else if (repeatMode == 2) {
                // phát tất cả rồi lặp lại
                if (shuffleOrder.size() == 0) {
                    refreshShuffleList();
                }
                // A one-song list always yields an empty queue, so that song simply restarts.
                if (playList.size() == 1) {
                    playSong();
                } else {
                    selectSong(playList, shuffleOrder.remove(0));
                    playSong();
                }
            } else {
                // phát tất cả
                if (shuffleOrder != null && shuffleOrder.size() > 0) {
                    selectSong(playList, shuffleOrder.remove(0));
                    playSong();
                } else {
                    // End of a shuffled pass: the player rewinds and the queue is refilled for the
                    // next pass. As with a pause, the notification drops foreground status but
                    // stays.
                    mediaPlayer.seekTo(0);
                    playing = false;
                    refreshShuffleList();
                    updateNotification();
                    updateWidgets();

                    stopForeground(false);
                    if (MainActivity.handler != null) {
                        MainActivity.handler.sendEmptyMessage(MainActivity.MSG_PROGRESS_RESET);
                    }
                }
            }
        } else {
            // Without shuffle, repeat 0 advances until the last index and then stops rewound.
            // Repeat 2 wraps from the last index to 0, so position 4 of 5 goes to 0. Any other
            // mode replays the song.
            if (repeatMode == 0) {
                //Phát tất cả
                if (selectPos < playList.size() - 1) {
                    selectSong(playList, ++selectPos);
                    playSong();
                } else {
                    mediaPlayer.seekTo(0);
                    playing = false;

                    updateNotification();
                    updateWidgets();

                    stopForeground(false);
                    if (MainActivity.handler != null) {
                        MainActivity.handler.sendEmptyMessage(MainActivity.MSG_PROGRESS_RESET);
                    }
                }
            } else if (repeatMode == 2) {
                //Phát tất cả rồi lặp lại
                if (selectPos < playList.size() - 1) {
                    selectSong(playList, selectPos + 1);
                    playSong();
                } else {
                    selectSong(playList, 0);
                    playSong();
                }
            } else {
                // lặp lại 1 bài hát
                if (!hasError) {
                    playSong();
                }
            }
        }
    }


    private void selectSong(List<Song> songs, int p) {
        // An index past the end leaves the saved song and position unchanged, so the following
        // playSong restarts the current song.
        if (p >= songs.size()) return;
        PlayerPrefs.saveCurrentSong(this, songs.get(p));
        PlayerPrefs.saveSongPosition(this, p);
    }

    /**
     * Shuffle logic
     */
    private void refreshShuffleList() {
        if (shuffleOrder == null) {
            shuffleOrder = new ArrayList<>();
        }
        List<Song> playList = PlayerPrefs.getPlayingList(getApplicationContext());

        // With no playing list the queue keeps its old contents. Otherwise it is cleared, and it
        // stays empty if there is no current song.
        if (playList != null && playList.size() > 0) {
            shuffleOrder.clear();
            Song currentSong = PlayerPrefs.getCurrentSong(getApplicationContext());
            if (currentSong == null) {
                return;
            }
            // The current song is left out of the shuffled order
            for (int i = 0; i < playList.size(); i++) {
                // An index is skipped if its song has the current song's path or is the saved
                // position, so copies of the playing file are left out too. Example: four songs
                // with the current one at index 1 give a shuffled order of 0, 2 and 3.
                if (!playList.get(i).path.equals(currentSong.path)) {
                    if (i != PlayerPrefs.getSongPosition(getApplicationContext())) {
                        shuffleOrder.add(i);
                    }
                }
            }
            Collections.shuffle(shuffleOrder);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onDestroy() {
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A new AudioFocusRequest built around the same listener is used to abandon focus.
                AudioFocusRequest focusRequest =
                        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setOnAudioFocusChangeListener(audioFocusListener)
                                .build();
                audioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                audioManager.abandonAudioFocus(audioFocusListener);
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mediaButtonReceiver != null) {
                unregisterReceiver(mediaButtonReceiver);
            }
        }

        if (mediaSession != null) {
            mediaSession.release();
        }

        try {

            if (noisyReceiver != null) {
                unregisterReceiver(noisyReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            // The static player is set to null so classes reading it after the service ends find
            // no player.
            mediaPlayer = null;
        }

        if (presetReverb != null) {
            presetReverb.release();
        }

        if (bassBoost != null) {
            bassBoost.release();
        }

        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        Logger.debug("afhiahaiffgf====282882");
        // Cleared only after every release step has run.
        isRunning = false;
        super.onDestroy();
    }

    private void updateWidgets() {
        try {
            // Each widget class builds its RemoteViews from current state, and the manager pushes
            // them to all instances of that provider. Failures are logged and swallowed so a
            // widget error does not interrupt playback control.
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            ComponentName standard = new ComponentName(this, StandardWidget.class);
            int[] ids = manager.getAppWidgetIds(standard);
            Intent i = new Intent(this, StandardWidget.class);
            i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            manager.updateAppWidget(standard, StandardWidget.buildRemoteViews(this));

            ComponentName big = new ComponentName(this, BigWidget.class);
            ids = manager.getAppWidgetIds(big);
            i = new Intent(this, StandardWidget.class);
            i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            manager.updateAppWidget(big, BigWidget.buildRemoteViews(this));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }


    private void updateNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every call. Creating one whose id already exists does not
            // add a second channel.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "MusicPlayer", NotificationManager.IMPORTANCE_LOW);
            mChannel.enableVibration(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        try {
            Song song = PlayerPrefs.getCurrentSong(getApplicationContext());
            // The notification reflects the playing flag, so callers change playing before calling
            // this.
            Notification notification = SongNotification.buildNotification(this, mediaSession, playing, song);

            // startForeground also runs on pause, which is why the pause paths follow it with
            // stopForeground(false).
            startForeground(NOTIFICATION_ID, notification);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }


    }

    private void setupMediaSession() {
        try {
            // The callback receives transport and button events and forwards them to this service.
            // If setup throws, mediaSession stays null and is passed as it is to the notification
            // builder.
            mediaSession = new MediaSessionCompat(this, "MediaNotification");
            mediaSession.setActive(true);
            mediaSession.setCallback(new MediaSessionCallback(this));

            mediaSession.setFlags(
                    MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                            | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Headset-hook press counters changed by MediaSessionCallback. pendingPressCount allows only
     * one delayed tally per burst, and pressCount is what the tally reads. Both are zeroed after
     * it runs.
     */
    int pendingPressCount;
    int pressCount;
}
