// Stand-in for the Yalantis multi-select library's BaseLeftAdapter (the library is not served
// here): the left pane's adapter, holding its items sorted by their natural order.
package com.yalantis.multiselection.lib.adapter;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import java.util.List;

public abstract class BaseLeftAdapter<T extends Comparable<T>, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private final SortedList<T> items;

    public BaseLeftAdapter(Class<T> clazz) {
        items = new SortedList<>(clazz, new SortedListAdapterCallback<T>(this) {
            @Override
            public int compare(T o1, T o2) {
                return o1.compareTo(o2);
            }

            @Override
            public boolean areContentsTheSame(T oldItem, T newItem) {
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(T item1, T item2) {
                return item1.equals(item2);
            }
        });
    }

    public void add(T item) {
        items.add(item);
    }

    public void addAll(List<T> list) {
        items.addAll(list);
    }

    public T getItemAt(int position) {
        return items.get(position);
    }

    public T removeItemAt(int position) {
        return items.removeItemAt(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
