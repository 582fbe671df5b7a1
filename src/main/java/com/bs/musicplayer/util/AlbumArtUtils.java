/*
 * Works in two steps. First the bitmap is written as a JPEG to an albumart folder in app storage.
 * Then any MediaStore albumart row for albumId is deleted and a new row is inserted whose _data
 * column holds the file's path. A failure at either step logs the exception and returns false.
 */
package com.bs.musicplayer.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

/** Replaces an album's cover in MediaStore with a picture chosen by the user. */
public final class AlbumArtUtils {

    /**
     * Saves the bitmap as a JPEG in the app's storage and points MediaStore's albumart row for the
     * album at that file. Returns false for a null bitmap or when either step fails.
     */
    public static boolean saveAlbumArt(Activity activity, Bitmap bitmap, long albumId) {
        if (bitmap == null)
            return false;

        // App-specific external storage is preferred. getExternalFilesDir returns null when it is
        // unavailable, and the internal files directory is then used.
        File dir = activity.getExternalFilesDir("albumart");
        if (dir == null)
            dir = new File(activity.getFilesDir(), "albumart");
        // mkdirs also creates missing parent folders. A false result matters only when the folder
        // still does not exist.
        if (!dir.exists() && !dir.mkdirs())
            return false;
        // The timestamp gives each save its own name, for example 42_ followed by the current
        // millis and .jpg for album 42, so a new cover never overwrites an earlier file.
        File file = new File(dir, albumId + "_" + System.currentTimeMillis() + ".jpg");

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting. When compress returns false, the finally
            // block still closes the stream.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out))
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
        ContentResolver resolver = activity.getContentResolver();
        try {
            // Deleting first removes any existing row for the album, so the insert does not sit
            // beside an older one.
            resolver.delete(artworkUri, "album_id=?", new String[]{String.valueOf(albumId)});
            ContentValues values = new ContentValues();
            values.put("album_id", albumId);
            values.put("_data", file.getAbsolutePath());
            // insert returns null when the provider rejects the row, and that counts as failure.
            return resolver.insert(artworkUri, values) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
