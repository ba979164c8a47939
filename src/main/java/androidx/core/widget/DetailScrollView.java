package androidx.core.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The scrolling body of the detail and homepage screens: a NestedScrollView, whose scroll listener
 * lets the title bar fade with the scroll offset.
 */
public class DetailScrollView extends NestedScrollView {

    public DetailScrollView(Context context) {
        super(context);
    }

    public DetailScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
