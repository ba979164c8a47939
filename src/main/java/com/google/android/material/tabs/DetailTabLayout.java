package com.google.android.material.tabs;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tab strip of the detail and pager screens: a material TabLayout placed in the package its
 * callers import.
 */
public class DetailTabLayout extends TabLayout {

    public DetailTabLayout(Context context) {
        super(context);
    }

    public DetailTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
