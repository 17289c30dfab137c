/*
 * Numbers runs of consecutive records. Each record gets the current sequence value, which moves on
 * by step only when the watch-field values differ from those of the record just before it. The
 * public constructors pick a Sequencer for their numeric type and default overwrite to true, and
 * all of them end in the private constructor. current and previousValues persist across calls, so
 * results depend on record order, and nothing resets them.
 */
package com.mirotro.datapipeline.transform;

import com.mirotro.datapipeline.core.CompositeValue;
import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.FieldList;
import com.mirotro.datapipeline.core.FieldPath;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.lang.Sequencer;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Adds a sequence number field to each record, where the sequence number starts at the initial
 * value and increments by the step amount when the watchFields differ from those in the previous
 * record.
 */
public class SetBatchSequenceNumberField extends Transformer {

    private final FieldPath name;
    private final Number start;
    private final Number step;
    /**
     * Value for the batch in progress; it starts at start and changes only through the sequencer.
     */
    private Number current;
    private final boolean overwrite;
    private final Sequencer sequencer;
    private final FieldList watchFields;
    /**
     * Watch-field values of the previous record, null until the first record arrives.
     */
    private CompositeValue previousValues;

    public SetBatchSequenceNumberField(String name, long start, long step, String... watchFields) {
        this(name, start, step, true, watchFields);
    }

    public SetBatchSequenceNumberField(String name, double start, double step, String... watchFields) {
        this(name, start, step, true, watchFields);
    }

    public SetBatchSequenceNumberField(String name, BigDecimal start, BigDecimal step, String... watchFields) {
        this(name, start, step, true, watchFields);
    }

    public SetBatchSequenceNumberField(String name, BigInteger start, BigInteger step, String... watchFields) {
        this(name, start, step, true, watchFields);
    }

    public SetBatchSequenceNumberField(String name, long start, long step, boolean overwrite, String... watchFields) {
        this(name, Long.valueOf(start), Long.valueOf(step), overwrite, Sequencer.LONG_SEQUENCER, watchFields);
    }

    public SetBatchSequenceNumberField(String name, double start, double step, boolean overwrite, String... watchFields) {
        this(name, Double.valueOf(start), Double.valueOf(step), overwrite, Sequencer.DOUBLE_SEQUENCER, watchFields);
    }

    public SetBatchSequenceNumberField(String name, BigDecimal start, BigDecimal step, boolean overwrite, String... watchFields) {
        this(name, start, step, overwrite, Sequencer.BIG_DECIMAL_SEQUENCER, watchFields);
    }

    public SetBatchSequenceNumberField(String name, BigInteger start, BigInteger step, boolean overwrite, String... watchFields) {
        this(name, start, step, overwrite, Sequencer.BIG_INTEGER_SEQUENCER, watchFields);
    }

    private SetBatchSequenceNumberField(String name, Number start, Number step, boolean overwrite, Sequencer sequencer, String... watchFields) {
        this.name = FieldPath.parse(name);
        this.start = start;
        this.step = step;
        this.overwrite = overwrite;
        this.sequencer = sequencer;
        this.current = start;
        // The watch field names are parsed into a FieldList once.
        this.watchFields = new FieldList(watchFields);
    }

    public String getName() {
        return name.toString();
    }

    public Number getStart() {
        return start;
    }

    public Number getStep() {
        return step;
    }

    public boolean getOverwrite(){
        return overwrite;
    }

    @Override
    public boolean transform(Record record) throws Throwable {
      // Comparison is only against the previous record: with watch field region, start 1 and step
      // 1, the regions A, A, B, A get 1, 1, 2, 3.
      CompositeValue currentValues = new CompositeValue(record.getValues(watchFields));
      if(previousValues == null) {
        // first record
        previousValues = currentValues;
      } else if(previousValues.equals(currentValues)== false) {
        // got a new batch
        previousValues = currentValues;
        // Advances current by step using the sequencer chosen for the constructor's numeric type.
        this.current = sequencer.next(this.current, step);
      }

      // With overwrite false an existing field keeps its value, but the sequence has already
      // advanced, so numbering continues as if the value had been written.
      if (overwrite || !record.containsField(name)) {
          Field field = record.getField(name, true);
          field.setValue(current);
      }

      return true;
    }

    @Override
    public String toString() {
        return "set batch sequence number field \""
                + name
                + "\" starting at "
                + start
                + " and incrementing by "
                + step
                + " when "
                + (watchFields.size()==0 ? "any" : watchFields.toString())
                + " watch field(s) differ from the previous record "
                + (overwrite ? "" : " not")
                + " allowing overwrite if target field already exists"
                ;
    }
}
