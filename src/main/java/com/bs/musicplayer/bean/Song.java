/*
 * Holds one song's data, orders songs for sorting through compareTo, and writes itself into a
 * Parcel. The two static fields set how all songs sort at once, and every comparison reads them.
 * They must therefore be set before a sort starts and left alone while it runs.
 */
package com.bs.musicplayer.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A song. The field names are one slot off from what the callers store in them: {@code id} holds
 * the album id (0 = not in MediaStore), {@code albumId} the artist id, {@code artistId} the length
 * in ms, {@code duration} DATE_ADDED in seconds, {@code albumArt} the size text, {@code genre} the
 * playlist name and {@code size} the time the row was added to the database.
 */
public class Song implements Comparable<Song>, Parcelable {
    /** 1 title, 2 artist, 3 date added. */
    public static int sortField = 1;
    /** 1 ascending, 2 descending. */
    public static int sortOrder = 1;

    public String title;
    public String album;
    public String artist;
    public String path;
    public long id;
    public long albumId;
    public long artistId;
    public long duration;
    public String albumArt;
    public String genre;
    public long size;
    public boolean selected;

    public Song(String title, String album, String artist, String path, long id, long albumId,
                long artistId, long duration, String albumArt, String genre, long size) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.path = path;
        this.id = id;
        this.albumId = albumId;
        this.artistId = artistId;
        this.duration = duration;
        this.albumArt = albumArt;
        this.genre = genre;
        this.size = size;
    }

    /**
     * Reads the eleven fields in writeToParcel's order, then the selected flag, which is written
     * as one byte (1 or 0).
     */
    protected Song(Parcel in) {
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        path = in.readString();
        id = in.readLong();
        albumId = in.readLong();
        artistId = in.readLong();
        duration = in.readLong();
        albumArt = in.readString();
        genre = in.readString();
        size = in.readLong();
        selected = in.readByte() != 0;
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    /**
     * Picks the key from sortField, with any value other than 2 or 3 falling back to the title. It
     * then flips the sign when sortOrder is 2; any other sortOrder value sorts ascending.
     */
    @Override
    public int compareTo(Song other) {
        int result;
        if (sortField == 2) {
            result = compareText(artist, other.artist);
        } else if (sortField == 3) {
            // sortField 3 compares duration, the slot that holds the date added.
            result = Long.compare(duration, other.duration);
        } else {
            result = compareText(title, other.title);
        }
        // Example: titles "b" and "A" give a positive result (b after a, case ignored). Descending
        // order makes it negative, so "b" comes first.
        return sortOrder == 2 ? -result : result;
    }

    private static int compareText(String a, String b) {
        // A missing text counts as empty, so in ascending order songs without that text sort
        // before all others instead of failing.
        if (a == null) a = "";
        if (b == null) b = "";
        return a.compareToIgnoreCase(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(path);
        dest.writeLong(id);
        dest.writeLong(albumId);
        dest.writeLong(artistId);
        dest.writeLong(duration);
        dest.writeString(albumArt);
        dest.writeString(genre);
        dest.writeLong(size);
        dest.writeByte((byte) (selected ? 1 : 0));
    }
}
