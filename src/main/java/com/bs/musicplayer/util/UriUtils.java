package com.bs.musicplayer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

/** Turns files into shareable content Uris and content Uris back into file paths. */
public final class UriUtils {
    /** Must match the provider's authority in the manifest (paths in res/xml/file_paths.xml). */
    private static final String AUTHORITY = "com.musica.studio.music.player.mp3.provider";

    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, AUTHORITY, file);
    }

    /**
     * A file:// Uri gives its path; a content Uri gives MediaStore's DATA column, or null when
     * the provider has no such column or row.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null)
            return null;
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();

        String path = null;
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0)
                    path = cursor.getString(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return path;
    }
}
