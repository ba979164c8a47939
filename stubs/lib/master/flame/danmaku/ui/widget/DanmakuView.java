package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * Stand-in for DanmakuFlameMaster's DanmakuView (the library is not served by a package
 * registry): a plain View that scrolls bullet comments from right to left on lines from the top,
 * on its own play clock. No drawing cache and no separate draw thread; comments may be added
 * from any thread.
 */
public class DanmakuView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Shown> shown = new ArrayList<>();

    private DanmakuContext config = DanmakuContext.create();
    private volatile boolean prepared;
    private volatile boolean started;
    private volatile boolean paused;
    /** Play time banked before the last resume, in ms. */
    private long playedMs;
    /** Uptime of the last start or resume. */
    private long runningSince;

    public DanmakuView(Context context) {
        super(context);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The real library caches drawn comments in bitmaps; this view draws them directly. */
    public void enableDanmakuDrawingCache(boolean enable) {
    }

    /** Takes the settings and the parser's comments; the view is then ready to start. */
    public void prepare(BaseDanmakuParser parser, DanmakuContext context) {
        if (context != null) {
            config = context;
        }
        IDanmakus initial = parser == null ? null : parser.getDanmakus();
        if (initial != null) {
            for (BaseDanmaku item : initial.getCollection()) {
                addDanmaku(item);
            }
        }
        prepared = true;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public synchronized void start() {
        started = true;
        paused = false;
        playedMs = 0;
        runningSince = SystemClock.uptimeMillis();
        postInvalidate();
    }

    /** Play time in ms since start(), not counting paused spans. */
    public synchronized long getCurrentTime() {
        if (!started) {
            return 0;
        }
        return paused ? playedMs : playedMs + SystemClock.uptimeMillis() - runningSince;
    }

    public void addDanmaku(BaseDanmaku item) {
        if (item == null || item.text == null) {
            return;
        }
        synchronized (shown) {
            if (config.isDuplicateMergingEnabled()) {
                for (Shown s : shown) {
                    if (s.item.text.toString().equals(item.text.toString())) {
                        return;
                    }
                }
            }
            Shown s = measure(item);
            s.line = pickLine(s);
            if (s.line >= 0) {
                shown.add(s);
            }
        }
        postInvalidate();
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public synchronized void pause() {
        if (started && !paused) {
            playedMs += SystemClock.uptimeMillis() - runningSince;
            paused = true;
        }
    }

    public synchronized void resume() {
        if (started && paused) {
            runningSince = SystemClock.uptimeMillis();
            paused = false;
            postInvalidate();
        }
    }

    public void show() {
        setVisibility(VISIBLE);
        postInvalidate();
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    /** Stops the clock and drops every comment. */
    public void release() {
        synchronized (this) {
            started = false;
            prepared = false;
            paused = false;
        }
        synchronized (shown) {
            shown.clear();
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!started) {
            return;
        }
        long now = getCurrentTime();
        int width = getWidth();
        boolean moving = false;
        synchronized (shown) {
            Iterator<Shown> it = shown.iterator();
            while (it.hasNext()) {
                Shown s = it.next();
                float x = left(s, now, width);
                if (x + s.width < 0) {
                    it.remove();
                    continue;
                }
                if (now < s.item.getTime()) {
                    moving = true;
                    continue;
                }
                float top = getPaddingTop() + s.line * s.height;
                paint.setTextSize(s.item.textSize);
                if (s.item.borderColor != 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(s.item.borderColor);
                    canvas.drawRect(x, top, x + s.width, top + s.height, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(s.item.textColor);
                canvas.drawText(s.item.text.toString(), x + s.item.padding,
                        top + s.item.padding - paint.ascent(), paint);
                moving = true;
            }
        }
        if (moving && !paused) {
            postInvalidateOnAnimation();
        }
    }

    /** Measures the comment's box; called with the list locked, which also guards the paint. */
    private Shown measure(BaseDanmaku item) {
        Shown s = new Shown(item);
        paint.setTextSize(item.textSize);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        s.width = paint.measureText(item.text.toString()) + 2 * item.padding;
        s.height = metrics.descent - metrics.ascent + 2 * item.padding;
        return s;
    }

    private float left(Shown s, long now, int width) {
        float speed = (width + s.width) / (float) config.getScrollDuration();
        return width - (now - s.item.getTime()) * speed;
    }

    /** The first line whose last comment has fully entered the view, else -1 or the least busy. */
    private int pickLine(Shown s) {
        int width = getWidth();
        long now = s.item.getTime();
        int maxLines = config.getMaximumLines(s.item.getType());
        float[] tails = new float[Math.min(maxLines, 64)];
        for (Shown other : shown) {
            if (other.line < tails.length) {
                tails[other.line] = Math.max(tails[other.line], left(other, now, width) + other.width);
            }
        }
        int best = 0;
        for (int line = 0; line < tails.length; line++) {
            if (tails[line] <= width) {
                return line;
            }
            if (tails[line] < tails[best]) {
                best = line;
            }
        }
        return config.isOverlappingPrevented(s.item.getType()) ? -1 : best;
    }

    /** A comment on screen, with its measured box and line. */
    private static final class Shown {
        final BaseDanmaku item;
        float width;
        float height;
        int line;

        Shown(BaseDanmaku item) {
            this.item = item;
        }
    }
}
