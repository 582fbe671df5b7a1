// Stand-in for the Yalantis multi-select library's MultiSelectBuilder (the library is not served
// here): collects the context, the view to mount on, the sidebar width (dp) and the two adapters,
// and builds the two-pane MultiSelect.
package com.yalantis.multiselection.lib;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yalantis.multiselection.lib.adapter.BaseLeftAdapter;
import com.yalantis.multiselection.lib.adapter.BaseRightAdapter;

public class MultiSelectBuilder<T extends Comparable<T>> {

    public Context context;
    public ViewGroup mountPoint;
    /** Narrowest width, in dp, either pane may shrink to. */
    public float sidebarWidth;

    private BaseLeftAdapter<T, ?> leftAdapter;
    private BaseRightAdapter<T, ?> rightAdapter;

    public MultiSelectBuilder(Class<T> clazz) {
    }

    public MultiSelectBuilder<T> withLeftAdapter(BaseLeftAdapter<T, ?> adapter) {
        leftAdapter = adapter;
        return this;
    }

    public MultiSelectBuilder<T> withRightAdapter(BaseRightAdapter<T, ?> adapter) {
        rightAdapter = adapter;
        return this;
    }

    /**
     * Replaces whatever the mount point holds with the two lists side by side: all items on the
     * left, the selected ones on the right.
     */
    public MultiSelect<T> build() {
        int minWidth = (int) (sidebarWidth * context.getResources().getDisplayMetrics().density);
        RecyclerView left = new RecyclerView(context);
        RecyclerView right = new RecyclerView(context);
        LinearLayout panes = new LinearLayout(context);
        panes.setOrientation(LinearLayout.HORIZONTAL);
        for (RecyclerView pane : new RecyclerView[]{left, right}) {
            pane.setLayoutManager(new LinearLayoutManager(context));
            pane.setMinimumWidth(minWidth);
            panes.addView(pane, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        left.setAdapter(leftAdapter);
        right.setAdapter(rightAdapter);
        mountPoint.removeAllViews();
        mountPoint.addView(panes, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return new MultiSelect<>(leftAdapter, rightAdapter, left, right);
    }
}
