/*
 * RecyclerView subclass that asks a listener for more items when scrolling nears the end, reports
 * visible-position changes to a SectionedRecyclerAdapter, can force its own height from its third
 * ancestor, and can round its top corners. A scroll listener registered in init compares visible
 * positions with those from its previous call, notifies the adapter, then posts loadMoreIfNeeded
 * 60 ms later. loadMoreIfNeeded sets loadingMore and shows the progress holder before calling
 * LoadingListener.onLoadMore. No further load fires until loadingMore is cleared through
 * setLoadingMore(false) or the public field. setCanLoadMore and setLoadingMore also mark the
 * adapter's last item as changed.
 */
package com.drararia.custom_library.view.recyclerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import live.game.ContextUtils;
import live.game.DensityUtils;
import live.game.R;
import live.game.SectionedRecyclerAdapter;

/**
 * Custom Recycler
 */
public class CustomRecycler extends RecyclerView {
    /**
     * Guard against overlapping loads: set to true by loadMoreIfNeeded and cleared only from
     * outside, through setLoadingMore or this public field.
     */
    public boolean loadingMore = false;
    /**
     * When false, loadMoreIfNeeded never calls the listener, although scroll notifications to the
     * adapter still happen.
     */
    public boolean canLoadMore = true;
    /**
     * When false, the scroll listener does nothing: no adapter notifications and no load checks.
     */
    public boolean enableLoad = true;
    private LoadingListener loadingListener;
    private ProgressHolder progressHolder;
    /**
     * Maximum gap between item count and last visible position that triggers a load; with 40 items
     * and last visible position 34, the gap is 6 and a load starts.
     */
    private int loadThreshold = 6;
    /**
     * Cached on the first qualifying scroll and never reassigned after that, so a layout manager
     * set later is not picked up here.
     */
    private LinearLayoutManager linearLayoutManager;

    private int progressLayoutRes;
    //height of the third ancestor layout, used when re-measuring
    private int parentHeight = 0;
    /*re measure*/
    private boolean reMeasure = false;
    /*fraction of the ancestor's width subtracted from its height*/
    private float heightPercent;
    /*clip  round rectangle*/
    private boolean clipRound;
    /**
     * Built in onMeasure only while clipRound is true; it stays null until the first such measure.
     */
    private Path clipPath;

    public CustomRecycler(Context context) {
        this(context, null);
    }

    public CustomRecycler(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain here, so every instance runs init exactly once.
     */
    public CustomRecycler(Context context, @Nullable final AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public ProgressHolder getOnProgressHolder() {
        return progressHolder;
    }

    /**
     * Reads the styled attributes, inflates the progress layout into progressHolder, and registers
     * the load and notification scroll listener.
     */
    private void init(Context context, final AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomRecycler);
        {
            progressLayoutRes = R.layout.recycler_def_progress;
            // Without the attribute, the built-in recycler_def_progress layout is used.
            if (typedArray.hasValue(R.styleable.CustomRecycler_progressLayout))
                progressLayoutRes = typedArray.getResourceId(R.styleable.CustomRecycler_progressLayout, R.layout.recycler_def_progress);
            if (typedArray.hasValue(R.styleable.CustomRecycler_isReMeasure))
                reMeasure = typedArray.getBoolean(R.styleable.CustomRecycler_isReMeasure, false);
            if (typedArray.hasValue(R.styleable.CustomRecycler_videoHeightPercentage))
                heightPercent = typedArray.getFloat(R.styleable.CustomRecycler_videoHeightPercentage, 0);
        }
        // Every attribute read above must come before this call, because the TypedArray cannot be
        // used after it is recycled.
        typedArray.recycle();
        // Inflating with a null root leaves the view without layout params, which is why
        // setProgressVisible creates them when they are missing.
        View view = inflate(context, progressLayoutRes, null);
        progressHolder = new ProgressHolder(view);
        addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Starts at 0, which is SCROLL_STATE_IDLE, so scrolls arriving before any state change
            // are ignored.
            private int scrollState = 0;
            // Visible positions remembered from the previous qualifying onScrolled call; both
            // start at 0.
            int firstVisiblePos;
            int lastVisiblePos;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                scrollState = newState;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only user drags and flings count; onScrolled calls made while idle, such as
                // after a programmatic jump, are skipped.
                if (enableLoad && (scrollState == RecyclerView.SCROLL_STATE_SETTLING || scrollState == RecyclerView.SCROLL_STATE_DRAGGING)) {
                    if (linearLayoutManager == null && getLayoutManager() instanceof LinearLayoutManager) {
                        linearLayoutManager = (LinearLayoutManager) getLayoutManager();
                    }
                    if (linearLayoutManager != null) {
                        int tempFirstVisiblePos = linearLayoutManager.findFirstVisibleItemPosition();
                        int tempLastVisiblePos = linearLayoutManager.findLastVisibleItemPosition();
                        /*first scroll: take the current positions as the previous ones*/
                        if (firstVisiblePos == 0) {
                            lastVisiblePos = tempLastVisiblePos;
                            firstVisiblePos = tempFirstVisiblePos;
                        }
                        /*Slide up and down*/
                        if (dy > 0) {
                            if (firstVisiblePos != tempFirstVisiblePos) {
                                notifyLoadingChanged(true, firstVisiblePos);
                                notifyScrolled(tempFirstVisiblePos);
                            }
                        } else {
                            if (lastVisiblePos != tempLastVisiblePos) {
                                notifyLoadingChanged(false, lastVisiblePos);
                                notifyScrolled(tempFirstVisiblePos);
                            }
                        }
                        firstVisiblePos = tempFirstVisiblePos;
                        lastVisiblePos = tempLastVisiblePos;
                    }
                    // Stops here when ContextUtils.isValid reports the context as no longer valid,
                    // so no delayed check is posted.
                    if (!ContextUtils.isValid(context)) return;
                    // Each qualifying scroll event queues its own check, so a fling queues many;
                    // loadingMore keeps them from starting more than one load.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadMoreIfNeeded();
                        }
                    }, 60);
                }
            }

            // Calls nothing unless the adapter is a SectionedRecyclerAdapter; otherwise the
            // notification is silently skipped.
            private void notifyLoadingChanged(boolean isLoad, int lastPosition) {
                if (getAdapter() instanceof SectionedRecyclerAdapter) {
                    ((SectionedRecyclerAdapter) getAdapter()).onItemScrolledOut(isLoad, lastPosition);
                }
            }

            private void notifyScrolled(int firstPosition) {
                if (getAdapter() instanceof SectionedRecyclerAdapter) {
                    ((SectionedRecyclerAdapter) getAdapter()).onSectionSelected(firstPosition);
                }
            }

        });
        // Lets items scroll into the padding area, so padding such as the 50 dp bottom padding
        // leaves room at the end of the content instead of clipping the items.
        setClipToPadding(false);
    }

    /**
     * bottom padding
     */
    public void setDefaultBottomPadding() {
        setPadding(0, 0, 0, DensityUtils.dip2px(getContext(), 50));
    }

    /**
     * vertical padding
     *
     * @param top    top padding in dp
     * @param bottom bottom padding in dp
     */
    public void setVerticalPadding(int top, int bottom) {
        // Both arguments are in dp and converted to pixels; horizontal padding is reset to 0.
        setPadding(0, DensityUtils.dip2px(getContext(), top), 0, DensityUtils.dip2px(getContext(), bottom));
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setClipRound(boolean clipRound) {
        this.clipRound = clipRound;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The path exists only once onMeasure has run with clipRound true, so enabling clipRound
        // takes effect only after the next measure.
        if (clipRound && clipPath != null) {
            canvas.clipPath(clipPath);
        }
        super.onDraw(canvas);
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // Height options need at least three ancestors, the outermost being a ViewGroup.
        if (heightPercent > 0) {
            // Example: a third ancestor measured at 1080 wide and 1920 high, with heightPercent
            // 0.5, gives an exact height of 1920 - 540 = 1380.
            ViewGroup parent = (ViewGroup) getParent().getParent().getParent();
            int diffHeight = parent.getMeasuredWidth();
            parentHeight = parent.getMeasuredHeight();
            heightSpec = MeasureSpec.makeMeasureSpec((int) (parentHeight - diffHeight * heightPercent), MeasureSpec.EXACTLY);
        } else if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED && reMeasure) {
            parentHeight = ((ViewGroup) getParent().getParent().getParent()).getMeasuredHeight();
            heightSpec = MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthSpec, heightSpec);
        if (clipRound) {
            int clipSize = DensityUtils.dip2px(getContext(), 10);
            RectF rectF = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
            clipPath = new Path();
            // The radii array sets 10 dp x/y radii for the top-left and top-right corners and zero
            // for both bottom corners.
            clipPath.addRoundRect(rectF, new float[]{clipSize, clipSize, clipSize, clipSize, 0, 0, 0, 0}, Path.Direction.CCW);
        }
    }

    public boolean isCanLoadMore() {
        return canLoadMore;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        // Passes the adapter's getItemCount() minus one; with a count of 0 that is -1.
        this.canLoadMore = canLoadMore;
        if (getAdapter() != null) {
            // Marks the adapter's last position as changed so that it can rebind with the new
            // flag.
            getAdapter().notifyItemChanged(getAdapter().getItemCount() - 1);
        }
    }

    private void loadMoreIfNeeded() {
        // Only a LinearLayoutManager is handled; any other layout manager skips the check.
        if (!(getLayoutManager() instanceof LinearLayoutManager)) return;
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) getLayoutManager();
        int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
        int lastCompletelyVisiblePosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
        int lastItemPosition = linearLayoutManager.getItemCount();
        // Example: 20 items with last visible position 15 gives a gap of 5, which is within the
        // threshold of 6. A load also needs no load in flight, canLoadMore true, an item count
        // other than 1, a last visible position above 1, and a listener.
        if ((lastItemPosition - lastVisibleItemPosition <= loadThreshold || (lastItemPosition - lastVisibleItemPosition == 0 && lastItemPosition > lastCompletelyVisiblePosition))
                && !loadingMore
                && canLoadMore
                && lastItemPosition != 1
                && lastVisibleItemPosition > 1
                && loadingListener != null) {
            // Set before the listener runs, so checks posted while the listener works cannot start
            // a second load.
            loadingMore = true;
            progressHolder.itemView.setVisibility(View.VISIBLE);
            loadingListener.onLoadMore(this);
        }
    }

    public void setLoadingListener(LoadingListener loadingListener) {
        this.loadingListener = loadingListener;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
        if (getAdapter() != null) {
            getAdapter().notifyItemChanged(getAdapter().getItemCount() - 1);
        }
    }

    /**
     * Derives scrollability from the offset and range alone. With a range of 500, downward
     * scrolling stops being reported at offset 499, and a range of 0 reports false in both
     * directions.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        final int offset = computeVerticalScrollOffset();
        final int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        if (range == 0) return false;
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }

    public void setEnableLoad(boolean enableLoad) {
        this.enableLoad = enableLoad;
    }

    public boolean isEnableLoad() {
        return enableLoad;
    }


    /**
     * Returns Integer.MIN_VALUE for an empty array.
     */
    private int findMax(int[] lastPositions) {
        int max = Integer.MIN_VALUE;
        for (int value : lastPositions) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    /**
     * The empty body skips RecyclerView's own handling, which would scroll a newly focused child
     * into view, so focus changes do not move the list.
     */
    @Override
    public void requestChildFocus(View child, View focused) {
    }

    /**
     * loading listener
     */
    public interface LoadingListener {
        void onLoadMore(CustomRecycler recyclerView);
    }

    /**
     * def loading holder
     */
    public static class ProgressHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;
        public TextView alertText;

        /**
         * Looks up pb_progress and tv_alert in the inflated view, so a custom progressLayout
         * should provide these ids with matching view types.
         */
        public ProgressHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.pb_progress);
            alertText = (TextView) view.findViewById(R.id.tv_alert);
        }

        public void setProgressVisible(boolean show) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // Needed for the holder built in init, whose view was inflated without a parent and so
            // has no params.
            if (layoutParams == null)
                layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);

            if (show) {
                layoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                layoutParams.width = RecyclerView.LayoutParams.WRAP_CONTENT;
                itemView.setVisibility(VISIBLE);
            } else {
                // Hiding also shrinks the item to 0 by 0, so it takes no space even if something
                // makes it visible again before the next show.
                itemView.setVisibility(GONE);
                layoutParams.height = 0;
                layoutParams.width = 0;
            }
            itemView.setLayoutParams(layoutParams);
        }

    }


}
