/*
 * Stateless one-method callback that hands over the view holder of the touched row.
 */
package com.bs.musicplayer.callback;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told when a list row's drag handle is touched, so that the owner of the ItemTouchHelper can
 * start dragging that row.
 */
public interface DragStartListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
