/*
 * Runs the standard-size home-screen player widget, built the same way as BigWidget but on the
 * widget_standard layout, with its own provider class as the broadcast target. buildRemoteViews
 * reads the current song, repeat mode and shuffle flag from PlayerPrefs, plus SongService.playing,
 * and binds each control button to a broadcast that returns to this class. onReceive passes the
 * five control actions on to SongService, starting the service when needed, and lets
 * AppWidgetProvider handle all other intents. onUpdate and updateWidget replace the views of every
 * placed instance together.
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

public class StandardWidget extends AppWidgetProvider {


    // Action strings
    private static final String ACTION_TOGGLE_PLAY_PAUSE = "ACTION_TOGGLE_PLAY_PAUSE";
    /**
     * These values are sent as broadcast actions by the buttons and then reused as the SongService
     * intent action.
     */
    private static final String ACTION_PREVIOUS_SONG = "ACTION_PREVIOUS_SONG";
    private static final String ACTION_NEXT_SONG = "ACTION_NEXT_SONG";
    private static final String ACTION_SHUFFLE = "ACTION_SHUFFLE";
    private static final String ACTION_REPEAT = "ACTION_REPEAT";
    private static final String ACTION_WIDGET_STANDARD = "ACTION_WIDGET_STANDARD";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The given appWidgetIds are not consulted; one updateAppWidget call on the ComponentName
        // covers all instances.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        try {
            RemoteViews remoteViews = buildRemoteViews(context);
            ComponentName componentName = new ComponentName(context, StandardWidget.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            manager.updateAppWidget(componentName, remoteViews);
        } catch (Exception e) {
            // An exception while building or pushing is only printed; the widget then shows what
            // it showed before.
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;
        Song currentSong = PlayerPrefs.getCurrentSong(context);
        String action = intent.getAction();
        // No saved current song means every intent is dropped here, so system update broadcasts
        // never reach super.onReceive or onUpdate either.
        if (action == null || currentSong == null) return;

        if (action.equals(ACTION_TOGGLE_PLAY_PAUSE)
                || action.equals(ACTION_NEXT_SONG)
                || action.equals(ACTION_PREVIOUS_SONG)
                || action.equals(ACTION_SHUFFLE)
                || action.equals(ACTION_REPEAT)) {

            Intent serviceIntent = new Intent(context, SongService.class);
            serviceIntent.setAction(action);

            // Start it as foreground service if needed
            if (!AppUtils.isServiceRunning(context, SongService.class)) {
                // On API 26 and later a service that is not running is started with
                // startForegroundService; when it already runs, startService just delivers the
                // action.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            } else {
                context.startService(serviceIntent);
            }
        } else {
            // Any other action, including the system widget broadcasts, is dispatched by
            // AppWidgetProvider.
            super.onReceive(context, intent);
        }
    }


    public static RemoteViews buildRemoteViews(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_standard);

        // Control PendingIntents
        remoteViews.setOnClickPendingIntent(R.id.ivPlayWidget, buildActionIntent(context, ACTION_TOGGLE_PLAY_PAUSE));
        remoteViews.setOnClickPendingIntent(R.id.ivPreviousWidget, buildActionIntent(context, ACTION_PREVIOUS_SONG));
        remoteViews.setOnClickPendingIntent(R.id.ivNextWidget, buildActionIntent(context, ACTION_NEXT_SONG));
        remoteViews.setOnClickPendingIntent(R.id.ivShuffleWidget, buildActionIntent(context, ACTION_SHUFFLE));
        remoteViews.setOnClickPendingIntent(R.id.ivRepeatWidget, buildActionIntent(context, ACTION_REPEAT));

        // Open activity when clicking artwork
        Intent intentMain = new Intent(context, MainActivity.class).setAction(ACTION_WIDGET_STANDARD);
        // The launch comes from outside an activity, so FLAG_ACTIVITY_NEW_TASK is needed.
        intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentMain, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.imgWidgets, pendingIntent);

        // Load artwork safely
        Song currentSong = PlayerPrefs.getCurrentSong(context);
        // Returning here leaves the artwork, icons and texts as the layout defines them, with only
        // the click handlers bound.
        if (currentSong == null) return remoteViews; // nothing playing

        Bitmap bitmap = null;
        try {
            // An id of 0 means the artwork is read from the song file's path; otherwise album art
            // is looked up by id, with ic_songs_default when none is found.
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
            // Either error leaves the artwork view as it was, and the rest of the views are still
            // set.
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        // Play/Pause Icon
        if (SongService.playing) {
            remoteViews.setImageViewResource(R.id.ivPlayWidget, R.drawable.ic_play);
        } else {
            remoteViews.setImageViewResource(R.id.ivPlayWidget, R.drawable.ic_pause);
        }

        // Repeat Mode Icon
        switch (PlayerPrefs.getRepeatMode(context)) {
            // Any mode value outside 0 to 2 leaves the repeat icon at its layout default.
            case 0: // NONE
                remoteViews.setImageViewResource(R.id.ivRepeatWidget, R.drawable.ic_repeat_none);
                break;
            case 1: // ONE
                remoteViews.setImageViewResource(R.id.ivRepeatWidget, R.drawable.ic_repeat_one);
                break;
            case 2: // ALL
                remoteViews.setImageViewResource(R.id.ivRepeatWidget, R.drawable.ic_repeat_all);
                break;
        }

        // Shuffle Icon
        if (PlayerPrefs.isShuffleEnabled(context)) {
            remoteViews.setImageViewResource(R.id.ivShuffleWidget, R.drawable.ic_shuffle_press);
        } else {
            remoteViews.setImageViewResource(R.id.ivShuffleWidget, R.drawable.ic_shuffle_normal);
        }

        // Title & Artist
        String title = currentSong.title;
        // Null and empty titles both get the fallback, since TextUtils.isEmpty checks for both;
        // the artist below works the same way.
        if (TextUtils.isEmpty(title)) title = "Song Unknown";
        remoteViews.setTextViewText(R.id.tvTitleWidget, title);

        String artist = currentSong.artist;
        if (TextUtils.isEmpty(artist)) artist = "Unknown";
        remoteViews.setTextViewText(R.id.tvArtistWidget, artist);

        return remoteViews;
    }

    // Build PendingIntent for control actions
    private static PendingIntent buildActionIntent(Context context, String action) {
        Intent intent = new Intent(context, StandardWidget.class);
        intent.setAction(action);
        // All buttons share request code 0; they remain separate PendingIntents because their
        // intents carry different actions.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }


    private static void updateWidget(Context context) {
        try {
            // Rebuilds from the current preferences and pushes to every instance, printing any
            // failure.
            RemoteViews remoteViews = buildRemoteViews(context);
            ComponentName componentName = new ComponentName(context, StandardWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.updateAppWidget(componentName, remoteViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
