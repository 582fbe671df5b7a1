/*
 * Plain mutable holder for one theme entry with no behaviour; the constructor takes the four
 * values in field order, and every field can be changed later.
 */
package com.bs.musicplayer.bean;

/**
 * A theme: a background drawable ({@code id}, -1 for a custom picture), the custom picture's path
 * ({@code title}), its colour resource ({@code trackNumber}) and whether it is the chosen one
 * ({@code select}).
 */
public class Theme {
    public int id;
    public String title;
    public int trackNumber;
    public boolean select;

    public Theme(int id, String title, int trackNumber, boolean select) {
        this.id = id;
        this.title = title;
        this.trackNumber = trackNumber;
        this.select = select;
    }
}
