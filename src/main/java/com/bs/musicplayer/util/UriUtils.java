/*
 * Converts between files and content Uris. getUriForFile hands a file to the support library's
 * FileProvider under the app's authority. getPathFromUri walks a Uri back to a filesystem path: it
 * first answers the cases the Uri settles alone (file scheme, external storage documents), then
 * rewrites media document ids into a MediaStore row Uri, and last queries the content resolver for
 * the DATA column.
 */
package com.bs.musicplayer.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

/** Turns files into shareable content Uris and content Uris back into file paths. */
public final class UriUtils {
    /** Must match the provider's authority in the manifest (paths in res/xml/file_paths.xml). */
    private static final String AUTHORITY = "com.musica.studio.music.player.mp3.provider";
    /** The system file picker's documents providers. */
    private static final String MEDIA_DOCUMENTS = "com.android.providers.media.documents";
    private static final String EXTERNAL_STORAGE_DOCUMENTS = "com.android.externalstorage.documents";

    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, AUTHORITY, file);
    }

    /**
     * A file:// Uri gives its path; a documents Uri of the system file picker gives the file of
     * its MediaStore row (media documents, "audio:N" / "image:N") or its path under the external
     * storage (external storage documents, "primary:relative/path"); a content Uri gives
     * MediaStore's DATA column, or null when the provider has no such column or row.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null)
            return null;
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        if (EXTERNAL_STORAGE_DOCUMENTS.equals(uri.getAuthority())) {
            // Limit 2 keeps any later colons inside the relative path. "primary:Music/a.mp3"
            // splits into ["primary", "Music/a.mp3"] and gives that path under the external
            // storage directory; ids of other volumes give null.
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            return "primary".equalsIgnoreCase(split[0]) && split.length == 2
                    ? new File(Environment.getExternalStorageDirectory(), split[1]).getPath() : null;
        }
        if (MEDIA_DOCUMENTS.equals(uri.getAuthority())) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            Uri table = "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    : "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : null;
            // For "audio:42" the Uri becomes the audio table's Uri with 42 appended. Other kinds
            // keep the documents Uri and go straight to the query.
            if (table != null)
                uri = ContentUris.withAppendedId(table, Long.parseLong(split[1]));
        }

        String path = null;
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // A negative index means the provider has no DATA column, so path stays null.
                if (index >= 0)
                    path = cursor.getString(index);
            }
        } catch (Exception e) {
            // A failing query is only printed, so the caller gets null rather than an exception.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return path;
    }
}
