/*
 * Drives a large home-screen player widget. buildRemoteViews assembles the widget's views from the
 * saved current song, the repeat and shuffle settings in PlayerPrefs and SongService's static
 * playing flag. It gives each control button a broadcast PendingIntent aimed back at this
 * provider. Those taps arrive in onReceive, which forwards the five control actions to
 * SongService, starting it when it is not running, and hands every other intent to
 * AppWidgetProvider. onUpdate and updateWidget both push the rebuilt views to all instances of the
 * widget at once.
 */
package com.bs.musicplayer.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.service.SongService;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.util.AppUtils;
import com.bs.musicplayer.util.MediaLibrary;
import com.musica.studio.music.player.mp3.R;

public class BigWidget extends AppWidgetProvider {

    // Action strings
    private static final String ACTION_TOGGLE_PLAY_PAUSE = "ACTION_TOGGLE_PLAY_PAUSE";
    /**
     * The same strings serve as broadcast actions on the button PendingIntents and as the service
     * intent action in onReceive.
     */
    private static final String ACTION_PREVIOUS_SONG = "ACTION_PREVIOUS_SONG";
    private static final String ACTION_NEXT_SONG = "ACTION_NEXT_SONG";
    private static final String ACTION_SHUFFLE = "ACTION_SHUFFLE";
    private static final String ACTION_REPEAT = "ACTION_REPEAT";
    private static final String ACTION_WIDGET_BIG = "ACTION_WIDGET_BIG";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // appWidgetIds is not used: updateAppWidget with the ComponentName replaces the views of
        // every placed instance.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        try {
            RemoteViews remoteViews = buildRemoteViews(context);
            ComponentName componentName = new ComponentName(context, BigWidget.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            manager.updateAppWidget(componentName, remoteViews);
        } catch (Exception e) {
            // A failure while building or pushing views is only printed, and the widget keeps the
            // views it already had.
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;
        Song currentSong = PlayerPrefs.getCurrentSong(context);
        String action = intent.getAction();
        // Without a saved current song every intent stops here, including the system update
        // broadcasts that super.onReceive would turn into onUpdate calls.
        if (action == null || currentSong == null) return;

        if (action.equals(ACTION_TOGGLE_PLAY_PAUSE)
                || action.equals(ACTION_NEXT_SONG)
                || action.equals(ACTION_PREVIOUS_SONG)
                || action.equals(ACTION_SHUFFLE)
                || action.equals(ACTION_REPEAT)) {

            Intent serviceIntent = new Intent(context, SongService.class);
            // The widget's action string is reused as the service intent's action.
            serviceIntent.setAction(action);
            // Start as a foreground service when it is not running yet
            if (!AppUtils.isServiceRunning(context, SongService.class)) {
                // From API 26 on, a service not yet running is started with
                // startForegroundService; a running service just receives the intent through
                // startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            } else {
                context.startService(serviceIntent);
            }
        } else {
            // Update, delete and other system widget broadcasts go to AppWidgetProvider's default
            // dispatch.
            super.onReceive(context, intent);
        }
    }

    // Build RemoteViews with artwork, texts and control PendingIntents
    public static RemoteViews buildRemoteViews(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_big);

        // Controls
        remoteViews.setOnClickPendingIntent(R.id.ivPlayWidget, buildActionIntent(context, ACTION_TOGGLE_PLAY_PAUSE));
        remoteViews.setOnClickPendingIntent(R.id.ivPreviousWidget, buildActionIntent(context, ACTION_PREVIOUS_SONG));
        remoteViews.setOnClickPendingIntent(R.id.ivNextWidget, buildActionIntent(context, ACTION_NEXT_SONG));
        remoteViews.setOnClickPendingIntent(R.id.ivShuffleWidget, buildActionIntent(context, ACTION_SHUFFLE));
        remoteViews.setOnClickPendingIntent(R.id.ivRepeatWidget, buildActionIntent(context, ACTION_REPEAT));

        // Open main activity when artwork is clicked
        Intent launchIntent = new Intent(context, MainActivity.class).setAction(ACTION_WIDGET_BIG);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from outside any
        // activity.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent openAppIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.imgWidgets, openAppIntent);

        // Try to load album art
        Song currentSong = PlayerPrefs.getCurrentSong(context);
        // With no current song only the click targets are set; the artwork, icons and texts keep
        // their layout defaults.
        if (currentSong == null) return remoteViews;

        Bitmap bitmap = null;
        try {
            // An id of 0 makes the artwork come from the file at the song's path; any other id
            // looks up album art. A missing bitmap falls back to ic_songs_default.
            if (currentSong.id == 0) {
                bitmap = MediaLibrary.getEmbeddedArtwork(currentSong.path);
            } else {
                bitmap = MediaLibrary.getAlbumArt(context, currentSong.id);
            }

            if (bitmap != null) {
                remoteViews.setImageViewBitmap(R.id.imgWidgets, bitmap);
            } else {
                remoteViews.setImageViewResource(R.id.imgWidgets, R.drawable.ic_songs_default);
            }
        } catch (IndexOutOfBoundsException e) {
            // If artwork loading throws either of these, the image view is left unchanged and the
            // remaining fields are still filled in.
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        // Play / Pause icon
        if (SongService.playing) {
            remoteViews.setImageViewResource(R.id.ivPlayWidget, R.drawable.ic_play);
        } else {
            remoteViews.setImageViewResource(R.id.ivPlayWidget, R.drawable.ic_pause);
        }

        // Repeat mode
        switch (PlayerPrefs.getRepeatMode(context)) {
            // Modes 0, 1 and 2 map to the none, one and all icons; any other value leaves the
            // layout's default icon.
            case 0:
                remoteViews.setImageViewResource(R.id.ivRepeatWidget, R.drawable.ic_repeat_none);
                break;
            case 1:
                remoteViews.setImageViewResource(R.id.ivRepeatWidget, R.drawable.ic_repeat_one);
                break;
            case 2:
                remoteViews.setImageViewResource(R.id.ivRepeatWidget, R.drawable.ic_repeat_all);
                break;
        }

        // Shuffle state
        if (PlayerPrefs.isShuffleEnabled(context)) {
            remoteViews.setImageViewResource(R.id.ivShuffleWidget, R.drawable.ic_shuffle_press);
        } else {
            remoteViews.setImageViewResource(R.id.ivShuffleWidget, R.drawable.ic_shuffle_normal);
        }

        // Title / Artist
        String title = currentSong.title;
        // TextUtils.isEmpty treats null and "" alike, so either gets the fallback text.
        if (TextUtils.isEmpty(title)) title = "Song Unknown";
        remoteViews.setTextViewText(R.id.tvTitleWidget, title);

        String artist = currentSong.artist;
        if (TextUtils.isEmpty(artist)) artist = "Unknown";
        remoteViews.setTextViewText(R.id.tvArtistWidget, artist);

        return remoteViews;
    }

    // Small helper to create a broadcast PendingIntent for control actions
    private static PendingIntent buildActionIntent(Context context, String action) {
        Intent intent = new Intent(context, BigWidget.class);
        intent.setAction(action);
        // Every button uses request code 0; the PendingIntents stay distinct because their intents
        // differ in action, which PendingIntent matching compares.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    // Rebuilds and pushes the views to all instances of this widget
    private static void updateWidget(Context context) {
        // Same build and push as onUpdate, reaching every instance through the ComponentName.
        try {
            RemoteViews remoteViews = buildRemoteViews(context);
            ComponentName componentName = new ComponentName(context, BigWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.updateAppWidget(componentName, remoteViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
