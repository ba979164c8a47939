/*
 * Same nested-scroll handling as the grid manager, for a non-reversed LinearLayoutManager. Outside
 * a drag, each vertical delta goes to the nested parent through dispatchNestedPreScroll, and the
 * list scrolls only the remainder.
 */
package com.drararia.custom_library.view.recyclerview;

import android.content.Context;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import live.game.LogUtils;

public class ScrollLinearLayoutManager extends LinearLayoutManager {
    private final RecyclerView recyclerView;

    public ScrollLinearLayoutManager(Context context, int orientation, RecyclerView recyclerView) {
        super(context, orientation, false);
        this.recyclerView = recyclerView;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING)
            return super.scrollVerticallyBy(dy, recycler, state);
        int[] consumed = new int[2];
        int[] offsetInWindow = new int[2];
        recyclerView.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
        recyclerView.dispatchNestedPreScroll(0, dy, consumed, offsetInWindow);
        LogUtils.debug("GeneralRecyclerViewscrollVerticallyBy:先消费 " + consumed[1]);
        int remaining = dy - consumed[1];
        // When the parent takes the whole delta, the list does not scroll and the full dy is
        // reported.
        if (remaining == 0) return dy;
        LogUtils.debug("GeneralRecyclerViewscrollVerticallyBy:需要消费 " + remaining);
        int b = super.scrollVerticallyBy(remaining, recycler, state);
        LogUtils.debug("GeneralRecyclerViewscrollVerticallyBy: 一共消费 " + "子类 " + b + "     i2-b=" + (remaining - b));
        // Returns dy whenever the parent or the list consumed anything, even partly; with dy 20,
        // the parent taking 0 and the list taking 0 at an edge, it returns 0.
        return (consumed[1] == 0 && b == 0) ? 0 : dy;
    }
}
