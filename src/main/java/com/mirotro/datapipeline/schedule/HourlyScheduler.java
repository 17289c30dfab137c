/*
 * Computes run times at fixed offsets within each hour, kept as sorted milliseconds past the hour.
 * The static factories turn minutes into those offsets. getNextTime then takes the first offset
 * strictly after the given time's position in its hour, or wraps to the smallest offset of the
 * next hour. Hours are counted from the epoch, using the remainder of the time divided by HOUR.
 */
package com.mirotro.datapipeline.schedule;

import com.mirotro.datapipeline.internal.lang.Interval;

import java.util.Arrays;

public class HourlyScheduler implements Scheduler {

    public static final long SECOND = 1000L;
    public static final long MINUTE = 60 * SECOND;
    public static final long HOUR = 60 * MINUTE;

    public static HourlyScheduler fromMinutesPeriod(int firstMinute, int periodMinutes) {
        // The array length is the ceiling of (60 - firstMinute) / periodMinutes, which keeps every
        // minute below 60; firstMinute 5 with period 15 gives 69 / 15 = 4 entries: 5, 20, 35, 50.
        int[] minutes = new int[(60 - firstMinute + periodMinutes - 1) / periodMinutes];
        for (int i = 0; i < minutes.length; i++) {
            minutes[i] = firstMinute + i * periodMinutes;
        }
        return fromMinutes(minutes);
    }

    public static HourlyScheduler fromMinutes(int... minutes) {
        long[] millisecondsPastHour = new long[minutes.length];
        for (int i = 0; i < minutes.length; i++) {
            millisecondsPastHour[i] = minutes[i] * MINUTE;
        }
        return new HourlyScheduler(millisecondsPastHour);
    }

    private final long[] millisecondsPastHour;

    public HourlyScheduler(long... millisecondsPastHour) {
        if (millisecondsPastHour == null || millisecondsPastHour.length == 0){
            throw new IllegalArgumentException("millisecondsPastHour has no values: millisecondsPastHour=" + millisecondsPastHour);
        }
        // The array passed in is stored and sorted in place rather than copied, so getNextTime can
        // scan it in ascending order.
        this.millisecondsPastHour = millisecondsPastHour;
        Arrays.sort(millisecondsPastHour);
    }

    public long[] getMillisecondsPastHour(){
        // Returns a copy, so callers cannot reorder the sorted offsets.
        return millisecondsPastHour.clone();
    }

    @Override
    public long getNextTime(long time) {
        long timeWithinHour = time % HOUR;
        for (int i = 0; i < millisecondsPastHour.length; i++){
            // The comparison is strictly greater, so a time exactly on an offset moves on; with
            // offsets 5 and 35 minutes, 10:35 yields 11:05.
            if (millisecondsPastHour[i] > (timeWithinHour)){
                return (time - timeWithinHour) + millisecondsPastHour[i];
            }
        }
        // No offset is left in this hour, so the result is the hour's start plus HOUR plus the
        // smallest offset.
        return (time - timeWithinHour) + HOUR + millisecondsPastHour[0];
    }

    @Override
    public String toString() {
        String description = "hourly at ";
        for (int i = 0; i < millisecondsPastHour.length - 1; i++){
            description += new Interval(millisecondsPastHour[i], 0) + "; ";
        } 
        if (millisecondsPastHour.length > 1){
            description += "and ";
        }
        description += new Interval(millisecondsPastHour[millisecondsPastHour.length - 1], 0);
        description += " past each hour";
        return description;
    }

}
