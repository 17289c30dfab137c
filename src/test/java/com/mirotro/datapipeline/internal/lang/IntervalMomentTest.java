/*
 * Exercises Interval parsing from a count and a unit name, its addition, comparison and text
 * output, and Moment parsing of date and date-time strings, adding intervals to them and comparing
 * them. Each assertion calls the two value classes directly, with hand-computed millisecond totals
 * as the expected values.
 */
package com.mirotro.datapipeline.internal.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirotro.datapipeline.core.DataException;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class IntervalMomentTest {

    @Test
    public void intervalsParseAddCompareAndPrint() {
        // Unit names match whatever their case or number, as "Minutes", "week" and "days" show
        // below.
        assertEquals(1500L, Interval.parseInterval(1500, "milliseconds").getMillisecondPart());
        // 90 minutes is 90 * 60 * 1000 = 5,400,000 ms.
        assertEquals(90 * 60 * 1000L, Interval.parseInterval(90, "Minutes").getMillisecondPart());
        // Equality is by value: 2 weeks and 14 days both come to 1,209,600,000 ms.
        assertEquals(Interval.parseInterval(2, "week"), Interval.parseInterval(14, "days"));
        Interval sum = Interval.parseInterval(1, "hour").add(Interval.parseInterval(30, "second"));
        // The constructor takes milliseconds first and then months: 1 hour plus 30 seconds is
        // 3,600,000 + 30,000 = 3,630,000 ms with no months.
        assertEquals(new Interval(3630000L, 0), sum);
        // Only the nonzero units are printed, with a plural for counts above one.
        assertEquals("1 hour, 30 seconds", sum.toString());
        // 93,784,005 ms splits into 1 day (86,400,000), 2 hours (7,200,000), 3 minutes (180,000),
        // 4 seconds (4,000) and 5 ms. Passing true gives the short form, and toString lists every
        // part.
        assertEquals("1 day, 2 hours", new Interval(93784005L, 0).toFormattedString(true));
        assertEquals("1 day, 2 hours, 3 minutes, 4 seconds, 5 milliseconds", new Interval(93784005L, 0).toString());
        assertTrue(sum.isGreaterThan(Interval.parseInterval(1, "hour")));
        assertTrue(sum.isGreaterThanOrEqualTo(sum) && sum.isLessThanOrEqualTo(sum));
        assertFalse(sum.isLessThan(sum));
        // A month outweighs any number of days below thirty.
        assertTrue(new Interval(0, 1).isGreaterThan(Interval.parseInterval(29, "days")));
        // An unknown unit name is refused, and the exception text carries that unit.
        try {
            Interval.parseInterval(1, "fortnight");
            fail();
        } catch (DataException e) {
            assertTrue(e.toString().contains("unit: fortnight"));
        }
    }

    @Test
    public void momentsParseAddAndCompare() throws Exception {
        // The expected instant is built in the JVM's default time zone, so the assertion below
        // holds only if parseMoment reads the string in that zone too.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // A date alone parses as midnight at the start of that day.
        Moment day = Moment.parseMoment("2024-01-31");
        assertEquals(new Moment(format.parse("2024-01-31 00:00:00.000").getTime()), day);
        // A space or a T may separate date and time, and missing milliseconds count as zero.
        assertEquals(Moment.parseMoment("2024-01-31 10:20:30"), Moment.parseMoment("2024-01-31T10:20:30.000"));
        // Seconds may be left out as well, and toString always prints down to the millisecond.
        assertEquals("2024-01-31 10:20:00.000", Moment.parseMoment("2024-01-31 10:20").toString());
        // 30 hours past midnight on January 31 lands at 06:00 on February 1.
        assertEquals(Moment.parseMoment("2024-02-01 06:00"), day.add(Interval.parseInterval(30, "hours")));
        // Months go by the calendar: January 31 plus one month is the last day of February.
        assertEquals(Moment.parseMoment("2024-02-29"), day.add(new Interval(0, 1)));
        Moment later = day.add(new Interval(1, 0));
        assertTrue(later.isGreaterThan(day) && later.isGreaterThanOrEqualTo(day));
        assertTrue(day.isLessThan(later) && day.isLessThanOrEqualTo(day));
        // Moments one millisecond apart are not equal.
        assertFalse(day.isGreaterThan(day) || day.equals(later));
        // Each string is refused: month 13 is out of range, day-first with slashes is not a read
        // format, and an hour with no minutes is incomplete.
        for (String bad : new String[] {"2024-13-01", "31/01/2024", "2024-01-31 10"}) {
            try {
                Moment.parseMoment(bad);
                fail(bad);
            } catch (DataException expected) {
            }
        }
    }
}
