/*
 * Parcelable holder for an album and its songs, so the whole group can be put into a Bundle or
 * Intent.
 */
package com.bs.musicplayer.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Album implements Parcelable {
    public long id;
    public String name;
    public String artist;
    public List<Song> songs;

    public Album(long id, String name, String artist, List<Song> songs) {
        this.id = id;
        this.name = name;
        this.artist = artist;
        this.songs = songs;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, and rebuilds each song
     * through Song.CREATOR. A field added to one side must be added at the same place in the
     * other.
     */
    protected Album(Parcel in) {
        id = in.readLong();
        name = in.readString();
        artist = in.readString();
        songs = in.createTypedArrayList(Song.CREATOR);
    }

    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(artist);
        dest.writeTypedList(songs);
    }
}
