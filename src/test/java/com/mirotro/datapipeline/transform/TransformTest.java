/*
 * Tests transformers by pushing fixed records through a TransformingWriter run by Job.run, or
 * pulling them through a TransformingReader drained by Jobs.read, then comparing the string form
 * of the result. The static helpers record, list and write are public so that other test classes,
 * such as LookupTest, can build input and run transformers the same way. The cases cover reshaping
 * fields, numbering records, splitting text and arrays, and what happens when a transformer
 * throws: the record goes to a discard writer with a reason, the job fails, or the failure becomes
 * a warning.
 */
package com.mirotro.datapipeline.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.mirotro.datapipeline.Jobs;
import com.mirotro.datapipeline.core.ArrayValue;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.filter.FieldNotExists;
import com.mirotro.datapipeline.job.Job;
import com.mirotro.datapipeline.memory.MemoryReader;
import com.mirotro.datapipeline.memory.MemoryWriter;
import com.mirotro.datapipeline.transform.net.GetUrlQueryParam;
import com.mirotro.datapipeline.transform.parse.StringToInt;

import org.junit.Test;

public class TransformTest {

    /**
     * Takes alternating name and value arguments: even positions are cast to String as field names
     * and odd positions are the values. An odd count throws ArrayIndexOutOfBoundsException on the
     * last name. For example, record("a", 1, "b", 2) sets a=1 and then b=2, and the expected
     * strings in these tests rely on fields printing in the order they were set.
     */
    public static Record record(Object... namesAndValues) {
        Record record = new Record();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            record.setField((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return record;
    }

    public static RecordList list(Record... records) {
        RecordList list = new RecordList();
        for (Record record : records) {
            list.add(record);
        }
        return list;
    }

    /** Writes the records through a TransformingWriter holding the transformers. */
    public static String write(RecordList in, Transformer... transformers) {
        RecordList out = new RecordList();
        // The transformers run in the order given, before each record reaches the MemoryWriter.
        // Jobs.check turns a failed job into an exception for the caller, which
        // failedTransformGoesToDiscardWriterOrThrows relies on.
        Jobs.check(Job.run(new MemoryReader(in), new TransformingWriter(new MemoryWriter(out)).add(transformers)));
        return Jobs.toString(out);
    }

    /** Reads the records through a TransformingReader holding the transformers. */
    public static String read(RecordList in, Transformer... transformers) {
        // Here the transformers run as records are pulled, so the write and read paths are each
        // checked on the same transformer types.
        return Jobs.toString(Jobs.read(new TransformingReader(new MemoryReader(in)).add(transformers)));
    }

    @Test
    public void transformersReshapeRecords() {
        assertEquals("[{a=1, c=3}]", write(list(record("a", 1, "b", 2, "c", 3)), new RemoveFields("b")));
        assertEquals("[{c=3}]", read(list(record("a", 1, "b", 2, "c", 3)), new ExcludeFields("a", "b")));
        assertEquals("[{a=1, c=3}]", write(list(record("a", 1, "b", 2, "c", 3)), new SelectFields("a", "c")));
        assertEquals("[{b=2}]", read(list(record("a", 1, "b", 2, "c", 3)), new IncludeFields("b")));
        // MoveFieldAfter("a", "c") takes a out and puts it back right after c, giving b, c, a.
        assertEquals("[{b=2, c=3, a=1}]", write(list(record("a", 1, "b", 2, "c", 3)), new MoveFieldAfter("a", "c")));
        // MoveFieldBefore("c", "a") puts c in front of a, giving c, a, b.
        assertEquals("[{c=3, a=1, b=2}]", read(list(record("a", 1, "b", 2, "c", 3)), new MoveFieldBefore("c", "a")));
        Record nested = record("a", 1, "r", record("x", 2, "y", record("z", 3)), "t", new ArrayValue(4, 5));
        // Nested names are joined with underscores and array elements get their index, so r.y.z
        // becomes r_y_z and the second element of t becomes t_1.
        assertEquals("[{a=1, r_x=2, r_y_z=3, t_0=4, t_1=5}]", write(list(nested), new FlattenRecord()));
        // Arrays inside arrays flatten recursively: element 0 of element 1 of m becomes m_1_0.
        assertEquals("[{m_0=1, m_1_0=2, m_1_1=3}]", write(list(record("m", new ArrayValue(1, new ArrayValue(2, 3)))), new FlattenRecord()));
    }

    @Test
    public void transformersNumberRecords() {
        RecordList in = list(record("k", "A"), record("k", "A"), record("k", "B"), record("k", "A", "n", 9));
        // The numbering starts at 10 and steps by 5. With the last argument false, the fourth
        // record, which already has n=9, keeps it, and no number is used up for it.
        assertEquals("[{k=A, n=10}, {k=A, n=15}, {k=B, n=20}, {k=A, n=9}]",
                write(in, new SetSequenceNumberField("n", 10, 5, false)));
        // The number goes up only when k differs from the previous record, so each consecutive run
        // of equal keys shares one number: A, A get 1, B gets 2, and the later A starts a new run
        // and gets 3.
        assertEquals("[{k=A, n=1}, {k=A, n=1}, {k=B, n=2}, {k=A, n=3}]",
                read(in, new SetBatchSequenceNumberField("n", 1, 1, "k")));
        // Numbering restarts at each change of k and counts within the run: A, A get 1, 2, B gets
        // 1, and the later A gets 1 again.
        assertEquals("[{k=A, n=1}, {k=A, n=2}, {k=B, n=1}, {k=A, n=1}]",
                write(in, new SetGroupSequenceNumberField("n", 1, 1, "k")));
        RecordList out = new RecordList();
        Jobs.check(Job.run(new MemoryReader(in), new TransformingWriter(new MemoryWriter(out)).add(new SetUuidField("id"))));
        // 36 is the length of a UUID's standard text form: 32 hex digits plus 4 hyphens.
        assertEquals(36, out.get(0).getField("id").getValueAsString().length());
        assertNotEquals(out.get(0).getField("id").getValueAsString(), out.get(1).getField("id").getValueAsString());
    }

    @Test
    public void transformersSplitText() {
        RecordList in = list(record("s", "Hello, big world!", "u", "http://h/p?q=1&p=2&qq=3#top"));
        // SplitWords drops the punctuation. Ngrams with size 2 joins adjacent words with a space.
        // The pattern "q.*" matches parameters q and qq but not p, so q=[1, 3]. The three new
        // fields are appended in the order of the transformers.
        assertEquals("[{s=Hello, big world!, u=http://h/p?q=1&p=2&qq=3#top, w=[Hello, big, world], g=[Hello big, big world], q=[1, 3]}]",
                write(in, new SplitWords("s", "w"), new Ngrams("s", "g", 2), new GetUrlQueryParam("u", "q.*", "q")));
    }

    @Test
    public void splitArrayFieldGivesOneRecordPerElementInOrder() {
        RecordList in = list(record("id", 1, "a", new ArrayValue("x", "y", "z")), record("id", 2, "a", "w"),
                record("id", 3, "a", new ArrayValue("v")));
        // Each array element becomes its own copy of the record, with id kept and elements in
        // array order. A plain value ("w") and a one-element array both give one record.
        assertEquals("[{id=1, a=x}, {id=1, a=y}, {id=1, a=z}, {id=2, a=w}, {id=3, a=v}]", read(in, new SplitArrayField("a")));
        // the records it pushes pass through the transformers after it
        in = list(record("id", 1, "tags", new ArrayValue("3", "4")), record("id", 2, "tags", "5"));
        assertEquals("[{id=1, tags=3, seq=1}, {id=1, tags=4, seq=2}, {id=2, tags=5, seq=3}]",
                read(in, new SplitArrayField("tags"), new StringToInt("tags"), new SetSequenceNumberField("seq", 1, 1)));
    }

    @Test
    public void failedTransformGoesToDiscardWriterOrThrows() {
        RecordList in = list(record("n", "1"), record("n", "x"), record("m", "y"));
        RecordList out = new RecordList();
        RecordList discarded = new RecordList();
        // Records whose transformation fails go to the second writer, with the failure text in the
        // field "why". The condition limits the transformers to records without an m field.
        TransformingWriter writer = new TransformingWriter(new MemoryWriter(out), new MemoryWriter(discarded), "why")
                .setCondition(new FieldNotExists("m"));
        Jobs.check(Job.run(new MemoryReader(in), writer.add(new StringToInt("n"))));
        // the condition passes the record with m on untouched
        assertEquals("[{n=1}, {m=y}]", Jobs.toString(out));
        // Only {n=x} fails: "1" converts and {m=y} skips the transformer.
        assertEquals(1, discarded.getRecordCount());
        String why = discarded.get(0).getField("why").getValueAsString();
        // The reason names the transformer, including its condition, and ends with the text of the
        // exception it threw.
        assertTrue(why, why.startsWith("transformation [if condition(field [m] does not exist) then transform(convert n from String to int)]"));
        assertTrue(why, why.endsWith("NumberFormatException: For input string: \"x\""));

        try {
            // With no discard writer, the failure fails the job, and Jobs.check throws a
            // DataException whose message carries the cause.
            write(in, new StringToInt("n"));
            throw new AssertionError("no exception");
        } catch (DataException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("transform(record) method threw exception"));
        }
        out = new RecordList();
        // There is no condition here, so {m=y}, which has no n, fails along with {n=x}. Neither is
        // written.
        Jobs.check(Job.run(new MemoryReader(in), new TransformingWriter(new MemoryWriter(out)).setExceptionOnFailure(false).add(new StringToInt("n"))));
        // failures become warnings and the job goes on
        assertEquals("[{n=1}]", Jobs.toString(out));
        try {
            read(in, new StringToInt("n"));
            throw new AssertionError("no exception");
        } catch (DataException e) {
            // On the read path the exception is raised by the reader itself, with a shorter
            // message than the writer's.
            assertEquals("transformation [convert n from String to int] threw exception", e.getMessage());
        }
    }

}
