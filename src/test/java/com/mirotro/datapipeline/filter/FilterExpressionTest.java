/*
 * Checks that FilterExpression parses a text condition and, through allow, picks records from a
 * fixed set of three people, and that its operators bind in the expected order. Each case builds a
 * new filter, runs it over Ann, Bob and Cy in that order and compares the space-separated names it
 * let through.
 */
package com.mirotro.datapipeline.filter;

import static org.junit.Assert.assertEquals;

import com.mirotro.datapipeline.core.Record;
import org.junit.Test;

import java.util.Date;

public class FilterExpressionTest {

    /**
     * Milliseconds in one day; joined is a whole number of days after the epoch and since is
     * always day 7.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static Record person(String name, int age, boolean active, String note, int joinedDay) {
        return new Record().setField("name", name).setField("age", age).setField("active", active)
                .setField("note", note).setField("joined", new Date(joinedDay * DAY)).setField("since", new Date(7 * DAY));
    }

    private static String allowed(String expression) {
        FilterExpression filter = new FilterExpression(expression);
        StringBuilder names = new StringBuilder();
        for (Record record : new Record[]{person("Ann", 34, true, "vip", 0), person("Bob", 19, false, null, 5),
                person("Cy", 51, true, null, 10)}) {
            if (filter.allow(record)) {
                // The space goes only between names, so a filter that lets nothing through gives
                // the empty string.
                names.append(names.length() == 0 ? "" : " ").append(record.getField("name").getValue());
            }
        }
        return names.toString();
    }

    @Test
    public void filtersRecordsOnFieldsOfEachType() {
        assertEquals("Ann Cy", allowed("age >= 30 and active"));
        assertEquals("Ann Bob", allowed("name = 'Ann' or not active"));
        assertEquals("Bob", allowed("note = null xor age > 40"));
        assertEquals("Bob", allowed("name <> \"Ann\" && !(age > 50)"));
        assertEquals("Ann", allowed("name < 'B' and missing = null"));
        // Ann, Bob and Cy joined on days 0, 5 and 10; adding 3 days gives 3, 8 and 13 against
        // since at day 7, so only Bob and Cy pass.
        assertEquals("Bob Cy", allowed("joined + 3 days > since"));
        // Ann and Bob joined on days 0 and 5, well before the literal date; Cy on day 10 is after
        // it.
        assertEquals("Ann Bob", allowed("joined < date '1970-01-08'"));
        assertEquals("", allowed("missing"));
    }

    @Test
    public void andBindsTighterThanOrAndNotThanComparison() {
        // Parsed as active or (age < 20 and not active): Ann and Cy are active, and Bob is 19 and
        // inactive.
        assertEquals("Ann Bob Cy", allowed("active or age < 20 and not active"));
        assertEquals("Bob", allowed("not age > 20"));
        // Ann's 34 * 2 - 1 is 67, so * is applied before -; Bob and Cy give 37 and 101.
        assertEquals("Ann", allowed("age * 2 - 1 = 67"));
    }

}
