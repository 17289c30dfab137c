/*
 * Reads Avro object container data from a file or a caller's stream and turns each Avro record
 * into a pipeline Record, one per readImpl call, returning null once the stream is exhausted. open
 * must run first: it builds a generic DataFileStream, which takes the writer schema from the
 * stream header. Each record is converted recursively through convertRecord, convertValue and
 * convertMap. These methods share avroFieldSchema as the schema of the value being converted, so
 * logical types such as date, timestamp and decimal can choose the result type. Many results carry
 * an "avro-schema-type" session property naming the Avro kind they came from.
 */
package com.mirotro.datapipeline.avro;

import com.mirotro.datapipeline.core.ArrayValue;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.FieldType;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.ValueNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.avro.LogicalType;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericEnumSymbol;
import org.apache.avro.generic.GenericFixed;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;

public class AvroReader extends DataReader {
	
	/**
	 * Null when the reader is built from a stream; open then reads the supplied inputStream
	 * directly.
	 */
	private final File file;
	/**
	 * Not final because open replaces it with a FileInputStream when a file was given.
	 */
	private InputStream inputStream; 
	private DatumReader<GenericRecord> datumReader;
	private DataFileStream<GenericRecord> dataFileStream;
	
	/**
	 * Mutable cursor overwritten during nested conversion, so after a nested record, array or map
	 * is converted it no longer holds the outer field's schema.
	 */
	private Schema avroFieldSchema;
	
	/**
	 * Nothing is opened here; the file is only read once open runs.
	 */
	public AvroReader(File file) {
		this.file = file;
		this.inputStream = null;
	}

	/**
	 * The caller's stream is closed through the DataFileStream in close, if open got that far.
	 */
	public AvroReader(InputStream inputStream) {
		this.file = null;
		this.inputStream = inputStream;
	}

	@Override
	public void open() throws DataException {
		super.open();
		try {
			if (file != null) {
				inputStream = new FileInputStream(file);
			}
			datumReader = new GenericDatumReader<GenericRecord>();
			// The DataFileStream constructor reads the container header at once, so input that is
			// not Avro container data fails here and is wrapped into a DataException.
			dataFileStream = new DataFileStream<GenericRecord>(inputStream, datumReader);
		} catch (Throwable e) {
			throw exception(e);
		}
	}

	@Override
	public void close() throws DataException {
		try {
			// Closing the DataFileStream also closes the underlying input stream; a file stream is
			// closed here too, as open may have failed before the DataFileStream was made. The
			// finally block runs super.close() even if this throws.
			if (dataFileStream != null) {
				dataFileStream.close();
			}
			if (file != null && inputStream != null) {
				inputStream.close();
			}
		} catch (Throwable e) {
			throw exception(e);
		} finally {
			super.close();
		}
	}

	@Override
	protected Record readImpl() throws Throwable {
		// Needs open to have succeeded, as dataFileStream is only created there; null signals the
		// end of the data.
		if (dataFileStream.hasNext()) {
			GenericRecord genericRecord = dataFileStream.next();
			return convertRecord(genericRecord);
		} else {
			return null;
		}
	}

	private Record convertRecord(GenericRecord genericRecord) {
		Record record = new Record();
		Schema genericRecordSchema = genericRecord.getSchema();
		// Fields are visited in schema order, so the Record's fields follow the Avro field order.
		for (Schema.Field genericRecordField : genericRecordSchema.getFields()) {
			String fieldName = genericRecordField.name();
			// convertValue reads the logical type of bytes, int and long values from this field
			// rather than from the value, so it must be set before the value is converted; it
			// holds the schema of the value most recently visited, including fields of nested
			// records and items of arrays and maps.
			avroFieldSchema = genericRecordField.schema();
			Object avroValue = genericRecord.get(fieldName);
			ValueNode<?> recordValue = convertValue(avroValue);
			record.setField(fieldName, recordValue);
		}
		return record;
	}

	@SuppressWarnings("unchecked")
	private ValueNode<?> convertValue(Object avroValue) {
		// look at avro schema field type to determine best Record type
		// In a union, such as a nullable field or item, the logical type is on the branch that
		// holds the value.
		if (avroFieldSchema.getType() == Schema.Type.UNION) {
			// resolveUnion gives the index of the branch matching the value; for a union of null
			// and an int with logical type date holding 19000, index 1 is chosen so the date
			// branch is used, while a null value picks the null branch.
			avroFieldSchema = avroFieldSchema.getTypes().get(GenericData.get().resolveUnion(avroFieldSchema, avroValue));
		}
		if (avroValue == null) {
			// A null Avro value becomes a Java null rather than a ValueNode.
			return null;
		} else if (avroValue instanceof Collection) {
			Collection<Object> avroCollection = (Collection<Object>) avroValue;
			// The item schema is fetched before the loop because the recursive calls overwrite
			// avroFieldSchema.
			Schema itemSchema = avroFieldSchema.getElementType();
			ArrayValue arrayValue = new ArrayValue();
			for (Object avroObject : avroCollection) {
				// each item is read with the array's item schema and its logical type
				avroFieldSchema = itemSchema;
				arrayValue.addValue(convertValue(avroObject));
			}
			// An empty array yields an empty ArrayValue.
			return arrayValue;
		} else if (avroValue instanceof GenericRecord) {
			GenericRecord avroGenericRecord = (GenericRecord) avroValue;
			// convertRecord sets avroFieldSchema again for each field of the nested record.
			return ValueNode.from(FieldType.RECORD, convertRecord(avroGenericRecord));
		} else if (avroValue instanceof GenericEnumSymbol<?>) {
			GenericEnumSymbol<?> avroEnum = (GenericEnumSymbol<?>) avroValue;
			Schema avroEnumSchema = avroEnum.getSchema();
			// A symbol missing from its enum schema raises an error instead of producing a string.
			if (!avroEnumSchema.hasEnumSymbol(avroEnum.toString())) {
				throw exception("enum symbol: " + avroEnum.toString() + ", not in symbols: " + avroEnumSchema.getEnumSymbols());
			}
			ValueNode<?> vn = ValueNode.from(FieldType.STRING, avroEnum.toString());
			vn.setSessionProperty("avro-schema-type", "enum");
			return vn;
		} else if (avroValue instanceof java.util.Map) {
			// Avro map keys may be Utf8 rather than String; convertMap turns them into strings.
			Map<CharSequence, Object> map = (Map<CharSequence, Object>) avroValue;
			ValueNode<?> recMap = ValueNode.from(FieldType.RECORD, convertMap(map));
			recMap.setSessionProperty("avro-schema-type", "map");
			return recMap;
		} else if (avroValue instanceof GenericFixed) {
			GenericFixed avroFixed = (GenericFixed) avroValue;
			// A fixed value carries its own schema, so its logical type is read from the value
			// rather than from avroFieldSchema.
			LogicalType logicalType = avroFixed.getSchema().getLogicalType();
			byte[] bytes = avroFixed.bytes();
			if (logicalType != null) {
				// The duration bytes are passed on unparsed, tagged so they can be told apart from
				// plain fixed data.
				if (logicalType.getName().equals("duration")) {
					ValueNode<byte[]> vn = ValueNode.from(FieldType.BLOB, bytes);
					vn.setSessionProperty("avro-schema-type", "duration");
					return vn;
				} else if (logicalType instanceof LogicalTypes.Decimal) {
					LogicalTypes.Decimal decimalLogicalType = (LogicalTypes.Decimal) logicalType;
					int scale = decimalLogicalType.getScale();
					int precision = decimalLogicalType.getPrecision();
					return convertDecimal(bytes, scale, precision);
				} else {
					// Any logical type on a fixed other than duration or decimal is an error.
					throw exception("fixed is not a duration or decimal, was " + avroFixed.getSchema().getName());
				}
			} else {
				ValueNode<byte[]> vn = ValueNode.from(FieldType.BLOB, bytes);
				vn.setSessionProperty("avro-schema-type", "fixed");
				return vn;
			}
		} else if (avroValue instanceof CharSequence) {
			String sValue = ((CharSequence) avroValue).toString();
			return ValueNode.from(FieldType.STRING, sValue);
		} else if (avroValue instanceof ByteBuffer) {
			ByteBuffer buffer = (ByteBuffer) avroValue;
			LogicalType logicalType = avroFieldSchema.getLogicalType();
			// The backing array is taken as a big-endian two's-complement unscaled value when the
			// schema declares a decimal.
			if (logicalType != null && logicalType instanceof LogicalTypes.Decimal) {
				LogicalTypes.Decimal decimalLogicalType = (LogicalTypes.Decimal) logicalType;
				int scale = decimalLogicalType.getScale();
				int precision = decimalLogicalType.getPrecision();
				return convertDecimal(buffer.array(), scale, precision);
			} else {
				return ValueNode.from(FieldType.BLOB, buffer.array());
			}
		} else if (avroValue instanceof Integer) {
			LogicalType logicalType = avroFieldSchema.getLogicalType();
			if (logicalType != null) {
				Integer intVal = (Integer) avroValue;
				// A date counts days from 1970-01-01, so 1 becomes 1970-01-02.
				if (logicalType instanceof LogicalTypes.Date) {
					// days since 1970-01-01
					return ValueNode.from(FieldType.DATE, java.sql.Date.valueOf(LocalDate.ofEpochDay(intVal)));
				} else if (logicalType instanceof LogicalTypes.TimeMillis) {
					// milliseconds after local midnight
					ValueNode<Time> vn = ValueNode.from(FieldType.TIME, new java.sql.Time(Time.valueOf(LocalTime.MIDNIGHT).getTime() + intVal));
					// Time.valueOf(LocalTime.MIDNIGHT) gives midnight in the JVM's default time
					// zone, so an intVal of 3600000 yields 01:00 local time.
					vn.setSessionProperty("avro-schema-type", "time-millis");
					return vn;
				}
			}
			// An int with no logical type, or one not handled above, stays a plain INT.
			return ValueNode.from(FieldType.INT, avroValue);
		} else if (avroValue instanceof Long) {
			LogicalType logicalType = avroFieldSchema.getLogicalType();
			if (logicalType != null) {
				Long longVal = (Long) avroValue;
				// Microseconds after midnight are kept as a raw long, with the tag recording their
				// meaning.
				if (logicalType instanceof LogicalTypes.TimeMicros) {
					ValueNode<Long> vn = ValueNode.from(FieldType.LONG, longVal.longValue());
					vn.setSessionProperty("avro-schema-type", "time-micros");
					return vn;
				} else if (logicalType instanceof LogicalTypes.TimestampMillis) {
					// The java.sql.Date keeps the full epoch milliseconds, including the time of
					// day.
					ValueNode<java.sql.Date> vn = ValueNode.from(FieldType.DATETIME, new java.sql.Date(longVal.longValue()));
					vn.setSessionProperty("avro-schema-type", "timestamp-millis");
					return vn;
				} else if (logicalType instanceof LogicalTypes.TimestampMicros) {
					// floorDiv rounds toward negative infinity, so -1500 microseconds becomes -2
					// milliseconds, not -1; the sub-millisecond part is dropped.
					ValueNode<java.sql.Date> vn = ValueNode.from(FieldType.DATETIME, new java.sql.Date(Math.floorDiv(longVal.longValue(), 1000L)));
					vn.setSessionProperty("avro-schema-type", "timestamp-micros");
					return vn;
				}
			}
			return ValueNode.from(FieldType.LONG, avroValue);
		} else if (avroValue instanceof Float) {
			return ValueNode.from(FieldType.FLOAT, avroValue);
		} else if (avroValue instanceof Double) {
			return ValueNode.from(FieldType.DOUBLE, avroValue);
		} else if (avroValue instanceof Boolean) {
			return ValueNode.from(FieldType.BOOLEAN, avroValue);
		} else {
			// Types not matched above give UNDEFINED holding an empty string.
			return ValueNode.from(FieldType.UNDEFINED, "");
		}
	}

	@SuppressWarnings("deprecation")
	private ValueNode<?> convertDecimal(byte[] bufferArray, int scale, int precision) {
		// Rejects a negative scale or one above the declared precision before the bytes are
		// decoded.
		if (scale < 0 || scale > precision) {
			throw exception("Scale must be zero or a positive integer less than or equal to the precision.");
		}
		// For bytes 0x04 0xD2 with scale 2, the unscaled value 1234 gives 12.34.
		BigDecimal decimal = new BigDecimal(new BigInteger(bufferArray), scale);
		// The decimal is returned as a double, so values with more than about 15 significant
		// digits are rounded.
		ValueNode<Double> vn = ValueNode.from(FieldType.DOUBLE, decimal.doubleValue());
		vn.setSessionProperty("avro-schema-type", "decimal");
		return vn;
	}

	private Record convertMap(Map<?, ?> avroMap) {
		Record record = new Record();
		Set<?> keys = avroMap.keySet();
		// each value is read with the map's value schema and its logical type
		Schema valueSchema = avroFieldSchema.getValueType();
		for (Object objKey : keys) {
			// Keys are converted with toString so Utf8 and String keys both become plain field
			// names.
			String key = objKey.toString();
			Object objValue = avroMap.get(objKey);
			avroFieldSchema = valueSchema;
			ValueNode<?> value = convertValue(objValue);
			record.addField(key, value);
		}
		return record;
	}

	@Override
	public DataException addExceptionProperties(DataException exception) {
		// avroFieldSchema shows the schema of the value being converted when the failure happened.
		exception.set("AvroReader.file", file);
		exception.set("AvroReader.inputStream", inputStream);
		exception.set("AvroReader.datumReader", datumReader);
		exception.set("AvroReader.dataFileStream", dataFileStream);
		exception.set("AvroReader.avroFieldSchema", avroFieldSchema);
		// Reader-specific properties are set first, then the base class adds its own.
		return super.addExceptionProperties(exception);
	}

	
}
