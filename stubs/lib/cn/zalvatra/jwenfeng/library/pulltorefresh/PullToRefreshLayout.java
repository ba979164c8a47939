package cn.zalvatra.jwenfeng.library.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import live.game.PayStateListener;

/**
 * Stand-in for the pull-to-refresh layout (jwenfeng's PullToRefreshLayout, as the app's SDK
 * relocated it; not served by a package registry). Its content, the one child given in the layout
 * file, sits in androidx's SwipeRefreshLayout, which does the pull gesture and the spinner; over
 * it the layout can show a loading, empty or error view instead. The app's listener hears
 * onStarted for a pull; load-more (onFinished) needs a pull-up gesture this stand-in lacks, and
 * every caller turns load-more off.
 */
public class PullToRefreshLayout extends FrameLayout {

    public static final int CONTENT_STATUS = 0;
    public static final int LOADING_STATUS = 1;
    public static final int EMPTY_STATUS = 2;
    public static final int ERROR_STATUS = 3;

    private final SwipeRefreshLayout swipe;
    private final SparseArray<View> statusViews = new SparseArray<>();
    private boolean canLoadMore = true;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipe = new SwipeRefreshLayout(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View content = getChildCount() > 0 ? getChildAt(0) : null;
        if (content != null) {
            removeView(content);
            swipe.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        addView(swipe, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setRefreshListener(final PayStateListener listener) {
        swipe.setOnRefreshListener(listener == null ? null : new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onStarted();
            }
        });
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    /** Ends the refresh in progress and shows the content again. */
    public void finishRefresh() {
        swipe.setRefreshing(false);
        showView(CONTENT_STATUS);
    }

    /** Shows the content, or the loading, empty or error view over it. */
    public void showView(int status) {
        for (int i = 0; i < statusViews.size(); i++) {
            statusViews.valueAt(i).setVisibility(statusViews.keyAt(i) == status ? VISIBLE : GONE);
        }
        if (status != CONTENT_STATUS) {
            getView(status).setVisibility(VISIBLE);
        }
    }

    /** The view shown for a status (made on first use), e.g. to make the error view retry. */
    public View getView(int status) {
        View view = statusViews.get(status);
        if (view == null) {
            if (status == LOADING_STATUS) {
                view = new ProgressBar(getContext());
            } else {
                TextView text = new TextView(getContext());
                text.setText(status == ERROR_STATUS ? "加载失败，点击重试" : "暂无数据");
                text.setGravity(Gravity.CENTER);
                view = text;
            }
            view.setClickable(true);
            view.setVisibility(GONE);
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            statusViews.put(status, view);
        }
        return view;
    }
}
