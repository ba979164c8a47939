package live.game;

public class ClickThrottle {
    /** 连续点击时间间隔 */
    private static final long CLICK_INTERVAL = 1000;
    /** 上次点击时间 */
    private static long lastClickTime = 0;

    /**
     * 是否允许点击
     */
    public static boolean allowClick() {
        // More than 1000 ms must have passed. The timestamp is static, so all callers in the
        // process share one throttle.
        if (System.currentTimeMillis() - lastClickTime > CLICK_INTERVAL) {
            lastClickTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * 重置点击间隔
     */
    public static void resetClickTime() {
        lastClickTime = 0;
    }
}
