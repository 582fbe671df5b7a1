/*
 * Parcelable holder for an artist, the artist's album count and songs, ready to go into a Bundle
 * or Intent.
 */
package com.bs.musicplayer.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Artist implements Parcelable {
    public long id;
    public String name;
    public int albumCount;
    public List<Song> songs;

    public Artist(long id, String name, int albumCount, List<Song> songs) {
        this.id = id;
        this.name = name;
        this.albumCount = albumCount;
        this.songs = songs;
    }

    /**
     * The read order id, name, albumCount, songs must match writeToParcel step for step.
     * albumCount is an int, so reading it with a different width would shift every later field.
     */
    protected Artist(Parcel in) {
        id = in.readLong();
        name = in.readString();
        albumCount = in.readInt();
        songs = in.createTypedArrayList(Song.CREATOR);
    }

    public static final Creator<Artist> CREATOR = new Creator<Artist>() {
        @Override
        public Artist createFromParcel(Parcel in) {
            return new Artist(in);
        }

        @Override
        public Artist[] newArray(int size) {
            return new Artist[size];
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
        dest.writeInt(albumCount);
        // The song list goes last and is rebuilt element by element with Song.CREATOR.
        dest.writeTypedList(songs);
    }
}
