package androidx.core.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The scrolling body of the detail and homepage screens: a NestedScrollView whose scroll listener
 * receives the DetailScrollView itself, so the title bar can fade with the scroll offset.
 */
public class DetailScrollView extends NestedScrollView {

    /**
     * Scroll listener: (view, scrollX, scrollY, oldScrollX, oldScrollY).
     */
    public interface a {
        void a(DetailScrollView view, int l, int t, int oldl, int oldt);
    }

    public DetailScrollView(Context context) {
        super(context);
    }

    public DetailScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces any earlier listener; null removes it.
     */
    public void setOnScrollChangeListener(final a listener) {
        if (listener == null) {
            setOnScrollChangeListener((OnScrollChangeListener) null);
            return;
        }
        setOnScrollChangeListener(new OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                listener.a(DetailScrollView.this, scrollX, scrollY, oldScrollX, oldScrollY);
            }
        });
    }
}
