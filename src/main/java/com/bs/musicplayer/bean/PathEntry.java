package com.bs.musicplayer.bean;

/** A language row: {@code name} is the language code, {@code path} its display name. */
public class PathEntry {
    public String name;
    public String path;
    public boolean checked;

    public PathEntry(String name, String path) {
        this.name = name;
        this.path = path;
    }
}
