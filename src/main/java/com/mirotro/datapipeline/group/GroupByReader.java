/*
 * Groups records from a nested reader and emits one aggregated record per group key for each
 * window of records. Each record pulled through the BlockingReader passes through four steps in
 * order: the close strategy's before-add check, the create strategy, every open window, and the
 * close strategy's after-add check. Windows that close move from openedWindows to closedWindows,
 * and readImpl hands out their records, oldest window first. When input ends, every open window is
 * flushed closed. Strategies must be chosen before open, and each Window holds this reader's
 * operations list by reference.
 */
package com.mirotro.datapipeline.group;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.FieldList;
import com.mirotro.datapipeline.core.ProxyReader;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.group.operation.GroupAverage;
import com.mirotro.datapipeline.group.operation.GroupCount;
import com.mirotro.datapipeline.group.operation.GroupFirst;
import com.mirotro.datapipeline.group.operation.GroupLast;
import com.mirotro.datapipeline.group.operation.GroupMaximum;
import com.mirotro.datapipeline.group.operation.GroupMinimum;
import com.mirotro.datapipeline.group.operation.GroupSum;
import com.mirotro.datapipeline.internal.lang.BlockingReader;
import com.mirotro.datapipeline.internal.lang.TypeUtil;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupByReader extends ProxyReader {
	private final FieldList groupByFields;
	private final List<GroupOperation<?>> operations = new ArrayList<GroupOperation<?>>();
	/**
	 * When true, records whose group key is null are not grouped. Each Window copies this flag
	 * when it is built, so changing it later affects only windows created afterwards.
	 */
	private boolean excludeNulls;

	private CreateWindowStrategy createWindowStrategy = CreateWindowStrategy.limitOpened(1);
	private CloseWindowStrategy closeWindowStrategy = CloseWindowStrategy.never();

	/**
	 * Windows still taking records, in opening order; closeWindows walks this list from the front.
	 */
	private final List<Window> openedWindows = new ArrayList<Window>();
	/**
	 * Closed windows waiting to be drained. readImpl empties the front window before moving to the
	 * next, so output comes window by window.
	 */
	private final List<Window> closedWindows = new ArrayList<Window>();

	/**
	 * Source of records for readImpl. It yields BlockingReader.NOOP on a timeout tick and null at
	 * end of input.
	 */
	private final BlockingReader blockingReader;

	private boolean debug;
	private long windowsCreated;
	private long windowsClosed;

	public GroupByReader(DataReader reader, String... groupByFields) {
		super(reader);
		this.groupByFields = new FieldList().add(groupByFields);
		this.blockingReader = new BlockingReader(this);
	}
	
	/**
	 * The int timeout is widened to long; open can still replace it when a strategy needs polling.
	 */
	public GroupByReader(DataReader reader, int readTimeout, String... groupByFields) {
		super(reader);
		this.groupByFields = new FieldList().add(groupByFields);
		this.blockingReader = new BlockingReader(this).setReadTimeout((long) readTimeout);
	}

	public GroupByReader(DataReader reader, FieldList groupByFields) {
		super(reader);
		this.groupByFields = groupByFields;
		this.blockingReader = new BlockingReader(this);
	}
	
	public GroupByReader(DataReader reader, int readTimeout, FieldList groupByFields) {
		super(reader);
		this.groupByFields = groupByFields;
		this.blockingReader = new BlockingReader(this).setReadTimeout((long) readTimeout);
	}

	public FieldList getGroupByFields() {
		return groupByFields;
	}

	public boolean isExcludeNulls() {
		return excludeNulls;
	}

	public GroupByReader setExcludeNulls(boolean excludeNulls) {
		this.excludeNulls = excludeNulls;
		return this;
	}

	public boolean isDebug() {
		return debug;
	}

	public GroupByReader setDebug(boolean debug) {
		this.debug = debug;
		return this;
	}

	/**
	 * Returns the live list, not a copy. Windows read operations from it by index, matching each
	 * group's operation fields.
	 */
	public List<GroupOperation<?>> getOperations() {
		return operations;
	}

	public GroupByReader add(GroupOperation<?> operation) {
		operations.add(operation);
		return this;
	}

	/**
	 * Each helper appends one operation, so operations run and are written to output in the order
	 * the helpers are called.
	 */
	public GroupByReader count(String targetFieldName) {
		return add(new GroupCount(targetFieldName));
	}
	
	public GroupByReader count(String targetFieldName, boolean excludeNulls) {
		return add(new GroupCount(targetFieldName).setExcludeNulls(excludeNulls));
	}

	public GroupByReader sum(String sourceFieldName, String targetFieldName) {
		return add(new GroupSum(sourceFieldName, targetFieldName));
	}

	public GroupByReader sum(String sourceFieldName) {
		return sum(sourceFieldName, sourceFieldName);
	}

	public GroupByReader avg(String sourceFieldName, String targetFieldName) {
		return add(new GroupAverage(sourceFieldName, targetFieldName));
	}

	public GroupByReader avg(String sourceFieldName, String targetFieldName, int scale, RoundingMode roundingMode) {
		return add(new GroupAverage(sourceFieldName, targetFieldName).setScale(scale).setRoundingMode(roundingMode));
	}

	public GroupByReader first(String sourceFieldName, String targetFieldName, boolean excludeNulls) {
		return add(new GroupFirst(sourceFieldName, targetFieldName, excludeNulls));
	}
	
	/**
	 * first, last, max and min called without a flag pass true, so null source values are skipped.
	 */
	public GroupByReader first(String sourceFieldName, String targetFieldName) {
		return add(new GroupFirst(sourceFieldName, targetFieldName, true));
	}

	public GroupByReader first(String sourceFieldName, boolean excludeNulls) {
		return first(sourceFieldName, sourceFieldName, excludeNulls);
	}
	
	public GroupByReader last(String sourceFieldName, String targetFieldName, boolean excludeNulls) {
		return add(new GroupLast(sourceFieldName, targetFieldName, excludeNulls));
	}

	public GroupByReader last(String sourceFieldName, String targetFieldName) {
		return add(new GroupLast(sourceFieldName, targetFieldName, true));
	}
	
	public GroupByReader last(String sourceFieldName, boolean excludeNulls) {
		return last(sourceFieldName, sourceFieldName, excludeNulls);
	}

	public GroupByReader max(String sourceFieldName, String targetFieldName, boolean excludeNulls) {
		return add(new GroupMaximum(sourceFieldName, targetFieldName, excludeNulls));
	}
	
	public GroupByReader max(String sourceFieldName, String targetFieldName) {
		return add(new GroupMaximum(sourceFieldName, targetFieldName, true));
	}
	
	public GroupByReader max(String sourceFieldName, boolean excludeNulls) {
		return max(sourceFieldName, sourceFieldName, excludeNulls);
	}
	
	public GroupByReader max(String sourceFieldName) {
		return max(sourceFieldName, sourceFieldName, true);
	}

	public GroupByReader min(String sourceFieldName, String targetFieldName, boolean excludeNulls) {
		return add(new GroupMinimum(sourceFieldName, targetFieldName, excludeNulls));
	}
	
	public GroupByReader min(String sourceFieldName, String targetFieldName) {
		return add(new GroupMinimum(sourceFieldName, targetFieldName, true));
	}
	
	public GroupByReader min(String sourceFieldName, boolean excludeNulls) {
		return min(sourceFieldName, sourceFieldName, excludeNulls);
	}
	
	public GroupByReader min(String sourceFieldName) {
		return min(sourceFieldName, sourceFieldName, true);
	}

	public CloseWindowStrategy getCloseWindowStrategy() {
		return closeWindowStrategy;
	}

	/**
	 * Null falls back to never(). The assert requires this to happen before open, because open
	 * reads the strategies to pick the read timeout.
	 */
	public GroupByReader setCloseWindowStrategy(CloseWindowStrategy closeWindowStrategy) {
		assertNotOpened();
		if (closeWindowStrategy == null) {
			closeWindowStrategy = CloseWindowStrategy.never();
		}
		this.closeWindowStrategy = closeWindowStrategy;
		return this;
	}

	public CreateWindowStrategy getCreateWindowStrategy() {
		return createWindowStrategy;
	}

	/**
	 * Null restores the default limitOpened(1).
	 */
	public GroupByReader setCreateWindowStrategy(CreateWindowStrategy createWindowStrategy) {
		assertNotOpened();
		if (createWindowStrategy == null) {
			createWindowStrategy = CreateWindowStrategy.limitOpened(1);
		}
		this.createWindowStrategy = createWindowStrategy;
		return this;
	}

	/**
	 * Returned live. The strategies are passed this reader in every call and so can see these
	 * lists.
	 */
	public List<Window> getOpenedWindows() {
		return openedWindows;
	}

	public List<Window> getClosedWindows() {
		return closedWindows;
	}

	public long getWindowsCreated() {
		return windowsCreated;
	}

	public long getWindowsClosed() {
		return windowsClosed;
	}

	@Override
	public void open() {
		super.open();

		// The minimum read timeout (500 ms) replaces any timeout given to the constructor. BlockingReader then
		// returns NOOP ticks, so polling strategies are consulted even when no record arrives.
		if ((createWindowStrategy.isPollingRequired()) || (closeWindowStrategy.isPollingRequired())) {
			blockingReader.setReadTimeout(BlockingReader.MINIMUM_READ_TIMEOUT);
		}
		blockingReader.open();
		
		if (debug) {
			log.debug(name + ".createWindowStrategy=[" + createWindowStrategy + "]");
			log.debug(name + ".closeWindowStrategy=[" + closeWindowStrategy + "]");
			log.debug(name + "=[" + this + "]");
		}
	}

	@Override
	public void close() throws DataException {
		// Closed in the reverse order of open: BlockingReader first, then the nested reader
		// through super.close.
		blockingReader.close();
		super.close();
		
		if (debug) {
			log.debug(name + ".createWindowStrategy=[" + createWindowStrategy + "]");
			log.debug(name + ".closeWindowStrategy=[" + closeWindowStrategy + "]");
			log.debug(name + "=[" + this + "]");
		}		
	}

	@Override
	protected Record readImpl() throws Throwable {
		// Drain records from closed windows first; otherwise keep reading until
		// at least one window closes or the nested reader is exhausted.
		for (;;) {
			// A drained window's nextRecord returns null; that window is then dropped and the next
			// one tried.
			if (!closedWindows.isEmpty()) {
				Record record;
				if ((record = closedWindows.get(0).nextRecord()) != null) {
					return record;
				}
				closedWindows.remove(0);
				continue;
			}
			
			// Declared outside the loop so a failure can report the record being processed.
			Record record = null;
			try {
				for (;;) {
					if ((record = blockingReader.read()) == null) {
						// End of input closes every open window regardless of strategy. The outer
						// loop then drains them, and a later null read with nothing to flush
						// returns null.
						closeWindows(true, null, false);
						break;
					}
					
					// A timeout tick carries no record. The checks below still run with a null
					// record so polling strategies can act, while addRecordToWindows ignores it.
					if (record == BlockingReader.NOOP) {
						record = null;
					}
		
					// The order matters. Windows closed here never see this record, windows opened
					// for it do, and the after-add check can close windows that now include it.
					// Only one of the two close calls acts, chosen by isCloseBeforeAddingRecord.
					closeWindows(false, record, true);
					openWindows(record);
					addRecordToWindows(record);
					closeWindows(false, record, false);
					
					// Reading stops as soon as any window closes, so its records are returned
					// before more input is consumed.
					if (!closedWindows.isEmpty()) {
						break;
					}
				}
			} catch (Throwable e) {				
				throw exception(DataException.wrap(e)).setRecord(record);
			}
			
			// Reached only after a flush left nothing to drain, meaning input is exhausted.
			if (closedWindows.isEmpty()) {
				return null;
			}
		}
	}

	private void addRecordToWindows(Record record) {
		if (record == null) {
			return;
		}
		
		if (debug) {
			log.debug("record added to window(s):  " + record.toJson());
		}

		// Every open window gets the record, so with overlapping windows one record counts in
		// each.
		for (Window window : openedWindows) {
			window.add(record);
			if (debug) {
				log.debug("    " + window);
			}
		}
	}

	private void openWindows(Record record) {
		// Loops until the strategy says no, so one record can open several windows. A strategy
		// that never returns false keeps this loop running.
		while (createWindowStrategy.shouldCreate(this, record)) {
			Window window = new Window(this);
			window.open();
			openedWindows.add(window);
			windowsCreated++;
			if (debug) {
				log.debug("Window opened:  " + window + ";  nestedReader: " + getNestedReader());
			}
		}
	}

	private void closeWindows(boolean flush, Record record, boolean addingRecord) {
		if (flush) {
			for (Iterator<Window> iterator = openedWindows.iterator(); iterator.hasNext();) {
				final Window window = iterator.next();
				closeWindow(iterator, window);
			}
			return;
		}
		
		// Each call handles one phase only. When the strategy closes before adding, only the
		// before-add call proceeds; otherwise only the after-add call does.
		if (closeWindowStrategy.isCloseBeforeAddingRecord() != addingRecord) {
			return;
		}

		for (Iterator<Window> iterator = openedWindows.iterator(); iterator.hasNext();) {
			final Window window = iterator.next();
			// Windows are checked oldest first, and checking stops at the first one that should
			// stay open, so windows close in the order they were opened.
			if (!closeWindowStrategy.shouldClose(window, this, record)) {
				return;
			}
			closeWindow(iterator, window);
		}
	}

	private void closeWindow(Iterator<Window> iterator, final Window window) {
		window.close();
		// Removal goes through the iterator because this runs inside the caller's loop over
		// openedWindows; removing from the list directly would break that iteration.
		iterator.remove();
		// Window.close has already built the group iterator that nextRecord needs when readImpl
		// drains this window.
		closedWindows.add(window);
		windowsClosed++;
		if (debug) {
			log.debug("Window closed:  " + window + ";  nestedReader: " + getNestedReader());
		}
	}

	
	@Override
	public DataException addExceptionProperties(DataException exception) {
		exception.set(name + ".groupByFields", groupByFields);
		exception.set(name + ".operations", operations);
		exception.set(name + ".createWindowStrategy", TypeUtil.getQualifiedClassName(createWindowStrategy) + ": " + createWindowStrategy);
		exception.set(name + ".closeWindowStrategy", TypeUtil.getQualifiedClassName(closeWindowStrategy) + ": " + closeWindowStrategy);
		exception.set(name + ".openedWindows.size", openedWindows.size());
		exception.set(name + ".closedWindows.size", closedWindows.size());
		exception.set(name + ".windowsCreated", windowsCreated);
		exception.set(name + ".windowsClosed", windowsClosed);
		exception.set(name + ".openedWindows.size", openedWindows.size());
		exception.set(name + ".closedWindows.size", closedWindows.size());
		exception.set(name + ".blockingReader", blockingReader);
		return super.addExceptionProperties(exception);
	}
	
	@Override
	public String toString() {
		return super.toString() + " (" + windowsCreated + " windows created) (" + windowsClosed + " windows closed) (" + openedWindows.size() + " windows currently open) (" + closedWindows.size() + " windows currently closed)";
	}
}
