/*
 * Turns millisecond timestamps into display strings, mostly with Chinese unit labels, using a
 * fresh SimpleDateFormat per call in the default time zone and locale. The relative forms compare
 * against the current clock. The calendar-day forms all use getDayOffsetFromToday, which turns a
 * timestamp into a whole-day offset from today's local midnight. formatDayLabelFromString parses
 * text and then hands off to formatDayLabelWithTime.
 */
package live.game;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils2 {

    /**
     * Millisecond spans used by the relative and duration formatters: 60 × 1000 for a minute, 60
     * minutes for an hour and 24 hours for a day.
     */
    public static final long MINUTE_MILLIS = 60000L;
    public static final long HOUR_MILLIS = 3600000L;
    public static final long DAY_MILLIS = 86400000L;

    public static String formatChineseDateTime(long timestamp) {
        if (timestamp == 0) {
            return "-";
        }

        Date date = new Date(timestamp);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        return dateFormat.format(date);
    }

    public static String formatRelativeTime(long timestamp) {
        // Positive for past times, and each branch truncates by integer division, so 150000 ms
        // gives 2 minutes and 119 minutes gives 1 hour.
        long sub = System.currentTimeMillis() - timestamp;
        if (sub < HOUR_MILLIS) {
            long mm = sub / MINUTE_MILLIS;
            // Under one minute the quotient is zero, so the fixed just-now label replaces "0
            // minutes".
            return mm == 0 ? "刚刚" : mm + "分钟前";
        }
        if (sub < DAY_MILLIS) {
            return (sub / HOUR_MILLIS) + "小时前";
        }

        return (sub / DAY_MILLIS) + "天前";
    }

    public static String formatIsoDateTimeSeconds(long timestamp) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(new Date(timestamp));
    }

    public static String formatMonth(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM月");
        return sdf.format(new Date(timestamp));
    }

    public static String formatDayOfMonth(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd");
        return sdf.format(new Date(timestamp));
    }

    public static String formatMonthDayTime(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm");
        return sdf.format(new Date(timestamp));
    }

    public static String formatChineseMonthDay(long date) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
        return sdf.format(new Date(date));
    }

    public static String formatMonthDashDay(long date) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
        return sdf.format(new Date(date));
    }

    public static String formatChineseDate(long date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
        return sdf.format(new Date(date));
    }

    public static String formatSlashDayTime(long date) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
        return sdf.format(new Date(date));
    }

    public static String formatDate(long date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date(date));
    }

    public static String formatDateTime(long date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(new Date(date));
    }

    public static String formatDateTimeSeconds(long date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date(date));
    }


    /**
     * 智能时间显示
     */
    public static String formatSmartTime(long timeInMs) {
        String result = "";
        Date tradeDate = new Date(timeInMs);
        Date currentDate = new Date();
        long diff = currentDate.getTime() - tradeDate.getTime();
        // diff counts elapsed milliseconds while distanceDay counts calendar days, so a time two
        // hours ago but before midnight is reported as yesterday, not in hours.
        int distanceDay = getDayOffsetFromToday(timeInMs);

        // Branch order matters: any diff up to one minute, including a future timestamp, lands
        // here first, and the hours-ago case applies only to times at least an hour old and still
        // dated today.
        if (diff <= MINUTE_MILLIS) {
            result = "刚刚";
        } else if (diff < HOUR_MILLIS) { //1小时内
            result = diff / MINUTE_MILLIS + "分钟前";
        } else if (distanceDay == 0) {   //今天
            result = diff / HOUR_MILLIS + "小时前";
        } else if (distanceDay == -1) {   //昨天
            result = "昨天" + DateFormat.format("HH:mm", tradeDate);
        } else if ((isSameYear(tradeDate, currentDate)) && distanceDay < -1) {   //昨天以前,同一年
            result = DateFormat.format("MM-dd HH:mm", tradeDate).toString();
        } else {
            result = DateFormat.format("yyyy-MM-dd HH:mm", tradeDate).toString();
        }
        return result;
    }

    /**
     * 得到时间差异
     */
    public static int getDayOfYearDifference(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        int day1 = cal1.get(Calendar.DAY_OF_YEAR);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        int day2 = cal2.get(Calendar.DAY_OF_YEAR);
        // Only the day-of-year fields are compared and years are ignored, so 1 January against 31
        // December of a non-leap previous year gives 1 - 365 = -364.
        return day1 - day2;
    }

    /**
     * 判断两个日期是不是在同一年
     */
    public static boolean isSameYear(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        int year1 = cal1.get(Calendar.YEAR);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        int year2 = cal2.get(Calendar.YEAR);
        return year1 == year2;
    }


    public static String formatDuration(long times) {
        // Splits the span into whole days, hours, minutes and seconds by successive division and
        // remainder, and leftover milliseconds are dropped.
        final int day = (int) (times / DAY_MILLIS);
        times = times % DAY_MILLIS;

        final int hour = (int) (times / HOUR_MILLIS);
        times = times % HOUR_MILLIS;

        final int min = (int) (times / MINUTE_MILLIS);
        times = times % MINUTE_MILLIS;

        final int sec = (int) (times / 1000);
        // Leading zero units are omitted and every unit but days is padded to two digits: 3723000
        // ms gives 01时02分03秒, 90061000 ms gives 1天01时01分01秒 and 5000 ms gives 05秒.
        return (day != 0) ? day + "天" + ((hour < 10) ? ("0" + hour) : hour) + "时" + ((min < 10) ? ("0" + min) : min) + "分" + ((sec < 10) ? ("0" + sec) : sec) + "秒" : ((hour != 0) ? (((hour < 10) ? ("0" + hour) : hour) + "时" + ((min < 10) ? ("0" + min) : min) + "分" + ((sec < 10) ? ("0" + sec) : sec) + "秒") : ((min != 0) ? (((min < 10) ? ("0" + min) : min) + "分" + ((sec < 10) ? ("0" + sec) : sec) + "秒") : (((sec < 10) ? ("0" + sec) : sec) + "秒")));
    }


    public static String formatDayLabelFromString(String rawDateStr) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String dayLabelStr = null;
        try {
            // The input must match yyyy-MM-dd HH:mm, and on a ParseException the method returns an
            // empty string instead of throwing.
            Date date = sdf.parse(rawDateStr);
            long timestamp = date.getTime();
            dayLabelStr = formatDayLabelWithTime(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
            dayLabelStr = "";
        }
        return dayLabelStr;
    }


    public static String formatDateTimeFromMillis(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // DateFormat.format(Object) takes a Number as epoch milliseconds, so this gives the same
        // text as formatting the Date itself.
        return sdf.format(new Date(millis).getTime());
    }


    public static String formatSlashDayTimeAlt(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
        return sdf.format(new Date(millis).getTime());
    }


    public static String formatTimeUntil(long expectTimeMs) {

        long curMs = System.currentTimeMillis();
        // Positive only for future times, and a past time falls through every branch to the empty
        // string.
        long diff = expectTimeMs - curMs;

        // Each unit is truncated: 90 minutes ahead shows 1 hour, 25 hours shows 1 day and under a
        // minute shows 0 minutes.
        if (diff >= DAY_MILLIS) {
            return (int) (diff / DAY_MILLIS) + "天";
        } else if (diff < DAY_MILLIS && diff >= HOUR_MILLIS) {
            return (int) (diff / HOUR_MILLIS) + "小时";
        } else if (diff < HOUR_MILLIS && diff >= 0) {
            return (int) (diff / MINUTE_MILLIS) + "分钟";
        }

        return "";
    }


    public static String formatDayWithTime(long dateTime) {

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");

        Date date1 = new Date(dateTime);

        // Offsets 0, 1 and 2 get a relative day label plus the time, and any other day, past ones
        // included, shows only the date.
        int offset = getDayOffsetFromToday(dateTime);


        if (offset == 0) {

            return "今天" + sdf.format(date1);

        } else if (offset == 1) {

            return "明天" + sdf.format(date1);

        } else if (offset == 2) {

            return "后天" + sdf.format(date1);

        } else {

            return sdf2.format(date1);

        }
    }


    public static String formatDayLabelWithTime(long dateTime) {

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        SimpleDateFormat sdf2 = new SimpleDateFormat("MM月dd日HH:mm");

        Date date1 = new Date(dateTime);

        // Only today and tomorrow get a label, followed by a space and the time, and other days
        // show month, day and time together.
        int offset = getDayOffsetFromToday(dateTime);


        if (offset == 0) {

            return "今日" + " " + sdf.format(date1);

        } else if (offset == 1) {

            return "明日" + " " + sdf.format(date1);

        } else {

            return sdf2.format(date1);

        }
    }


    public static String formatMonthDayTimeWithLabel(long dateTime) {

        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");

        Date date1 = new Date(dateTime);

        // Uses the same day offset as the other label methods, but the label follows the month-day
        // time instead of replacing the date.
        int offset = getDayOffsetFromToday(dateTime);


        if (offset == 0) {

            return sdf.format(date1) + "   今日 ";

        } else if (offset == 1) {

            return sdf.format(date1) + "   明日";

        } else {

            return sdf.format(date1);

        }
    }


    public static String formatOnlineDate(long dateTime) {

        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");

        // Today and tomorrow become fixed phrases without a date, and other offsets show month and
        // day with the same suffix.
        int offset = getDayOffsetFromToday(dateTime);


        if (offset == 0) {

            return "今日上线";

        } else if (offset == 1) {

            return "明日上线";

        } else {

            return sdf.format(new Date(dateTime)) + "上线";

        }
    }


    public static int getDayOffsetFromToday(long dateTime) {

        Calendar calDate = Calendar.getInstance();

        calDate.setTime(new Date(dateTime));

        // Both calendars are cut to local midnight, so the result counts calendar days, not
        // 24-hour spans: yesterday at 23:59 is -1 even a minute later.
        calDate.set(Calendar.HOUR_OF_DAY, 0);

        calDate.set(Calendar.MINUTE, 0);

        calDate.set(Calendar.SECOND, 0);

        calDate.set(Calendar.MILLISECOND, 0);

        Calendar calToday = Calendar.getInstance();

        calToday.setTime(new Date());

        calToday.set(Calendar.HOUR_OF_DAY, 0);

        calToday.set(Calendar.MINUTE, 0);

        calToday.set(Calendar.SECOND, 0);

        calToday.set(Calendar.MILLISECOND, 0);

        long timeSpan = calDate.getTimeInMillis() - calToday.getTimeInMillis();

        // Rounding instead of truncating absorbs daylight-saving days of 23 or 25 hours: a 23-hour
        // span is 0.958 days and rounds to 1, where integer division would give 0.
        int dayOffset = (int) Math.round((double) timeSpan / DAY_MILLIS);

        return dayOffset;

    }

    /**
     * 将时间戳格式化为HH:mm:ss
     */
    public static String formatTimeOfDay(long ts) {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        return df.format(new Date(ts));
    }
}
