/*
 * Checks that DateUtils.daysFromToday counts calendar-date boundaries rather than 24-hour spans,
 * so any two times on the same date give 0.
 */
package live.game;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

/** The calendar-day rule the splash ad counter rests on (DateUtils.daysFromToday). */
public class DateUtilsTest {

    /**
     * Returns a time dayOffset days from now at hour:30 local time. Adding to DAY_OF_MONTH rolls
     * over month ends, so the 31st plus 1 gives the next month's 1st.
     */
    private static long at(int dayOffset, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 30);
        return c.getTimeInMillis();
    }

    @Test
    public void countsCalendarDaysNotSpansOf24Hours() {
        assertEquals(0, DateUtils.daysFromToday(at(0, 0)));
        assertEquals(0, DateUtils.daysFromToday(at(0, 23)));
        // at(1, 0) can be under 24 hours away, for example 1.5 hours when run at 23:00, yet it
        // still counts as 1.
        assertEquals(1, DateUtils.daysFromToday(at(1, 0)));
        assertEquals(-1, DateUtils.daysFromToday(at(-1, 23)));
        assertEquals(-3, DateUtils.daysFromToday(at(-3, 12)));
    }
}
