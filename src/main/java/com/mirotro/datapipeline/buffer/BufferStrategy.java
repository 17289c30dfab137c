/*
 * Groups records into RecordBuffers and decides when each buffer should close, which releases its
 * records downstream. BufferedReader calls shouldClose for each open buffer after every read,
 * passing the record just read. It passes a null record when the blocking read yields NOOP.
 * isPollingRequired makes that reader use the minimum read timeout, which lets clock-based
 * strategies fire while input is idle. Factories build strategies on wall time since open or since
 * the last add, on record count, on a field's datetime value, or on a Scheduler. or and and
 * combine them.
 */
package com.mirotro.datapipeline.buffer;

import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.lang.Interval;
import com.mirotro.datapipeline.internal.lang.Util;
import com.mirotro.datapipeline.schedule.HourlyScheduler;
import com.mirotro.datapipeline.schedule.Scheduler;

import java.util.HashMap;
import java.util.Map;

public abstract class BufferStrategy {
	
	/**
	 * The scheduler is asked from 100 ms past the current time or record time, not from that time
	 * itself.
	 */
	public static final long CLOSE_BUFFER_MARGIN_MILLIS = 100; 
	
	/**
	 * The record is the latest one read and need not belong to this buffer. It is null only on an
	 * idle poll, and every open buffer is asked with the same record in one pass.
	 */
	public abstract boolean shouldClose(RecordBuffer buffer, BufferedReader bufferedReader, Record record);
	
	/**
	 * The default is false: the strategy reacts only to arriving records, so the reader keeps its
	 * normal read timeout.
	 */
	public boolean isPollingRequired() {
		return false;
	}

	/**
	 * Closes a buffer once wall time reaches openedOn + millis. For example, a buffer opened at
	 * 5000 with millis 200 closes on the first check at 5200 or later. Polling keeps checks
	 * running with no new records.
	 */
	public static BufferStrategy limitedTimeFromOpen(final long millis) {
		return new BufferStrategy() {
			
			@Override
			public final boolean shouldClose(RecordBuffer buffer, BufferedReader bufferedReader, Record record) {
				long currentTime = System.currentTimeMillis();
				return currentTime >= buffer.getOpenedOn() + millis;
			}
			
			@Override
			public final boolean isPollingRequired() {
				return true;
			}
			
			@Override
			public final String toString() {
				return "limit buffers to " + millis + " milliseconds (" + new Interval(millis, 0) + ") from open";
			};
		};
	}

	/**
	 * Works like limitedTimeFromOpen but measures from updatedOn, which RecordBuffer.add resets on
	 * every record. A buffer therefore stays open while records keep arriving less than millis
	 * apart.
	 */
	public static BufferStrategy limitedTimeFromLastUpdate(final long millis) {
		return new BufferStrategy() {
			
			@Override
			public final boolean shouldClose(RecordBuffer buffer, BufferedReader bufferedReader, Record record) {
				long currentTime = System.currentTimeMillis();
				return currentTime >= buffer.getUpdatedOn() + millis;
			}
			
			@Override
			public final boolean isPollingRequired() {
				return true;
			}
			
			@Override
			public final String toString() {
				return "limit buffers to " + millis + " milliseconds (" + new Interval(millis, 0) + ") after last record added";
			};
		};
	}

	/**
	 * Uses a record field's datetime as the clock. The first call for a buffer fixes closeTime as
	 * field time + millis, and a later record with a field time at or past that closes the buffer.
	 * For example, field 1000 and millis 60000 means a record stamped 61000 or later closes it.
	 */
	public static BufferStrategy limitedTime(final String fieldPath, final long millis) {
		return new BufferStrategy() {

			// Holds a close time per buffer, set on the first call for that buffer and dropped
			// when that buffer is judged closable.
			private final Map<RecordBuffer, Long> closeTimes = new HashMap<RecordBuffer, Long>();
			
			@Override
			public final boolean shouldClose(RecordBuffer buffer, BufferedReader bufferedReader, Record record) {
				// An idle poll carries no record and so no clock reading. This strategy never
				// closes a buffer then and does not ask for polling.
				if (record == null) {
					return false;
				}
				
				Long closeTime = closeTimes.get(buffer);
				if (closeTime == null) {
					closeTime = record.getField(fieldPath).getValueAsDatetime().getTime() + millis;
					closeTimes.put(buffer, closeTime);
					// The first call only fixes the deadline and never closes, even if the field
					// time is already late.
					return false;
				}
				
				long recordTime = record.getField(fieldPath).getValueAsDatetime().getTime();
				boolean shouldClose = recordTime >= closeTime;
				if (shouldClose) {
					closeTimes.remove(buffer);
				}
				return shouldClose;
			}
			
			@Override
			public final String toString() {
				return "limit buffers to " + millis + " milliseconds (" + new Interval(millis, 0) + ") change in " + fieldPath + " field";
			};
		};
	}
	
	/**
	 * The check runs right after each add, so a limit of 100 closes the buffer in the same read
	 * that adds its 100th record.
	 */
	public static BufferStrategy limitedRecords(final long limit) {
		return new BufferStrategy() {
			
			@Override
			public final boolean shouldClose(RecordBuffer buffer, BufferedReader bufferedReader, Record record) {
				return buffer.getRecordCount() >= limit;
			}
			
			@Override
			public final String toString() {
				return "limit buffers to " + limit + " records";
			};
		};
	}
	
	/**
	 * Closes on wall time at the next time the scheduler gives. The first call for a buffer,
	 * usually right after it opens, fixes that deadline, and the first check at or after it closes
	 * the buffer.
	 */
	public static BufferStrategy scheduled(final Scheduler scheduler) {
		return new BufferStrategy() {

			private final Map<RecordBuffer, Long> closeTimes = new HashMap<RecordBuffer, Long>();
			
			@Override
			public final boolean shouldClose(RecordBuffer buffer, BufferedReader bufferedReader, Record record) {
				long currentTime = System.currentTimeMillis();
				Long closeTime = closeTimes.get(buffer);
				if (closeTime == null) {
					closeTime = scheduler.getNextTime(currentTime + CLOSE_BUFFER_MARGIN_MILLIS);
					closeTimes.put(buffer, closeTime);
					return false;
				}
				
				boolean shouldClose = currentTime >= closeTime;
				if (shouldClose) {
					closeTimes.remove(buffer);
				}
				return shouldClose;
			}

			@Override
			public final boolean isPollingRequired() {
				return true;
			}
			
			@Override
			public final String toString() {
				return "close buffers on schedule: " + scheduler;
			};
		};
	}
	
	/**
	 * Same as scheduled(Scheduler), except the clock is the datetime in fieldPath of the latest
	 * record read. Idle polls return false, and polling is not requested.
	 */
	public static BufferStrategy scheduled(final String fieldPath, final Scheduler scheduler) {
		return new BufferStrategy() {

			private final Map<RecordBuffer, Long> closeTimes = new HashMap<RecordBuffer, Long>();
			
			@Override
			public final boolean shouldClose(RecordBuffer buffer, BufferedReader bufferedReader, Record record) {
				if (record == null) {
					return false;
				}
				
				Long closeTime = closeTimes.get(buffer);
				long recordTime = record.getField(fieldPath).getValueAsDatetime().getTime();
				if (closeTime == null) {
					closeTime = scheduler.getNextTime(recordTime + CLOSE_BUFFER_MARGIN_MILLIS);
					closeTimes.put(buffer, closeTime);
					return false;
				}
				
				boolean shouldClose = recordTime >= closeTime;
				if (shouldClose) {
					closeTimes.remove(buffer);
				}
				return shouldClose;
			}
			
			@Override
			public final String toString() {
				return "close buffers on " + fieldPath + " field using schedule: " + scheduler;
			}
		};
	}
	
	/**
	 * Builds a wall-clock schedule with HourlyScheduler.fromMinutes from the given minutes.
	 */
	public static BufferStrategy hourlyScheduleInMinutes(final int... minutes) {
		return BufferStrategy.scheduled(HourlyScheduler.fromMinutes(minutes));
	}

	public static BufferStrategy hourlyScheduleInMinutes(final String fieldPath, final int... minutes) {
		return BufferStrategy.scheduled(fieldPath, HourlyScheduler.fromMinutes(minutes));
	}
	
	/**
	 * Returns true as soon as one part says close. Later parts are not called for that buffer on
	 * that call, so their per-buffer state is left as it was. With no parts it returns false.
	 */
	public static BufferStrategy or(final BufferStrategy...strategies) {
		return new BufferStrategy() {
			@Override
			public final boolean shouldClose(RecordBuffer buffer, BufferedReader bufferedReader, Record record) {
				for (BufferStrategy strategy : strategies) {
					if (strategy.shouldClose(buffer, bufferedReader, record)) {
						return true;
					}
				}
				return false;
			}
			
			@Override
			public final boolean isPollingRequired() {
				// One polling part is enough to make the reader poll, since time parts cannot fire
				// otherwise.
				for (BufferStrategy strategy : strategies) {
					if (strategy.isPollingRequired()) {
						return true;
					}
				}
				return false;
			}
			
			@Override
			public final String toString() {
				return "[" + Util.arrayToString(strategies, "] or [") + "]";
			};
		};
	}
	
	/**
	 * Closes only when every part agrees. Evaluation stops at the first part that says no, so
	 * later parts are skipped on that call. With no parts it returns true.
	 */
	public static BufferStrategy and(final BufferStrategy...strategies) {
		return new BufferStrategy() {
			@Override
			public final boolean shouldClose(RecordBuffer buffer, BufferedReader bufferedReader, Record record) {
				for (BufferStrategy strategy : strategies) {
					if (!strategy.shouldClose(buffer, bufferedReader, record)) {
						return false;
					}
				}
				return true;
			}
			
			@Override
			public final boolean isPollingRequired() {
				// Polls when any part needs it: once the others hold, a clock part alone may be due.
				for (BufferStrategy strategy : strategies) {
					if (strategy.isPollingRequired()) {
						return true;
					}
				}
				return false;
			}
			
			@Override
			public final String toString() {
				return "[" + Util.arrayToString(strategies, "] and [") + "]";
			};
		};
	}

	public static BufferStrategy limitedTimeFromOpenOrLimitedRecords(long limitedTimeMillis, long limitedRecords) {
		return BufferStrategy.or(
				limitedTimeFromOpen(limitedTimeMillis),
				BufferStrategy.limitedRecords(limitedRecords));
	}
	
	/**
	 * This is BufferedReader's default shape, used there with 200 ms and 100 records.
	 */
	public static BufferStrategy limitedTimeFromLastUpdateOrLimitedRecords(long limitedTimeMillis, long limitedRecords) {
		return BufferStrategy.or(
				limitedTimeFromLastUpdate(limitedTimeMillis),
				BufferStrategy.limitedRecords(limitedRecords));
	}
}
