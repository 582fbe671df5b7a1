/*
 * Defines the SQLite schema for one on-device database named song_db, which holds four tables with
 * the same song columns: recently played, favorite, playlist and ringtone entries.
 * SQLiteOpenHelper calls onCreate on the first open to build all four tables. It calls onUpgrade
 * when the stored version is lower than DATABASE_VERSION. onUpgrade drops every table and rebuilds
 * it through onCreate, so every stored row is lost. SongDatabaseManager builds its queries and
 * ContentValues from the table and column constants declared here.
 */
package com.bs.musicplayer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class SongDatabaseHelper extends SQLiteOpenHelper {
    /**
     * The manager passes these names as the table argument of every insert, delete, update and
     * query. Renaming one without raising DATABASE_VERSION leaves existing installs with the old
     * table, and calls against the new name then fail.
     */
    public static final String recentlyTable = "TABLE_RECENTLY";
    public static final String favoriteTable = "TABLE_FAVORITE";
    public static final String playlistTable = "TABLE_PLAYLIST";
    public static final String ringtoneTable = "TABLE_RINGTONE";

    /**
     * The values stored do not always match these column names. SongDatabaseManager.insertSong
     * writes song.id into ALBUM_ID, song.albumId into ARTIST_ID, and so on, each one column along.
     * Its readers undo the same shift, so both sides must change together.
     */
    static final String idColumn = "ID_DB";
    static final String titleColumn = "SONG_TITLE";
    static final String albumColumn = "SONG_ALBUM";
    static final String artistColumn = "SONG_ARTIST";
    static final String pathColumn = "SONG_PATH";
    static final String albumIdColumn = "ALBUM_ID";
    static final String artistIdColumn = "ARTIST_ID";
    static final String durationColumn = "DURATION";
    static final String createTimeColumn = "CREATE_TIME";
    static final String fileSizeColumn = "FILE_SIZE";
    static final String playlistNameColumn = "PLAYLIST_NAME";
    static final String timeAddToDbColumn = "TIME_ADD_TO_DB";

    /**
     * Raising the version makes the next open run onUpgrade, which wipes all four tables instead
     * of migrating them.
     */
    private static final String DATABASE_NAME = "song_db";
    private static final int DATABASE_VERSION = 1;

    SongDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this when the database file does not exist yet; onUpgrade calls it
     * again after dropping the tables, so existing installs get schema changes once the version is
     * raised.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {

        // Each table has an autoincrement integer key plus eleven data columns. FILE_SIZE is TEXT
        // while the other id, time and duration columns are INTEGER, so whatever insertSong puts
        // into FILE_SIZE is kept as text.
        String createTableRecently = "CREATE TABLE " + recentlyTable + " ("
                + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                + titleColumn + " TEXT,"
                + albumColumn + " TEXT,"
                + artistColumn + " TEXT,"
                + pathColumn + " TEXT,"
                + albumIdColumn + " INTEGER,"
                + artistIdColumn + " INTEGER,"
                + durationColumn + " INTEGER,"
                + createTimeColumn + " INTEGER,"
                + fileSizeColumn + " TEXT,"
                + playlistNameColumn + " TEXT,"
                + timeAddToDbColumn + " INTEGER);";

        String createTableFavorite = "CREATE TABLE " + favoriteTable + " ("
                + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                + titleColumn + " TEXT,"
                + albumColumn + " TEXT,"
                + artistColumn + " TEXT,"
                + pathColumn + " TEXT,"
                + albumIdColumn + " INTEGER,"
                + artistIdColumn + " INTEGER,"
                + durationColumn + " INTEGER,"
                + createTimeColumn + " INTEGER,"
                + fileSizeColumn + " TEXT,"
                + playlistNameColumn + " TEXT,"
                + timeAddToDbColumn + " INTEGER);";


        String createTablePlaylist = "CREATE TABLE " + playlistTable + " ("
                + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                + titleColumn + " TEXT,"
                + albumColumn + " TEXT,"
                + artistColumn + " TEXT,"
                + pathColumn + " TEXT,"
                + albumIdColumn + " INTEGER,"
                + artistIdColumn + " INTEGER,"
                + durationColumn + " INTEGER,"
                + createTimeColumn + " INTEGER,"
                + fileSizeColumn + " TEXT,"
                + playlistNameColumn + " TEXT,"
                + timeAddToDbColumn + " INTEGER);";

        String createTableRingtone = "CREATE TABLE " + ringtoneTable + " ("
                + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                + titleColumn + " TEXT,"
                + albumColumn + " TEXT,"
                + artistColumn + " TEXT,"
                + pathColumn + " TEXT,"
                + albumIdColumn + " INTEGER,"
                + artistIdColumn + " INTEGER,"
                + durationColumn + " INTEGER,"
                + createTimeColumn + " INTEGER,"
                + fileSizeColumn + " TEXT,"
                + playlistNameColumn + " TEXT,"
                + timeAddToDbColumn + " INTEGER);";


        // SQLiteOpenHelper runs onCreate inside a transaction, so if one of these statements
        // fails, the tables created before it are rolled back as well.
        db.execSQL(createTableRecently);
        db.execSQL(createTableFavorite);
        db.execSQL(createTablePlaylist);
        db.execSQL(createTableRingtone);
    }

    /**
     * The tables are dropped rather than migrated, so recents, favorites, playlists and ringtone
     * entries are all discarded on a version change.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        if (oldVersion == newVersion) return;

        // IF EXISTS keeps a drop from failing when a table is already missing, so the rebuild
        // below still runs for all four.
        String DROP_TABLE = "DROP TABLE ";
        String IF_EXISTS = "IF EXISTS ";
        db.execSQL(DROP_TABLE + IF_EXISTS + recentlyTable);
        db.execSQL(DROP_TABLE + IF_EXISTS + favoriteTable);
        db.execSQL(DROP_TABLE + IF_EXISTS + playlistTable);
        db.execSQL(DROP_TABLE + IF_EXISTS + ringtoneTable);
        // Rebuilds the empty tables on the same connection; without it the upgraded file would
        // have no tables and every manager query would fail.
        onCreate(db);
    }
}
