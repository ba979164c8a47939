package master.flame.danmaku.danmaku.model;

/**
 * Stand-in for DanmakuFlameMaster's BaseDanmaku (the library is not served by a package
 * registry): one bullet comment, with the fields the app sets and the time it appears at.
 */
public class BaseDanmaku {

    /** Scrolls from right to left. */
    public static final int TYPE_SCROLL_RL = 1;

    public CharSequence text;
    /** Space around the text, in px. */
    public int padding;
    /** In px. */
    public float textSize;
    public int textColor;
    /** 0 draws no border. */
    public int borderColor;

    private final int type;
    private long time;

    public BaseDanmaku(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** The play time, in ms, at which the comment enters the view. */
    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
