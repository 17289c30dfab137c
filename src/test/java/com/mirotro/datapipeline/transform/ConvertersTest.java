/*
 * Tests the field converters applied by TransformingWriter, using the list, record, read and write
 * helpers from TransformTest. One record passes through every converter in turn and the result is
 * checked both as text and by field type. Then empty strings, a field that already has a value,
 * and unparsable text are checked; the last case expects a DataException whose root cause is the
 * parser's own exception.
 */
package com.mirotro.datapipeline.transform;

import static com.mirotro.datapipeline.transform.TransformTest.list;
import static com.mirotro.datapipeline.transform.TransformTest.read;
import static com.mirotro.datapipeline.transform.TransformTest.record;
import static com.mirotro.datapipeline.transform.TransformTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.FieldType;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.job.Job;
import com.mirotro.datapipeline.memory.MemoryReader;
import com.mirotro.datapipeline.memory.MemoryWriter;
import com.mirotro.datapipeline.transform.format.DateFormatter;
import com.mirotro.datapipeline.transform.parse.StringToDate;
import com.mirotro.datapipeline.transform.parse.StringToDouble;
import com.mirotro.datapipeline.transform.parse.StringToInt;
import com.mirotro.datapipeline.transform.parse.StringToLong;
import com.mirotro.datapipeline.transform.parse.StringToTime;

import java.text.ParseException;

import org.junit.Test;

public class ConvertersTest {

    @Test
    public void convertersChangeFieldTypes() {
        // record takes alternating names and values; x starts as null and y starts as the int 7.
        RecordList in = list(record("i", "42", "l", "9000000000", "d", "2.5", "day", "2024-03-05", "t", "13:45", "x", null, "y", 7));
        RecordList out = new RecordList();
        // StringToDate first turns day into a date, then DateFormatter writes it back as text in
        // dd/MM/yyyy, which is why day ends up as a STRING.
        Job.run(new MemoryReader(in), new TransformingWriter(new MemoryWriter(out)).add(new StringToInt("i"),
                new StringToLong("l"), new StringToDouble("d"), new StringToDate("day", "yyyy-MM-dd"),
                new StringToTime("t", "HH:mm"), new NullToValue("x", "none"), new ValueToString("y"),
                new DateFormatter("day", "dd/MM/yyyy")));
        Record record = out.get(0);
        // 13:45 parsed with the pattern HH:mm prints as 13:45:00, with the seconds set to zero.
        assertEquals("{i=42, l=9000000000, d=2.5, day=05/03/2024, t=13:45:00, x=none, y=7}", record.toString());
        assertEquals(FieldType.INT, record.getField("i").getType());
        assertEquals(FieldType.LONG, record.getField("l").getType());
        assertEquals(FieldType.DOUBLE, record.getField("d").getType());
        assertEquals(FieldType.TIME, record.getField("t").getType());
        assertEquals(FieldType.STRING, record.getField("y").getType());
        assertEquals(FieldType.STRING, record.getField("day").getType());

        // empty text becomes a typed null
        assertEquals("[{i=null, day=null}]", read(list(record("i", "", "day", "")), new StringToInt("i"), new StringToDate("day", "yyyy")));
        // NullToValue leaves a non-null field alone: n stays 1 instead of becoming 2.
        assertEquals("[{n=1}]", write(list(record("n", 1)), new NullToValue("n", 2)));
    }

    @Test
    public void badTextFails() {
        // Each case lists a transformer, its input text and the expected root-cause type; "3.0"
        // fails StringToInt because integer parsing rejects a decimal point.
        Object[][] cases = {{new StringToInt("v"), "3.0", NumberFormatException.class},
                {new StringToLong("v"), "x", NumberFormatException.class},
                {new StringToDouble("v"), "abc", NumberFormatException.class},
                {new StringToDate("v", "yyyy-MM-dd"), "March", ParseException.class},
                {new StringToTime("v", "HH:mm"), "noon", ParseException.class}};
        for (Object[] c : cases) {
            try {
                read(list(record("v", c[1])), (Transformer) c[0]);
                throw new AssertionError("no exception for " + c[0]);
            } catch (DataException e) {
                // The parser's exception must remain the root cause inside the DataException, so a
                // number error can be told apart from a date error.
                assertTrue(c[0] + ": " + e.getRootCause(), ((Class<?>) c[2]).isInstance(e.getRootCause()));
            }
        }
    }

}
