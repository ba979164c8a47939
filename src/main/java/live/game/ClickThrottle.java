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

    /**
     * A second throttle, apart from allowClick's: static state shared by all callers, with no
     * synchronization.
     */
    private static long lastTimestamp = 0;
    private static final long INTERVAL_MS = 1200;

    // Returns true only if more than INTERVAL_MS has passed since the last accepted call.
    public static boolean tryAcquire() {
        long now = System.currentTimeMillis();
        // The first call passes. A gap of exactly 1200 ms is still refused, and refused calls do
        // not extend the window.
        boolean passed = (now - lastTimestamp) > INTERVAL_MS;
        if (passed) {
            lastTimestamp = System.currentTimeMillis();
        }
        return passed;
    }

    public static void reset() {
        lastTimestamp = 0;
    }
}
