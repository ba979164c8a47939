package androidx.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The body of a video post: the video on top and the comment panel below it. Collapsed, only the
 * video shows and the view takes no scroll gestures (so a vertical pager around it can page);
 * expanded, it is scrolled down to the comment panel and scrolls normally. A second level
 * ("second expand") marks the reply panel opened over the comments.
 */
public class VideoScrollView extends NestedScrollView {

    /**
     * Told when the view expands (true) or collapses (false).
     */
    public interface a {
        void a(boolean expand);
    }

    private a expandListener;
    private boolean expanded;
    private boolean secondExpand;
    private final VideoHolder videoHolder = new VideoHolder();

    public VideoScrollView(Context context) {
        super(context);
    }

    public VideoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnExpandListener(a listener) {
        this.expandListener = listener;
    }

    /**
     * Moves to startY, then scrolls to the comment panel (expand) or back to the video (collapse).
     */
    public void a(int startY, boolean expand) {
        scrollTo(0, startY);
        smoothScrollTo(0, expand ? getMaxScroll() : 0);
        setExpanded(expand);
    }

    /** Whether the comment panel is open. */
    public boolean d() {
        return expanded;
    }

    /** Whether the reply panel is open over the comments. */
    public boolean e() {
        return secondExpand;
    }

    public void setSecondExpand(boolean secondExpand) {
        this.secondExpand = secondExpand;
    }

    public VideoHolder getVideoHolder() {
        return videoHolder;
    }

    private void setExpanded(boolean expand) {
        if (expanded != expand) {
            expanded = expand;
            if (expandListener != null) {
                expandListener.a(expand);
            }
        }
    }

    private int getMaxScroll() {
        if (getChildCount() == 0) {
            return 0;
        }
        return Math.max(0, getChildAt(0).getHeight() - getHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return expanded && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!expanded) {
            return false;
        }
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        // Dragging all the way back to the video closes the panel.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getScrollY() == 0) {
            setExpanded(false);
        }
        return handled;
    }

    /**
     * Sizes the player to the video's aspect ratio inside this view.
     */
    public class VideoHolder {

        /**
         * Sets the player's height from the video size at the view's width, at most the view's
         * height; an unknown size fills the view.
         */
        public void a(View player, int videoWidth, int videoHeight) {
            ViewGroup.LayoutParams params = player.getLayoutParams();
            if (params == null) {
                return;
            }
            int width = getWidth();
            int height = getHeight();
            if (videoWidth > 0 && videoHeight > 0 && width > 0) {
                int fitted = (int) ((long) width * videoHeight / videoWidth);
                params.height = height > 0 ? Math.min(fitted, height) : fitted;
            } else {
                params.height = height > 0 ? height : ViewGroup.LayoutParams.MATCH_PARENT;
            }
            player.setLayoutParams(params);
        }
    }
}
