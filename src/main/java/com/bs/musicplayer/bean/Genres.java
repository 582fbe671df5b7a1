/*
 * Parcelable holder for a genre, its id and its songs, which lets the group be passed in a Bundle
 * or Intent.
 */
package com.bs.musicplayer.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Genres implements Parcelable {
    public long id;
    public String name;
    public List<Song> songs;

    public Genres(long id, String name, List<Song> songs) {
        this.id = id;
        this.name = name;
        this.songs = songs;
    }

    /**
     * Must read the id, name and songs in the order writeToParcel writes them, with each song
     * coming back through Song.CREATOR. Any new field needs the same slot on both sides.
     */
    protected Genres(Parcel in) {
        id = in.readLong();
        name = in.readString();
        songs = in.createTypedArrayList(Song.CREATOR);
    }

    public static final Creator<Genres> CREATOR = new Creator<Genres>() {
        @Override
        public Genres createFromParcel(Parcel in) {
            return new Genres(in);
        }

        @Override
        public Genres[] newArray(int size) {
            return new Genres[size];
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
        dest.writeTypedList(songs);
    }
}
