/*
 * Checks how schedulers pick the next run time after a given instant in milliseconds, and how an
 * hourly schedule decides when BufferedReader closes its buffers. Times are built from HOUR and
 * MINUTE on a base of whole hours, so each offset reads directly as minutes past the hour.
 */
package com.mirotro.datapipeline.schedule;

import static com.mirotro.datapipeline.schedule.HourlyScheduler.HOUR;
import static com.mirotro.datapipeline.schedule.HourlyScheduler.MINUTE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mirotro.datapipeline.Jobs;
import com.mirotro.datapipeline.buffer.BufferStrategy;
import com.mirotro.datapipeline.buffer.BufferedReader;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.memory.MemoryReader;

import java.util.Date;

import org.junit.Test;

public class SchedulerTest {

    @Test
    public void schedulersGiveTheNextTime() {
        // 400000 hours in milliseconds lands exactly on an hour boundary.
        long hour = 400000 * HOUR;
        // The minutes are given out of order as 35, 5; the next time is the earliest listed minute
        // strictly after the instant, so exactly :05 gives :35, and :40 wraps to :05 of the next
        // hour.
        Scheduler hourly = HourlyScheduler.fromMinutes(35, 5);
        assertEquals(hour + 5 * MINUTE, hourly.getNextTime(hour));
        assertEquals(hour + 35 * MINUTE, hourly.getNextTime(hour + 5 * MINUTE));
        assertEquals(hour + HOUR + 5 * MINUTE, hourly.getNextTime(hour + 40 * MINUTE));
        // fromMinutesPeriod(5, 15) starts at :05 and steps by 15 minutes within the hour, giving
        // 5, 20, 35 and 50.
        assertArrayEquals(new long[] {5 * MINUTE, 20 * MINUTE, 35 * MINUTE, 50 * MINUTE},
                HourlyScheduler.fromMinutesPeriod(5, 15).getMillisecondsPastHour());
        // PeriodicScheduler simply adds its period to the given time: 1234 + 500.
        assertEquals(1234 + 500, new PeriodicScheduler(500).getNextTime(1234));

        // buffers close on the first record at or past the next quarter hour after the buffer's first record
        RecordList in = new RecordList();
        // Only minutes 15 and 31 reach a quarter-hour boundary past their buffer's start; the
        // third close happens when input runs out. All records share key k = 1, and seven records
        // never reach the size of 10.
        for (int minute : new int[] {1, 10, 14, 15, 20, 31, 44}) {
            in.add(new Record().setField("k", 1).setField("t", new Date(hour + minute * MINUTE)));
        }
        BufferedReader reader = new BufferedReader(new MemoryReader(in), 10, "k")
                .setBufferStrategy(BufferStrategy.hourlyScheduleInMinutes("t", 0, 15, 30, 45));
        Jobs.read(reader);
        assertEquals(3, reader.getBuffersClosed());
    }

}
