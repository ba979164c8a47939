/*
 * Turns epoch-millisecond timestamps and durations into display strings, mostly with Chinese date
 * words and relative labels. SimpleDateFormat and Calendar objects here are built without a zone
 * or locale, so they use the device defaults, and one instant can print differently on devices in
 * different zones. The labels for today, tomorrow and the day after come from daysFromToday, while
 * formatRelativeTime uses isSameYear and dayOfYearDiff. reformatDateString parses text back to
 * millis and passes the result to formatShortDayTime.
 */
package live.game;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    /**
     * Unit sizes are 60,000, 3,600,000 and 86,400,000 ms. The relative and duration formatters
     * divide by them with integer division, so every count is truncated.
     */
    public static final long MILLIS_PER_MINUTE = 60 * 1000;
    public static final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
    public static final long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;

    /**
     * ** 格式化日期 ** xxxx年xx月xx日 xx:xx
     */
    public static String formatChineseDateTime(long longTime) {
        if (longTime == 0) {
            return "-";
        }
        Date date = new java.util.Date(longTime);
        SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        return sdf.format(date);
    }

    /**
     * ** 显示 刚刚、**分钟前、**小时前 或 **天前
     */
    public static String formatRelative(long longTime) {
        String keepTime = "";
        final long time = System.currentTimeMillis() - longTime;// 计算两个时间之间的时间差
        // A gap under 60,000 ms divides to 0 minutes and shows "刚刚". A gap of 5,400,000 ms (90
        // minutes) goes to the hour branch and truncates to "1小时前".
        if (time < MILLIS_PER_HOUR) {
            if (time / MILLIS_PER_MINUTE == 0)
                keepTime = "刚刚";
            else {
                keepTime = time / MILLIS_PER_MINUTE + "分钟前";
            }
        } else if (time < MILLIS_PER_DAY) {
            keepTime = time / MILLIS_PER_HOUR + "小时前";
        } else {
            keepTime = time / MILLIS_PER_DAY + "天前";
        }
        return keepTime;
    }

    /**
     * ** 格式化日期 ** xxxx-xx-xx xx:xx:xx
     */
    public static String formatIsoDateTime(long longTime) {
        Date date = new java.util.Date(longTime);
        SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    public static String formatMonth(long longTime) {
        Date date = new Date(longTime);
        SimpleDateFormat sdf = new SimpleDateFormat("MM月");
        return sdf.format(date);
    }

    public static String formatDay(long longTime) {
        Date date = new Date(longTime);
        SimpleDateFormat sdf = new SimpleDateFormat("dd");
        return sdf.format(date);
    }

    public static String formatMonthDayTime(long longTime) {
        Date date = new Date(longTime);
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm");
        return sdf.format(date);
    }

    public static String formatMonthDay(long longTime) {
        Date date = new Date(longTime);
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
        return sdf.format(date);
    }

    public static String formatSlashMonthDay(long longTime) {
        Date date = new Date(longTime);
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
        return sdf.format(date);
    }

    public static String formatChineseDate(long longTime) {
        Date date = new Date(longTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
        return sdf.format(date);
    }

    public static String formatSlashDayTime(long longTime) {
        Date date = new Date(longTime);
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
        return sdf.format(date);
    }

    public static String formatDate(long longTime) {
        Date date = new Date(longTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    public static String formatDateMinutes(long longTime) {
        Date date = new Date(longTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(date);
    }

    public static String formatDateTimeSeconds(long longTime) {
        Date date = new Date(longTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * Picks the first label that fits, in this order: within a minute, within an hour, same
     * calendar day, previous calendar day, earlier this year, and otherwise a full date.
     */
    public static String formatRelativeTime(long longTime) {
        String keepTime = "";
        Date tokenDate = new Date(longTime);
        Date now = new Date();
        long time = now.getTime() - tokenDate.getTime();
        // Compares day of year only within the same year. A time in any other year, such as 31 Dec
        // seen on 1 Jan, falls to the full-date branch.
        int dayDiff = isSameYear(tokenDate, now) ? dayOfYearDiff(tokenDate, new Date()) : Integer.MIN_VALUE;
        // The test is inclusive, so exactly 60,000 ms still reads "刚刚". A future time gives a
        // negative difference and also lands here.
        if (time <= 60 * 1000L) {//1分钟内
            keepTime = "刚刚";
        } else if (time < 60 * 60 * 1000L) {//1小时内
            keepTime = (time / (60 * 1000L)) + "分钟前";
        } else if (dayDiff == 0) {
            keepTime = time / (60 * 60 * 1000L) + "小时前";
        } else if (dayDiff == -1) {//昨天
            // DateFormat.format returns a CharSequence, and string concatenation converts it, so
            // this branch needs no toString call.
            keepTime = "昨天" + DateFormat.format("HH:mm", tokenDate);
        } else if (isSameYear(tokenDate, now) && dayDiff < -1) {
            keepTime = DateFormat.format("MM-dd HH:mm", tokenDate).toString();
        } else {
            keepTime = DateFormat.format("yyyy-MM-dd HH:mm", tokenDate).toString();
        }
        return keepTime;
    }

    /**
     * Subtracts day-of-year numbers with the year ignored: day 69 against day 71 gives -2. It is a
     * real day count only when both dates share a year.
     */
    public static int dayOfYearDiff(Date d1, Date d2) {
        Calendar time1 = Calendar.getInstance();
        time1.setTime(d1);

        int day1 = time1.get(Calendar.DAY_OF_YEAR);

        Calendar time2 = Calendar.getInstance();
        time2.setTime(d2);

        int day2 = time2.get(Calendar.DAY_OF_YEAR);

        return day1 - day2;
    }

    public static boolean isSameYear(Date d1, Date d2) {
        Calendar time1 = Calendar.getInstance();
        time1.setTime(d1);

        int year1 = time1.get(Calendar.YEAR);

        Calendar time2 = Calendar.getInstance();
        time2.setTime(d2);

        int year2 = time2.get(Calendar.YEAR);

        return year1 == year2;
    }

    /**
     * * 将时长格式化为 天时分秒
     */
    public static String formatDuration(long time) {
        // Splits the length with division and remainder and drops the milliseconds. For example,
        // 90,061,000 ms is 1 day with 3,661,000 ms left, which gives "1天01时01分01秒". Days are not
        // padded.
        int day = (int) (time / MILLIS_PER_DAY);
        int h = (int) ((time % MILLIS_PER_DAY) / MILLIS_PER_HOUR);

        int m = (int) (time % MILLIS_PER_HOUR / MILLIS_PER_MINUTE);
        int s = (int) (time % MILLIS_PER_MINUTE / 1000);

        String minute = "" + day;

        String hour = h < 10 ? "0" + h : "" + h;
        String min = m < 10 ? "0" + m : "" + m;
        String sec = s < 10 ? "0" + s : "" + s;

        // Zero units at the front are left out, but once a unit is shown, every smaller unit
        // follows it. So 5,000 ms gives "05秒" and 3,605,000 ms gives "01时00分05秒".
        if (day != 0) {
            return minute + "天" + hour + "时" + min + "分" + sec + "秒";
        }
        if (h != 0) {
            return hour + "时" + min + "分" + sec + "秒";
        }
        return m != 0 ? min + "分" + sec + "秒" : sec + "秒";
    }

    // 将"yyyy-MM-dd HH:mm"转换成 formatShortDayTime 的格式
    public static String reformatDateString(String strTime) {
        // If the text cannot be parsed, the stack trace is printed and the result stays empty.
        String strResult = "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm");
        try {
            Date dt = simpleDateFormat.parse(strTime);
            strResult = formatShortDayTime(dt.getTime());
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return strResult;
    }

    /**
     * ** yyyy-MM-dd HH:mm
     */
    public static String formatMinuteStamp(long longTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm");
        Date curDate = new Date(longTime);
        // getTime() yields a long that is boxed and passed to DateFormat.format(Object), which
        // takes a Number as epoch milliseconds.
        return simpleDateFormat.format(curDate.getTime());
    }

    public static String formatSlashDayMinute(long longTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd HH:mm");
        Date curDate = new Date(longTime);
        return simpleDateFormat.format(curDate.getTime());
    }

    // 计算指定时间距现在的差值
    public static String formatTimeUntil(long endTime) {
        String strBaoliu = "";
        // Shows only the largest whole unit of the time left. 90,000,000 ms gives "1天", 5,400,000
        // ms gives "1小时", and anything under a minute gives "0分钟". If the end has already passed,
        // no branch matches and the result is "".
        long timerog = endTime - System.currentTimeMillis();
        int fen, shi, tian;
        if (timerog >= MILLIS_PER_DAY) {
            tian = (int) (timerog / MILLIS_PER_DAY);
            strBaoliu += tian + "天";
        } else if (timerog < MILLIS_PER_DAY && timerog >= MILLIS_PER_HOUR) {
            shi = (int) (timerog / MILLIS_PER_HOUR);
            strBaoliu += shi + "小时";
        } else if (timerog < MILLIS_PER_HOUR && timerog >= 0) {
            fen = (int) (timerog / MILLIS_PER_MINUTE);
            strBaoliu += fen + "分钟";
        }
        return strBaoliu;

    }

    /**
     * *根据给定的UTC毫秒值，返回label格式时间。如果为当天、明天或后天，则显示标签+小时分钟，否则显示年+月+日
     */
    public static String formatDayLabelTime(long mill) {
        SimpleDateFormat labelFormat = new SimpleDateFormat("HH:mm");
        SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date targetDate = new Date(mill);
        int dayDiff = daysFromToday(mill);
        String dayPrefix = "";
        // Only offsets 0, 1 and 2 get a label, written with no space before the time. Past days
        // and later days show just the date.
        if (dayDiff == 0) {
            dayPrefix = "今天";
        } else if (dayDiff == 1) {
            dayPrefix = "明天";
        } else if (dayDiff == 2) {
            dayPrefix = "后天";
        } else {
            return simpleFormat.format(targetDate);
        }
        return dayPrefix + labelFormat.format(targetDate);
    }

    /**
     * 给定UTC毫秒，如果是当天返回 “今日 时:分“，如果是明天则返回 "明日 时：分"，否则返回 ”月/日 时：分“
     */
    public static String formatShortDayTime(long mill) {
        SimpleDateFormat labelFormat = new SimpleDateFormat("HH:mm");
        SimpleDateFormat simpleFormat = new SimpleDateFormat("MM/dd HH:mm");

        Date targetDate = new Date(mill);
        int dayDiff = daysFromToday(mill);

        // Unlike formatDayLabelTime, a space follows the label, and any other day, yesterday
        // included, gets the month/day form with its time.
        if (dayDiff == 0) {
            return "今日 " + labelFormat.format(targetDate);
        } else if (dayDiff == 1) {
            return "明日 " + labelFormat.format(targetDate);
        } else {
            return simpleFormat.format(targetDate);
        }
    }

    /**
     * 给定UTC毫秒，如果是当天返回 “今日 时:分“，如果是明天则返回 "明日 时：分"，否则返回 ”月日 时：分“
     */
    public static String formatDayMonthTime(long mill) {

        SimpleDateFormat labelFormat = new SimpleDateFormat("HH:mm");
        SimpleDateFormat simpleFormat = new SimpleDateFormat("MM月dd日 HH:mm");
        Date targetDate = new Date(mill);
        int dayDiff = daysFromToday(mill);

        if (dayDiff == 0) {
            return "今日 " + labelFormat.format(targetDate);
        } else if (dayDiff == 1) {
            return "明日 " + labelFormat.format(targetDate);
        } else {
            return simpleFormat.format(targetDate);
        }
    }

    public static String formatOnlineDate(long mill) {
        SimpleDateFormat tipFormat = new SimpleDateFormat("MM月dd日");
        int dayDiff = daysFromToday(mill);
        if (dayDiff == 0) {
            return "今日上线";
        } else if (dayDiff == 1) {
            return "明日上线";
        } else {
            return tipFormat.format(new Date(mill)) + "上线";
        }
    }

    /**
     * 计算某个UTC毫秒与今天0点之间相差的天数，比如mill是前天11点，则返回-2；是后天凌晨1点，则返回2。
     */
    public static int daysFromToday(long mill) {
        // Both instants are cut back to local midnight before subtracting, so only the calendar
        // day counts.
        Calendar targetDay = Calendar.getInstance();
        targetDay.setTime(new Date(mill));
        targetDay.set(Calendar.HOUR_OF_DAY, 0);
        targetDay.set(Calendar.MINUTE, 0);
        targetDay.set(Calendar.SECOND, 0);
        targetDay.set(Calendar.MILLISECOND, 0);
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Rounding absorbs a 23- or 25-hour day when a daylight-saving change falls between the
        // midnights: 47 hours divides to about 1.96 and rounds to 2.
        return (int) Math.round((targetDay.getTimeInMillis() - today.getTimeInMillis()) / (24 * 60 * 60 * 1000.0));
    }

    public static String formatTimeOfDay(long mill) {
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");
        return fmt.format(new Date(mill));
    }
}
