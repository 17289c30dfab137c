/*
 * Writes pipeline records to an Avro container file or stream, inferring the Avro schema from the
 * first record written after open. open prepares the output, the optional fallback writer and a
 * new Avro file writer. The first writeImpl call builds the schema by walking that record through
 * addFields and starts the file; every record then passes through toGenericRecord and toAvroValue,
 * is checked against the schema and appended. Records that don't fit are counted and handed to the
 * fallback writer instead of raising. The schema builder state sits in instance fields that
 * addFields saves and restores around each nested record or array of records, so the calls must
 * follow the order open, writes, close on one instance at a time.
 */
package com.mirotro.datapipeline.avro;

import com.mirotro.datapipeline.core.ArrayValue;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataWriter;
import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.Node.NodeType;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.SingleValue;
import com.mirotro.datapipeline.core.ValueNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.AvroTypeException;
import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.SchemaBuilder.ArrayDefault;
import org.apache.avro.SchemaBuilder.FieldAssembler;
import org.apache.avro.SchemaBuilder.FieldBuilder;
import org.apache.avro.SchemaBuilder.FieldTypeBuilder;
import org.apache.avro.SchemaBuilder.RecordDefault;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumWriter;

public class AvroWriter extends DataWriter {

    /**
     * Target file, or null when the writer was built on a stream; open makes a new
     * FileOutputStream on it each time, so each open writes the file again from the start.
     */
    private final File file;

    /**
     * Receives each record the schema refuses, and may be null, in which case refused records are
     * only counted; it is opened and closed along with this writer.
     */
    private final DataWriter fallbackWriter;

    /**
     * Either the stream passed to the constructor or the one open creates on file; once create
     * runs in writeImpl, the Avro file writer writes to it and closes it.
     */
    private OutputStream outputStream;
    /**
     * Null from open until the first record is built into a schema; writeImpl uses that null to
     * start the build, and close uses it to tell that the Avro file writer never started.
     */
    private Schema schema;
    /**
     * Records refused since the last open, whether or not a fallback writer took them.
     */
    private long discardedRecordCount;
    private DatumWriter<GenericRecord> datumWriter;
    private DataFileWriter<GenericRecord> dataFileWriter;

    /**
     * Suffix for generated record names; each record schema built after an open takes the next
     * number, so names such as dp0 and dp1 stay distinct within one schema, as Avro lets a named
     * type be defined only once there.
     */
    private int recordCounter;
    /**
     * Assembler of the top-level record's fields, used only while the first record's schema is
     * being built.
     */
    private FieldAssembler<Schema> recordFields;
    /**
     * Builder of the top-level field being typed; the record and array cases also build on it
     * whenever nestedFieldBuilder is null, which is how depth-one schemas attach to the top level.
     */
    private FieldBuilder<Schema> fieldBuilder;
    /**
     * Assembler of the innermost plain nested record whose fields are being added; saved before
     * and restored after each nested record.
     */
    private FieldAssembler<? extends RecordDefault<?>> nestedRecordFields;
    /**
     * Builder of the current field inside a nested or item record; null while top-level fields are
     * typed, and that null check picks which builder receives each type.
     */
    private FieldBuilder<?> nestedFieldBuilder;
    /**
     * Assembler of the item record of the innermost array of records; addFields checks it before
     * nestedRecordFields, so it is cleared inside a nested record and restored afterwards.
     */
    private FieldAssembler<? extends ArrayDefault<?>> arrayFields;
    private FieldTypeBuilder<RecordDefault<Schema>> fieldTypeBuilder;

    /**
     * Writes to the given file, which each open creates or truncates.
     */
    public AvroWriter(File file, DataWriter fallbackWriter) {
        this.file = file;
        this.outputStream = null;
        this.fallbackWriter = fallbackWriter;
    }

    /**
     * Writes to the given stream; the Avro file writer closes it on close, but only once a record
     * has been written.
     */
    public AvroWriter(OutputStream outputStream, DataWriter fallbackWriter) {
        this.file = null;
        this.outputStream = outputStream;
        this.fallbackWriter = fallbackWriter;
    }

    /**
     * Count of records refused since the last open; it keeps its value after close until the next
     * open resets it.
     */
    public long getDiscardedRecordCount() {
        return discardedRecordCount;
    }

    /**
     * Resets per-output state, then opens the file, the fallback writer and a fresh Avro file
     * writer, in that order; the Avro file writer writes nothing until writeImpl calls create.
     */
    @Override
    public void open() throws DataException {
        super.open();
        // Counters and the schema restart on each open, so the discarded count, the generated
        // record names (dp0, dp1 and so on) and the schema of the new file start fresh.
        discardedRecordCount = 0;
        recordCounter = 0;
        schema = null;
        try {
            // Opening the file here rather than in the constructor lets every open begin a fresh
            // file.
            if (file != null) {
                this.outputStream = new FileOutputStream(file);
            }
            // Opened now so records refused from the very first write can already be passed on.
            if (fallbackWriter != null) {
                fallbackWriter.open();
            }
            datumWriter = new GenericDatumWriter<GenericRecord>();
            // The file writer gets neither schema nor stream yet; both arrive through create at
            // the first record.
            dataFileWriter = new DataFileWriter<GenericRecord>(datumWriter);
        } catch (Throwable e) {
            // Any failure, including one opening the file, is rethrown as the error exception(e)
            // builds.
            throw exception(e);
        }
    }

    /**
     * Finishes the Avro output, then the fallback writer, and closes the base class in every case.
     */
    @Override
    public void close() throws DataException {
        try {
            // Closing the Avro file writer flushes buffered blocks and closes the output stream it
            // was created on. With no record written it was never created, so a file stream
            // opened here is closed directly.
            dataFileWriter.close();
            // The check on file keeps a stream passed to the constructor open when no record was
            // written.
            if (schema == null && file != null) {
                outputStream.close();
            }
            // Reached only if closing the Avro output did not throw.
            if (fallbackWriter != null) {
                fallbackWriter.close();
            }
        } catch (Throwable e) {
            throw exception(e);
        } finally {
            // Runs even when a close above fails, so the base class always ends its open state.
            super.close();
        }
    }

    /**
     * Builds the schema on the first call after open, then converts, validates and appends each
     * record; a record the schema refuses is counted and passed on rather than raised.
     */
    @Override
    protected void writeImpl(Record record) throws Throwable {
        // The schema is inferred only once, from the first record written after open while schema
        // is still null, and then stays fixed. Later records are checked against it and never
        // widen it, so a field missing from the first record can never be added afterwards.
        if (schema == null) {
            // The top-level record takes the counter, so it is dp0 after each open; for a first
            // record with id, address holding a record, and tags holding records, the build gives
            // dp0 with address typed dp1 and tags an array of dp2.
            recordFields = SchemaBuilder.record("dp" + recordCounter).namespace("com.mirotro.datapipeline").fields();
            recordCounter++;
            // addFields recurses into nested records and arrays of records, so every field, at any
            // depth, is added before endRecord closes the schema.
            addFields(record);
            // schema is assigned only once the build finishes, so if addFields throws it stays
            // null and the next record starts a new build under the next name.
            schema = recordFields.endRecord();
            // create writes the container header with the schema to the stream; from here the Avro
            // file writer owns the stream.
            dataFileWriter.create(schema, outputStream);
        }
        // The try covers only conversion and append, so errors while building the schema or in
        // create always propagate.
        try {
            // Conversion can already refuse the record: put throws for a field name the schema
            // lacks, such as a field absent from the first record.
            GenericRecord genericRecord = toGenericRecord(record);
            // A value of another type than the schema's, such as text in a field that was null in
            // the first record, is refused here, as append would fail on it or write it as null.
            if (!GenericData.get().validate(schema, genericRecord)) {
                throw new AvroTypeException("Not a valid schema value");
            }
            // Append adds the record to the current block; the block reaches the stream when it
            // fills or when the writer is closed.
            dataFileWriter.append(genericRecord);
        } catch (AvroRuntimeException e) {
            // records that don't fit the schema are counted and handed to the fallback writer;
            // any other error, such as a write after close, is raised
            if (e.getMessage() == null || !e.getMessage().contains("Not a valid schema")) {
                // Only messages holding that phrase, from put's missing-field error or the
                // validate check above, count as a refusal; any other error propagates unchanged.
                throw e;
            }
            // A refused record is left out of the Avro output; with a fallback writer it goes
            // there as the original Record, unchanged.
            discardedRecordCount++;
            if (fallbackWriter != null) {
                fallbackWriter.write(record);
            }
        }
    }

    /**
     * Builds a GenericRecord for a record at any depth by finding its record schema, then putting
     * each field's converted value by name; nested values come back here through toAvroValue.
     */
    private GenericRecord toGenericRecord(Record record) {
        GenericRecord genericRecord;
        // A top-level record uses the root schema. A nested record finds its schema from the root
        // schema down the names of the fields holding it, at any depth.
        if (record.getNodeDepth() == 0) {
            genericRecord = new GenericData.Record(schema);
        } else {
            // Names run from the top-level field down to the one holding this record: for a
            // depth-2 record held in field geo of a record held in field address, the loop adds
            // geo, then address at the front, giving address, geo.
            LinkedList<String> names = new LinkedList<String>();
            for (Record parent = record; parent.getNodeDepth() > 0; parent = (Record) parent.getParentField().getParentNode()) {
                names.addFirst(parent.getParentField().getName());
            }
            // The walk then goes down from the root: schema.getField for address gives dp1, and
            // dp1.getField for geo gives the schema used below.
            Schema recordSchema = schema;
            for (String name : names) {
                Schema.Field avroField = recordSchema.getField(name);
                Schema fieldSchema = avroField == null ? null : avroField.schema();
                // An array element takes the array's item record schema.
                recordSchema = fieldSchema != null && fieldSchema.getType() == Schema.Type.ARRAY ? fieldSchema.getElementType() : fieldSchema;
                // A field the schema lacks, or declares with no record type, is refused with the
                // message put gives for a field the schema lacks.
                if (recordSchema == null || recordSchema.getType() != Schema.Type.RECORD) {
                    throw new AvroRuntimeException("Not a valid schema field: " + name);
                }
            }
            genericRecord = new GenericData.Record(recordSchema);
        }
        // Fields are put by name, so their order need not match the schema; a schema field this
        // record lacks stays null, which validate accepts only for types with a null union.
        int fieldCount = record.getFieldCount();
        for (int i = 0; i < fieldCount; i++) {
            Field field = record.getField(i);
            genericRecord.put(field.getName(), toAvroValue(field.getValueNode()));
        }
        return genericRecord;
    }

    /**
     * Converts a pipeline value to the Java form the generic writer expects for the type addFields
     * gave it: null, a list for arrays, a GenericRecord for records, and boxed or converted
     * scalars.
     */
    private Object toAvroValue(ValueNode<?> node) {
        if (node.isNull()) {
            return null;
        } else if (node.isArray()) {
            // Each element is converted recursively, so an array of records becomes a list of
            // GenericRecords resolved through toGenericRecord.
            Collection<Object> array = new ArrayList<Object>();
            ArrayValue arrayValue = (ArrayValue) node;
            int size = arrayValue.size();
            for (int i = 0; i < size; i++) {
                array.add(toAvroValue(arrayValue.getValueNode(i)));
            }
            return array;
        } else if (node.getNodeType() == NodeType.RECORD) {
            return toGenericRecord((Record) node);
        } else if (node.getNodeType() == NodeType.SINGLE_VALUE) {
            SingleValue value = (SingleValue) node;
            switch (value.getType()) {
            case UNDEFINED:
                // Written as an empty string to match the string type addFields gives UNDEFINED.
                return "";
            case BOOLEAN:
                return value.getValue();
            case BYTE:
                // Avro has no byte or short type, so BYTE and SHORT widen to int to match their
                // int schema; a byte of -5 is written as int -5.
                return (int) value.getValueAsByte();
            case CHAR:
                // A char goes out as a one-character string, matching its string schema.
                return value.getValue().toString();
            case SHORT:
                return (int) value.getValueAsShort();
            case INT:
                return value.getValue();
            case LONG:
                return value.getValue();
            case FLOAT:
                return value.getValue();
            case DOUBLE:
                return value.getValue();
            case STRING:
                return value.getValue();
            case BLOB:
                // Avro bytes values are written from a ByteBuffer, so the byte array is wrapped in
                // one.
                return ByteBuffer.wrap((byte[]) value.getValue());
            case DATE:
                // Dates become days since the epoch for the date logical type; the day after the
                // epoch gives 1.
                return (int) value.getValueAsDate().toLocalDate().toEpochDay();
            case TIME:
                // Times become milliseconds since midnight from whole seconds: 01:00:30 gives 3630
                // seconds, so 3630000, and the largest, 86399000, fits in an int.
                return value.getValueAsTime().toLocalTime().toSecondOfDay() * 1000;
            case DATETIME:
                return value.getValueAsDatetime().getTime(); // epoch ms
            case RECORD:
                // Record nodes took the branch above, so a single value typed RECORD is rejected
                // with this error.
                throw exception("record type already handled")
                        .set("nodeType", node.getNodeType())
                        .set("node", node);
            }
        }
        // Reached for a node of any other kind, or a single value whose type matched no case
        // above.
        throw exception("unhandled node type")
                .set("nodeType", node.getNodeType())
                .set("node", node);
    }

    /**
     * Adds one Avro field per field of the record to the current assembler: recordFields at depth
     * 0, otherwise arrayFields if set, else nestedRecordFields. Each field's type comes from its
     * value in this record; nested records and arrays of records start a new assembler, recurse
     * and restore the outer state.
     */
    private void addFields(Record record) {
        int count = record.getFieldCount();
        for (int i = 0; i < count; i++) {
            Field field = record.getField(i);
            // Depth alone decides: top-level fields go to recordFields, whatever nested state is
            // set.
            if (record.getNodeDepth() == 0) {
                fieldBuilder = recordFields.name(field.getName());
            } else {
                // Inside an item record arrayFields is set; inside a plain nested record it was
                // cleared, so nestedRecordFields receives the field.
                if (arrayFields != null) {
                    nestedFieldBuilder = arrayFields.name(field.getName());
                } else if (nestedRecordFields != null) {
                    nestedFieldBuilder = nestedRecordFields.name(field.getName());
                }
            }

            ValueNode<?> node = field.getValueNode();
            // A null value gives a field whose only type is null, with no union, so later records
            // must hold null there as well.
            if (node.isNull()) {
                if (nestedFieldBuilder == null) {
                    fieldBuilder.type().nullType().noDefault();
                } else {
                    nestedFieldBuilder.type().nullType().noDefault();
                }
            } else if (node.isArray()) {
                ArrayValue arrayValue = (ArrayValue) node;
                // The item type follows the array's element type, and for most types the whole
                // field is a union of the array with null.
                switch (arrayValue.getType()) {
                case UNDEFINED:
                // UNDEFINED and CHAR items share the string item type with STRING.
                case CHAR:
                case STRING:
                    if (nestedFieldBuilder == null) {
                        fieldBuilder.type().nullable().array().items().stringType().noDefault();
                    } else {
                        nestedFieldBuilder.type().nullable().array().items().stringType().noDefault();
                    }
                    break;
                case BOOLEAN:
                    if (nestedFieldBuilder == null) {
                        fieldBuilder.type().nullable().array().items().booleanType().noDefault();
                    } else {
                        nestedFieldBuilder.type().nullable().array().items().booleanType().noDefault();
                    }
                    break;
                case BYTE:
                // BYTE, SHORT and INT items share the int item type; toAvroValue widens each
                // element to match.
                case SHORT:
                case INT:
                    if (nestedFieldBuilder == null) {
                        fieldBuilder.type().array().items().intType().noDefault();
                    } else {
                        nestedFieldBuilder.type().array().items().intType().noDefault();
                    }
                    break;
                case LONG:
                    if (nestedFieldBuilder == null) {
                        fieldBuilder.type().nullable().array().items().longType().noDefault();
                    } else {
                        nestedFieldBuilder.type().nullable().array().items().longType().noDefault();
                    }
                    break;
                case FLOAT:
                    if (nestedFieldBuilder == null) {
                        fieldBuilder.type().nullable().array().items().floatType().noDefault();
                    } else {
                        nestedFieldBuilder.type().nullable().array().items().floatType().noDefault();
                    }
                    break;
                case DOUBLE:
                    if (nestedFieldBuilder == null) {
                        fieldBuilder.type().nullable().array().items().doubleType().noDefault();
                    } else {
                        nestedFieldBuilder.type().nullable().array().items().doubleType().noDefault();
                    }
                    break;
                case DATE:
                    // DATE, TIME and DATETIME items carry the same logical types as single DATE,
                    // TIME and DATETIME fields, so they read back as dates and times.
                    if (nestedFieldBuilder == null) {
                        fieldBuilder.type().array().items().intBuilder().prop("logicalType", "date").endInt().noDefault();
                    } else {
                        nestedFieldBuilder.type().array().items().intBuilder().prop("logicalType", "date").endInt().noDefault();
                    }
                    break;
                case TIME:
                    if (nestedFieldBuilder == null) {
                        fieldBuilder.type().array().items().intBuilder().prop("logicalType", "time-millis").endInt().noDefault();
                    } else {
                        nestedFieldBuilder.type().array().items().intBuilder().prop("logicalType", "time-millis").endInt().noDefault();
                    }
                    break;
                case DATETIME:
                    if (nestedFieldBuilder == null) {
                        fieldBuilder.type().nullable().array().items().longBuilder().prop("logicalType", "timestamp-millis").endLong().noDefault();
                    } else {
                        nestedFieldBuilder.type().nullable().array().items().longBuilder().prop("logicalType", "timestamp-millis").endLong().noDefault();
                    }
                    break;
                case BLOB:
                    if (nestedFieldBuilder == null) {
                        fieldBuilder.type().nullable().array().items().bytesType().noDefault();
                    } else {
                        nestedFieldBuilder.type().nullable().array().items().bytesType().noDefault();
                    }
                    break;
                // An array of records gets an item record built on the current field's builder;
                // outer arrayFields and nestedFieldBuilder are saved first, as the recursion
                // reassigns them. Element 0 must exist and hold a record, and later elements with
                // other fields fail put and are refused.
                case RECORD:
                    FieldAssembler<? extends ArrayDefault<?>> outerArrayFields = arrayFields;
                    FieldBuilder<?> outerFieldBuilder = nestedFieldBuilder;
                    // The ternary builds on the top-level field builder at depth 0 and on the
                    // nested one otherwise.
                    arrayFields = (nestedFieldBuilder == null ? fieldBuilder : nestedFieldBuilder).type().array().items().record("dp" + recordCounter).fields();
                    // Counting up before the recursion gives record schemas nested inside this one
                    // higher numbers.
                    recordCounter++;
                    // The item record's fields are taken from the first element.
                    addFields(arrayValue.getValueAsRecord(0));
                    // endRecord closes the item schema, and noDefault then finishes the array
                    // field on the outer assembler.
                    arrayFields.endRecord().noDefault();
                    // Restored, so the fields after this one go to the record holding it again.
                    arrayFields = outerArrayFields;
                    nestedFieldBuilder = outerFieldBuilder;
                    break;
                }
            } else if (node.getNodeType() == NodeType.RECORD) {
                // A nested record is typed as a record schema with no null union; all three pieces
                // of outer state are saved, as the recursion may reassign each.
                FieldAssembler<? extends RecordDefault<?>> outerRecordFields = nestedRecordFields;
                FieldAssembler<? extends ArrayDefault<?>> outerArrayFields = arrayFields;
                FieldBuilder<?> outerFieldBuilder = nestedFieldBuilder;
                // The new assembler comes from the current field's type builder, so the nested
                // record becomes that field's type.
                nestedRecordFields = (nestedFieldBuilder == null ? fieldBuilder : nestedFieldBuilder).type().record("dp" + recordCounter).fields();
                // addFields names fields on arrayFields first, so it is unset while this record's
                // fields are added.
                arrayFields = null;
                recordCounter++;
                // The recursive call sees depth above 0 and arrayFields null, so each of its
                // fields goes to nestedRecordFields, and nestedFieldBuilder is set to builders
                // from it.
                addFields((Record) node);
                nestedRecordFields.endRecord().noDefault();
                // Restored, so the fields after this one go to the record holding it again.
                nestedRecordFields = outerRecordFields;
                arrayFields = outerArrayFields;
                nestedFieldBuilder = outerFieldBuilder;
            } else if (node.getNodeType() == NodeType.SINGLE_VALUE) {
                SingleValue value = (SingleValue) node;
                // Single values map to Avro primitives in a union with null, so a later null for
                // any of them passes validate.
                switch (value.getType()) {
                case UNDEFINED:
                case STRING:
                    if (nestedFieldBuilder == null) {
                        fieldBuilder.type().nullable().stringType().noDefault();
                    } else {
                        nestedFieldBuilder.type().nullable().stringType().noDefault();
                    }
                    break;
                case BOOLEAN:
                    if (nestedFieldBuilder == null) {
                        fieldBuilder.type().nullable().booleanType().noDefault();
                    } else {
                        nestedFieldBuilder.type().nullable().booleanType().noDefault();
                    }
                    break;
                case BYTE:
                    if (nestedFieldBuilder == null) {
                        // The java-class property names the Java type on the field itself, while
                        // the stored type stays int.
                        fieldBuilder.prop("java-class", "java.lang.Byte").type().nullable().intType().noDefault();
                    } else {
                        nestedFieldBuilder.prop("java-class", "java.lang.Byte").type().nullable().intType().noDefault();
                    }
                    break;
                case CHAR:
                    if (nestedFieldBuilder == null) {
                        fieldBuilder.prop("java-class", "java.lang.Character").type().nullable().stringType().noDefault();
                    } else {
                        nestedFieldBuilder.prop("java-class", "java.lang.Character").type().nullable().stringType().noDefault();
                    }
                    break;
                case SHORT:
                    if (nestedFieldBuilder == null) {
                        fieldBuilder.prop("java-class", "java.lang.Short").type().nullable().intType().noDefault();
                    } else {
                        nestedFieldBuilder.prop("java-class", "java.lang.Short").type().nullable().intType().noDefault();
                    }
                    break;
                case INT:
                    if (nestedFieldBuilder == null) {
                        fieldBuilder.type().nullable().intType().noDefault();
                    } else {
                        nestedFieldBuilder.type().nullable().intType().noDefault();
                    }
                    break;
                case LONG:
                    if (nestedFieldBuilder == null) {
                        fieldBuilder.type().nullable().longType().noDefault();
                    } else {
                        nestedFieldBuilder.type().nullable().longType().noDefault();
                    }
                    break;
                case FLOAT:
                    if (nestedFieldBuilder == null) {
                        fieldBuilder.type().nullable().floatType().noDefault();
                    } else {
                        nestedFieldBuilder.type().nullable().floatType().noDefault();
                    }
                    break;
                case DOUBLE:
                    if (nestedFieldBuilder == null) {
                        fieldBuilder.type().nullable().doubleType().noDefault();
                    } else {
                        nestedFieldBuilder.type().nullable().doubleType().noDefault();
                    }
                    break;
                case BLOB:
                    if (nestedFieldBuilder == null) {
                        fieldBuilder.type().nullable().bytesType().noDefault();
                    } else {
                        nestedFieldBuilder.type().nullable().bytesType().noDefault();
                    }
                    break;
                // DATE and TIME are ints with a logical type, matching the epoch days and
                // milliseconds of the day that toAvroValue writes.
                case DATE:
                    if (nestedFieldBuilder == null) {
                        // The logicalType property goes on the int type itself, inside the union
                        // with null.
                        fieldBuilder.type().nullable().intBuilder().prop("logicalType", "date").endInt().noDefault();
                    } else {
                        nestedFieldBuilder.type().nullable().intBuilder().prop("logicalType", "date").endInt().noDefault();
                    }
                    break;
                case TIME:
                    if (nestedFieldBuilder == null) {
                        fieldBuilder.type().nullable().intBuilder().prop("logicalType", "time-millis").endInt().noDefault();
                    } else {
                        nestedFieldBuilder.type().nullable().intBuilder().prop("logicalType", "time-millis").endInt().noDefault();
                    }
                    break;
                // DATETIME is a long with timestamp-millis, matching the epoch milliseconds
                // toAvroValue writes.
                case DATETIME:
                    if (nestedFieldBuilder == null) {
                        fieldBuilder.type().nullable().longBuilder().prop("logicalType", "timestamp-millis").endLong().noDefault();
                    } else {
                        nestedFieldBuilder.type().nullable().longBuilder().prop("logicalType", "timestamp-millis").endLong().noDefault();
                    }
                    break;
                case RECORD:
                    // As in toAvroValue, a single value typed RECORD is rejected here.
                    throw exception("record type already handled")
                            .set("nodeType", node.getNodeType())
                            .set("node", node);
                }
            } else {
                // Any other node kind stops the schema build, leaving schema null for the next
                // record.
                throw exception("unhandled node type")
                        .set("nodeType", node.getNodeType())
                        .set("node", node);
            }
        }
    }

    private void addFieldSchema(ValueNode<?> node) {
        if (node.isNull()) {
            if (nestedFieldBuilder == null) {
                fieldBuilder.type().nullType().noDefault();
            } else {
                nestedFieldBuilder.type().nullType().noDefault();
            }
        } else if (node.isArray()) {
            ArrayValue arrayValue = (ArrayValue) node;
            switch (arrayValue.getType()) {
            case UNDEFINED:
            case CHAR:
            case STRING:
                if (nestedFieldBuilder == null) {
                    fieldBuilder.type().nullable().array().items().stringType().noDefault();
                } else {
                    nestedFieldBuilder.type().nullable().array().items().stringType().noDefault();
                }
                break;
            case BOOLEAN:
                if (nestedFieldBuilder == null) {
                    fieldBuilder.type().nullable().array().items().booleanType().noDefault();
                } else {
                    nestedFieldBuilder.type().nullable().array().items().booleanType().noDefault();
                }
                break;
            case BYTE:
            case SHORT:
            case INT:
                if (nestedFieldBuilder == null) {
                    fieldBuilder.type().array().items().intType().noDefault();
                } else {
                    nestedFieldBuilder.type().array().items().intType().noDefault();
                }
                break;
            case LONG:
            case DATETIME:
                if (nestedFieldBuilder == null) {
                    fieldBuilder.type().nullable().array().items().longType().noDefault();
                } else {
                    nestedFieldBuilder.type().nullable().array().items().longType().noDefault();
                }
                break;
            case FLOAT:
                if (nestedFieldBuilder == null) {
                    fieldBuilder.type().nullable().array().items().floatType().noDefault();
                } else {
                    nestedFieldBuilder.type().nullable().array().items().floatType().noDefault();
                }
                break;
            case DOUBLE:
                if (nestedFieldBuilder == null) {
                    fieldBuilder.type().nullable().array().items().doubleType().noDefault();
                } else {
                    nestedFieldBuilder.type().nullable().array().items().doubleType().noDefault();
                }
                break;
            case DATE:
                if (nestedFieldBuilder == null) {
                    fieldBuilder.type().array().items().intType().noDefault();
                } else {
                    nestedFieldBuilder.type().array().items().intType().noDefault();
                }
                break;
            case TIME:
                if (nestedFieldBuilder == null) {
                    fieldBuilder.type().array().items().intType().noDefault();
                } else {
                    nestedFieldBuilder.type().array().items().intType().noDefault();
                }
                break;
            case BLOB:
                if (nestedFieldBuilder == null) {
                    fieldBuilder.type().nullable().array().items().bytesType().noDefault();
                } else {
                    nestedFieldBuilder.type().nullable().array().items().bytesType().noDefault();
                }
                break;
            case RECORD:
                arrayFields = fieldBuilder.type().array().items().record("dp" + recordCounter).fields();
                recordCounter++;
                addFields((Record) node);
                arrayFields.endRecord().noDefault();
                break;
            }
        } else if (node.getNodeType() == NodeType.RECORD) {
            nestedRecordFields = fieldBuilder.type().record("dp" + recordCounter).fields();
            recordCounter++;
            addFields((Record) node);
            nestedRecordFields.endRecord().noDefault();
        } else if (node.getNodeType() == NodeType.SINGLE_VALUE) {
            SingleValue value = (SingleValue) node;
            switch (value.getType()) {
            case UNDEFINED:
            case STRING:
                if (nestedFieldBuilder == null) {
                    fieldBuilder.type().nullable().stringType().noDefault();
                } else {
                    nestedFieldBuilder.type().nullable().stringType().noDefault();
                }
                break;
            case BOOLEAN:
                if (nestedFieldBuilder == null) {
                    fieldBuilder.type().nullable().booleanType().noDefault();
                } else {
                    nestedFieldBuilder.type().nullable().booleanType().noDefault();
                }
                break;
            case BYTE:
                if (nestedFieldBuilder == null) {
                    fieldBuilder.prop("java-class", "java.lang.Byte").type().nullable().intType().noDefault();
                } else {
                    nestedFieldBuilder.prop("java-class", "java.lang.Byte").type().nullable().intType().noDefault();
                }
                break;
            case CHAR:
                if (nestedFieldBuilder == null) {
                    fieldBuilder.prop("java-class", "java.lang.Character").type().nullable().stringType().noDefault();
                } else {
                    nestedFieldBuilder.prop("java-class", "java.lang.Character").type().nullable().stringType().noDefault();
                }
                break;
            case SHORT:
                if (nestedFieldBuilder == null) {
                    fieldBuilder.prop("java-class", "java.lang.Short").type().nullable().intType().noDefault();
                } else {
                    nestedFieldBuilder.prop("java-class", "java.lang.Short").type().nullable().intType().noDefault();
                }
                break;
            case INT:
                if (nestedFieldBuilder == null) {
                    fieldBuilder.type().nullable().intType().noDefault();
                } else {
                    nestedFieldBuilder.type().nullable().intType().noDefault();
                }
                break;
            case LONG:
                if (nestedFieldBuilder == null) {
                    fieldBuilder.type().nullable().longType().noDefault();
                } else {
                    nestedFieldBuilder.type().nullable().longType().noDefault();
                }
                break;
            case FLOAT:
                if (nestedFieldBuilder == null) {
                    fieldBuilder.type().nullable().floatType().noDefault();
                } else {
                    nestedFieldBuilder.type().nullable().floatType().noDefault();
                }
                break;
            case DOUBLE:
                if (nestedFieldBuilder == null) {
                    fieldBuilder.type().nullable().doubleType().noDefault();
                } else {
                    nestedFieldBuilder.type().nullable().doubleType().noDefault();
                }
                break;
            case BLOB:
                if (nestedFieldBuilder == null) {
                    fieldBuilder.type().nullable().bytesType().noDefault();
                } else {
                    nestedFieldBuilder.type().nullable().bytesType().noDefault();
                }
                break;
            case DATE:
                if (nestedFieldBuilder == null) {
                    fieldBuilder.prop("logicalType", "date").type().nullable().intType().noDefault();
                } else {
                    nestedFieldBuilder.prop("logicalType", "date").type().nullable().intType().noDefault();
                }
                break;
            case TIME:
                if (nestedFieldBuilder == null) {
                    fieldBuilder.prop("logicalType", "time-millis").type().nullable().intType().noDefault();
                } else {
                    nestedFieldBuilder.prop("logicalType", "time-millis").type().nullable().intType().noDefault();
                }
                break;
            case DATETIME:
                if (nestedFieldBuilder == null) {
                    fieldBuilder.prop("logicalType", "timestamp-millis").type().nullable().longType().noDefault();
                } else {
                    nestedFieldBuilder.prop("logicalType", "timestamp-millis").type().nullable().longType().noDefault();
                }
                break;
            case RECORD:
                throw exception("record type already handled")
                        .set("nodeType", node.getNodeType())
                        .set("node", node);
            }
        } else {
            throw exception("unhandled node type")
                    .set("nodeType", node.getNodeType())
                    .set("node", node);
        }
    }

    /**
     * Attaches this writer's file, schema, stream, discarded count and Avro writers to the error
     * under keys prefixed with AvroWriter., then lets the base class add its own; schema is null
     * here before the first record.
     */
    @Override
    public DataException addExceptionProperties(DataException exception) {
        exception.set("AvroWriter.file", file);
        exception.set("AvroWriter.schema", schema);
        exception.set("AvroWriter.outputStream", outputStream);
        exception.set("AvroWriter.discardedRecordCount", discardedRecordCount);
        exception.set("AvroWriter.datumWriter", datumWriter);
        exception.set("AvroWriter.dataFileWriter", dataFileWriter);
        return super.addExceptionProperties(exception);
    }

}
