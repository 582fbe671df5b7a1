/*
 * Plain holder; selected starts false, since the constructor sets only the label.
 */
package com.bs.musicplayer.bean;

/** A labelled row that can be marked as selected (an equalizer preset). */
public class SelectableItem {
    public String label;
    public boolean selected;

    public SelectableItem(String label) {
        this.label = label;
    }
}
