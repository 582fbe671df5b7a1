// Stands in for the device's MediaStore (the system media provider, authority "media") and its
// media scanner, which nothing supplies under Robolectric. Register it with
// Robolectric.setupContentProvider(MediaStoreProvider.class, "media"), then fill it with
// MediaStoreProvider.scan(folder) as a phone's scanner would. The rows live in an in-memory SQLite
// database whose tables and views carry MediaStore's column names, so callers' projections,
// selections and sort orders run on it as written. Any volume name (external, internal,
// external_primary) reaches the same library.
package com.bs.musicplayer.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {

    private static final int MEDIA = 1;
    private static final int MEDIA_ID = 2;
    private static final int MEDIA_ID_GENRES = 3;
    private static final int ALBUMS = 4;
    private static final int ALBUMS_ID = 5;
    private static final int ARTISTS = 6;
    private static final int ARTISTS_ID = 7;
    private static final int GENRES = 8;
    private static final int GENRES_ID = 9;
    private static final int GENRES_ID_MEMBERS = 10;
    private static final int ALBUMART = 11;
    private static final int ALBUMART_ID = 12;
    private static final int IMAGE_THUMBNAILS = 13;
    private static final int IMAGES = 14;
    private static final int IMAGES_ID = 15;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/audio/media", MEDIA);
        MATCHER.addURI("media", "*/audio/media/#", MEDIA_ID);
        MATCHER.addURI("media", "*/audio/media/#/genres", MEDIA_ID_GENRES);
        MATCHER.addURI("media", "*/audio/albums", ALBUMS);
        MATCHER.addURI("media", "*/audio/albums/#", ALBUMS_ID);
        MATCHER.addURI("media", "*/audio/artists", ARTISTS);
        MATCHER.addURI("media", "*/audio/artists/#", ARTISTS_ID);
        MATCHER.addURI("media", "*/audio/genres", GENRES);
        MATCHER.addURI("media", "*/audio/genres/#", GENRES_ID);
        MATCHER.addURI("media", "*/audio/genres/#/members", GENRES_ID_MEMBERS);
        MATCHER.addURI("media", "*/audio/albumart", ALBUMART);
        MATCHER.addURI("media", "*/audio/albumart/#", ALBUMART_ID);
        MATCHER.addURI("media", "*/images/thumbnails", IMAGE_THUMBNAILS);
        MATCHER.addURI("media", "*/images/media", IMAGES);
        MATCHER.addURI("media", "*/images/media/#", IMAGES_ID);
    }

    private static final String[] SCHEMA = {
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                    + " _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, title_key TEXT,"
                    + " date_added INTEGER, date_modified INTEGER, duration INTEGER,"
                    + " artist_id INTEGER, artist TEXT, artist_key TEXT, album_id INTEGER, album TEXT,"
                    + " album_key TEXT, genre_id INTEGER, genre TEXT, track INTEGER, year INTEGER,"
                    + " bookmark INTEGER, is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0,"
                    + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                    + " is_podcast INTEGER DEFAULT 0, is_pending INTEGER DEFAULT 0)",
            "CREATE TABLE album_names (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)",
            "CREATE TABLE artist_names (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)",
            "CREATE TABLE genre_names (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)",
            "CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)",
            "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                    + " _display_name TEXT, mime_type TEXT)",
            "CREATE VIEW albums AS SELECT album_id AS _id, album_id, MIN(album) AS album,"
                    + " MIN(album_key) AS album_key, MIN(artist) AS artist, MIN(artist_id) AS artist_id,"
                    + " MIN(artist_key) AS artist_key, COUNT(*) AS numsongs, MIN(year) AS minyear,"
                    + " MAX(year) AS maxyear, (SELECT _data FROM album_art"
                    + " WHERE album_art.album_id = audio.album_id) AS album_art"
                    + " FROM audio WHERE is_music=1 GROUP BY album_id",
            "CREATE VIEW artists AS SELECT artist_id AS _id, MIN(artist) AS artist,"
                    + " MIN(artist_key) AS artist_key, COUNT(DISTINCT album_id) AS number_of_albums,"
                    + " COUNT(*) AS number_of_tracks FROM audio WHERE is_music=1 GROUP BY artist_id",
            "CREATE VIEW genres AS SELECT genre_id AS _id, MIN(genre) AS name FROM audio"
                    + " WHERE is_music=1 AND genre_id IS NOT NULL GROUP BY genre_id",
            "CREATE VIEW genre_members AS SELECT audio.*, _id AS audio_id FROM audio",
    };

    /** The provider created last; scan() fills this one. */
    private static MediaStoreProvider current;

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // No name: the database lives in memory for as long as this provider does.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        current = this;
        return true;
    }

    /**
     * Unlike the platform MediaStore, which by default leaves rows with is_pending=1 out of query
     * results, this query returns every row matching the selection, pending ones included.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        int match = MATCHER.match(uri);
        switch (match) {
            case MEDIA:
            case MEDIA_ID:
                builder.setTables("audio");
                break;
            case MEDIA_ID_GENRES:
                builder.setTables("genres");
                builder.appendWhere("_id IN (SELECT genre_id FROM audio WHERE _id="
                        + Long.parseLong(uri.getPathSegments().get(3)) + ")");
                break;
            case ALBUMS:
            case ALBUMS_ID:
                builder.setTables("albums");
                break;
            case ARTISTS:
            case ARTISTS_ID:
                builder.setTables("artists");
                break;
            case GENRES:
            case GENRES_ID:
                builder.setTables("genres");
                break;
            case GENRES_ID_MEMBERS:
                builder.setTables("genre_members");
                builder.appendWhere("genre_id=" + Long.parseLong(uri.getPathSegments().get(3)));
                break;
            case IMAGE_THUMBNAILS:
                // Glide looks for a thumbnail here first for any content://media picture (album
                // art too), then reads the picture itself; this library holds no thumbnails.
                return new MatrixCursor(projection != null ? projection : new String[]{"_id", "_data"});
            case ALBUMART:
            case ALBUMART_ID:
                builder.setTables("album_art");
                if (match == ALBUMART_ID) {
                    builder.appendWhere("album_id=" + ContentUris.parseId(uri));
                }
                break;
            case IMAGES:
            case IMAGES_ID:
                builder.setTables("images");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (match == MEDIA_ID || match == ALBUMS_ID || match == ARTISTS_ID || match == GENRES_ID
                || match == IMAGES_ID) {
            builder.appendWhere("_id=" + ContentUris.parseId(uri));
        }
        Cursor cursor = builder.query(helper.getReadableDatabase(), projection, selection,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case MEDIA:
            case GENRES_ID_MEMBERS:
                return "vnd.android.cursor.dir/audio";
            case MEDIA_ID:
                return stringFor("SELECT mime_type FROM audio WHERE _id=?", ContentUris.parseId(uri));
            case ALBUMS:
                return "vnd.android.cursor.dir/albums";
            case ALBUMS_ID:
                return "vnd.android.cursor.item/album";
            case ARTISTS:
                return "vnd.android.cursor.dir/artists";
            case ARTISTS_ID:
                return "vnd.android.cursor.item/artist";
            case GENRES:
            case MEDIA_ID_GENRES:
                return "vnd.android.cursor.dir/genre";
            case GENRES_ID:
                return "vnd.android.cursor.item/genre";
            case ALBUMART_ID:
                return "image/jpeg";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Uri result;
        switch (MATCHER.match(uri)) {
            case MEDIA:
                values = new ContentValues(values);
                fillDerived(db, values, true);
                String path = values.getAsString(MediaStore.Audio.Media.DATA);
                if (path != null) {
                    File file = new File(path);
                    long now = (file.exists() ? file.lastModified() : System.currentTimeMillis()) / 1000;
                    putIfAbsent(values, MediaStore.Audio.Media.SIZE, file.length());
                    putIfAbsent(values, MediaStore.Audio.Media.DATE_ADDED, now);
                    putIfAbsent(values, MediaStore.Audio.Media.DATE_MODIFIED, now);
                    if (!values.containsKey(MediaStore.Audio.Media.MIME_TYPE) && mimeTypeOf(path) != null) {
                        values.put(MediaStore.Audio.Media.MIME_TYPE, mimeTypeOf(path));
                    }
                }
                long id = db.insertOrThrow("audio", null, values);
                result = ContentUris.withAppendedId(uri, id);
                break;
            case ALBUMART:
                db.insertWithOnConflict("album_art", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                result = ContentUris.withAppendedId(uri, values.getAsLong("album_id"));
                break;
            default:
                throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case MEDIA:
            case MEDIA_ID:
                values = new ContentValues(values);
                fillDerived(db, values, false);
                count = db.update("audio", values, whereFor(uri, "_id", selection), selectionArgs);
                break;
            case ALBUMART:
            case ALBUMART_ID:
                count = db.update("album_art", values, whereFor(uri, "album_id", selection), selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Cannot update " + uri);
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case MEDIA:
            case MEDIA_ID:
                count = db.delete("audio", whereFor(uri, "_id", selection), selectionArgs);
                break;
            case ALBUMART:
            case ALBUMART_ID:
                count = db.delete("album_art", whereFor(uri, "album_id", selection), selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Cannot delete from " + uri);
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /** Opens an album's art file (albumart/{album id}) or a song's file (media/{id}). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path;
        switch (MATCHER.match(uri)) {
            case ALBUMART_ID:
                path = stringFor("SELECT _data FROM album_art WHERE album_id=?", ContentUris.parseId(uri));
                break;
            case MEDIA_ID:
                path = stringFor("SELECT _data FROM audio WHERE _id=?", ContentUris.parseId(uri));
                break;
            default:
                throw new FileNotFoundException("No files supported for " + uri);
        }
        if (path == null) {
            throw new FileNotFoundException("No entry for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Walks a folder as the phone's media scanner does (skipping hidden entries and folders that
     * hold a .nomedia file) and adds or refreshes a row for every audio file in it, and an images
     * row for every picture. Fills the provider registered last. Returns the number of audio
     * files scanned.
     */
    public static int scan(File dir) {
        int count = 0;
        File[] files = dir.listFiles();
        if (files == null || new File(dir, ".nomedia").exists()) {
            return 0;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                count += scan(file);
            } else if (mimeTypeOf(file.getName()) != null) {
                scanFile(file);
                count++;
            } else if (imageTypeOf(file.getName()) != null) {
                scanImage(file);
            }
        }
        return count;
    }

    /**
     * Adds one audio file (or refreshes its row, keeping its id): title, artist, album, genre,
     * duration and artwork from its tags; untagged title = file name, artist = "<unknown>",
     * album = folder name. The first artwork of an album is written to an album-art file.
     * Returns the song's content URI.
     */
    public static Uri scanFile(File file) {
        MediaStoreProvider provider = current;
        if (provider == null) {
            throw new IllegalStateException("MediaStoreProvider is not registered");
        }
        String title = null;
        String artist = null;
        String album = null;
        String genre = null;
        long duration = 0;
        Artwork artwork = null;
        try {
            AudioFile audioFile = AudioFileIO.read(file);
            duration = Math.round(audioFile.getAudioHeader().getPreciseTrackLength() * 1000);
            Tag tag = audioFile.getTag();
            if (tag != null) {
                title = tag.getFirst(FieldKey.TITLE);
                artist = tag.getFirst(FieldKey.ARTIST);
                album = tag.getFirst(FieldKey.ALBUM);
                genre = tag.getFirst(FieldKey.GENRE);
                artwork = tag.getFirstArtwork();
            }
        } catch (Exception e) {
            // Unreadable tags: the file is still listed, as on a phone.
        }
        String name = file.getName();
        String folder = file.getParentFile().getName().toLowerCase(Locale.ROOT);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.TITLE, isEmpty(title) ? name.replaceFirst("\\.[^.]*$", "") : title);
        values.put(MediaStore.Audio.Media.ARTIST, isEmpty(artist) ? MediaStore.UNKNOWN_STRING : artist);
        values.put(MediaStore.Audio.Media.ALBUM, isEmpty(album) ? file.getParentFile().getName() : album);
        if (!isEmpty(genre)) {
            values.put(MediaStore.Audio.Media.GENRE, genre);
        }
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        values.put(MediaStore.Audio.Media.DATE_ADDED, file.lastModified() / 1000);
        values.put(MediaStore.Audio.Media.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.Audio.Media.MIME_TYPE, mimeTypeOf(name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, folder.equals("ringtones") ? 1 : 0);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, folder.equals("notifications") ? 1 : 0);
        values.put(MediaStore.Audio.Media.IS_ALARM, folder.equals("alarms") ? 1 : 0);
        values.put(MediaStore.Audio.Media.IS_PODCAST, folder.equals("podcasts") ? 1 : 0);
        values.put(MediaStore.Audio.Media.IS_MUSIC, folder.matches("ringtones|notifications|alarms|podcasts") ? 0 : 1);

        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String existing = provider.stringFor("SELECT _id FROM audio WHERE _data=?", file.getAbsolutePath());
        Uri uri;
        if (existing != null) {
            uri = ContentUris.withAppendedId(media, Long.parseLong(existing));
            provider.update(uri, values, null, null);
        } else {
            uri = provider.insert(media, values);
        }

        String albumId = provider.stringFor("SELECT album_id FROM audio WHERE _id=?", ContentUris.parseId(uri));
        if (artwork != null && artwork.getBinaryData() != null
                && provider.stringFor("SELECT _data FROM album_art WHERE album_id=?", albumId) == null) {
            try {
                File dir = new File(provider.getContext().getCacheDir(), "albumthumbs");
                dir.mkdirs();
                String ext = "image/png".equals(artwork.getMimeType()) ? ".png" : ".jpg";
                File art = new File(dir, albumId + ext);
                FileOutputStream out = new FileOutputStream(art);
                out.write(artwork.getBinaryData());
                out.close();
                ContentValues artValues = new ContentValues();
                artValues.put("album_id", Long.parseLong(albumId));
                artValues.put("_data", art.getAbsolutePath());
                provider.insert(Uri.parse("content://media/external/audio/albumart"), artValues);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return uri;
    }

    /** Adds one picture file to the images table (a picture scanned before keeps its row). */
    private static void scanImage(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, imageTypeOf(file.getName()));
        current.helper.getWritableDatabase().insertWithOnConflict("images", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Fills what MediaStore derives itself: ids and sort keys from names, display name from path. */
    private static void fillDerived(SQLiteDatabase db, ContentValues values, boolean inserting) {
        String path = values.getAsString(MediaStore.Audio.Media.DATA);
        if (path != null && !values.containsKey(MediaStore.Audio.Media.DISPLAY_NAME)) {
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, new File(path).getName());
        }
        if (path != null && inserting && !values.containsKey(MediaStore.Audio.Media.TITLE)) {
            values.put(MediaStore.Audio.Media.TITLE, new File(path).getName().replaceFirst("\\.[^.]*$", ""));
        }
        deriveId(db, values, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, "album_names");
        deriveId(db, values, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID, "artist_names");
        deriveId(db, values, MediaStore.Audio.Media.GENRE, MediaStore.Audio.Media.GENRE_ID, "genre_names");
        String title = values.getAsString(MediaStore.Audio.Media.TITLE);
        if (title != null) {
            values.put("title_key", title.toLowerCase(Locale.ROOT));
        }
    }

    private static void deriveId(SQLiteDatabase db, ContentValues values, String nameColumn,
                                 String idColumn, String table) {
        String name = values.getAsString(nameColumn);
        if (name == null || values.containsKey(idColumn)) {
            return;
        }
        if (!nameColumn.equals(MediaStore.Audio.Media.GENRE)) {
            values.put(nameColumn + "_key", name.toLowerCase(Locale.ROOT));
        }
        ContentValues row = new ContentValues();
        row.put("name", name);
        db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_IGNORE);
        values.put(idColumn, DatabaseUtils.longForQuery(db,
                "SELECT _id FROM " + table + " WHERE name=?", new String[]{name}));
    }

    private String stringFor(String sql, Object arg) {
        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(arg)});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static String whereFor(Uri uri, String idColumn, String selection) {
        int match = MATCHER.match(uri);
        if (match == MEDIA_ID || match == ALBUMART_ID) {
            return DatabaseUtils.concatenateWhere(idColumn + "=" + ContentUris.parseId(uri), selection);
        }
        return selection;
    }

    private static void putIfAbsent(ContentValues values, String key, long value) {
        if (!values.containsKey(key)) {
            values.put(key, value);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The picture MIME type for a file name, or null when it is not a picture. */
    private static String imageTypeOf(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "jpg":
            case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            default: return null;
        }
    }

    /** The audio MIME type for a file name, or null when it is not an audio file. */
    static String mimeTypeOf(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "m4a": return "audio/mp4";
            case "aac": return "audio/aac";
            case "ogg": return "audio/ogg";
            case "flac": return "audio/flac";
            case "wav": return "audio/x-wav";
            case "wma": return "audio/x-ms-wma";
            case "aiff": return "audio/x-aiff";
            case "amr": return "audio/amr";
            default: return null;
        }
    }
}
