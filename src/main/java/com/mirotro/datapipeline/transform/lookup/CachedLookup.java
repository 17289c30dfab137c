/*
 * Memoises the results of a wrapped lookup, keyed by the argument values combined into a
 * CompositeValue. Entries sit in an access-ordered LinkedHashMap, so when a maximum is set the
 * least recently used key is dropped once the size passes it. An optional schedule empties the
 * whole cache once its next reset time has passed; this is checked on each read and each
 * insertion. Hit and miss counters are kept for reporting.
 */
package com.mirotro.datapipeline.transform.lookup;

import com.mirotro.datapipeline.core.CompositeValue;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.schedule.Scheduler;

import java.util.LinkedHashMap;
import java.util.Map;

public class CachedLookup extends ProxyLookup {

	/**
	 * Null means there is no size bound, and 16384 is then used only to size the map's initial
	 * table.
	 */
	private final Integer maxEntries;
	private final Scheduler resetSchedule;
	/**
	 * Only meaningful when resetSchedule is set; it moves forward each time the cache is emptied.
	 */
	private long nextResetTime;
    
    private final Cache cache;

    private long hits;
    private long misses;
    
    public CachedLookup(Lookup nestedLookup) {
    	this(nestedLookup, null, null);
    }
    
    public CachedLookup(Lookup nestedLookup, int maxEntries) {
        this(nestedLookup, maxEntries, null);
    }
    
    public CachedLookup(Lookup nestedLookup, Integer maxEntries, Scheduler resetSchedule) {
        super(nestedLookup);
        this.maxEntries = maxEntries;
        this.resetSchedule = resetSchedule;
        this.cache = new Cache(maxEntries != null ? maxEntries : 16384);
        if (resetSchedule != null) {
        	this.nextResetTime = resetSchedule.getNextTime(System.currentTimeMillis());
        }
    }
    
    public int getEntries() {
        return cache.size();
    }
    
    public Integer getMaxEntries() {
        return maxEntries;
    }
    
    public Scheduler getResetSchedule() {
        return resetSchedule;
    }
    
    public long getHits() {
        return hits;
    }
    
    public long getMisses() {
        return misses;
    }
    
    public long getRequests() {
        return hits + misses;
    }
    
    public void clear() {
        cache.clear();
    }
    
    @Override
    public RecordList get(Object... keyValues) {
        final CompositeValue key = new CompositeValue(keyValues);
        RecordList recordList;
        // A key cached with a null result also reads back as null, so it goes to the nested lookup
        // again and counts as a miss.
        if ((recordList = cache.get(key)) != null) {
            hits++;
            return recordList;
        }
        
        recordList = super.get(keyValues);
        
        cache.put(key, recordList);
        misses++;
        
        return recordList;
    }

    private CachedLookup store(final CompositeValue key, RecordList recordList) {
        cache.put(key, recordList);
        return this;
    }
    
    @Override
    public String toString() {
        return "CachedLookup [entries=" + cache.size() 
                + "; requests=" + getRequests() + "; hits=" + hits + "; misses=" + misses + "]";
    }


    private final class Cache extends LinkedHashMap<CompositeValue, RecordList> {

		private static final long serialVersionUID = 1L;
    	
    	private CachedLookup owner = CachedLookup.this;
    	
    	public Cache(int maxEntries) {
    		// The capacity lets maxEntries entries fit under the 0.75 load factor without
    		// rehashing, e.g. 16384 gives 21845; the true flag orders entries by access, which
    		// makes the eldest entry the least recently used.
    		super((int)(maxEntries / 0.75), 0.75f, true);
		}

		@Override
		public final RecordList get(Object key) {
			expireIfDue();
			return super.get(key);
		}

		@Override
		public final RecordList put(CompositeValue key, RecordList value) {
			if (owner.maxEntries != null && size() > owner.maxEntries.intValue()) {
				return null;
			}
			return super.put(key, value);
		}

		@Override
		protected final boolean removeEldestEntry(Map.Entry<CompositeValue, RecordList> eldest) {
			if (expireIfDue()) {
				return false;
			}

			// Runs after each insertion; with maxEntries 2, adding a third distinct key makes the
			// size 3 and evicts the least recently used key.
			if (owner.maxEntries != null && size() > owner.maxEntries.intValue()) {
				return true;
			}
			
			return false;
        }
    	
		private boolean expireIfDue() {
			if (owner.resetSchedule != null) {
				final long now = System.currentTimeMillis();
				// The next reset is computed from the current time rather than from the missed
				// one, so several elapsed periods cause a single clear.
				if (owner.nextResetTime < now) {
					this.clear();
					owner.nextResetTime = owner.resetSchedule.getNextTime(now);
					return true;
				}
			}
			return false;
		}
    	
    }
    
}
