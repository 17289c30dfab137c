/*
 * Groups records from a nested reader by the values of chosen fields and emits them group by
 * group. addRecord keys each record read through blockingReader, making one key per combination
 * when key fields hold arrays. The record is then appended to a RecordBuffer in openedBuffers.
 * After every read, closeBuffers asks the BufferStrategy which open buffers to close and moves
 * them to closedBuffers. readImpl hands out the records of closed buffers in close order and, at
 * end of input, closes all remaining buffers, so a record is emitted once per non-null key it
 * produced.
 */
package com.mirotro.datapipeline.buffer;

import com.mirotro.datapipeline.core.ArrayValue;
import com.mirotro.datapipeline.core.CompositeValue;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.FieldList;
import com.mirotro.datapipeline.core.ProxyReader;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.lang.BlockingReader;
import com.mirotro.datapipeline.internal.lang.TypeUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BufferedReader extends ProxyReader {

	/**
	 * The default strategy closes a buffer 200 ms after its last added record or at 100 records.
	 */
	private static final int DEFAULT_LIMIT_MILLIS = 200;
	private static final int DEFAULT_LIMIT_RECORDS = 100;

	private final FieldList bufferByFields;
	/**
	 * Insertion order means closeBuffers checks buffers oldest-opened first, and buffers closed in
	 * the same pass are emitted in that order.
	 */
	private final Map<CompositeValue, RecordBuffer> openedBuffers = new LinkedHashMap<CompositeValue, RecordBuffer>();
	/**
	 * A queue of buffers whose records readImpl is still handing out; the head is drained first.
	 */
	private final List<RecordBuffer> closedBuffers = new ArrayList<RecordBuffer>();

	private BufferStrategy bufferStrategy = BufferStrategy.limitedTimeFromLastUpdateOrLimitedRecords(DEFAULT_LIMIT_MILLIS, DEFAULT_LIMIT_RECORDS);
	private boolean debug;
	private long buffersCreated;
	private long buffersClosed;

	/**
	 * Built around this reader with the given queue size; readImpl takes input only through it.
	 */
	private final BlockingReader blockingReader;

	public BufferedReader(DataReader nestedReader, int queueSize, String... fieldPaths) {
		super(nestedReader);
		this.bufferByFields = new FieldList().add(fieldPaths);
		this.blockingReader = new BlockingReader(this, queueSize);
	}

	public BufferedReader(DataReader nestedReader, int queueSize, FieldList bufferByFields) {
		super(nestedReader);
		this.bufferByFields = bufferByFields;
		this.blockingReader = new BlockingReader(this, queueSize);
	}

	public FieldList getBufferByFields() {
		return bufferByFields;
	}

	public boolean isDebug() {
		return debug;
	}

	public BufferedReader setDebug(boolean debug) {
		this.debug = debug;
		return this;
	}

	public BufferStrategy getBufferStrategy() {
		return bufferStrategy;
	}

	public BufferedReader setBufferStrategy(BufferStrategy bufferStrategy) {
		// Only allowed before open, because open reads isPollingRequired once to choose the read
		// timeout. Null restores the default.
		assertNotOpened();
		this.bufferStrategy = bufferStrategy != null ? bufferStrategy : BufferStrategy.limitedTimeFromLastUpdateOrLimitedRecords(DEFAULT_LIMIT_MILLIS, DEFAULT_LIMIT_RECORDS);
		return this;
	}

	public long getBuffersCreated() {
		return buffersCreated;
	}

	public long getBuffersClosed() {
		return buffersClosed;
	}

	@Override
	public void open() {
		super.open();

		if (bufferStrategy.isPollingRequired()) {
			// Clock-driven strategies get the minimum read timeout, set before the blocking reader
			// opens. readImpl treats NOOP as a tick and still runs closeBuffers.
			blockingReader.setReadTimeout(BlockingReader.MINIMUM_READ_TIMEOUT);
		}
		blockingReader.open();

		if (debug) {
			log.debug(name + ".bufferStrategy=[" + bufferStrategy + "]");
			log.debug(name + "=[" + this + "]");
		}
	}

	@Override
	public void close() throws DataException {
		blockingReader.close();

		super.close();

		if (debug) {
			log.debug(name + ".bufferStrategy=[" + bufferStrategy + "]");
			log.debug(name + "=[" + this + "]");
		}
	}

	@Override
	protected Record readImpl() throws Throwable {
		// Each pass either returns the next record of the oldest closed buffer or reads input
		// until a buffer closes. Null is returned only after input ends with no closed buffers
		// left.
		while (true) {
			if (!closedBuffers.isEmpty()) {
				Record record = closedBuffers.get(0).nextRecord();
				if (record != null) {
					return record;
				}
				// The exhausted buffer is dropped and the next one, if any, is tried.
				closedBuffers.remove(0);
				continue;
			}

			Record record = null;
			try {
				while (true) {
					record = blockingReader.read();
					// At end of input every open buffer closes regardless of strategy, and the
					// outer loop then drains them.
					if (record == null) {
						closeBuffers(true, null);
						break;
					}

					if (record == BlockingReader.NOOP) {
						// With no new record, strategies are asked with null and nothing is added,
						// so time-based ones can close idle buffers.
						record = null;
					} else {
						addRecord(record);
					}

					closeBuffers(false, record);
					// Reading stops as soon as a buffer has closed, so its records leave before
					// more input is taken.
					if (!closedBuffers.isEmpty()) {
						break;
					}
				}
			} catch (Throwable t) {
				// The record attached is the last one read, or null after NOOP or end of input.
				throw exception(DataException.wrap(t))
						.setRecord(record);
			}

			// This is empty here only when end of input found no open buffers.
			if (closedBuffers.isEmpty()) {
				return null;
			}
		}
	}

	private void addRecord(Record record) {
		if (record == null) {
			return;
		}

		// arrayCount is the product of the sizes of non-empty array key fields. For example,
		// A=[1,2], B=[x,y,z] and a scalar C give 6, so the record joins 6 buffers. Empty arrays
		// count as 1 and keep their value as is.
		int arrayCount = 1;
		int fieldCount = bufferByFields.size();
		ArrayList<Field> fieldValues = new ArrayList<Field>(fieldCount);
		for (int i = 0; i < fieldCount; i++) {
			Field field = record.getField(bufferByFields.getFieldPath(i));
			fieldValues.add(field);
			if (field.isArray()) {
				int size = field.getValueAsArray().size();
				if (size > 0) {
					arrayCount *= size;
				}
			}
		}

		if (arrayCount > 1) {
			Object[][] valueArrays = expandFieldValues(fieldValues, arrayCount);
			for (int i = 0; i < arrayCount; i++) {
				addToBuffer(record, new CompositeValue(valueArrays[i]));
			}
		} else {
			// Here no array has more than one element. A one-element array is unwrapped, so [5]
			// and 5 give the same key.
			Object[] values = new Object[fieldCount];
			for (int i = 0; i < fieldCount; i++) {
				Field field = fieldValues.get(i);
				if (field.isArray() && field.getValueAsArray().size() == 1) {
					values[i] = field.getValueAsArray().getValue(0);
				} else {
					values[i] = field.getValue();
				}
			}
			addToBuffer(record, new CompositeValue(values));
		}
	}

	/**
	 * Builds one key per index i, read as a mixed-radix number with one digit per non-empty array
	 * field, so the keys hold every combination once. E.g., A=[1,2], B=[x,y,z]: i=0..5 gives
	 * (1,x),(2,x),(1,y),(2,y),(1,z),(2,z). Scalars and empty arrays repeat their value.
	 */
	private static Object[][] expandFieldValues(ArrayList<Field> fields, int valueArrayCount) {
		Object[][] valueArrays = new Object[valueArrayCount][fields.size()];
		for (int i = 0; i < valueArrays.length; i++) {
			Object[] values = valueArrays[i];
			int divisor = 1;
			for (int j = 0; j < values.length; j++) {
				Field field = fields.get(j);
				if (field.isArray() && field.getValueAsArray().size() > 0) {
					ArrayValue array = field.getValueAsArray();
					values[j] = array.getValue((i / divisor) % array.size());
					divisor *= array.size();
				} else {
					values[j] = field.getValue();
				}
			}
		}
		return valueArrays;
	}

	private void addToBuffer(Record record, CompositeValue key) {
		// When key.isNull() the record is skipped for this key and reaches no buffer through it.
		if (key.isNull()) {
			return;
		}

		RecordBuffer buffer = openedBuffers.get(key);
		if (buffer == null) {
			buffer = new RecordBuffer(key);
			// RecordBuffer.add asserts the open state, so open must come before the first add.
			buffer.open();
			openedBuffers.put(key, buffer);
			++buffersCreated;
			if (debug) {
				log.debug("Buffer opened:  " + buffer + ";  nestedReader: " + getNestedReader());
			}
		}

		buffer.add(record);
		if (debug) {
			log.debug("record added to buffer:  " + record.toJson());
			log.debug("    " + buffer);
		}
	}

	/**
	 * With all=true every open buffer closes without asking the strategy. Otherwise each open
	 * buffer is checked against the same record.
	 */
	private void closeBuffers(boolean all, Record record) {
		if (all) {
			Iterator<Map.Entry<CompositeValue, RecordBuffer>> iterator = openedBuffers.entrySet().iterator();
			while (iterator.hasNext()) {
				RecordBuffer buffer = iterator.next().getValue();
				// Removal goes through the iterator so the map can shrink while it is being
				// walked.
				closeBuffer(iterator, buffer);
			}
			return;
		}

		Iterator<Map.Entry<CompositeValue, RecordBuffer>> iterator = openedBuffers.entrySet().iterator();
		while (iterator.hasNext()) {
			RecordBuffer buffer = iterator.next().getValue();
			if (bufferStrategy.shouldClose(buffer, this, record)) {
				closeBuffer(iterator, buffer);
			}
		}
	}

	private void closeBuffer(Iterator<Map.Entry<CompositeValue, RecordBuffer>> iterator, RecordBuffer buffer) {
		// Closing first creates the buffer's read iterator, which nextRecord in readImpl relies
		// on.
		buffer.close();
		iterator.remove();
		closedBuffers.add(buffer);
		++buffersClosed;
		if (debug) {
			log.debug("Buffer closed:  " + buffer + ";  nestedReader: " + getNestedReader());
		}
	}

	@Override
	public DataException addExceptionProperties(DataException e) {
		// Adds this reader's grouping and buffer counters to the exception ahead of the parent's
		// properties.
		e.set(name + ".bufferByFields", bufferByFields);
		e.set(name + ".bufferStrategy", TypeUtil.getQualifiedClassName(bufferStrategy) + ": " + bufferStrategy);
		e.set(name + ".buffersCreated", buffersCreated);
		e.set(name + ".buffersClosed", buffersClosed);
		e.set(name + ".openedBuffers.size", openedBuffers.size());
		e.set(name + ".closedBuffers.size", closedBuffers.size());
		e.set(name + ".blockingReader", blockingReader);
		return super.addExceptionProperties(e);
	}

	@Override
	public String toString() {
		return super.toString()
				+ " (" + buffersCreated + " buffers created)"
				+ " (" + buffersClosed + " buffers closed)"
				+ " (" + openedBuffers.size() + " buffers currently open)"
				+ " (" + closedBuffers.size() + " buffers currently closed)"
				;
	}

}
