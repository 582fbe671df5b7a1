/*
 * Reads the device's audio library through the MediaStore content provider and the file system,
 * and builds Song, Album, Artist, Genres and Folder objects from it. It also keeps named playlists
 * as a JSON list in AppPrefs, with each playlist's songs fetched from SongDatabaseManager, and
 * edits the saved play queue. The album, artist and genre loaders each call fillSongs with a query
 * type code and drop groups whose song list comes back empty. The three song builders
 * (getAllSongs, fillSongs, getSongFromPath) keep a song only if its file exists, has nonzero
 * length and has a positive duration, and they replace empty tags with placeholder text. The queue
 * methods change PlayerPrefs state (playing list, current song, position, shuffle flag), then send
 * actions to SongService and messages to the static MainActivity handler.
 */
package com.bs.musicplayer.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.bs.musicplayer.bean.Album;
import com.bs.musicplayer.bean.Artist;
import com.bs.musicplayer.bean.Folder;
import com.bs.musicplayer.bean.Genres;
import com.bs.musicplayer.bean.Playlist;
import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.database.SongDatabaseManager;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.service.SongService;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.musica.studio.music.player.mp3.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Has no fields of its own; every method works through the Context it is given and the preference,
 * database and provider state reached from it.
 */
public final class MediaLibrary {

    private static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Returns the suffix from the last dot, inclusive: "track.mp3" gives ".mp3". A path with no
     * dot makes lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException.
     */
    private static String getFileExtension(String path) {
        return path.substring(path.lastIndexOf("."));
    }

    /**
     * Returns the _ID of the audio row whose DATA column equals the path exactly. A result of 0
     * covers null context, null or empty path, no matching row and a failed query alike, so
     * callers cannot tell these cases apart.
     */
    public static long getSongIdByPath(Context context, String path){
        if (context == null || path == null || path.isEmpty()){
            return 0;
        }
        long id = 0;
        String[] mCursorCols = new String[] { MediaStore.Audio.Media._ID  };
        try {
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    mCursorCols,
                    MediaStore.Audio.Media.DATA + "=?",
                    new String[]{path}, null);
            // Only the first matching row is read if several rows share the same path.
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            }
            // The cursor is closed whether or not a row was found, because the close sits outside
            // the moveToFirst test.
            if (cursor != null) {
                cursor.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return id;
    }


    /**
     * Returns the duration tag in milliseconds, or -1 when the source cannot be opened or the tag
     * is missing or not numeric. Integer.valueOf(null) throws NumberFormatException, which the
     * catch handles.
     */
    private static int getDurationFromPath(String path) throws IOException {
        int duration;
        MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
        try {
            mediaRetriever.setDataSource(path);
            duration = Integer.valueOf(mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
            mediaRetriever.release();
            duration = -1;
        } finally {
            mediaRetriever.release();
        }

        return duration;
    }


    /**
     * Cuts the name at its last dot, so "a.b.mp3" becomes "a.b". With no dot, pos is -1, substring
     * throws, and the catch returns the input unchanged: "track" stays "track".
     */
    private static String stripExtension(String src) {
        String result = null;
        // Get position of last '.'.
        int pos = src.lastIndexOf(".");
        try {
            result = src.substring(0, pos);
        } catch (Exception e) {
            e.printStackTrace();
            result = src;
        }
        return result;
    }

    /**
     * Uses binary steps of 1024 and picks KB, MB or GB; GB is the largest unit, so larger sizes
     * stay in GB. Example: 5,000,000 bytes / 1024 = 4882 (integer division), which is above 1024,
     * so 4882 / 1024 = 4.77 and the result is "4.8 MB".
     */
    public static String formatFileSize(long size) {
        // The pattern shows at most one decimal and drops a trailing zero, so 1.0 prints as "1".
        DecimalFormat format = new DecimalFormat("###.#");
        String unit = " KB";
        float value;
        // Sizes of 1024 bytes or fewer skip conversion and print as "0 KB".
        if (size > 1024) {
            // size / 1024 is long division before the result widens to float, so the KB figure is
            // a whole number: 1536 bytes gives 1, printed "1 KB".
            value = size / 1024;
            if (value > 1024) {
                value /= 1024;
                // A further division happens only while the value still exceeds 1024; the unit is
                // set to match the number of divisions made.
                if (value > 1024) {
                    value /= 1024;
                    unit = " GB";
                } else {
                    unit = " MB";
                }
            }
        } else {
            value = 0;
        }
        return format.format(value) + unit;
    }

    public static Uri getAlbumArtUri(long albumId){
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    /**
     * Prefers the picture embedded in the file's tags. Only when there is none does it call
     * getFrameAtTime(), which may itself return null. Returns null when the data source cannot be
     * set on the path.
     */
    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD_MR1)
    public static Bitmap getEmbeddedArtwork(String path) {
        MediaMetadataRetriever mediaMetadataRetriever;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(path);
        }catch (IllegalArgumentException e){
            e.printStackTrace();
            return null;
        }catch (RuntimeException e){
            e.printStackTrace();
            return null;
        }
        byte[] data = mediaMetadataRetriever.getEmbeddedPicture();
        // The frame is fetched before release, because the retriever cannot be queried after it is
        // released.
        Bitmap frame = data != null ? null : mediaMetadataRetriever.getFrameAtTime();
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Decoding happens after release, since it needs only the byte array already fetched.
        if (data != null) {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } else {
            return frame;
        }
    }

    /**
     * Opens the album-art URI as a read-only file descriptor and decodes a bitmap from it. Returns
     * null for a null context, for art the provider cannot open (openFileDescriptor throws), or
     * for any Error, such as running out of memory while decoding.
     */
    public static Bitmap getAlbumArt(Context context, long albumId) {
        if (context == null){
            return null;
        }
        ParcelFileDescriptor pfdin;
        Bitmap bitmapOut = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
            ContentResolver res = context.getContentResolver();
            pfdin = res.openFileDescriptor(albumArtUri, "r");
            if (pfdin != null) {
                FileDescriptor fdin = pfdin.getFileDescriptor();
                bitmapOut = BitmapFactory.decodeFileDescriptor(fdin, null, options);
                // The descriptor is closed only after decodeFileDescriptor has finished reading
                // from it.
                pfdin.close();
                return bitmapOut;
            } else {
                return null;
            }
        } catch (Error| Exception e) {
            return null;
        }
    }

    /**
     * Points the MediaStore rows whose DATA equals the old path at the new path and title. Only
     * the provider rows change here; this method renames no file on disk. Failures are printed and
     * otherwise ignored.
     */
    private static void renameSong(Context context, Song oldSong, Song newSong){
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();

            values.put(MediaStore.Audio.Media.DATA, newSong.path);
            values.put(MediaStore.Audio.Media.TITLE, newSong.title);
            String where = MediaStore.Audio.Media.DATA + " =? ";
            String[] selectionArgs = {oldSong.path};
            contentResolver.update(uri, values, where, selectionArgs);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Queries every external audio row newest first, corrects short durations from the file
     * itself, filters and fills in tags, then sorts with the order saved in AppPrefs. Returns an
     * empty list for a null context or a failed query.
     */
    public static List<Song> getAllSongs(Context context) {
        List<Song> songs = new ArrayList<>();
        if (context == null) return songs;
        String[] mCursorCols = new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATE_ADDED};
        try {
            // One retriever serves every row and is released after the loop.
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            String order = MediaStore.Audio.Media.DATE_ADDED + " DESC";
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCursorCols, null, null, order);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    long album_id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    long artist_id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    // Durations under 1000 ms reported by the provider are re-read from the file's
                    // tag. If that read fails, the provider value stays and the duration > 0 check
                    // below decides whether to keep the song.
                    if (duration < 1000) {
                        try {
                            metadataRetriever.setDataSource(data);
                            // A missing tag makes Long.valueOf(null) throw NumberFormatException,
                            // a RuntimeException caught below.
                            duration = Long.valueOf(metadataRetriever.extractMetadata(
                                    MediaMetadataRetriever.METADATA_KEY_DURATION));
                        }catch (RuntimeException e){
                            e.printStackTrace();
                        }
                    }
                    long date_added = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));

                    // Rows whose file no longer exists are skipped before any placeholder text is
                    // applied.
                    if (!TextUtils.isEmpty(data) && (new File(data)).exists()) {
                        if (TextUtils.isEmpty(title)) {
                            title = "Song Unknown";
                        }
                        if (TextUtils.isEmpty(artist)) {
                            artist = "Unknown";
                        }
                        if (TextUtils.isEmpty(album)) {
                            album = "Unknown";
                        }
                        File file = new File(data);
                        String size = formatFileSize(file.length());

                        // Drops zero-length files and non-positive durations. Example: the
                        // provider reports 0 and the tag is unreadable, so duration stays 0 and
                        // the row is dropped.
                        if (duration > 0 && file.length() > 0){
                            Song song = new Song(title, album, artist, data, album_id, artist_id, duration, date_added, size, "", -1);
                            songs.add(song);
                        }
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
            metadataRetriever.release();
            // Song.sortField and Song.sortOrder are static fields shared by every Song comparison,
            // so they are set before the sort. Collections.sort is stable, so songs that compare
            // equal keep the newest-first query order.
            Song.sortField = AppPrefs.getSortSongBy(context);
            Song.sortOrder = AppPrefs.getSortSongOrder(context);
            Collections.sort(songs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return songs;
    }

    /**
     * Issues one fillSongs query per album row, with type 20 selecting by ALBUM_ID, and keeps only
     * albums that end up with at least one playable song.
     */
    public static List<Album> getAllAlbums(Context context) {
        List<Album> albums = new ArrayList<>();
        if (context == null) return albums;
        
        String[] mCursorCols = new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST};
        try {
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, mCursorCols, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
                    String albumTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
                    String albumArtist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));

                    if (TextUtils.isEmpty(albumTitle)){
                        albumTitle = "Unknown";
                    }

                    if (TextUtils.isEmpty(albumArtist)){
                        albumArtist = "Unknown";
                    }

                    List<Song> songs = new ArrayList<>();
                    // Code 20 makes fillSongs select media rows by ALBUM_ID.
                    fillSongs(context, albumId, songs, 20);

                    Album album = new Album(albumId, albumTitle, albumArtist, songs);
                    if (songs.size() > 0){
                        albums.add(album);
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return albums;
    }

    /**
     * Mirrors getAllAlbums with code 21, which selects by ARTIST_ID. numberOfAlbums comes from the
     * provider's count and is not derived from the songs found.
     */
    public static List<Artist> getAllArtists(Context context) {
        List<Artist> artists = new ArrayList<>();
        if (context == null) return artists;
        String[] mCursorCols = new String[] { MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_ALBUMS};
        try {
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, mCursorCols, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long artistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Artists._ID));
                    String artistTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
                    if (TextUtils.isEmpty(artistTitle)){
                        artistTitle = "Unknown";
                    }
                    int numberOfAlbums = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS));

                    List<Song> songs = new ArrayList<>();
                    fillSongs(context, artistId, songs, 21);

                    Artist artist = new Artist(artistId, artistTitle, numberOfAlbums, songs);

                    // Artists whose songs all fail the file checks are left out, even when the
                    // provider lists them.
                    if (songs.size() > 0){
                        artists.add(artist);
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return artists;
    }

    /**
     * Mirrors getAllAlbums for genres with code 22, which reads genre membership through the
     * Genres.Members URI rather than a selection.
     */
    public static List<Genres> getAllGenres(Context context) {
        List<Genres> genres = new ArrayList<>();
        if (context == null) return genres;
        String[] mCursorCols = new String[] { MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME };
        try {
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, mCursorCols, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Logger.debug("afahff=="+MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.toString());
                    long genreId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Genres._ID));
                    String genreTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME));
                    if (TextUtils.isEmpty(genreTitle)) {
                        genreTitle = "Unknown";
                    }

                    List<Song> songs = new ArrayList<>();
                    fillSongs(context, genreId, songs, 22);

                    Genres genre = new Genres(genreId, genreTitle, songs);

                    if (songs.size() > 0){
                        genres.add(genre);
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return genres;
    }

    /**
     * Looks up a single album by id. Unlike getAllAlbums, it returns the album even when its song
     * list is empty. Returns null for a null context, no matching row, or a failed query.
     */
    public static Album getAlbumById(Context context, long albumId) {
        if (context == null) return null;
        String[] mCursorCols = new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST};
        // The id is a long, so the concatenated selection is always a plain number comparison.
        String selection = MediaStore.Audio.Albums._ID + "=" + albumId;
        Album album = null;
        try {
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    mCursorCols, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                long albumIdValue = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
                String albumTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
                String albumArtist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));

                if (TextUtils.isEmpty(albumTitle)){
                    albumTitle = "Unknown";
                }

                if (TextUtils.isEmpty(albumArtist)){
                    albumArtist = "Unknown";
                }

                ArrayList<Song> songs = new ArrayList<>();
                fillSongs(context, albumIdValue, songs, 20);

                album = new Album(albumIdValue, albumTitle, albumArtist, songs);
            }
            // Closing outside the moveToFirst test also covers the empty-result case.
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return album;
    }

    /**
     * Same shape as getAlbumById for artists with code 21. The artist is returned even with no
     * playable songs, and null when no row matches.
     */
    public static Artist getArtistById(Context context, long artistId) {
        if (context == null) return null;
        String[] mCursorCols = new String[] { MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_ALBUMS};

        String selection = MediaStore.Audio.Artists._ID + "=" + artistId;
        Artist artist = null;
        try {
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                    mCursorCols, selection, null, null)  ;
            if (cursor != null && cursor.moveToFirst()) {
                long artistIdValue = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Artists._ID));
                String artistTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
                if (TextUtils.isEmpty(artistTitle)){
                    artistTitle = "Unknown";
                }
                int numberOfAlbums = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS));

                ArrayList<Song> songs = new ArrayList<>();
                fillSongs(context, artistIdValue, songs, 21);

                artist = new Artist(artistIdValue, artistTitle, numberOfAlbums, songs);

                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return artist;
    }

    /**
     * Tries a direct query on the genre's _ID first. If that yields nothing (no row, or an
     * exception), it falls back to findGenreInList.
     */
    public static Genres getGenreById(Context context, long genreId) {
        if (context == null) return null;
        String[] mCursorCols = new String[] { MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME };
        String selection = MediaStore.Audio.Genres._ID + "=" + genreId;
        Genres genre = null;
        try {
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                    mCursorCols, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                Logger.debug("afahff=="+MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.toString());
                long genreIdValue = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Genres._ID));
                String genreTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME));
                if (TextUtils.isEmpty(genreTitle)) {
                    genreTitle = "Unknown";
                }

                ArrayList<Song> songs = new ArrayList<>();
                fillSongs(context, genreIdValue, songs, 22);

                genre = new Genres(genreIdValue, genreTitle, songs);

                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The fallback returns a genre only if it has at least one playable song, so an empty
        // genre that the direct query missed still comes back as null.
        if (genre == null){
            genre = findGenreInList(context, genreId);
        }

        return genre;
    }

    /**
     * Walks every genre row and returns the first whose id equals genreId and whose song list is
     * non-empty. fillSongs runs before the id comparison, so each genre visited costs one song
     * query. Returns null when no genre matches.
     */
    private static Genres findGenreInList(Context context, long genreId){
        String[] mCursorCols = new String[] { MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME };
        try {
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, mCursorCols, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long genreIdValue = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Genres._ID));
                    String genreTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME));
                    if (TextUtils.isEmpty(genreTitle)) {
                        genreTitle = "Unknown";
                    }

                    List<Song> songs = new ArrayList<>();
                    fillSongs(context, genreIdValue, songs, 22);

                    Genres genre = new Genres(genreIdValue, genreTitle, songs);

                    if (songs.size() > 0 && genreId == genreIdValue){
                        // The cursor is closed before the early return, because the close after
                        // the loop would not run on that path.
                        cursor.close();
                        return genre;
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // queryType: 20 = by album id, 21 = by artist id, 22 = by genre id
    private static void fillSongs(Context context, long id, List<Song> songs, int queryType) {
        // Appends to the caller's list instead of returning one, using the same existence, length
        // and duration filter as getAllSongs; an empty title becomes "Unknown" rather than "Song
        // Unknown". A queryType other than 20, 21 or 22 leaves the cursor null and adds nothing.
        // Songs keep the provider's order, since no sort is applied here.
        if (context == null) return;
        String[] mCursorCols = new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATE_ADDED};

        try {
            // A single retriever is reused for every row that needs its duration re-read, and
            // released after the loop.
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            Cursor cursor = null;
            switch (queryType) {
                case 20:
                    cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCursorCols,
                            MediaStore.Audio.Media.ALBUM_ID + "=" + id,null, null);
                    break;
                case 21:
                    cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCursorCols,
                            MediaStore.Audio.Media.ARTIST_ID + "=" + id,null, null);
                    break;
                case 22:
                    // Genre membership is queried from the members URI of that genre id, so no
                    // selection string is needed; the same Media column names are then read from
                    // its rows.
                    cursor = context.getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", id),
                            mCursorCols, null, null, null);
                    break;
            }

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    long album_id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    long artist_id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    // Durations under 1000 ms are re-read from the file; on failure the provider
                    // value is kept for the check below.
                    if (duration < 1000) {
                        try {
                            metadataRetriever.setDataSource(data);
                            duration = Long.valueOf(metadataRetriever.extractMetadata(
                                    MediaMetadataRetriever.METADATA_KEY_DURATION));
                        } catch (RuntimeException e){
                            e.printStackTrace();
                        }
                    }
                    long date_added = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));

                    if (!TextUtils.isEmpty(data) && (new File(data)).exists()) {
                        if (TextUtils.isEmpty(title)){
                            title = "Unknown";
                        }

                        if (TextUtils.isEmpty(artist)){
                            artist = "Unknown";
                        }

                        if (TextUtils.isEmpty(album)){
                            album = "Unknown";
                        }

                        File file = new File(data);
                        String size = formatFileSize(file.length());

                        // Only songs with a positive duration and a non-empty file are appended;
                        // rejected rows leave the caller's list untouched.
                        if (duration > 0 && file.length() > 0){
                            Song song = new Song(title, album, artist, data, album_id, artist_id, duration, date_added, size, "", -1);
                            songs.add(song);
                        }
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
            metadataRetriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists one directory without recursing, keeps regular files with one of nine audio
     * extensions, and parses each with getSongFromPath. folderPath must be non-null, since equals
     * is called on it. Returns null for a null context or an empty path. When listFiles returns
     * null (not a directory, or unreadable), the result is a Folder with no songs.
     */
    private static Folder scanFolder(Context context, String folderPath) {
        List<Song> songs = new ArrayList<>();
        if (context == null || folderPath.equals("")) return null;
        File songsFolder = new File(folderPath);
        File[] songFiles = songsFolder.listFiles();
        if (songFiles != null){
            for (File file : songFiles) {
                if (file != null && !file.isDirectory()) {
                    // Names are lower-cased with the default locale before the suffix test, so
                    // "TRACK.MP3" matches ".mp3".
                    if (file.getName().toLowerCase(Locale.getDefault()).endsWith(".mp3")
                            || file.getName().toLowerCase(Locale.getDefault()).endsWith(".m4a")
                            || file.getName().toLowerCase(Locale.getDefault()).endsWith(".ogg")
                            || file.getName().toLowerCase(Locale.getDefault()).endsWith(".wma")
                            || file.getName().toLowerCase(Locale.getDefault()).endsWith(".aac")
                            || file.getName().toLowerCase(Locale.getDefault()).endsWith(".wav")
                            || file.getName().toLowerCase(Locale.getDefault()).endsWith(".pcm")
                            || file.getName().toLowerCase(Locale.getDefault()).endsWith(".aiff")
                            || file.getName().toLowerCase(Locale.getDefault()).endsWith(".flac")) {
                        // Files with a matching extension that fail getSongFromPath's checks are
                        // skipped rather than added as nulls.
                        Song song = getSongFromPath(context, file.getAbsolutePath());
                        if (song != null) songs.add(song);
                    }
                }
            }
        }
        return new Folder(songsFolder.getName(), folderPath, songs);
    }

    /**
     * Starts a full recursive scan at the external storage root and returns only folders that
     * directly hold parsed songs.
     */
    private static List<Folder> getStorageFolders(Context context){
        String path = Environment.getExternalStorageDirectory().toString();
        File directory = new File(path);
        List<Folder> list = new ArrayList<>();
        scanFolders(context, directory, list);
        return list;
    }

    /**
     * Walks the tree depth first, appending to folders. A folder is added only when it directly
     * contains at least one parsed song, and it is added after its loop finishes. So in the list,
     * subfolders found during that loop come before their parent.
     */
    public static void scanFolders(Context context, File directory, List<Folder> folders) {
        String folderName = directory.getName();
        // The root's own name would be its last path element, "0" for /storage/emulated/0, so it
        // is given the full path as its display name.
        if (directory.getAbsolutePath().equals(Environment.getExternalStorageDirectory().toString()))
            folderName = "/storage/emulated/0";
        Folder folder = new Folder(folderName, directory.getAbsolutePath(), new ArrayList<Song>());
        File[] songFiles = directory.listFiles();
        boolean isListSongFolder = false;

        if (songFiles != null) {
            for (File songFile : songFiles) {
                // Skips entries whose names start with a dot, and any path containing the
                // Android/data directory under /storage/emulated/0, both for files and before
                // recursing into folders.
                if (songFile != null && !songFile.getName().startsWith(".") && !songFile.getAbsolutePath().contains("/storage/emulated/0/Android/data/")) {
                    if (songFile.isDirectory()) {
                        if (!songFile.getName().startsWith(".")) {
                            // Recursion has no depth limit; each subdirectory starts its own
                            // Folder and decides for itself whether it is added.
                            scanFolders(context, songFile, folders);
                        }
                    } else {
                        if (songFile.getName().toLowerCase(Locale.getDefault()).endsWith(".mp3")
                                || songFile.getName().toLowerCase(Locale.getDefault()).endsWith(".m4a")
                                || songFile.getName().toLowerCase(Locale.getDefault()).endsWith(".ogg")
                                || songFile.getName().toLowerCase(Locale.getDefault()).endsWith(".wma")
                                || songFile.getName().toLowerCase(Locale.getDefault()).endsWith(".aac")
                                || songFile.getName().toLowerCase(Locale.getDefault()).endsWith(".wav")
                                || songFile.getName().toLowerCase(Locale.getDefault()).endsWith(".pcm")
                                || songFile.getName().toLowerCase(Locale.getDefault()).endsWith(".aiff")
                                || songFile.getName().toLowerCase(Locale.getDefault()).endsWith(".flac")) {
                            Song song = getSongFromPath(context, songFile.getAbsolutePath());
                            if (song != null) {
                                folder.songs.add(song);
                                // The flag is set only when a song was actually parsed, so folders
                                // whose audio files all fail the checks are not listed.
                                isListSongFolder = true;
                            }
                        }
                    }
                }
            }
            if (isListSongFolder){
                folders.add(folder);
            }
        }
    }
    
    /**
     * Builds a Song from the file alone: the title is the file name without its extension, album,
     * artist and duration come from the tags, and the album id, artist id and date added are 0. If
     * the retriever fails, album and artist keep "Unknown" and duration stays 0, so the method
     * returns null.
     */
    public static Song getSongFromPath(Context context, String path) {
        if (context == null) return null;
        Song song = null;
        File songFile = new File(path);
        String album = "Unknown";
        String artist = "Unknown";
        long duration = 0;
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            metadataRetriever.setDataSource(path);
            album = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            artist = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            duration = Long.valueOf(metadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e){
            e.printStackTrace();
        }

        // For example, "track.mp3" yields the title "track", and "a.b.mp3" yields "a.b".
        String title = stripExtension(songFile.getName());

        if (!TextUtils.isEmpty(path) && (new File(path)).exists()) {
            if (TextUtils.isEmpty(title)) {
                title = "Song Unknown"; 
            }
            
            // extractMetadata can return null for a tag that is absent, so the defaults are
            // applied again here after a successful read.
            if (TextUtils.isEmpty(artist)) {
                artist = "Unknown";
            }
            
            if (TextUtils.isEmpty(album)) {
                album = "Unknown";
            }
            
            String size = formatFileSize(songFile.length());

            // A missing or zero duration, or an empty file, makes the method return null instead
            // of a Song.
            if (duration > 0 && songFile.length() > 0){
                song = new Song(title, album, artist, path, 0, 0, duration, 0, size, "", -1);
            }
        }

        // release is declared to throw IOException on this API, so the call is wrapped and the
        // exception discarded.
        try {
            metadataRetriever.release();
        } catch (IOException ignored) {
        }
        return song;
    }

    /**
     * Playlist names come from the JSON list in AppPrefs; songs for the matching name come from
     * SongDatabaseManager. Returns null for a null context, an empty name, nothing stored, or no
     * match. playlistName must be non-null.
     */
    public static Playlist getPlaylist(Context context, String playlistName){
        if (context == null || playlistName.equals("")) return null;
        Playlist playlist = null;
        List<Playlist> playlistList = new ArrayList<>();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String playlists = AppPrefs.getPlaylistList(context);
        if (TextUtils.isEmpty(playlists)){
            return null;
        }
        try {
            // If parsing throws, playlistList stays the empty list created above and the method
            // returns null through the size check.
            playlistList = gson.fromJson(playlists, new PlaylistListType().getType());
        } catch (Exception e){
            e.printStackTrace();
        }
        if (playlistList == null){
            return null;
        }
        if (playlistList.size() > 0){
            // The database is opened only when there are names to search, and closed once the loop
            // ends.
            SongDatabaseManager manager = new SongDatabaseManager(context);
            manager.open();
            for (int j=0; j<playlistList.size(); j++){
                // Names match exactly and case-sensitively; the first match wins.
                if (playlistName.equals(playlistList.get(j).name)){
                    List<Song> songs = manager.getPlaylistSongs(context, playlistName);
                    playlist = new Playlist(playlistName, songs);
                    break;
                }
            }
            manager.close();

        }

        return playlist;
    }

    /**
     * Returns one of three status strings: "PLAYLIST_CREATE_ERROR" for a null context,
     * "PLAYLIST_EXISTS" for an exact duplicate name, or "PLAYLIST_CREATE_SUCCESS" after saving.
     * The new entry starts with an empty song list.
     */
    public static String createPlaylist(Context context, String playlistName) {
        if (context == null) return "PLAYLIST_CREATE_ERROR";
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        List<Playlist> playlistList = new ArrayList<>();
        String playlists = AppPrefs.getPlaylistList(context);
        try {
            playlistList = gson.fromJson(playlists, new PlaylistListType().getType());
        } catch (Exception e){
            e.printStackTrace();
        }
        
        // Nothing stored yet, or a parse failure, leaves an empty or null list; both cases
        // continue with an empty list, so the first playlist can be created.
        if (playlistList == null){
            playlistList = new ArrayList<>();
        }
        if (playlistList.size() <= 0){
            playlistList.add(new Playlist(playlistName, new ArrayList<Song>()));
        } else {
            for (int i=0; i<playlistList.size(); i++){
                // The duplicate check is exact and case-sensitive, so "Rock" and "rock" can both
                // exist.
                if (playlistList.get(i).name.equals(playlistName)){
                    return "PLAYLIST_EXISTS";
                }
            }
            playlistList.add(new Playlist(playlistName, new ArrayList<Song>()));
        }
        // The whole list, including the new entry, is written back as a single JSON string that
        // replaces the previous value.
        AppPrefs.setPlaylistList(context, gson.toJson(playlistList));
        return "PLAYLIST_CREATE_SUCCESS";
    }

    /**
     * Returns the stored playlists in their JSON order, with each one's songs replaced by the rows
     * the database holds under its name. Returns an empty list for a null context, nothing stored,
     * or a failed parse.
     */
    public static List<Playlist> getAllPlaylists(Context context) {
        if (context == null) return new ArrayList<>();
        List<Playlist> playlistList = new ArrayList<>();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String playlists = AppPrefs.getPlaylistList(context);

        if (TextUtils.isEmpty(playlists)){
            return new ArrayList<>();
        }

        try {
            playlistList = gson.fromJson(playlists, new PlaylistListType().getType());
        } catch (Exception e){
            e.printStackTrace();
        }

        if (playlistList == null){
            return new ArrayList<>();
        }

        if (playlistList.size() > 0){
            SongDatabaseManager manager = new SongDatabaseManager(context);
            manager.open();
            for (int j=0; j<playlistList.size(); j++){
                List<Song> songs = manager.getPlaylistSongs(context, playlistList.get(j).name);
                // Whatever songs the JSON held are overwritten here, so the database is the source
                // of each playlist's songs.
                playlistList.get(j).songs = songs;
            }
            manager.close();

        }
        return playlistList;
    }

    /**
     * Removes the first playlist with this exact name from the JSON list, then deletes its rows
     * from TABLE_PLAYLIST. Returns false on a null context, a failed parse, an empty or null list,
     * or no match.
     */
    public static boolean deletePlaylist(Context context, String playlistName){
        if (context == null) return false;
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        List<Playlist> playlistList;
        String playlists = AppPrefs.getPlaylistList(context);

        try {
            playlistList = gson.fromJson(playlists, new PlaylistListType().getType());
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }

        if (playlistList == null || playlistList.size() <= 0){
            return false;
        }

        for (int j=0; j<playlistList.size(); j++){
            if (playlistName.equals(playlistList.get(j).name)){
                // The method returns straight after this removal, so the index shift from remove
                // never affects the loop.
                playlistList.remove(j);
                AppPrefs.setPlaylistList(context, gson.toJson(playlistList));

                SongDatabaseManager manager = new SongDatabaseManager(context);
                manager.open();
                manager.database.delete("TABLE_PLAYLIST", "PLAYLIST_NAME=?", new String[]{playlistName});
                manager.close();

                return true;
            }
        }

        return false;
    }

    /**
     * Renames every JSON entry matching the old name and keeps its stored songs. It also rewrites
     * PLAYLIST_NAME in TABLE_PLAYLIST, so database lookups by the new name find the same rows. The
     * loop has no break, so each match triggers one JSON save and one table update.
     */
    private static void renamePlaylist(Context context, String oldPlaylistName, String newPlaylistName){
        if (context == null) return;
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        List<Playlist> playlistList;
        String playlists = AppPrefs.getPlaylistList(context);

        try {
            playlistList = gson.fromJson(playlists, new PlaylistListType().getType());
        } catch (Exception e){
            e.printStackTrace();
            return;
        }

        if (playlistList == null || playlistList.size() <= 0){
            return;
        }

        for (int j=0; j<playlistList.size(); j++){
            if (oldPlaylistName.equals(playlistList.get(j).name)){
                playlistList.set(j, new Playlist(newPlaylistName, playlistList.get(j).songs));
                AppPrefs.setPlaylistList(context, gson.toJson(playlistList));

                SongDatabaseManager manager = new SongDatabaseManager(context);
                manager.open();
                ContentValues values = new ContentValues();
                values.put("PLAYLIST_NAME", newPlaylistName);
                manager.database.update("TABLE_PLAYLIST", values, "PLAYLIST_NAME=?", new String[]{oldPlaylistName});
                manager.close();
            }
        }
    }

    /**
     * Saves the list as the playing list, turns shuffle on and starts from a random song. An empty
     * list only shows a toast and changes nothing.
     */
    public static void shuffleAndPlay(Context context, List<Song> songs) {
        if (context == null || songs == null){
            return;
        }
        if (songs.size() <= 0) {
            Toast.makeText(context, "" + context.getString(R.string.list_is_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        PlayerPrefs.savePlayingList(context, songs);

        PlayerPrefs.saveShuffle(context, true);

        int min = 0;
        int max = songs.size() - 1;
        Random r = new Random();
        // nextInt(size) gives 0 to size-1: with five songs, any index from 0 to 4 can be picked.
        int position = r.nextInt((max - min) + 1);
        PlayerPrefs.saveCurrentSong(context, songs.get(position));
        PlayerPrefs.saveSongPosition(context, position);

        // All PlayerPrefs writes happen before these intents, so the new list, song and position
        // are already stored when the service handles them.
        context.startService(new Intent(context, SongService.class).setAction("ACTION_REFRESH_MEDIA_PLAYER"));
        context.startService(new Intent(context, SongService.class).setAction("ACTION_REFRESH_LIST_SHUFFLE"));

        PlayerPrefs.sendNowPlayAction(context);

        // The handler is a static field and may be null; the UI messages are skipped in that case.
        if (MainActivity.handler != null){
            MainActivity.handler.sendEmptyMessage(MainActivity.MSG_SHUFFLE_CHANGED);
            MainActivity.handler.sendEmptyMessage(MainActivity.MSG_SHOW_NOW_PLAYING);
        }
    }

    /**
     * Moves or inserts the song right after the current song. Playing the song that is already
     * current only shows a toast. If the queue is empty, the song becomes the only entry, becomes
     * current at position 0, and the player is refreshed.
     */
    private static void addSongToPlayNext(Context context, Song song){
        if (context == null || song == null){
            return;
        }
        Song currentSong = PlayerPrefs.getCurrentSong(context);
        if (currentSong != null && song.path.equals(currentSong.path)) {
            Toast.makeText(context, "" + context.getString(R.string.song_is_playing), Toast.LENGTH_SHORT).show();
            return;
        }
        // True when nothing was playing; only then is MSG_SONG_CHANGED sent at the end.
        boolean isCreatedSong = currentSong == null;
        List<Song> playingList = PlayerPrefs.getPlayingList(context);
        int position = PlayerPrefs.getSongPosition(context);
        boolean isShuffle = PlayerPrefs.isShuffleEnabled(context);

        if (playingList.size() > 0){
            for (int i=0; i<playingList.size(); i++){
                if (song.path.equals(playingList.get(i).path)){
                    playingList.remove(i);
                    // Keeps the saved position on the same song. Example: queue [A,B,C,D] at
                    // position 2 (C); removing A gives [B,C,D], and position becomes 1, still C.
                    if (i < position){
                        position--;
                        PlayerPrefs.saveSongPosition(context, position);
                    }
                    break;
                }
            }

            // Inserts after the entry matching the current path. Continuing the example, C is at
            // 1, so A goes to index 2: [B,C,A,D].
            for (int i=0; i<playingList.size(); i++){
                if (currentSong != null && currentSong.path.equals(playingList.get(i).path)){
                    playingList.add(i+1, song);
                    break;
                }
            }

            if (isShuffle){
                context.startService(new Intent(context, SongService.class).setAction("ACTION_REFRESH_LIST_SHUFFLE"));
            }
        } else {
            playingList.add(song);
            PlayerPrefs.saveCurrentSong(context, song);
            PlayerPrefs.saveSongPosition(context, 0);
            if (isShuffle){
                context.startService(new Intent(context, SongService.class).setAction("ACTION_REFRESH_LIST_SHUFFLE"));
            }
            context.startService(new Intent(context, SongService.class).setAction("ACTION_REFRESH_MEDIA_PLAYER"));

        }

        PlayerPrefs.savePlayingList(context, playingList);

        if (MainActivity.handler != null && isCreatedSong){
            MainActivity.handler.sendEmptyMessage(MainActivity.MSG_SONG_CHANGED);
        }
        Toast.makeText(context, "" + context.getString(R.string.add_song_to_playnext_sucsess), Toast.LENGTH_SHORT).show();
    }

    /**
     * Inserts the given songs right after the current song, first taking out any of them already
     * in the queue. The current song is removed from the caller's own list, so the argument is
     * modified.
     */
    public static void addListToPlayNext(Context context, List<Song> songs){
        if (context == null || songs == null){
            return;
        }
        if (songs.size() <= 0) {
            Toast.makeText(context, "" + context.getString(R.string.list_is_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        boolean isCreatedSong = false;
        Song currentSong = PlayerPrefs.getCurrentSong(context);
        if (currentSong != null){
            // A one-song list that is the current song is rejected with a toast.
            if (songs.size() == 1 && songs.get(0).path.equals(currentSong.path)){
                Toast.makeText(context, "" + context.getString(R.string.song_is_playing), Toast.LENGTH_SHORT).show();
                return;
            }
            // Only the first occurrence of the current song in the incoming list is removed.
            for (int i=0; i<songs.size(); i++){
                if (songs.get(i).path.equals(currentSong.path)){
                    songs.remove(i);
                    break;
                }
            }
        } else {
            isCreatedSong = true;
        }

        List<Song> songList = PlayerPrefs.getPlayingList(context);
        if (songList.size() > 0){
            for (int i=0; i<songs.size(); i++){
                // Removal stops once the queue is down to one entry or fewer.
                if (songList.size() <= 1){
                    break;
                }
                for (int j=0; j<songList.size(); j++){
                    // Removes queue entries matching an incoming song, except the current one, and
                    // moves the saved position back for each removal before it. Example: queue
                    // [X,A,Y] at position 2 (Y) and incoming [A]; A is removed at index 1 and
                    // position becomes 1.
                    if (songList.get(j).path.equals(songs.get(i).path) && (currentSong == null || !currentSong.path.equals(songList.get(j).path))){
                        songList.remove(j);
                        int position = PlayerPrefs.getSongPosition(context);
                        if (j < position){
                            position--;
                            PlayerPrefs.saveSongPosition(context, position);
                        }
                    }
                }
            }

            // With a non-empty queue but no current song, the new songs go to the front and the
            // first one starts playing.
            if (currentSong == null){
                songList.addAll(0, songs);
                PlayerPrefs.saveCurrentSong(context, songList.get(0));
                PlayerPrefs.saveSongPosition(context, 0);

                context.startService(new Intent(context, SongService.class).setAction("ACTION_REFRESH_MEDIA_PLAYER"));
                isCreatedSong = true;
            } else {
                if (songList.size() > 0){
                    for (int i=0; i<songList.size(); i++){
                        if (currentSong.path.equals(songList.get(i).path)){
                            // Inserted in their given order directly after the current song's
                            // first occurrence.
                            songList.addAll(i+1, songs);
                            break;
                        }
                    }
                }
            }
        } else {
            // An empty queue simply becomes the given list, starting at its first song.
            songList.addAll(songs);
            PlayerPrefs.saveCurrentSong(context, songList.get(0));
            PlayerPrefs.saveSongPosition(context, 0);
            context.startService(new Intent(context, SongService.class).setAction("ACTION_REFRESH_MEDIA_PLAYER"));
        }

        PlayerPrefs.savePlayingList(context, songList);

        // The shuffle refresh is sent only after the new list is saved.
        if (PlayerPrefs.isShuffleEnabled(context)){
            context.startService(new Intent(context, SongService.class).setAction("ACTION_REFRESH_LIST_SHUFFLE"));
        }

        if (MainActivity.handler != null && isCreatedSong){
            MainActivity.handler.sendEmptyMessage(MainActivity.MSG_SONG_CHANGED);
        }
        Toast.makeText(context, "" + context.getString(R.string.add_list_song_to_playnext_sucsess), Toast.LENGTH_SHORT).show();
    }

    /**
     * Appends the song to the end of the queue unless a song with the same path is already there.
     * With no current song or an empty queue, it appends and makes queue[0] current. Example: no
     * current song and queue [B]; adding A gives [B,A] with B current at position 0.
     */
    private static void addSongToQueue(Context context, Song song){
        if (context == null || song == null){
            return;
        }
        boolean isCreatedSong = false;
        Song currentSong = PlayerPrefs.getCurrentSong(context);
        List<Song> songs = PlayerPrefs.getPlayingList(context);
        if (currentSong != null && songs.size() > 0){
            for (Song queued : songs) {
                if (queued.path.equals(song.path)) {
                    Toast.makeText(context, "" + context.getString(R.string.song_was_in_queue), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            songs.add(song);
        } else {
            songs.add(song);
            PlayerPrefs.saveCurrentSong(context, songs.get(0));
            PlayerPrefs.saveSongPosition(context, 0);
            context.startService(new Intent(context, SongService.class).setAction("ACTION_REFRESH_MEDIA_PLAYER"));
            isCreatedSong = true;
        }
        PlayerPrefs.savePlayingList(context, songs);
        if (PlayerPrefs.isShuffleEnabled(context)){
            context.startService(new Intent(context, SongService.class).setAction("ACTION_REFRESH_LIST_SHUFFLE"));
        }
        // MSG_SONG_CHANGED is sent only when this call chose a new current song.
        if (MainActivity.handler != null && isCreatedSong){
            MainActivity.handler.sendEmptyMessage(MainActivity.MSG_SONG_CHANGED);
        }
        Toast.makeText(context, "" + context.getString(R.string.add_song_to_queue_sucsess), Toast.LENGTH_SHORT).show();
    }

    /**
     * Appends the given songs to the end of the queue. With no current song, or an empty queue,
     * the first queue entry becomes current and the player is refreshed; only the no-current-song
     * case also sends MSG_SONG_CHANGED. Otherwise songs already queued are removed from the
     * caller's list before appending, so the argument is modified.
     */
    public static void addListToQueue(Context context, List<Song> songs){
        if (context == null || songs == null){
            return;
        }
        if (songs.size() <= 0) {
            Toast.makeText(context, "" + context.getString(R.string.list_is_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        boolean isCreatedSong = false;
        Song currentSong = PlayerPrefs.getCurrentSong(context);
        List<Song> songFromLists = PlayerPrefs.getPlayingList(context);
        if (currentSong == null){
            songFromLists.addAll(songs);
            // queue[0] may be an entry that was already there rather than one of the new songs.
            PlayerPrefs.saveCurrentSong(context, songFromLists.get(0));
            PlayerPrefs.saveSongPosition(context, 0);
            context.startService(new Intent(context, SongService.class).setAction("ACTION_REFRESH_MEDIA_PLAYER"));
            isCreatedSong = true;
        } else if (songFromLists.size() <= 0){
            songFromLists.addAll(songs);
            PlayerPrefs.saveCurrentSong(context, songFromLists.get(0));
            PlayerPrefs.saveSongPosition(context, 0);
            context.startService(new Intent(context, SongService.class).setAction("ACTION_REFRESH_MEDIA_PLAYER"));
        } else {
            for (int i=0; i<songFromLists.size(); i++){
                for (int j=0; j<songs.size(); j++){
                    // Each queue entry removes at most one matching incoming song. Example: queue
                    // [A,B] and incoming [B,C]; B is dropped and the queue becomes [A,B,C].
                    if (songFromLists.get(i).path.equals(songs.get(j).path)){
                        songs.remove(j);
                        break;
                    }
                }
            }
            // If every incoming song was already queued, the queue is saved unchanged and the
            // success toast still shows.
            if (songs.size() > 0){
                songFromLists.addAll(songs);
            }
        }

        PlayerPrefs.savePlayingList(context, songFromLists);
        if (PlayerPrefs.isShuffleEnabled(context)){
            context.startService(new Intent(context, SongService.class).setAction("ACTION_REFRESH_LIST_SHUFFLE"));
        }
        if (MainActivity.handler != null && isCreatedSong){
            MainActivity.handler.sendEmptyMessage(MainActivity.MSG_SONG_CHANGED);
        }
        Toast.makeText(context, "" + context.getString(R.string.add_list_song_to_queue_sucsess), Toast.LENGTH_SHORT).show();
    }
}
