/*
 * Writes a running number into a field of each record. It begins at start and advances by step
 * through a Sequencer that matches the numeric type of the chosen constructor overload. The
 * counter is instance state, so numbers follow the order of transform calls, and overloads without
 * the flag overwrite existing values.
 */
package com.mirotro.datapipeline.transform;

import com.mirotro.datapipeline.core.FieldPath;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.lang.Sequencer;

import java.math.BigDecimal;
import java.math.BigInteger;

public class SetSequenceNumberField extends Transformer {

    private final FieldPath path;
    private final Number start;
    private final Number step;
    /**
     * The next number to be written. It is replaced only after a successful write.
     */
    private Number current;
    private final boolean overwrite;
    private final Sequencer sequencer;

    public SetSequenceNumberField(String path, long start, long step) {
        this(path, start, step, true);
    }

    public SetSequenceNumberField(String path, double start, double step) {
        this(path, start, step, true);
    }

    public SetSequenceNumberField(String path, BigDecimal start, BigDecimal step) {
        this(path, start, step, true);
    }

    public SetSequenceNumberField(String path, BigInteger start, BigInteger step) {
        this(path, start, step, true);
    }

    public SetSequenceNumberField(String path, long start, long step, boolean overwriteIfExist) {
        this(path, start, step, overwriteIfExist, Sequencer.LONG_SEQUENCER);
    }

    public SetSequenceNumberField(String path, double start, double step, boolean overwriteIfExist) {
        this(path, start, step, overwriteIfExist, Sequencer.DOUBLE_SEQUENCER);
    }

    public SetSequenceNumberField(String path, BigDecimal start, BigDecimal step, boolean overwriteIfExist) {
        this(path, start, step, overwriteIfExist, Sequencer.BIG_DECIMAL_SEQUENCER);
    }

    public SetSequenceNumberField(String path, BigInteger start, BigInteger step, boolean overwriteIfExist) {
        this(path, start, step, overwriteIfExist, Sequencer.BIG_INTEGER_SEQUENCER);
    }

    /**
     * Every public overload ends here, so current always begins at start.
     */
    private SetSequenceNumberField(String name, Number start, Number step, boolean overwriteIfExist, Sequencer sequencer) {
        this.path = FieldPath.parse(name);
        this.start = start;
        this.step = step;
        this.overwrite = overwriteIfExist;
        this.sequencer = sequencer;
        this.current = start;
    }

    public String getName() {
        return path.toString();
    }

    public Number getStart() {
        return start;
    }

    public Number getStep() {
        return step;
    }

    public boolean getOverwrite() {
        return overwrite;
    }

    @Override
    public boolean transform(Record record) throws Throwable {
        // The counter advances only when a value is actually written, so records that keep their
        // existing field use up no number. For example, with start 10 and step 5, records that
        // lack, have, and lack the field get 10, unchanged, and 15.
        if (overwrite || !record.containsField(path)) {
            // The true flag is passed because the target field may be absent here.
            record.getField(path, true).setValue(current);
            current = sequencer.next(current, step);
        }
        // Records are never filtered out; the result is always true.
        return true;
    }

    @Override
    public String toString() {
        return new StringBuilder()
            .append("set sequence number field \"")
            .append(path)
            .append("\" starting at ")
            .append(start)
            .append(" and incrementing by ")
            .append(step)
            .append(overwrite ? "" : " not")
            .append(" allowing overwrite if target field already exists")
        .toString();
    }

}
