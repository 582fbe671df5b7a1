/*
 * Checks MediaLibrary's listings against generated MP3s in the test music folder. Songs are
 * filtered for missing or empty files and ordered by the stored sort settings; albums, artists and
 * genres are grouped from the same songs; and the folder scan is checked last. Each test writes
 * its files before TestPhone.setUp so the phone's media store picks them up, then changes files
 * afterwards to see how the library reacts.
 */
package com.bs.musicplayer.data;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.Context;

import com.bs.musicplayer.bean.Album;
import com.bs.musicplayer.bean.Artist;
import com.bs.musicplayer.bean.Folder;
import com.bs.musicplayer.bean.Genres;
import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.support.Mp3Maker;
import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.util.AppPrefs;
import com.bs.musicplayer.util.MediaLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The file's last-modified time is set to addedSeconds, converted to the milliseconds File
     * expects, so date ordering can be controlled.
     */
    private static File song(String path, String title, String artist, String album, String genre,
                             long addedSeconds) throws Exception {
        File file = Mp3Maker.song(new File(TestPhone.musicDir(), path), 2000, title, artist, album, genre);
        file.setLastModified(addedSeconds * 1000);
        return file;
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) titles.add(song.title);
        return titles;
    }

    @Test
    public void songsAlbumsArtistsGenresFollowTheStoreAndTheSortSettings() throws Exception {
        song("c.mp3", "charlie", "Zed", "Zeta", "Rock", 3000);
        song("a.mp3", "Alpha", "Mike", "Zeta", "Jazz", 1000);
        song("Sub/b.mp3", "Bravo", "Adam", "Beta", "Rock", 2000);
        // Gone is created before setUp and deleted after it, and empty.mp3 has zero bytes. Both
        // therefore reach the phone's setup, but the library must leave them out.
        File gone = song("gone.mp3", "Gone", "Mike", "Beta", "Jazz", 4000);
        new FileOutputStream(new File(TestPhone.musicDir(), "empty.mp3")).close();
        TestPhone.setUp(TestPhone.musicDir());
        assertTrue(gone.delete());

        // Default: title A-Z; the missing and the empty file are left out.
        assertEquals(asList("Alpha", "Bravo", "charlie"), titles(MediaLibrary.getAllSongs(context)));
        // Sort order 2 gives the default title order reversed.
        AppPrefs.setSortSongOrder(context, 2);
        assertEquals(asList("charlie", "Bravo", "Alpha"), titles(MediaLibrary.getAllSongs(context)));
        // With order 2 still set, sort-by 2 gives charlie, Alpha, Bravo, the same order as their
        // artists Zed, Mike, Adam descending.
        AppPrefs.setSortSongBy(context, 2);
        assertEquals(asList("charlie", "Alpha", "Bravo"), titles(MediaLibrary.getAllSongs(context)));
        // The expected result matches the ascending times set above: Alpha 1000, Bravo 2000,
        // charlie 3000 seconds.
        AppPrefs.setSortSongBy(context, 3);
        AppPrefs.setSortSongOrder(context, 1);
        List<Song> byDate = MediaLibrary.getAllSongs(context);
        assertEquals(asList("Alpha", "Bravo", "charlie"), titles(byDate));
        Song alpha = byDate.get(0);
        assertEquals(new File(TestPhone.musicDir(), "a.mp3").getAbsolutePath(), alpha.path);
        assertEquals("Zeta", alpha.album);
        assertEquals("Mike", alpha.artist);
        // The artist id is only checked to lie between 1900 and 2100, not pinned to one value.
        assertTrue(alpha.artistId >= 1900 && alpha.artistId <= 2100);
        assertEquals(1000, alpha.duration);

        Map<String, TreeSet<String>> albums = new TreeMap<>();
        for (Album album : MediaLibrary.getAllAlbums(context)) {
            albums.put(album.name, new TreeSet<>(titles(album.songs)));
        }
        // TreeMap sorts the album names and TreeSet sorts the titles, so the expected string does
        // not depend on the library's album order.
        assertEquals("{Beta=[Bravo], Zeta=[Alpha, charlie]}", albums.toString());

        Map<String, String> artists = new TreeMap<>();
        for (Artist artist : MediaLibrary.getAllArtists(context)) {
            artists.put(artist.name, titles(artist.songs) + " in " + artist.albumCount);
        }
        // Mike's album count is 2 although only Alpha is listed, so the count still includes Beta
        // from the deleted gone.mp3.
        assertEquals("{Adam=[Bravo] in 1, Mike=[Alpha] in 2, Zed=[charlie] in 1}", artists.toString());

        Map<String, TreeSet<String>> genres = new TreeMap<>();
        for (Genres genre : MediaLibrary.getAllGenres(context)) {
            genres.put(genre.name, new TreeSet<>(titles(genre.songs)));
        }
        assertEquals("{Jazz=[Alpha], Rock=[Bravo, charlie]}", genres.toString());
    }

    @Test
    public void folderScanListsFoldersHoldingReadableAudio() throws Exception {
        File music = TestPhone.musicDir();
        song("a.mp3", "Alpha", "Mike", "Zeta", "Jazz", 1000);
        song("Sub/LOUD.MP3", "Loud", "Adam", "Beta", "Rock", 2000);
        File notes = new File(music, "Sub/notes.txt");
        // notes.txt starts as an MP3 and is renamed, and .hidden starts with a dot. Both are added
        // to the media store, yet neither may appear in the scan.
        assertTrue(song("Sub/notes.mp3", "Notes", "Adam", "Beta", "Rock", 2000).renameTo(notes));
        File hidden = song(".hidden/h.mp3", "Hidden", "Adam", "Beta", "Rock", 2000);
        // An empty folder tree holds no audio and must not yield a folder.
        new File(music, "Nothing/Deeper").mkdirs();
        TestPhone.setUp(music);
        TestPhone.addMediaFile(notes);
        TestPhone.addMediaFile(hidden);

        List<Folder> folders = new ArrayList<>();
        MediaLibrary.scanFolders(context, music, folders);

        assertEquals(2, folders.size());
        // A subfolder comes before the folder holding it.
        assertEquals("Sub", folders.get(0).name);
        assertEquals(new File(music, "Sub").getAbsolutePath(), folders.get(0).path);
        // Folder songs are titled by file name without extension (LOUD, a), and the upper-case
        // .MP3 extension is accepted.
        assertEquals(asList("LOUD"), titles(folders.get(0).songs));
        assertEquals("Music", folders.get(1).name);
        Song alpha = folders.get(1).songs.get(0);
        assertEquals(asList("a"), titles(folders.get(1).songs));
        assertEquals("Zeta", alpha.album);
        assertEquals("Mike", alpha.artist);
    }
}
