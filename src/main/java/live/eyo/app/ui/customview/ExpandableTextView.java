package live.eyo.app.ui.customview;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import live.game.R;
import live.game.ActivityLauncher;

/**
 * A view that expands and collapses various bits of textual information, with
 * animation.
 *
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {


    private static final int DEFAULT_MAX_LINES = 5;
    private static final int DEFAULT_ANIM_DURATION = 200;
    protected TextView contentView;
    protected TextView toggleView;
    private String collapseText;
    private String expandText;
    private int gravity;
    private Drawable expandedDrawable;
    private Drawable collapsedDrawable;
    private int maxLines;
    private boolean collapsed = true;
    // Whether an animation is currently running
    private boolean animating;
    private int collapsedHeight;
    private int fullContentHeight;
    private boolean needsMeasure;
    private int paddingOffset;
    private float contentTextSize;
    private int contentColor;
    private float toggleTextSize;
    private int toggleColor;
    private int animDuration;
    private boolean toggleOnClick = false;
    private SparseBooleanArray expandStates;
    private int position;
    // The listener to notify upon a change in expanded state
    private ExpandStateListener expandStateListener;
    private String text;
    private int iconPosition;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    @TargetApi(11)
    public ExpandableTextView(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initAttributes(attrs);
    }

    @Override
    public void setOrientation(int orientation) {
        if (LinearLayout.HORIZONTAL == orientation) {
            throw new IllegalArgumentException("ExpandableTextView only supports Vertical Orientation.");
        }
        super.setOrientation(orientation);
    }

    private void initAttributes(AttributeSet attrs) {
        expandStates = new SparseBooleanArray();
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.ExpandableTextViewDown);
        maxLines = a.getInt(10,
                DEFAULT_MAX_LINES);
        animDuration = a.getInt(0, DEFAULT_ANIM_DURATION);
        expandedDrawable = a.getDrawable(9);
        collapsedDrawable = a.getDrawable(2);
        text = a.getString(12);
        collapseText = a.getString(11);
        expandText = a.getString(13);
        toggleOnClick = a.getBoolean(1, false);

        contentColor = a.getColor(6, ActivityLauncher.getColor(getContext(), R.color.text_content));
        contentTextSize = a.getDimension(7, dpToPx(getContext(), 14));
        toggleColor = a.getColor(4, ActivityLauncher.getColor(getContext(), R.color.text_highlight));
        toggleTextSize = a.getDimension(5, dpToPx(getContext(), 14));
        gravity = a.getInt(3, 3);
        iconPosition = a.getInt(8, 5);
        a.recycle();
        setOrientation(LinearLayout.VERTICAL);
        setVisibility(GONE);
    }

    public static int dpToPx(Context context, float dpIndex) {

        // 屏幕逻辑密度
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        int px = (int) (dpIndex * scale + 0.5f);
        return px;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    private void initViews() {
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_expandable_text, this);
        contentView = (TextView) findViewById(R.id.expandable_text);
        toggleView = (TextView) findViewById(R.id.expand_collapse);
        updateToggleText();
        if (toggleOnClick) {
            toggleView.setOnClickListener(this);
        }

        contentView.setTextColor(contentColor);
        contentView.getPaint().setTextSize(contentTextSize);

        toggleView.setTextColor(toggleColor);
        toggleView.getPaint().setTextSize(toggleTextSize);
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = gravity;
        toggleView.setLayoutParams(layoutParams);
    }

    public void enableToggle() {
        toggleView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Ignore clicks while the toggle is not shown
        if (View.VISIBLE != toggleView.getVisibility()) {
            return;
        }

        collapsed = !collapsed;
        updateToggleText();
        if (expandStates != null) expandStates.put(position, collapsed);


        // Animate between collapsed and expanded states
        animating = true;
        final ValueAnimator valueAnimator;
        if (collapsed) {
            valueAnimator = new ValueAnimator();
            valueAnimator.setIntValues(getHeight(), collapsedHeight);
        } else {
            valueAnimator = new ValueAnimator();
            valueAnimator.setIntValues(getHeight(), getHeight()
                    + (fullContentHeight - contentView.getHeight()));
        }
        ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                contentView.setMaxHeight(val - paddingOffset);
                getLayoutParams().height = val;
                requestLayout();
            }
        };
        valueAnimator.addUpdateListener(updateListener);
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                // Notify the listener
                if (expandStateListener != null) {
                    expandStateListener.onExpandStateChanged(contentView, !collapsed);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.setDuration(animDuration);
        valueAnimator.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While an animation is taking place, intercept all the touch events
        return animating;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // If no change, measure and return
        if (!needsMeasure || getVisibility() == GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Reset the flag
        needsMeasure = false;

        // Show the TextView so we can get an accurate measurement
        toggleView.setVisibility(View.GONE);
        contentView.setMaxLines(Integer.MAX_VALUE);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // If the text lines do not exceed maximum lines, then there is nothing
        // more to do
        if (contentView.getLineCount() <= maxLines) {
            return;
        }

        // Measure the actual height of the TextView
        fullContentHeight = measureFullHeight(contentView);

        if (collapsed) {
            contentView.setMaxLines(maxLines);
        }
        toggleView.setVisibility(View.VISIBLE);
        // Re-measure with new setup
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (collapsed) {
            // Gets a margin offset for nested ExpandableTextViews
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    paddingOffset = getHeight() - contentView.getHeight();
                }
            });
            collapsedHeight = getMeasuredHeight();
        }

    }

    /**
     * Measure the Height of the TextView
     *
     * @param textView the TextView to measure
     * @return the height of the TextView
     */
    private static int measureFullHeight(TextView textView) {
        return textView.getLayout().getLineTop(textView.getLineCount())
                + textView.getCompoundPaddingTop()
                + textView.getCompoundPaddingBottom();
    }

    private void updateToggleText() {
        if (3 == iconPosition) {
            if (null != collapsedDrawable || null != expandedDrawable) {
                toggleView.setCompoundDrawablesWithIntrinsicBounds(collapsed ? collapsedDrawable : expandedDrawable, null, null, null);
            }
        } else {
            if (null != collapsedDrawable || null != expandedDrawable) {
                toggleView.setCompoundDrawablesWithIntrinsicBounds(null, null, collapsed ? collapsedDrawable : expandedDrawable, null);
            }
        }

        toggleView.setText(collapsed ? expandText : collapseText);
    }

    /**
     * Set a listener to be notified when the expanded state changes.
     *
     * @param listener the {@link ExpandStateListener} to notify
     */
    public void setOnExpandStateChangeListener(
            ExpandStateListener listener) {
        expandStateListener = listener;
    }

    public void setText(final CharSequence text) {
        needsMeasure = true;

        this.text = text.toString();
        contentView.setText(this.text);
        setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        requestLayout();
    }

    public void setTextContentColor(int color) {
        contentColor = color;
        contentView.setTextColor(contentColor);
    }

    public void setCollapseExpandTextColor(int color) {
        toggleColor = color;
        toggleView.setTextColor(toggleColor);
    }

    /**
     * Binds the TextView to the {@link CharSequence} and position in the list
     * it appears, while maintaining the expand/collapse state.
     *
     * @param text     the text to bind
     * @param position the position of the text in the list
     */
    public void bindText(CharSequence text, int position) {
        this.position = position;
        this.collapsed = expandStates.get(position, true);
        clearAnimation();
        updateToggleText();
        toggleView.setText(collapsed ? expandText : collapseText);

        this.text = text.toString();
        setText(this.text);
        getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        requestLayout();
    }

    /**
     * Get the text displayed in the content TextView.
     *
     * @return the text of the content TextView
     */
    public CharSequence getText() {
        return contentView == null ? "" : contentView.getText();
    }

    /**
     * A listener that notifies clients when the expanded state changes.
     */
    public interface ExpandStateListener {

        /**
         * Called when the expand/collapse animation has been finished
         *
         * @param textView  - TextView being expanded/collapsed
         * @param isExpanded - true if the TextView has been expanded
         */
        void onExpandStateChanged(TextView textView, boolean isExpanded);
    }
}
