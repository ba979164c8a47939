package live.game;

/**
 * Static state shared by all callers, with no synchronization.
 */
public class ClickThrottle2 {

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
