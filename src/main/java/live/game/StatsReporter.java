package live.game;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import live.eyo.app.analytics.model.ReportEvent;

/**
 * Usage statistics: page views, custom events and crashes. Callers spell the same few calls in
 * many ways; each spelling leads to one of the calls below. Each becomes a row that ReportManager
 * queues and uploads: a launch (type 0), a page stay (type 1), a custom event (type 3) or an error.
 */
public class StatsReporter {

    /** When each page that has started and not yet ended started. */
    private static final Map<String, Long> pageStarts = new HashMap<>();

    private StatsReporter() {
    }

    /**
     * A page (or tab) became visible.
     */
    public static void pageStart(Context context, String pageName) {
        LogUtils.debug("stats page start: " + pageName);
        synchronized (pageStarts) {
            pageStarts.put(pageName, System.currentTimeMillis());
        }
    }

    /**
     * A page (or tab) was left.
     */
    public static void pageEnd(Context context, String pageName) {
        LogUtils.debug("stats page end: " + pageName);
        Long start;
        synchronized (pageStarts) {
            start = pageStarts.remove(pageName);
        }
        if (start != null) {
            ReportEvent event = new ReportEvent();
            event.type = 1;
            event.activityName = pageName;
            event.time = start;
            event.duration = System.currentTimeMillis() - start;
            ReportManager.getInstance(context).addEvent(event);
        }
    }

    /**
     * The session resumed after a page start.
     */
    public static void resume(Context context) {
        LogUtils.debug("stats resume");
        ReportEvent event = new ReportEvent();
        event.type = 0;
        event.activityName = context.getClass().getName();
        event.time = System.currentTimeMillis();
        ReportManager.getInstance(context).addEvent(event);
    }

    /**
     * Sends what is pending, for example before the process ends.
     */
    public static void flush(Context context) {
        LogUtils.debug("stats flush");
        ReportManager.getInstance(context).forceReport();
    }

    /**
     * A custom event with its parameters.
     */
    public static void report(Context context, String eventId, Map<String, Object> params) {
        LogUtils.debug("stats event " + eventId + ": " + params);
        ReportEvent event = new ReportEvent();
        event.type = 3;
        event.eventId = eventId;
        event.eventParams = params;
        event.time = System.currentTimeMillis();
        ReportManager.getInstance(context).addEvent(event);
    }

    /**
     * A crash report.
     */
    public static void reportCrash(Context context, String report) {
        LogUtils.error("stats crash: " + report);
        ReportManager.getInstance(context).addError(report);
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
        flush(context);
    }

    public static void onEvent(Context context, String eventId, Map<String, Object> params) {
        report(context, eventId, params);
    }
}
