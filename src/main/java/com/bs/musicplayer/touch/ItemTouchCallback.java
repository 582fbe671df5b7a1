/*
 * Plugs into ItemTouchHelper. It allows vertical drags and sideways swipes on every row and
 * forwards each move and swipe to the ItemTouchAdapter as adapter positions. Long-press dragging
 * is off, so a drag begins only when other code calls startDrag on the helper.
 */
package com.bs.musicplayer.touch;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.callback.ItemTouchAdapter;

/**
 * Drags rows up and down and swipes them away, passing both on to the adapter. Drags start only
 * from the row's handle (DragStartListener), not from a long press.
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {
    private final ItemTouchAdapter adapter;

    public ItemTouchCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Every row gets the same flags. No view type is excluded from dragging or swiping.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // The adapter's boolean tells ItemTouchHelper whether the move took place. A long drag
        // arrives as a series of such calls as the row passes other rows.
        return adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // Both swipe directions are handled alike because direction is ignored. The adapter is
        // expected to remove the row and notify RecyclerView of the removal.
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
}
