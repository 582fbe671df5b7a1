/*
 * Two callbacks on adapter positions: one moves a row, one removes it.
 */
package com.bs.musicplayer.callback;

/**
 * An adapter whose rows can be moved and swiped away by an ItemTouchCallback.
 */
public interface ItemTouchAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
