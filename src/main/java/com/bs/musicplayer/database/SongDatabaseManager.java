/*
 * Reads and writes the recently played, favorite, playlist and ringtone tables of song_db,
 * matching rows by a song's file path. open must run before any other method, because each one
 * uses the database field that open fills and close releases. Writers turn a Song into a row
 * through insertSong, usually after stamping song.size with the current time so it lands in
 * TIME_ADD_TO_DB. Readers rebuild Songs column by column and, while reading, delete rows whose
 * file is missing or empty or whose stored DURATION value is below 1000. Favorite changes and
 * playlist removals post a message to MainActivity's static handler.
 */
package com.bs.musicplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.Toast;

import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.musica.studio.music.player.mp3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class SongDatabaseManager {
    /**
     * This field is null until open runs, and every query and write dereferences it. Calling any
     * of them before open throws NullPointerException.
     */
    public SQLiteDatabase database;
    private SongDatabaseHelper helper;

    public SongDatabaseManager(Context context) {
        helper = new SongDatabaseHelper(context);
    }

    /**
     * getWritableDatabase creates the file and runs SongDatabaseHelper.onCreate on first use, or
     * onUpgrade after a version change.
     */
    public final void open() {
        database = helper.getWritableDatabase();
    }

    /**
     * Closes the connection but leaves the field set, so a later call needs open again before it
     * can use the database.
     */
    public final void close() {
        if (database != null) {
            database.close();
        }
    }

    public final void insertSong(Context context, String table, Song song) {
        if (context == null || song == null) return;

        ContentValues values = new ContentValues();

        // Title, album, artist and path go to their own columns. The rest shift by one column: id
        // to ALBUM_ID, albumId to ARTIST_ID, artistId to DURATION, duration to CREATE_TIME,
        // albumArt to FILE_SIZE, genre to PLAYLIST_NAME and size to TIME_ADD_TO_DB. The readers
        // reverse this mapping, so a row round-trips into the same Song fields.
        values.put(SongDatabaseHelper.titleColumn, song.title);
        values.put(SongDatabaseHelper.albumColumn, song.album);
        values.put(SongDatabaseHelper.artistColumn, song.artist);
        values.put(SongDatabaseHelper.pathColumn, song.path);
        values.put(SongDatabaseHelper.albumIdColumn, song.id);
        values.put(SongDatabaseHelper.artistIdColumn, song.albumId);
        values.put(SongDatabaseHelper.durationColumn, song.artistId);
        values.put(SongDatabaseHelper.createTimeColumn, song.duration);
        values.put(SongDatabaseHelper.fileSizeColumn, song.albumArt);
        values.put(SongDatabaseHelper.playlistNameColumn, song.genre);
        values.put(SongDatabaseHelper.timeAddToDbColumn, song.size);

        // insert returns -1 on error and that result is not checked. No duplicate test is made
        // here, so callers that want one row per path, such as addToRecently and
        // addSongToPlaylist, query first.
        database.insert(table, null, values);
    }


    /**
     * Matches on path only, so the song leaves every playlist, whatever the name, along with its
     * recent, favorite and ringtone rows.
     */
    public final void removeSong(Song song) {
        if (song == null) return;
        database.delete(SongDatabaseHelper.recentlyTable, SongDatabaseHelper.pathColumn + "=?", new String[]{song.path});
        database.delete(SongDatabaseHelper.favoriteTable, SongDatabaseHelper.pathColumn + "=?", new String[]{song.path});
        database.delete(SongDatabaseHelper.playlistTable, SongDatabaseHelper.pathColumn + "=?", new String[]{song.path});
        database.delete(SongDatabaseHelper.ringtoneTable, SongDatabaseHelper.pathColumn + "=?", new String[]{song.path});

    }

    /**
     * All rows with that path in the given table are deleted. In the playlist table this removes
     * the song from every playlist at once, not just the one being read.
     */
    private void deleteSongFromTable(String table, Song song) {
        if (song == null) return;
        database.delete(table, SongDatabaseHelper.pathColumn + "=?", new String[]{song.path});
    }

    private void deleteSongFiles(List<Song> songs, String table) {
        if (songs == null)
            return;

        if (songs.size() <= 0)
            return;

        for (int i = 0; i < songs.size(); i++) {
            // The file is deleted from storage before its row, and the boolean from File.delete is
            // not checked. The row is removed even when the file stays.
            File file = new File(songs.get(i).path);
            file.delete();

            deleteSongFromTable(table, songs.get(i));
        }
    }

    /**
     * @param song     old path
     * @param newSong new path
     */
    private void updateSongTitleAndPath(Song song, Song newSong) {
        // Every row whose path equals song.path, in all four tables, takes the title and path of
        // newSong. Other columns are kept.
        ContentValues newValues = new ContentValues();

        newValues.put(SongDatabaseHelper.titleColumn, newSong.title);
        newValues.put(SongDatabaseHelper.pathColumn, newSong.path);

        database.update(SongDatabaseHelper.recentlyTable, newValues, SongDatabaseHelper.pathColumn + "=?", new String[]{song.path});
        database.update(SongDatabaseHelper.favoriteTable, newValues, SongDatabaseHelper.pathColumn + "=?", new String[]{song.path});
        database.update(SongDatabaseHelper.playlistTable, newValues, SongDatabaseHelper.pathColumn + "=?", new String[]{song.path});
        database.update(SongDatabaseHelper.ringtoneTable, newValues, SongDatabaseHelper.pathColumn + "=?", new String[]{song.path});
    }

    private List<Song> loadRecentlySongs(Context context) {
        List<Song> mSongs = new ArrayList<>();

        try {
            // The stamps in TIME_ADD_TO_DB are sorted descending so the newest comes first. The
            // trimming below relies on this order to drop the oldest rows.
            Cursor cursor = database.rawQuery("SELECT * FROM " + SongDatabaseHelper.recentlyTable + " ORDER BY " + SongDatabaseHelper.timeAddToDbColumn + " DESC", null);

            // A null context returns the empty list before any row is read, so the later
            // getSharedPreferences call never runs on null.
            if (context == null || cursor == null) return mSongs;

            String title;
            // On an empty result moveToFirst finds no row and isAfterLast is already true, so the
            // loop body never runs and the list stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // get the value and retrieve the info
                title = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.titleColumn));
                String album = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.albumColumn));
                String artist = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.artistColumn));
                String path = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.pathColumn));
                // Each getLong reads the column one step along from its variable's name, undoing
                // insertSong's shift. So songId comes from ALBUM_ID and size from TIME_ADD_TO_DB.
                long songId = cursor.getLong(cursor.getColumnIndex(SongDatabaseHelper.albumIdColumn));
                long albumId = cursor.getLong(cursor.getColumnIndex(SongDatabaseHelper.artistIdColumn));
                long artistId = cursor.getLong(cursor.getColumnIndex(SongDatabaseHelper.durationColumn));
                long duration = cursor.getLong(cursor.getColumnIndex(SongDatabaseHelper.createTimeColumn));
                String albumArt = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.fileSizeColumn));
                String genre = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.playlistNameColumn));
                long size = cursor.getLong(cursor.getColumnIndex(SongDatabaseHelper.timeAddToDbColumn));

                Song song = new Song(title, album, artist, path, songId, albumId, artistId, duration, albumArt, genre, size);

                // keep the song only if its file exists, is not empty and the stored duration is at least 1000
                File file = new File(path);
                // artistId here holds the DURATION column. A row with 999 there is deleted, a row
                // with 1000 is kept, and a missing or zero-length file is deleted too.
                if (file.exists() && file.length() > 0 && artistId >= 1000)
                    mSongs.add(song);
                else
                    deleteSongFromTable(SongDatabaseHelper.recentlyTable, song);

                cursor.moveToNext();
            }

            // Reached only when no exception occurs. An exception inside the loop is printed, and
            // the songs gathered so far are still trimmed and returned below.
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With 25 valid rows and the default limit of 20, indices 0 to 19 are returned. Rows 20 to
        // 24, the oldest by stamp, are deleted from the table.
        if (mSongs.size() > 0) {
            // keep only the configured number of recent songs, drop the rest from the table
            List<Song> result = new ArrayList<>();

            // A stored value of 0 or below makes every index fail the check, so an empty list is
            // returned and every remaining recent row is deleted.
            SharedPreferences mPreferences = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
            int number = mPreferences.getInt("PREF_NUM_SONG_OF_RECENTLY", 20);
            for (int i = 0; i < mSongs.size(); i++) {
                if (i < number)
                    result.add(mSongs.get(i));
                else
                    deleteSongFromTable(SongDatabaseHelper.recentlyTable, mSongs.get(i));
            }

            return result;
        }

        return mSongs;
    }


    /**
     * No ORDER BY is given, so favorites come back in whatever order SQLite returns. Invalid rows
     * are pruned while reading, and after an exception the songs read before it are returned.
     */
    public final List<Song> getFavoriteSongs(Context context) {
        List<Song> mSongs = new ArrayList<>();

        try {
            Cursor cursor = database.rawQuery("SELECT * FROM " + SongDatabaseHelper.favoriteTable, null);

            if (context == null || cursor == null) return mSongs;

            String title;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // get the value and retrieve the info
                title = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.titleColumn));
                String album = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.albumColumn));
                String artist = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.artistColumn));
                String path = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.pathColumn));
                long songId = cursor.getLong(cursor.getColumnIndex(SongDatabaseHelper.albumIdColumn));
                long albumId = cursor.getLong(cursor.getColumnIndex(SongDatabaseHelper.artistIdColumn));
                long artistId = cursor.getLong(cursor.getColumnIndex(SongDatabaseHelper.durationColumn));
                long duration = cursor.getLong(cursor.getColumnIndex(SongDatabaseHelper.createTimeColumn));
                String albumArt = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.fileSizeColumn));
                String genre = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.playlistNameColumn));
                long size = cursor.getLong(cursor.getColumnIndex(SongDatabaseHelper.timeAddToDbColumn));

                Song song = new Song(title, album, artist, path, songId, albumId, artistId, duration, albumArt, genre, size);

                // keep the song only if its file exists, is not empty and the stored duration is at least 1000
                File file = new File(path);
                if (file.exists() && file.length() > 0 && artistId >= 1000)
                    mSongs.add(song);
                else
                    deleteSongFromTable(SongDatabaseHelper.favoriteTable, song);

                cursor.moveToNext();
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mSongs;
    }

    /**
     * Reads and prunes the ringtone table the same way as getFavoriteSongs. The result is neither
     * sorted nor limited in size.
     */
    public final List<Song> getRingtoneSongs(Context context) {
        List<Song> mSongs = new ArrayList<>();

        try {
            Cursor cursor = database.rawQuery("SELECT * FROM " + SongDatabaseHelper.ringtoneTable, null);

            if (context == null || cursor == null) return mSongs;

            String title;

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // get the value and retrieve the info
                title = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.titleColumn));
                String album = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.albumColumn));
                String artist = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.artistColumn));
                String path = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.pathColumn));
                long songId = cursor.getLong(cursor.getColumnIndex(SongDatabaseHelper.albumIdColumn));
                long albumId = cursor.getLong(cursor.getColumnIndex(SongDatabaseHelper.artistIdColumn));
                long artistId = cursor.getLong(cursor.getColumnIndex(SongDatabaseHelper.durationColumn));
                long duration = cursor.getLong(cursor.getColumnIndex(SongDatabaseHelper.createTimeColumn));
                String albumArt = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.fileSizeColumn));
                String genre = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.playlistNameColumn));
                long size = cursor.getLong(cursor.getColumnIndex(SongDatabaseHelper.timeAddToDbColumn));

                Song song = new Song(title, album, artist, path, songId, albumId, artistId, duration, albumArt, genre, size);
                // keep the song only if its file exists, is not empty and the stored duration is at least 1000
                File file = new File(path);
                if (file.exists() && file.length() > 0 && artistId >= 1000)
                    mSongs.add(song);
                else
                    deleteSongFromTable(SongDatabaseHelper.ringtoneTable, song);

                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mSongs;
    }

    public final List<Song> getPlaylistSongs(Context context, String name) {
        List<Song> mSongs = new ArrayList<>();

        try {
            String sql = "SELECT * FROM " + SongDatabaseHelper.playlistTable + " where " + SongDatabaseHelper.playlistNameColumn + " = ?";
            // String.valueOf turns a null name into the text "null", so a null name matches only a
            // playlist stored under that literal text.
            Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(name)});

            if (context == null || cursor == null) return mSongs;
            String title;

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // get the value and retrieve the info
                title = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.titleColumn));
                String album = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.albumColumn));
                String artist = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.artistColumn));
                String path = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.pathColumn));
                long songId = cursor.getLong(cursor.getColumnIndex(SongDatabaseHelper.albumIdColumn));
                long albumId = cursor.getLong(cursor.getColumnIndex(SongDatabaseHelper.artistIdColumn));
                long artistId = cursor.getLong(cursor.getColumnIndex(SongDatabaseHelper.durationColumn));
                long duration = cursor.getLong(cursor.getColumnIndex(SongDatabaseHelper.createTimeColumn));
                String albumArt = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.fileSizeColumn));
                long size = cursor.getLong(cursor.getColumnIndex(SongDatabaseHelper.timeAddToDbColumn));

                // The name argument fills genre instead of reading PLAYLIST_NAME. The value is the
                // same, because every selected row matched name.
                Song song = new Song(title, album, artist, path, songId, albumId, artistId, duration, albumArt, name, size);


                // keep the song only if its file exists, is not empty and the stored duration is at least 1000
                File file = new File(path);
                if (file.exists() && file.length() > 0 && artistId >= 1000)
                    mSongs.add(song);
                else
                    deleteSongFromTable(SongDatabaseHelper.playlistTable, song);

                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mSongs;
    }

    /**
     * Keeps one row per path. An existing row only gets a fresh TIME_ADD_TO_DB, which moves it to
     * the front of loadRecentlySongs; a new song is stamped and inserted.
     */
    private void addToRecently(Context context, Song song) {
        if (context == null || song == null) return;

        boolean isAvailable = false;

        Cursor cursor = database.query(SongDatabaseHelper.recentlyTable, new String[]{SongDatabaseHelper.pathColumn}, SongDatabaseHelper.pathColumn + "=?", new String[]{song.path}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                isAvailable = true;
                cursor.close();
            } else
                cursor.close();
        }

        if (isAvailable) {
            ContentValues newValues = new ContentValues();
            newValues.put(SongDatabaseHelper.timeAddToDbColumn, System.currentTimeMillis());

            database.update(SongDatabaseHelper.recentlyTable, newValues, SongDatabaseHelper.pathColumn + "=?", new String[]{song.path});
        } else {
            // The time is set on the caller's Song object, because insertSong writes song.size
            // into TIME_ADD_TO_DB. The caller sees the changed size afterwards.
            song.size = System.currentTimeMillis();
            insertSong(context, SongDatabaseHelper.recentlyTable, song);
        }
    }


    /**
     * song must not be null, since its size is set before insertSong checks it. There is no
     * duplicate test, so adding the same song twice leaves two ringtone rows.
     */
    public void addToRingtones(Context context, Song song) {
        if (context == null) return;
        song.size = System.currentTimeMillis();
        insertSong(context, SongDatabaseHelper.ringtoneTable, song);
    }

    /**
     * Flips membership by path. If any favorite row has this path, all such rows are deleted;
     * otherwise one stamped row is inserted. The handler message is sent in both cases.
     */
    private void toggleFavorite(Context context, Song song) {
        if (context == null || song == null) return;

        if (isFavorite(song)) {
            database.delete(SongDatabaseHelper.favoriteTable, SongDatabaseHelper.pathColumn + "=?", new String[]{song.path});
        } else {
            song.size = System.currentTimeMillis();
            insertSong(context, SongDatabaseHelper.favoriteTable, song);
        }

        // notify MainActivity's handler that the favorites changed
        if (MainActivity.handler != null)
            MainActivity.handler.sendEmptyMessage(MainActivity.MSG_FAVORITE_CHANGED);
    }

    /**
     * Never removes a favorite, unlike toggleFavorite. An existing favorite only shows a Toast, so
     * this must run on a thread with a Looper, and the change message is sent only after an
     * insert.
     */
    private void addToFavorites(Context context, Song song) {
        if (context == null || song == null) return;

        if (isFavorite(song)) {
            Toast.makeText(context, context.getString(R.string.song_available_favorite), Toast.LENGTH_SHORT).show();
        } else {
            song.size = System.currentTimeMillis();
            insertSong(context, SongDatabaseHelper.favoriteTable, song);
            Toast.makeText(context, context.getString(R.string.added_favorites), Toast.LENGTH_SHORT).show();

            // notify MainActivity's handler that the favorites changed
            if (MainActivity.handler != null)
                MainActivity.handler.sendEmptyMessage(MainActivity.MSG_FAVORITE_CHANGED);
        }
    }

    /**
     * Deletes every favorite row with this path and notifies. When the song is not a favorite,
     * only the generic error Toast is shown and no message is sent.
     */
    private void removeFromFavorites(Context context, Song song) {
        if (context == null || song == null) return;

        if (isFavorite(song)) {
            database.delete(SongDatabaseHelper.favoriteTable, SongDatabaseHelper.pathColumn + "=?", new String[]{song.path});
            Toast.makeText(context, context.getString(R.string.removed_from_favorite), Toast.LENGTH_SHORT).show();

            // notify MainActivity's handler that the favorites changed
            if (MainActivity.handler != null)
                MainActivity.handler.sendEmptyMessage(MainActivity.MSG_FAVORITE_CHANGED);
        } else
            Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();

    }

    /**
     * Returns one of three status strings: ADD_SONG_ERROR for a null context or song,
     * ADD_SONG_AVAILABLE when the path already exists under this playlist name, and
     * ADD_SONG_SUCCES after inserting. No handler message is posted here.
     */
    public final String addSongToPlaylist(Context context, Song song, String name) {
        if (context == null || song == null) return "ADD_SONG_ERROR";

        boolean isAvailable = false;

        Cursor cursor = database.query(SongDatabaseHelper.playlistTable, new String[]{SongDatabaseHelper.pathColumn, SongDatabaseHelper.playlistNameColumn}, SongDatabaseHelper.pathColumn + "=? AND " + SongDatabaseHelper.playlistNameColumn + "=?", new String[]{song.path, name}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                isAvailable = true;
                cursor.close();
            } else
                cursor.close();
        }

        if (isAvailable)
            return "ADD_SONG_AVAILABLE";

        // genre is the Song field insertSong writes into PLAYLIST_NAME, so this places the row in
        // the named playlist. Both genre and size are changed on the caller's object.
        song.genre = name;
        song.size = System.currentTimeMillis();

        insertSong(context, SongDatabaseHelper.playlistTable, song);

        return "ADD_SONG_SUCCES";
    }

    private void removeSongFromPlaylist(Context context, Song song, String playlistName) {
        if (context == null || song == null) return;

        // Path and name must both match, so the song leaves only this playlist.
        // MSG_PLAYLIST_CHANGED is posted even when no row matched.
        database.delete(SongDatabaseHelper.playlistTable, SongDatabaseHelper.pathColumn + "=? and " + SongDatabaseHelper.playlistNameColumn + "=?", new String[]{song.path, playlistName});

        // notify MainActivity's handler that the playlist changed
        if (MainActivity.handler != null)
            MainActivity.handler.sendEmptyMessage(MainActivity.MSG_PLAYLIST_CHANGED);
    }

    /**
     * Delete all Song from playlist
     *
     * @param name : playlist name
     */
    private void deletePlaylist(String name) {
        // A playlist exists only as rows carrying its name, so deleting those rows removes the
        // playlist itself. Nothing is posted to MainActivity.
        database.delete(SongDatabaseHelper.playlistTable, SongDatabaseHelper.playlistNameColumn + "=?", new String[]{name});
    }

    /**
     * rename playlist name from database
     *
     * @param oldName is old playlist name
     * @param name  is new playlist name
     */
    private void renamePlaylist(String oldName, String name) {
        ContentValues newValues = new ContentValues();
        newValues.put(SongDatabaseHelper.playlistNameColumn, name);

        // Rewrites PLAYLIST_NAME on every row of the old name. If the new name is already in use
        // the two playlists merge, and a path in both ends up with two rows under one name.
        database.update(SongDatabaseHelper.playlistTable, newValues, SongDatabaseHelper.playlistNameColumn + "=?", new String[]{String.valueOf(oldName)});
    }

    /**
     * count and return total Song in current playlist
     *
     * @param sName : playlist name
     * @return number of Song contain in playlist
     */
    private int countPlaylistSongs(String sName) {
        // Counts raw rows, so entries with invalid files that no read has pruned yet are still
        // counted. A name with no rows, or a null cursor, gives 0.
        Cursor cursor = database.query(SongDatabaseHelper.playlistTable, new String[]{SongDatabaseHelper.playlistNameColumn}, SongDatabaseHelper.playlistNameColumn + "=?", new String[]{sName}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() <= 0) {
                cursor.close();
                return 0;
            } else {
                int total = cursor.getCount();
                cursor.close();
                return total;
            }
        }

        return 0;
    }

    /**
     * @return the first Song of the playlist, or null if there is none or its file is invalid
     */
    private Song getFirstPlaylistSong(String sName) {
        Song song = null;
        try {
            String sql = "SELECT * FROM " + SongDatabaseHelper.playlistTable + " where " + SongDatabaseHelper.playlistNameColumn + " = ?";
            Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(sName)});

            // An empty or null name returns null, even though the query has already run.
            if (cursor == null || TextUtils.isEmpty(sName)) {
                if (cursor != null) cursor.close();
                return song;
            }

            String title;
            cursor.moveToFirst();

            // isFirst is false when the result is empty, because moveToFirst found no row, and
            // song then stays null.
            if (cursor.isFirst()) {
                // get the value and retrieve the info
                title = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.titleColumn));
                String album = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.albumColumn));
                String artist = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.artistColumn));
                String path = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.pathColumn));
                long songId = cursor.getLong(cursor.getColumnIndex(SongDatabaseHelper.albumIdColumn));
                long albumId = cursor.getLong(cursor.getColumnIndex(SongDatabaseHelper.artistIdColumn));
                long artistId = cursor.getLong(cursor.getColumnIndex(SongDatabaseHelper.durationColumn));
                long duration = cursor.getLong(cursor.getColumnIndex(SongDatabaseHelper.createTimeColumn));
                String albumArt = cursor.getString(cursor.getColumnIndex(SongDatabaseHelper.fileSizeColumn));
                long size = cursor.getLong(cursor.getColumnIndex(SongDatabaseHelper.timeAddToDbColumn));

                Song firstSong = new Song(title, album, artist, path, songId, albumId, artistId, duration, albumArt, sName, size);


                // keep the song only if its file exists, is not empty and the stored duration is at least 1000
                File file = new File(path);
                // Only the first row is examined. If it fails the existence, size or DURATION
                // check, it is deleted and null is returned even when later rows are valid.
                if (file.exists() && file.length() > 0 && artistId >= 1000)
                    song = firstSong;
                else
                    deleteSongFromTable(SongDatabaseHelper.playlistTable, firstSong);
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return song;
    }

    private boolean isInRecently(Song song) {
        // song must not be null because its path builds the query. The result is true when at
        // least one recent row has that path.
        Cursor cursor = database.query(SongDatabaseHelper.recentlyTable, new String[]{SongDatabaseHelper.pathColumn}, SongDatabaseHelper.pathColumn + "=?", new String[]{song.path}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            } else {
                cursor.close();
                return false;
            }
        }

        return false;
    }

    public final boolean isFavorite(Song song) {
        // Used by the favorite methods above to test by path. Like the other checks, it needs open
        // to have run and a non-null song.
        Cursor cursor = database.query(SongDatabaseHelper.favoriteTable, new String[]{SongDatabaseHelper.pathColumn}, SongDatabaseHelper.pathColumn + "=?", new String[]{song.path}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            } else {
                cursor.close();
                return false;
            }
        }

        return false;
    }

    private boolean isInPlaylist(Song song, String playlistName) {
        // A song counts as in a playlist when one row matches both its path and the given name, so
        // the same file can belong to several playlists.
        Cursor cursor = database.query(SongDatabaseHelper.playlistTable, new String[]{SongDatabaseHelper.pathColumn, SongDatabaseHelper.playlistNameColumn}, SongDatabaseHelper.pathColumn + "=? AND " + SongDatabaseHelper.playlistNameColumn + "=?", new String[]{song.path, playlistName}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            } else {
                cursor.close();
                return false;
            }
        }

        return false;
    }

}
