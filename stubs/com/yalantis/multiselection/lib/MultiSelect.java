// Stand-in for the Yalantis multi-select library's MultiSelect (the library is not served here):
// two lists; selecting moves an item from the left list to the right one, deselecting moves it
// back.
package com.yalantis.multiselection.lib;

import androidx.recyclerview.widget.RecyclerView;

import com.yalantis.multiselection.lib.adapter.BaseLeftAdapter;
import com.yalantis.multiselection.lib.adapter.BaseRightAdapter;

import java.util.List;

public class MultiSelect<T extends Comparable<T>> {

    private final BaseLeftAdapter<T, ?> leftAdapter;
    private final BaseRightAdapter<T, ?> rightAdapter;
    private final RecyclerView recyclerLeft;
    private final RecyclerView recyclerRight;

    MultiSelect(BaseLeftAdapter<T, ?> leftAdapter, BaseRightAdapter<T, ?> rightAdapter,
                RecyclerView recyclerLeft, RecyclerView recyclerRight) {
        this.leftAdapter = leftAdapter;
        this.rightAdapter = rightAdapter;
        this.recyclerLeft = recyclerLeft;
        this.recyclerRight = recyclerRight;
    }

    /**
     * The item moves at once here, while the library animates it across from one pane to the
     * other.
     */
    public void select(int position) {
        if (position < 0 || position >= leftAdapter.getItemCount()) return;
        rightAdapter.add(leftAdapter.removeItemAt(position));
    }

    public void deselect(int position) {
        if (position < 0 || position >= rightAdapter.getItemCount()) return;
        leftAdapter.add(rightAdapter.removeItemAt(position));
    }

    public List<T> getSelectedItems() {
        return rightAdapter.getItems();
    }

    public RecyclerView getRecyclerLeft() {
        return recyclerLeft;
    }

    public RecyclerView getRecyclerRight() {
        return recyclerRight;
    }
}
