/*
 * Numbers records within runs of consecutive records whose watched field values are equal. The
 * first record of a run gets start, each next record with the same combined watched values gets
 * the previous number advanced by step, and any change in those values resets the number to start.
 * The counter and the last seen watched values are instance state carried from one transform call
 * to the next, so the numbering depends on the order in which records are passed in. The public
 * constructors only pick the Sequencer for the numeric type and default overwrite to true.
 */
package com.mirotro.datapipeline.transform;

import com.mirotro.datapipeline.core.CompositeValue;
import com.mirotro.datapipeline.core.FieldList;
import com.mirotro.datapipeline.core.FieldPath;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.lang.Sequencer;

import java.math.BigDecimal;
import java.math.BigInteger;

public class SetGroupSequenceNumberField extends Transformer {

    private final FieldPath path;
    private final Number start;
    private final Number step;
    /**
     * Number given to the latest record; it begins equal to start and is either advanced through
     * the sequencer or reset to start.
     */
    private Number current;
    private final boolean overwrite;
    private final Sequencer sequencer;
    private final FieldList watchFields;
    /**
     * Combined watched values of the previous record, or null before the first record has been
     * seen.
     */
    private CompositeValue previousValue;

    public SetGroupSequenceNumberField(String path, long start, long step, String ... watchFields) {
        this(path, start, step, true, watchFields);
    }

    public SetGroupSequenceNumberField(String path, double start, double step, String ... watchFields) {
        this(path, start, step, true, watchFields);
    }

    public SetGroupSequenceNumberField(String path, BigDecimal start, BigDecimal step, String ... watchFields) {
        this(path, start, step, true, watchFields);
    }

    public SetGroupSequenceNumberField(String path, BigInteger start, BigInteger step, String ... watchFields) {
        this(path, start, step, true, watchFields);
    }

    public SetGroupSequenceNumberField(String path, long start, long step, boolean overwriteIfExist, String ... watchFields) {
        this(path, start, step, overwriteIfExist, Sequencer.LONG_SEQUENCER, watchFields);
    }

    public SetGroupSequenceNumberField(String path, double start, double step, boolean overwriteIfExist, String ... watchFields) {
        this(path, start, step, overwriteIfExist, Sequencer.DOUBLE_SEQUENCER, watchFields);
    }

    public SetGroupSequenceNumberField(String path, BigDecimal start, BigDecimal step, boolean overwriteIfExist, String ... watchFields) {
        this(path, start, step, overwriteIfExist, Sequencer.BIG_DECIMAL_SEQUENCER, watchFields);
    }

    public SetGroupSequenceNumberField(String path, BigInteger start, BigInteger step, boolean overwriteIfExist, String ... watchFields) {
        this(path, start, step, overwriteIfExist, Sequencer.BIG_INTEGER_SEQUENCER, watchFields);
    }

    /**
     * Every public overload ends here, so the path is parsed only once and the counter always
     * begins at start.
     */
    private SetGroupSequenceNumberField(String name, Number start, Number step, boolean overwriteIfExist, Sequencer sequencer, String ... watchFields) {
        this.path = FieldPath.parse(name);
        this.start = start;
        this.step = step;
        this.overwrite = overwriteIfExist;
        this.sequencer = sequencer;
        this.current = start;
        this.watchFields = new FieldList(watchFields);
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
        // advance while the watched values repeat, restart when they change
        CompositeValue value = new CompositeValue(record.getValues(watchFields));
        // For the very first record, current still equals start, so that record is numbered start.
        if (previousValue == null){
            previousValue = value;
        } else if (previousValue.equals(value)){
            current = sequencer.next(current, step);
        } else {
            previousValue = value;
            current = start;
        }

        // The counter has already moved on by this point, so a record whose existing field is kept
        // still uses up a number in its run.
        if (overwrite || !record.containsField(path)) {
            record.getField(path, true).setValue(current);
        }

        return true;
    }

    @Override
    public String toString() {
        // With no watch field names, the description reports "all" instead of listing the fields.
        return new StringBuilder()
            .append("set group sequence number field \"")
            .append(path)
            .append("\" starting at ")
            .append(start)
            .append(" and incrementing by ")
            .append(step)
            .append(" when ")
            .append(watchFields.size()==0 ? "all" : watchFields.toString())
            .append(" watch field(s) match the previous record ")
            .append(overwrite ? "" : " not")
            .append(" allowing overwrite if target field already exists")
        .toString();
    }

}
