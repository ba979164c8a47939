package live.game;

import android.content.Context;

import java.util.Map;

/**
 * Usage statistics: page views, custom events and crashes. Callers spell the same few calls in
 * many ways; each spelling leads to one of the calls below. There is no analytics backend in the
 * app, so the events go to the app's log.
 */
public class StatsReporter {

    private StatsReporter() {
    }

    /**
     * A page (or tab) became visible.
     */
    public static void pageStart(Context context, String pageName) {
        LogUtils.debug("stats page start: " + pageName);
    }

    /**
     * A page (or tab) was left.
     */
    public static void pageEnd(Context context, String pageName) {
        LogUtils.debug("stats page end: " + pageName);
    }

    /**
     * The session resumed after a page start.
     */
    public static void resume(Context context) {
        LogUtils.debug("stats resume");
    }

    /**
     * Sends what is pending, for example before the process ends.
     */
    public static void flush(Context context) {
        LogUtils.debug("stats flush");
    }

    /**
     * A custom event with its parameters.
     */
    public static void report(Context context, String eventId, Map<String, Object> params) {
        LogUtils.debug("stats event " + eventId + ": " + params);
    }

    /**
     * A crash report.
     */
    public static void reportCrash(Context context, String report) {
        LogUtils.error("stats crash: " + report);
    }

    public static void startPage(Context context, String pageName) {
        pageStart(context, pageName);
    }

    public static void onPageStart(Context context, String pageName) {
        pageStart(context, pageName);
    }

    public static void reportPageStart(Context context, String pageName) {
        pageStart(context, pageName);
    }

    public static void reportPageEnter(Context context, String pageName) {
        pageStart(context, pageName);
    }

    public static void reportTabEnter(Context context, String pageName) {
        pageStart(context, pageName);
    }

    public static void trackPageStart(Context context, String pageName) {
        pageStart(context, pageName);
    }

    public static void endPage(Context context, String pageName) {
        pageEnd(context, pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        pageEnd(context, pageName);
    }

    public static void reportPageEnd(Context context, String pageName) {
        pageEnd(context, pageName);
    }

    public static void reportPageLeave(Context context, String pageName) {
        pageEnd(context, pageName);
    }

    public static void reportTabExit(Context context, String pageName) {
        pageEnd(context, pageName);
    }

    public static void trackPageEnd(Context context, String pageName) {
        pageEnd(context, pageName);
    }

    public static void onResume(Context context) {
        resume(context);
    }

    public static void reportTabSwitch(Context context) {
        resume(context);
    }

    public static void reportPageView(Context context) {
        resume(context);
    }

    public static void trackPageShown(Context context) {
        resume(context);
    }

    public static void commit(Context context) {
        resume(context);
    }

    public static void onEvent(Context context, String eventId, Map<String, Object> params) {
        report(context, eventId, params);
    }
}
