/*
 * The selection adapters use this to report the adapter position of a tapped row.
 */
package com.bs.musicplayer.selection;

/**
 * Told which row of a selection list was tapped.
 */
public interface ItemClickListener {
    void onItemClick(int position);
}
