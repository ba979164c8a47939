/*
 * GridLayoutManager that, unless the user is dragging, first offers each vertical scroll delta to
 * the nested-scrolling parent and scrolls the grid only by what the parent leaves. The
 * RecyclerView passed in is the one whose scroll state is checked and through which nested scroll
 * is dispatched.
 */
package com.drararia.custom_library.view.recyclerview;

import android.content.Context;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import live.game.LogUtils;

/**
 * Lets the nested scrolling parent consume vertical scroll first
 * unless the user is dragging the recyclerView
 */
public class ScrollGridLayoutManager extends GridLayoutManager {
    private final RecyclerView recyclerView;

    public ScrollGridLayoutManager(Context context, int spanCount, RecyclerView recyclerView) {
        super(context, spanCount);
        this.recyclerView = recyclerView;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING)
            return super.scrollVerticallyBy(dy, recycler, state);
        int[] consumed = new int[2];
        int[] offsetInWindow = new int[2];
        // A nested scroll is started on every call so that dispatchNestedPreScroll has an active
        // parent to offer the delta to.
        recyclerView.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
        recyclerView.dispatchNestedPreScroll(0, dy, consumed, offsetInWindow);
        LogUtils.debug("GeneralRecyclerViewscrollVerticallyBy:先消费 " + consumed[1]);
        int remaining = dy - consumed[1];
        if (remaining == 0) return dy;
        LogUtils.debug("GeneralRecyclerViewscrollVerticallyBy:需要消费 " + remaining);
        int b = super.scrollVerticallyBy(remaining, recycler, state);
        LogUtils.debug("GeneralRecyclerViewscrollVerticallyBy: 一共消费 " + "子类 " + b + "     i2-b=" + (remaining - b));
        // Any consumption reports the full dy. For example, with dy 30, the parent taking 10 and
        // the grid moving 5, this returns 30; it returns 0 only when neither the parent nor the
        // grid moved.
        return (consumed[1] == 0 && b == 0) ? 0 : dy;
    }
}
