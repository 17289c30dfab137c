package com.mirotro.datapipeline.internal.lang;

import com.mirotro.datapipeline.core.DataException;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A point in time, in epoch milliseconds.
 */
public class Moment {

    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd"};

    final long time;

    public Moment(long time) {
        this.time = time;
    }

    /**
     * Reads "yyyy-MM-dd", optionally followed (after a space or "T") by "HH:mm", "HH:mm:ss" or
     * "HH:mm:ss.SSS", in the default time zone.
     */
    public static Moment parseMoment(String text) {
        final String s = text.trim().replace('T', ' ');
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            if (date != null && position.getIndex() == s.length()) {
                return new Moment(date.getTime());
            }
        }
        throw new DataException("invalid date/time").set("text", text);
    }

    /**
     * Adds the month part by the calendar (so Jan 31 + 1 month is the last day of February), then
     * the millisecond part.
     */
    public Moment add(Interval interval) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.add(Calendar.MONTH, interval.getMonthPart());
        return new Moment(calendar.getTimeInMillis() + interval.getMillisecondPart());
    }

    public boolean isGreaterThan(Moment moment) {
        return time > moment.time;
    }

    public boolean isGreaterThanOrEqualTo(Moment moment) {
        return time >= moment.time;
    }

    public boolean isLessThan(Moment moment) {
        return time < moment.time;
    }

    public boolean isLessThanOrEqualTo(Moment moment) {
        return time <= moment.time;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Moment && ((Moment) obj).time == time;
    }

    @Override
    public int hashCode() {
        return (int) (time ^ (time >>> 32));
    }

    /**
     * "yyyy-MM-dd HH:mm:ss.SSS" in the default time zone.
     */
    @Override
    public String toString() {
        return new SimpleDateFormat(PATTERNS[0]).format(new Date(time));
    }
}
