/*
 * Parcelable holder for a named playlist and its songs, letting the list travel in a Bundle or
 * Intent.
 */
package com.bs.musicplayer.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Playlist implements Parcelable {
    public String name;
    public List<Song> songs;

    public Playlist(String name, List<Song> songs) {
        this.name = name;
        this.songs = songs;
    }

    /**
     * Reads the name and then the song list, the same order writeToParcel uses. The songs are
     * rebuilt one by one through Song.CREATOR, so a change to Song's parcel format affects
     * playlists too.
     */
    protected Playlist(Parcel in) {
        name = in.readString();
        songs = in.createTypedArrayList(Song.CREATOR);
    }

    public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeTypedList(songs);
    }
}
