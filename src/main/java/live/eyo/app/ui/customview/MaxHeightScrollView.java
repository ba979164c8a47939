/*
 * A NestedScrollView whose height can be capped in pixels by its attribute at index 0; with no cap
 * it measures as usual.
 */
package live.eyo.app.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

import live.game.R;

public class MaxHeightScrollView extends NestedScrollView {
    /**
     * Zero means no cap.
     */
    private int maxHeight = 0;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);

        // Only this constructor reads the cap; views built with the other two keep maxHeight at 0.
        if (a.hasValue(0)) {
            maxHeight = a.getDimensionPixelOffset(0, 0);
        }

        a.recycle();
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getChildCount() > 0) {
            getChildAt(0);
            // After a normal measure, a height above the cap is replaced with the cap while the
            // width is kept: cap 300px and measured 500px gives 300px.
            if (maxHeight > 0 && getMeasuredHeight() > maxHeight) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
                setMeasuredDimension(getMeasuredWidth(), MeasureSpec.getSize(heightMeasureSpec));//强制设置大小
            }

        }
    }
}
