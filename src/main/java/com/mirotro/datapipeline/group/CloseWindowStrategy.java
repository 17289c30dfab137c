/*
 * Decides when a grouping window must be closed, with each rule built by a static factory as an
 * anonymous subclass of this abstract class. A caller passes the window, the reader and the
 * current record to shouldClose; some rules accept a null record and answer false.
 * isPollingRequired reports whether the answer can change with wall-clock time alone, and
 * isCloseBeforeAddingRecord is a flag that composites merge from their members. The timed and
 * field-based rules keep a per-window deadline in their own HashMap, set on the first call for a
 * window and dropped once it closes, so each instance carries state. or and and combine rules and
 * stop early.
 */
package com.mirotro.datapipeline.group;

import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.lang.Interval;
import com.mirotro.datapipeline.internal.lang.Util;
import com.mirotro.datapipeline.schedule.HourlyScheduler;
import com.mirotro.datapipeline.schedule.Scheduler;

import java.util.HashMap;
import java.util.Map;

public abstract class CloseWindowStrategy {

	/**
	 * Shifts "now" forward so that a deadline less than 200 ms away already counts as reached.
	 */
	public static final long CLOSE_WINDOW_MARGIN_MILLIS = 200;
	
    /**
     * Default false means the decision depends only on calls made with records, so no clock-driven
     * checks are requested.
     */
    public boolean isPollingRequired() {
        return false;
    }
    
    public boolean isCloseBeforeAddingRecord() {
        return false;
    }
    
    public abstract boolean shouldClose(Window window, GroupByReader reader, Record record);
    
    
    // built-in strategies
    
    public static CloseWindowStrategy never() {
        return new CloseWindowStrategy() {
            @Override
            public final boolean shouldClose(Window window, GroupByReader reader, Record record) {
                return false;
            }

            @Override
            public final String toString() {
                return "never close windows";
            }
        };
    }
    
    /**
     * Wall-clock limit measured from the window's opening time, so no per-window state is needed.
     */
    public static CloseWindowStrategy limitedTime(final long time) {
        return new CloseWindowStrategy() {
        	
            @Override
            public final boolean shouldClose(Window window, GroupByReader reader, Record record) {
                // Example: a window opened at 1000 with time 5000 closes once the clock reads
                // 5800, because 5800 + 200 >= 6000.
                if (System.currentTimeMillis() + CLOSE_WINDOW_MARGIN_MILLIS >= window.getOpenedOn() + time) {
        			return true;
        		}
        		return false;
            }
            
            @Override
            public final boolean isPollingRequired() {
                return true;
            }
            
            @Override
            public final String toString() {
                return "limit windows to "
                    + time
                    + " milliseconds ("
                    + new Interval(time, 0)
                    + ")"
                    ;
            }
            
        };
    }

    /**
     * Event-time limit: the deadline comes from the record's datetime field, not the clock.
     * Example: the first record of a window stamped 1000 with timeWindowMillis 60000 sets the
     * deadline to 61000. A record stamped 61000 or later then returns true.
     */
    public static CloseWindowStrategy limitedTime(final String field, final long timeWindowMillis) {
        return new CloseWindowStrategy() {
        	
            private final Map<Window, Long> windowTimes = new HashMap<Window, Long>(); 
        	
            @Override
            public final boolean shouldClose(Window window, GroupByReader reader, Record record) {
            	// Time is read only from records, so a call without a record cannot move the
            	// decision.
            	if (record == null) {
            		return false;
            	}
            	
            	Long windowTime = windowTimes.get(window);
        		if (windowTime == null) {
        		    // The first record seen for a window only sets the deadline and never closes
        		    // it, even when timeWindowMillis is 0.
        		    Long nextWindowTime = record.getField(field).getValueAsDatetime().getTime() + timeWindowMillis; 
        			windowTimes.put(window, nextWindowTime);
        			return false;
        		}

        		boolean decision = record.getField(field).getValueAsDatetime().getTime() >= windowTime;
        		if (decision) {
        			// Dropping the entry keeps the map from growing, and a later call with an
        			// equal window starts a new deadline.
        			windowTimes.remove(window);
        		}
        		
        		return decision;
            }
            
            @Override
            public final String toString() {
                return "limit windows to "
                    + timeWindowMillis
                    + " milliseconds ("
                    + new Interval(timeWindowMillis, 0)
                    + ") change in "
                    + field
                    + " field"
                    ;
            }
            
        };
    }
    
    /**
     * Closes once the window holds maxRecords records. A maxRecords of 0 or less makes every call
     * return true.
     */
    public static CloseWindowStrategy limitedRecords(final long maxRecords) {
        return new CloseWindowStrategy() {
            @Override
            public final boolean shouldClose(Window window, GroupByReader reader, Record record) {
        		if (window.getRecordCount() >= maxRecords) {
        			return true;
        		}
                return false;
            }
            
            @Override
            public final String toString() {
                return "limit windows to "
                    + maxRecords
                    + " records"
                    ;
            }
            
        };
    }
    
    /**
     * Wall-clock schedule: the first call for a window, with or without a record, looks up the
     * next schedule time from now plus the margin and returns false. Later calls close once the
     * clock reaches that time.
     */
    public static CloseWindowStrategy scheduled(final Scheduler scheduler) {
        return new CloseWindowStrategy() {
        	
            private final Map<Window, Long> windowTimes = new HashMap<Window, Long>(); 
            
            @Override
            public final boolean shouldClose(Window window, GroupByReader reader, Record record) {
                final long currentTime = System.currentTimeMillis();
                
            	Long windowTime = windowTimes.get(window);
        		if (windowTime == null) {
        			Long nextTime = scheduler.getNextTime(currentTime + CLOSE_WINDOW_MARGIN_MILLIS);
        			windowTimes.put(window, nextTime);
        			return false;
        		}

        		boolean decision = currentTime >= windowTime;
        		if (decision) {
        			windowTimes.remove(window);
        		}
        		
        		return decision;
            }
            
            @Override
            public final boolean isPollingRequired() {
                return true;
            }
            
            @Override
            public final String toString() {
                return "close windows on schedule: " + scheduler;
            }
            
        };
    }
    
    /**
     * Same as the clock-based schedule, but measured against the record's datetime field. A null
     * record always returns false and leaves the stored time unchanged.
     */
    public static CloseWindowStrategy scheduled(final String field, final Scheduler scheduler) {
        return new CloseWindowStrategy() {
        	
            private final Map<Window, Long> windowTimes = new HashMap<Window, Long>(); 
            
            @Override
            public final boolean shouldClose(Window window, GroupByReader reader, Record record) {
            	if (record == null) {
            		return false;
            	}
            	
        		Long windowTime = windowTimes.get(window);
        		// Read before the branch so that setting the deadline and comparing against it use
        		// the same record time.
        		long recordTime = record.getField(field).getValueAsDatetime().getTime();
        		
        		if (windowTime == null) {
        			Long nextTime = scheduler.getNextTime(recordTime + CLOSE_WINDOW_MARGIN_MILLIS);
        			windowTimes.put(window, nextTime);
        			return false;
        		}

        		boolean decision = (recordTime >= windowTime);
        		if (decision) {
        			windowTimes.remove(window);
        		}
        		
        		return decision;
            }
            
            @Override
            public final String toString() {
                return "close windows on "
                    + field
                    + " field using schedule: "
                    + scheduler
                    ;
            }
            
        };
    }
    
    /**
     * Convenience forms that build an HourlyScheduler from minute marks and delegate to the
     * matching scheduled factory.
     */
    public static CloseWindowStrategy hourlyScheduleInMinutes(int... minutes) {
        return scheduled(HourlyScheduler.fromMinutes(minutes));
    }
    
    public static CloseWindowStrategy hourlyScheduleInMinutes(String field, int... minutes) {
        return scheduled(field, HourlyScheduler.fromMinutes(minutes));
    }
    
    /**
     * Returns at the first member that says close, so later members are not called. Stateful
     * members therefore only set up their deadline on calls that reach them. An empty array never
     * closes.
     */
    public static CloseWindowStrategy or(final CloseWindowStrategy... strategies) {
        return new CloseWindowStrategy() {
            @Override
            public final boolean shouldClose(Window window, GroupByReader reader, Record record) {
                for (CloseWindowStrategy strategy: strategies) {
                    if (strategy.shouldClose(window, reader, record)) {
                        return true;
                    }
                }
                return false;
            }
            
            @Override
            public final boolean isPollingRequired() {
                // Polling is requested if any member depends on the clock.
                for (CloseWindowStrategy strategy: strategies) {
                    if (strategy.isPollingRequired()) {
                        return true;
                    }
                }
                return false;
            }
            
            @Override
            public final boolean isCloseBeforeAddingRecord() {
                for (CloseWindowStrategy strategy: strategies) {
                    if (strategy.isCloseBeforeAddingRecord()) {
                        return true;
                    }
                }
                return false;
            }
            
            @Override
            public final String toString() {
                return "[" + Util.arrayToString(strategies, "] or [") + "]";
            }
            
        };
    }
    
    /**
     * Stops at the first member that says no, so later stateful members miss that call. An empty
     * array closes on every call.
     */
    public static CloseWindowStrategy and(final CloseWindowStrategy... strategies) {
        return new CloseWindowStrategy() {
            @Override
            public final boolean shouldClose(Window window, GroupByReader reader, Record record) {
                for (CloseWindowStrategy strategy: strategies) {
                    if (!strategy.shouldClose(window, reader, record)) {
                        return false;
                    }
                }
                return true;
            }
            
            @Override
            public final boolean isPollingRequired() {
                for (CloseWindowStrategy strategy: strategies) {
                    if (strategy.isPollingRequired()) {
                        return true;
                    }
                }
                return false;
            }
            
            @Override
            public final boolean isCloseBeforeAddingRecord() {
                // Needs every member to set the flag. An empty array yields true.
                for (CloseWindowStrategy strategy: strategies) {
                    if (!strategy.isCloseBeforeAddingRecord()) {
                        return false;
                    }
                }
                return true;
            }
            
            public final String toString() {
                return "[" + Util.arrayToString(strategies, "] and [") + "]";
            }
            
        };
    }
    
}
