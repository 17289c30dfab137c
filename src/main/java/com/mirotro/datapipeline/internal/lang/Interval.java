/*
 * Holds an immutable time span as a millisecond part plus a separate month part, because months
 * vary in length. parseInterval fills only the millisecond part, and add sums each part on its
 * own. The comparisons treat each month as 30 days, and toFormattedString splits the millisecond
 * part into days down to milliseconds.
 */
package com.mirotro.datapipeline.internal.lang;

import com.mirotro.datapipeline.core.DataException;

import java.util.ArrayList;
import java.util.List;

/**
 * A length of time: a millisecond part plus a month part (months have no fixed length).
 */
public class Interval {

    /**
     * Unit sizes in milliseconds, each built from the one before; WEEK is used only for parsing.
     */
    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;
    /**
     * Comparisons count a month as 30 days.
     */
    private static final long MONTH = 30 * DAY;

    private final long milliseconds;
    private final int months;

    public Interval(long milliseconds, int months) {
        this.milliseconds = milliseconds;
        this.months = months;
    }

    /**
     * Units, singular or plural and in any case: millisecond, second, minute, hour, day, week.
     */
    public static Interval parseInterval(long amount, String unit) {
        // A null unit becomes the empty string, which matches no unit and so reaches the exception
        // below.
        String u = unit == null ? "" : unit.trim().toLowerCase();
        // One trailing s is dropped so plural forms match, e.g. "Hours" becomes "hour".
        if (u.endsWith("s")) {
            u = u.substring(0, u.length() - 1);
        }
        final long factor;
        if (u.equals("millisecond")) {
            factor = 1;
        } else if (u.equals("second")) {
            factor = SECOND;
        } else if (u.equals("minute")) {
            factor = MINUTE;
        } else if (u.equals("hour")) {
            factor = HOUR;
        } else if (u.equals("day")) {
            factor = DAY;
        } else if (u.equals("week")) {
            factor = WEEK;
        } else {
            throw new DataException("unknown interval unit").set("unit", unit).set("amount", amount);
        }
        // The result has no month part: parseInterval(3, "hours") gives 3 × 3,600,000 = 10,800,000
        // milliseconds.
        return new Interval(amount * factor, 0);
    }

    public long getMillisecondPart() {
        return milliseconds;
    }

    public int getMonthPart() {
        return months;
    }

    public Interval add(Interval interval) {
        return new Interval(milliseconds + interval.milliseconds, months + interval.months);
    }

    /**
     * The multiplication widens months to long, so 1 month counts as 2,592,000,000 milliseconds
     * and compares as less than 31 days.
     */
    private long approximateMilliseconds() {
        return months * MONTH + milliseconds;
    }

    public boolean isGreaterThan(Interval interval) {
        return approximateMilliseconds() > interval.approximateMilliseconds();
    }

    public boolean isGreaterThanOrEqualTo(Interval interval) {
        return approximateMilliseconds() >= interval.approximateMilliseconds();
    }

    public boolean isLessThan(Interval interval) {
        return approximateMilliseconds() < interval.approximateMilliseconds();
    }

    public boolean isLessThanOrEqualTo(Interval interval) {
        return approximateMilliseconds() <= interval.approximateMilliseconds();
    }

    /**
     * Lists the non-zero parts, largest first: "1 month, 2 days, 3 hours, 4 minutes, 5 seconds,
     * 6 milliseconds". Approximated keeps only the two largest parts ("2 days, 3 hours").
     */
    public String toFormattedString(boolean approximated) {
        List<String> parts = new ArrayList<String>();
        addPart(parts, months, "month");
        // Each unit takes what remains below the next larger unit: 93,784,005 ms splits into 1
        // day, 2 hours, 3 minutes, 4 seconds, 5 milliseconds. Weeks are not a separate part, so 14
        // days stay "14 days".
        long rest = Math.abs(milliseconds);
        addPart(parts, rest / DAY, "day");
        addPart(parts, rest % DAY / HOUR, "hour");
        addPart(parts, rest % HOUR / MINUTE, "minute");
        addPart(parts, rest % MINUTE / SECOND, "second");
        addPart(parts, rest % SECOND, "millisecond");
        if (parts.isEmpty()) {
            return "0 milliseconds";
        }
        // Only the two largest non-zero parts are kept, so the example above becomes "1 day, 2
        // hours".
        if (approximated && parts.size() > 2) {
            parts = parts.subList(0, 2);
        }
        // The sign comes from the millisecond part alone and goes in front of the whole list,
        // month part included.
        return (milliseconds < 0 ? "-" : "") + Util.arrayToString(parts, ", ");
    }

    private static void addPart(List<String> parts, long amount, String unit) {
        if (amount != 0) {
            parts.add(amount + " " + unit + (amount == 1 ? "" : "s"));
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Interval && ((Interval) obj).milliseconds == milliseconds
                && ((Interval) obj).months == months;
    }

    @Override
    public int hashCode() {
        return (int) (milliseconds ^ (milliseconds >>> 32)) * 31 + months;
    }

    @Override
    public String toString() {
        return toFormattedString(false);
    }
}
