/*
 * Parcelable holder for a folder's display name, its path and the songs in it.
 */
package com.bs.musicplayer.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Folder implements Parcelable {
    public String name;
    public String path;
    public List<Song> songs;

    public Folder(String name, String path, List<Song> songs) {
        this.name = name;
        this.path = path;
        this.songs = songs;
    }

    /**
     * Mirrors writeToParcel field for field: name, then path, then the song list built with
     * Song.CREATOR. The two string reads must stay in this order, because swapping them would
     * silently swap name and path.
     */
    protected Folder(Parcel in) {
        name = in.readString();
        path = in.readString();
        songs = in.createTypedArrayList(Song.CREATOR);
    }

    public static final Creator<Folder> CREATOR = new Creator<Folder>() {
        @Override
        public Folder createFromParcel(Parcel in) {
            return new Folder(in);
        }

        @Override
        public Folder[] newArray(int size) {
            return new Folder[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeTypedList(songs);
    }
}
