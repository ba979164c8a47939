/*
 * Draws a looping loading bar: a horizontal line grows outward from the centre to the full width,
 * then starts again. It redraws every 5 ms while the view is attached and its parent is visible.
 * onMeasure sets the geometry and stroke thickness that onDraw uses, and progress counts pixels
 * out from the centre.
 */
package live.eyo.app.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import live.game.R;

public class ShortVideoProgressBar extends View {
    private int color;
    /**
     * Drives the half-length of the line, from 0 up to halfWidth, and is advanced by each onDraw.
     */
    private float progress;
    private Paint paint;
    private float halfWidth;
    private float centerY;

    public ShortVideoProgressBar(Context context) {
        this(context, null);
    }

    public ShortVideoProgressBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShortVideoProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShortVideoProgressBar, defStyleAttr, 0);
        color = a.getColor(0, android.graphics.Color.RED);
        a.recycle();
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setColor(this.color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        halfWidth = getMeasuredWidth() / 2f;
        centerY = getMeasuredHeight() / 2f;
        // The stroke is as thick as the view, so the line fills its height; the round caps extend
        // each end by half that thickness.
        paint.setStrokeWidth(getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each frame adds halfWidth/20 to progress. With halfWidth 100 it moves 5px per frame, and
        // at progress 50 the line runs from 50 to 150. Once progress reaches 105, that frame draws
        // nothing and resets it to 0.
        if (progress <= halfWidth) {
            float w = progress * 1f / halfWidth;
            float added = halfWidth * wave(w);
            float startX = halfWidth - added;
            canvas.drawLine(startX, centerY, halfWidth + added, centerY, paint);
            progress += halfWidth / 4 / 5;
        } else {
            this.progress = 0;
        }
        // Each frame schedules the next invalidate. The loop stops once the view is detached or
        // its parent is hidden, and onAttachedToWindow starts it again. The parent must be a
        // ViewGroup.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!detached && ((ViewGroup) getParent()).getVisibility() == VISIBLE)
                    invalidate();
            }
        }, 5);
    }

    /**
     * Eases 0..1 onto 0..1, slow at both ends: wave(0)=0, wave(0.5)=0.5, wave(1)=1.
     */
    public float wave(float x) {
        return (float) (Math.cos((x + 1) * Math.PI) / 2.0f) + 0.5f;
    }

    private boolean detached = false;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
    }
}
