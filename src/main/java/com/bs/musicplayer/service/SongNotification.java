/*
 * Builds the media-style notification for the current song and also pushes the song's title,
 * artist, artwork and play/pause state into the given media session. Every PendingIntent it
 * creates takes its request code from one static counter: the one that opens MainActivity, and the
 * previous, play/pause, next and cancel actions sent to SongService. That counter is loaded from
 * SharedPreferences at the start of buildNotification and saved back at its end, so
 * createServiceAction relies on being called between those two steps.
 */
package com.bs.musicplayer.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.util.AppPrefs;
import com.bs.musicplayer.util.MediaLibrary;
import com.musica.studio.music.player.mp3.R;

public final class SongNotification {

    /**
     * Shared counter for PendingIntent request codes, incremented once for each PendingIntent
     * created.
     */
    private static int requestCode;

    static {
        // Only a starting value: buildNotification replaces it with the stored value before any
        // PendingIntent is made.
        requestCode = 10;
    }

    public static Notification buildNotification(Context context, MediaSessionCompat mediaSession, boolean isPlayed, Song song) {
        SharedPreferences preferences = context.getSharedPreferences(AppPrefs.PREFERENCES_FILE, Context.MODE_PRIVATE);
        // Resumes from the saved counter, defaulting to 1 on first run. Each build uses five codes
        // (content intent, previous, play/pause, next, cancel), so a stored 7 yields codes 7 to 11
        // and saves 12.
        requestCode = preferences.getInt("SHARE_REQ_NOTIFI", 1);
        String artist;
        Bitmap bitmap;
        int state = isPlayed ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        String title = song.title;
        if (TextUtils.isEmpty(title)) {
            title = "Song Unknown";
        }
        // An id of 0 reads artwork embedded in the file at song.path; any other id looks the art
        // up by album id.
        if (song.id == 0) {
            bitmap = MediaLibrary.getEmbeddedArtwork(song.path);
        } else {
            bitmap = MediaLibrary.getAlbumArt(context, song.id);
        }
        // Falls back to the bundled placeholder; decodeResource can still return null if the
        // resource is not decodable as a bitmap, which the branches below handle.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_album_art);
        }
        artist = song.artist;
        if (TextUtils.isEmpty(artist)) {
            artist = "Unknown";
        }
        // The session gets the artwork at half size via halveBitmap, while the notification's
        // large icon below starts from the full bitmap.
        if (bitmap != null) {
            MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder();
            mediaSession.setMetadata(metaBuilder
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                            SongNotification.halveBitmap(bitmap))
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                    .build());
        } else {
            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                    .build());
        }
        // Position is reported as unknown at normal speed; the action mask tells session
        // controllers which transport commands they may send.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .build());
        Intent intent = new Intent(context, MainActivity.class);
        // The post-increment passes the current code, then advances the counter for the service
        // actions that follow.
        PendingIntent pd = PendingIntent.getActivity(context, requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;
        // From Android O a notification must name a channel; earlier versions use the constructor
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, SongService.CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        builder.setContentTitle(song.title).setContentText(song.artist);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setContentIntent(pd);
        builder.addAction(R.drawable.ic_previous_notification, "", SongNotification.createServiceAction(context, SongService.ACTION_PREVIOUS_SONG));
        Bitmap icon = bitmap;
        if (icon != null) {
            // Older platforms need the large icon scaled down to the notification's maximum size
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                Resources res = context.getResources();
                int width = res.getDimensionPixelSize(androidx.core.R.dimen.compat_notification_large_icon_max_width);
                int height = res.getDimensionPixelSize(androidx.core.R.dimen.compat_notification_large_icon_max_height);
                final int w = icon.getWidth();
                final int h = icon.getHeight();
                // Shrinks only, keeping the aspect ratio: with limits of 128x128, a 512x256 bitmap
                // gives ratio min(0.25, 0.5) = 0.25 and becomes 128x64. Math.max(1, ...) keeps a
                // zero side from dividing by zero, and ceil keeps each scaled side at least 1.
                if (w > width || h > height) {
                    double ratio = Math.min((double) width / Math.max(1, w), (double) height / Math.max(1, h));
                    icon = Bitmap.createScaledBitmap(icon, (int) Math.ceil(w * ratio),
                            (int) Math.ceil(h * ratio), true);
                }
            }
        }
        builder.setLargeIcon(icon);
        if (isPlayed) {
            builder.addAction(R.drawable.ic_pause_notification, "", SongNotification.createServiceAction(context, SongService.ACTION_TOGGLE_PLAY_PAUSE));
        } else {
            builder.addAction(R.drawable.ic_play_notification, "", SongNotification.createServiceAction(context, SongService.ACTION_TOGGLE_PLAY_PAUSE));
        }
        // Actions are added in the order previous (0), play/pause (1), next (2); the compact-view
        // indices below depend on this order.
        builder.addAction(R.drawable.ic_next_notification, "", SongNotification.createServiceAction(context, SongService.ACTION_NEXT_SONG)).setShowWhen(false);
        final androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        mediaStyle.setMediaSession(mediaSession.getSessionToken());
        // The collapsed notification shows only play/pause and next.
        mediaStyle.setShowActionsInCompactView(new int[]{1, 2});
        // The cancel button is shown only before Lollipop, but its intent is set on every version
        // and sends ACTION_STOP_NOTIFICATION to SongService.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mediaStyle.setShowCancelButton(true);
        }
        mediaStyle.setCancelButtonIntent(SongNotification.createServiceAction(context, SongService.ACTION_STOP_NOTIFICATION));
        builder.setStyle(mediaStyle);
        builder.setSmallIcon(R.drawable.ic_songs_notifi);
        // Later updates of this notification do not sound or vibrate again.
        builder.setOnlyAlertOnce(true);

        // Persist the counter so later PendingIntents get fresh request codes
        preferences.edit().putInt("SHARE_REQ_NOTIFI", SongNotification.requestCode).apply();
        return builder.build();
    }

    /**
     * Integer truncation halves 301x201 to 150x100. A side of 1 pixel stays 1, because
     * createScaledBitmap rejects 0 with IllegalArgumentException.
     */
    private static Bitmap halveBitmap(Bitmap origin) {
        double width = origin.getWidth();
        double height = origin.getHeight();
        double factor = 0.5;
        width *= factor;
        height *= factor;
        // Filtering is off, so the halved image is sampled without smoothing.
        return Bitmap.createScaledBitmap(origin, Math.max(1, (int) width), Math.max(1, (int) height), false);
    }

    /**
     * Wraps an Intent that starts SongService with the given action string. Each call consumes the
     * next request code, so it depends on buildNotification having loaded the counter first.
     */
    private static PendingIntent createServiceAction(Context context, String action) {
        Intent intent = new Intent(context, SongService.class);
        intent.setAction(action);
        return PendingIntent.getService(context, SongNotification.requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
