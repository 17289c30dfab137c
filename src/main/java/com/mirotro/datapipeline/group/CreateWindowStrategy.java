/*
 * Decides whether a GroupByReader should open a new window for the next record, with each rule
 * built by a static factory as an anonymous subclass. Rules receive the reader and the next
 * record, which may be null. Rules that count records or track a next start time keep that state
 * in instance fields, so one instance follows one sequence of calls. isPollingRequired marks the
 * rules driven by the clock. or and and combine rules with early exit.
 */
package com.mirotro.datapipeline.group;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.lang.Interval;
import com.mirotro.datapipeline.internal.lang.Util;

public abstract class CreateWindowStrategy {

    public boolean isPollingRequired() {
        return false;
    }
    
    public abstract boolean shouldCreate(GroupByReader groupByReader, Record nextRecord);
    
    
    // built-in strategies
    
    public static CreateWindowStrategy limitOpened(final int maxOpenedWindows) {
        // The instance initializer rejects a non-positive limit when the factory is called, before
        // any record is seen.
        return new CreateWindowStrategy() {
        	
        	{
        	    if (maxOpenedWindows <= 0) {
        	        throw new DataException("maxOpenedWindows must be a positive integer")
        	            .set("maxOpenedWindows", maxOpenedWindows);
        	    }
        	}
        	
            @Override
            public final boolean shouldCreate(GroupByReader groupByReader, Record nextRecord) {
                // Example: with a limit of 3, a window is created while 0, 1 or 2 windows are
                // open.
                return groupByReader.getOpenedWindows().size() < maxOpenedWindows;
            }
            
            @Override
            public final String toString() {
                return "limit # of opened windows to " + maxOpenedWindows;
            }
            
        };
    }
    
    /**
     * Opens a window on the 1st record and then on every record-th record after it. Example: with
     * record 3, windows start at counts 1, 4 and 7.
     */
    public static CreateWindowStrategy recordPeriod(final int record) {
        return new CreateWindowStrategy() {
        	
            // Starts at -1 so that the first qualifying count can pass the greater-than test.
            private long lastRecordCount = -1L;
            // Counts the records offered here: the nested reader's own count runs ahead of them, as
            // GroupByReader reads it on another thread.
            private long recordCount;
            // Compared by identity, so repeated calls with the same record object count it only
            // once.
            private Record countedRecord;

            {
                if (record <= 0) {
                    throw new DataException("record must be a positive integer")
                        .set("recordCount", record);
                }
            }
            
            @Override
            public final boolean shouldCreate(GroupByReader groupByReader, Record nextRecord) {
                if (nextRecord != null && nextRecord != countedRecord) {
                    countedRecord = nextRecord;
                    recordCount++;
                }
                
                // Example with record 3: at count 4, (4 - 1) % 3 == 0 gives true and stores 4. A
                // repeat call at count 4 then fails the greater-than test and returns false.
                boolean shouldCreate = recordCount > lastRecordCount && ((recordCount - 1) % record == 0);
                if (shouldCreate) {
                    lastRecordCount = recordCount;
                }
                
                return shouldCreate;
            }
            
            @Override
            public final String toString() {
                return "create window every " + record + " records";
            }
            
        };
    }
    
    /**
     * Wall-clock start times. The first call always creates a window and schedules the next start
     * one interval later.
     */
    public static CreateWindowStrategy startInterval(final long timeWindowMillis) {
        return new CreateWindowStrategy() {

            private Long nextWindowTime = null;
            
            @Override
            public final boolean shouldCreate(GroupByReader groupByReader, Record nextRecord) {
            	long now = System.currentTimeMillis();
        		if (nextWindowTime == null) {
        			nextWindowTime = now + timeWindowMillis;
        			return true;
                }
                
                if (now >= nextWindowTime) {
                    // Skips any intervals missed between calls, so a late call yields a single
                    // true. Example: with an interval of 1000, a next time of 5000 and now at
                    // 7500, the next time steps to 6000, 7000 and then 8000.
                    do {
                        nextWindowTime += timeWindowMillis; 
                    } while (now >= nextWindowTime);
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
                return "create window every "
                    + timeWindowMillis
                    + " milliseconds ("
                    + new Interval(timeWindowMillis, 0)
                    + ")"
                    ;
            }
        };
    }
    
    
    /**
     * Returns at the first member that says create, so later members are not called. A
     * recordPeriod member placed after it then misses that record. An empty array never creates.
     */
    public static CreateWindowStrategy or(final CreateWindowStrategy... strategies) {
        return new CreateWindowStrategy() {
            @Override
            public final boolean shouldCreate(GroupByReader groupByReader, Record nextRecord) {
                for (CreateWindowStrategy strategy: strategies) {
                    if (strategy.shouldCreate(groupByReader, nextRecord)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public final boolean isPollingRequired() {
                for (CreateWindowStrategy strategy: strategies) {
                    if (strategy.isPollingRequired()) {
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
     * Stops at the first member that says no, so later members are not called. An empty array
     * creates on every call.
     */
    public static CreateWindowStrategy and(final CreateWindowStrategy... strategies) {
        
        return new CreateWindowStrategy() {
            @Override
            public final boolean shouldCreate(GroupByReader groupByReader, Record nextRecord) {
                for (CreateWindowStrategy strategy: strategies) {
                    if (!strategy.shouldCreate(groupByReader, nextRecord)) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public final boolean isPollingRequired() {
                for (CreateWindowStrategy strategy: strategies) {
                    if (strategy.isPollingRequired()) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public final String toString() {
                return "[" + Util.arrayToString(strategies, "] and [") + "]";
            }
        };
    }
    
}
