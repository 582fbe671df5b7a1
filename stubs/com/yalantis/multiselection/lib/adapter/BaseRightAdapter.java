// Stand-in for the Yalantis multi-select library's BaseRightAdapter (the library is not served
// here): the right pane's adapter, holding the selected items in the order they were chosen.
package com.yalantis.multiselection.lib.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRightAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final List<T> items = new ArrayList<>();

    public void add(T item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public T getItemAt(int position) {
        return items.get(position);
    }

    public T removeItemAt(int position) {
        T item = items.remove(position);
        notifyItemRemoved(position);
        return item;
    }

    public List<T> getItems() {
        return new ArrayList<>(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
