/*
 * Enriches upstream records with Twitter user data, sending one lookup request per batch instead
 * of one per record. readImpl pulls records from the wrapped reader through super.readImpl into
 * the shared batch buffer until it holds batchSize records. It then checks the rate limit, sends
 * every buffered id or lowercased screen name in one call through fetchUsers, and copies each
 * returned user into its matching record. Each record is then handed to onUserFound or
 * onUserNotFound, which push it downstream or send it to the discard writer. The buffer survives
 * across calls, so a batch held back by the rate-limit policy is sent on a later call. A discard
 * writer must be set before open, which opens and closes it with this reader.
 */
package com.mirotro.datapipeline.twitter;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.DataWriter;
import com.mirotro.datapipeline.core.FieldPath;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import twitter4j.ResponseList;
import twitter4j.TwitterException;
import twitter4j.User;

public class TwitterUserLookupReader extends TwitterProxyReader {

    
    /**
     * These two values are passed to every parent constructor below.
     */
    private static final String resourceName = "users";
    private static final String endpointPath = "/users/lookup";

    /**
     * setBatchSize enforces this upper bound, and the batch buffer is built with it.
     */
    public static final int MAX_BATCH_SIZE = 100;

    /**
     * False by default, so lookups go by id unless this is set.
     */
    private boolean lookupByScreenName;
    /**
     * Parsed once in each constructor. In id mode the field must hold a Long, and in screen-name
     * mode it is read as a string.
     */
    private final FieldPath sourceIdField;
    /**
     * Records gathered before each lookup call. setBatchSize keeps it between 1 and
     * MAX_BATCH_SIZE.
     */
    private int batchSize = MAX_BATCH_SIZE;
    /**
     * Persists across readImpl calls and is cleared only after a whole batch has been dispatched.
     */
    private final RecordList batch = new RecordList(MAX_BATCH_SIZE);
    /**
     * Optional; it receives each record whose user was not returned, and it is opened and closed
     * together with this reader.
     */
    private DataWriter discardWriter;
    /**
     * When true, records with no matching user are still pushed downstream alongside the found
     * ones.
     */
    private boolean returnOrphans;

    public TwitterUserLookupReader(String consumerKey, String consumerSecret, DataReader reader, String sourceIdField) {
        super(resourceName, endpointPath, consumerKey, consumerSecret, reader);
        this.sourceIdField = FieldPath.parse(sourceIdField);
    }

    public TwitterUserLookupReader(String consumerKey, String consumerSecret, String accessToken, String accessTokenSecret, DataReader reader, String sourceIdField) {
        super(resourceName, endpointPath, consumerKey, consumerSecret, accessToken, accessTokenSecret, reader);
        this.sourceIdField = FieldPath.parse(sourceIdField);
    }

    public TwitterUserLookupReader(TwitterProvider provider, DataReader reader, String sourceIdField) {
        super(resourceName, endpointPath, provider, reader);
        this.sourceIdField = FieldPath.parse(sourceIdField);
    }

    public boolean isLookupByScreenName() {
        return lookupByScreenName;
    }

    public boolean isLookupById() {
        return !isLookupByScreenName();
    }

    public TwitterUserLookupReader setLookupByScreenName(boolean lookupByScreenName) {
        this.lookupByScreenName = lookupByScreenName;
        return this;
    }

    public DataWriter getDiscardWriter() {
        return discardWriter;
    }

    public TwitterUserLookupReader setDiscardWriter(DataWriter discardWriter) {
        assertNotOpened();
        this.discardWriter = discardWriter;
        return this;
    }

    public boolean isReturnOrphans() {
        return returnOrphans;
    }

    public TwitterUserLookupReader setReturnOrphans(boolean returnOrphans) {
        this.returnOrphans = returnOrphans;
        return this;
    }

    public int getBatchSize() {
        return batchSize;
    }

    /**
     * Only values from 1 to MAX_BATCH_SIZE are accepted. For example, 150 throws "too large", 0
     * throws "at least 1", and 50 is stored.
     */
    public TwitterUserLookupReader setBatchSize(int batchSize) {
        if (batchSize > MAX_BATCH_SIZE) {
            throw exception("batchSize is too large")
                    .set("batchSize", batchSize)
                    .set("MAX_BATCH_SIZE", MAX_BATCH_SIZE);
        } else if (batchSize <= 0) {
            throw exception("batchSize must be at least 1")
                    .set("batchSize", batchSize)
                    .set("MAX_BATCH_SIZE", MAX_BATCH_SIZE);
        } else {
            this.batchSize = batchSize;
        }

        return this;
    }

    @Override
    public void open() throws DataException {
        // The parent opens first and the discard writer second; close reverses this order.
        super.open();

        if (discardWriter != null) {
            discardWriter.open();
        }
    }

    @Override
    public void close() throws DataException {
        if (discardWriter != null) {
            discardWriter.close();
        }

        super.close();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Record readImpl() throws Throwable {
    	// fill batch
    	while((batch.getRecordCount() < batchSize)){
    		// Records left from an earlier call that stopped count toward the size, so only the
    		// gap is refilled from upstream.
    		Record record = super.readImpl();
    		if(record==null)
    			break;
    		batch.add(record);
    	}
    	
    	// Upstream is exhausted and nothing is buffered, so the null return marks the end of data.
    	if(batch.getRecordCount()<=0)
    		return null;
    	
    	// If no calls remain and the reset time is still in the future, the policy hook decides:
    	// true goes on with the request, false stops before any request is sent.
    	setRateLimitExceeded(false);
        if (getRateLimit(true).getLimitRemaining() == 0 && getRateLimit().getLimitResetTime() > System.currentTimeMillis()) {
            if (onRateLimitExceeded()) {
                setRateLimitExceeded(false);
            } else {
                // Reading stops; the batch stays buffered.
                return null;
            }
        }
        
    	
		ResponseList<User> users = null;
		
		// Lookup by id path
    	if (isLookupById()) { 
    		
    		// Build map of id onto Record and array of ids to use in request  
			Map<Long, Record> map = new HashMap<Long, Record>(batch.getRecordCount());	
			// The array is the request payload. The map links each returned user back to its
			// source record without relying on response order.
			long[] idArray = new long[batch.getRecordCount()];
    		for(int i=0;i<idArray.length;i++){
    			Record record = batch.get(i);
    			// If two records share an id, the map keeps the later one, so only that record
    			// receives the user's fields, yet both are reported as found below.
    			Long value = (Long) record.getField(sourceIdField).getValue();
    			idArray[i] = value;
    			map.put(value, record);
    		}
    		
    		users = fetchUsers(idArray, null);
    		if(users==null)
    			return null; // the policy stopped reading; the batch stays buffered
    		
    		Set<Long> userIds = new HashSet<Long>(users.size());
    		for (int j=0;j<users.size();j++) {
    			User user = users.get(j);
    			Long id = user.getId();
    			userIds.add(id);
    			
    			Record record = map.get(id);
    			// The matching record is filled in place with the user's data, using the current
    			// converter and entity expansion policy.
    			getConverter().userToRecord(user, record, getEntityExpansionPolicy());
    		}
    		
    		// Look through records to see which users we found
    		for(int i=0; i<idArray.length;i++){
    			// This second pass walks the batch in upstream order, so each record is dispatched
    			// exactly once, as found or not found.
    			Record record = batch.get(i);
    			Long id = (Long) record.getField(sourceIdField).getValue();
    			if(userIds.contains(id)){
    				// ID at this index was found...
    				onUserFound(id, null, record);
    			} else {
    				onUserNotFound(id, null, record);
    			}
    		}
    		
    		
    		// Lookup by screen name path
    	} else {
    		
    		// Build map of screenName onto Record and array of screenNames to use in request  
			Map<String, Record> map = new HashMap<String, Record>(batch.getRecordCount());	
			String[] screenNames = new String[batch.getRecordCount()];
    		for(int i=0;i<screenNames.length;i++){
    			Record record = batch.get(i);
    			String value = record.getField(sourceIdField).getValueAsString();
    			// Keys are lowercased so that case does not matter. For example, "Alice" and
    			// "alice" both become "alice", and the request also carries the lowercased form.
    			String key = value.toLowerCase();
    			screenNames[i] = key;
    			map.put(key, record);
    		}
    		
    		users = fetchUsers(null, screenNames);
    		if(users==null)
    			return null; // the policy stopped reading; the batch stays buffered
    		
    		Set<String> userScreenNames = new HashSet<String>(users.size());
    		for (int j=0;j<users.size();j++) {
    			User user = users.get(j);
    			String screenName = user.getScreenName();
    			// The returned screen name is lowercased the same way, so it finds the record
    			// keyed from the input.
    			String key = screenName.toLowerCase();
    			userScreenNames.add(key);
    			
    			Record record = map.get(key);
    			getConverter().userToRecord(user, record, getEntityExpansionPolicy());
    		}
    		
    		// Look through records to see which users we found
    		for(int i=0; i<screenNames.length;i++){
    			Record record = batch.get(i);
    			// The lowercased key, not the raw value, is passed to the hooks.
    			String screenName = record.getField(sourceIdField).getValueAsString();
    			String key = screenName.toLowerCase();
    			if(userScreenNames.contains(key)){
    				// ID at this index was found...
    				onUserFound(null, key, record);
    			} else {
    				onUserNotFound(null, key, record);
    			}
    		}
    		
    	}
		
		// The buffer is cleared only after every record has been dispatched; the early returns
		// above leave it filled for the next call.
		batch.clear();
				
        // Records pushed by the hooks come back through read(). If none were pushed, for example
        // when every user was missing and returnOrphans is false, read() is entered again.
        return read();
    }
    
    
    /**
     * Tops up the buffer from upstream to batchSize and returns true if at least one record is
     * buffered.
     */
    private boolean fillBatch() throws Throwable {
    	Record record;
    	while((batch.getRecordCount() < batchSize) && (record=super.readImpl())!=null){
    		batch.add(record);
    	}
    	if(batch.getRecordCount()>0)
    		return true;
    	else
    		return false;
    }
    
    /**
     * Runs the same rate-limit check and lookup as readImpl but returns nothing. The screen-name
     * branch delegates to lookupBatchByScreenName, and the buffer is cleared at the end.
     */
    private void processBatch() throws Throwable {
    	setRateLimitExceeded(false);
        if (getRateLimit(true).getLimitRemaining() == 0 && getRateLimit().getLimitResetTime() > System.currentTimeMillis()) {
            if (onRateLimitExceeded()) {
                setRateLimitExceeded(false);
            } else {
                return;
            }
        }
        
    	if (isLookupById()) { // Lookup by id path

    		// Build map of id onto Record and long[] of ids to use in request  
			Map<Long, Record> map = new HashMap<Long, Record>(batch.getRecordCount());	
			long[] idArray = new long[batch.getRecordCount()];
    		for(int i=0;i<idArray.length;i++){
    			Record record = batch.get(i);
    			Long value = (Long) record.getField(sourceIdField).getValue();
    			idArray[i] = value;
    			map.put(value, record);
    		}
    		
    		ResponseList<User> users = fetchUsers(idArray, null);
    		
    		Set<Long> userIds = new HashSet<Long>(users.size());
    		for (int j=0;j<users.size();j++) {
    			User user = users.get(j);
    			Long id = user.getId();
    			userIds.add(id);
    			
    			Record record = map.get(id);
    			getConverter().userToRecord(user, record, getEntityExpansionPolicy());
    		}

    		// Look through records to see which users we found
    		for(int i=0; i<idArray.length;i++){
    			Record record = batch.get(i);
    			Long id = (Long) record.getField(sourceIdField).getValue();
    			if(userIds.contains(id)){
    				// ID at this index was found...
    				onUserFound(id, null, record);
    			} else {
    				onUserNotFound(id, null, record);
    			}
    		}

    	} else { // Lookup by name path
    		lookupBatchByScreenName();
    	}
    	batch.clear();
	}
    
    
    /**
     * Id-only form of the batch lookup: one request for all buffered ids, then found or not-found
     * dispatch in batch order.
     */
    @SuppressWarnings("unchecked")
	private void lookupBatchById() throws TwitterException {
		// Build map of id onto Record and long[] of ids to use in request  
		Map<Long, Record> map = new HashMap<Long, Record>(batch.getRecordCount());	
		long[] idArray = new long[batch.getRecordCount()];
		for(int i=0;i<idArray.length;i++){
			Record record = batch.get(i);
			Long value = (Long) record.getField(sourceIdField).getValue();
			idArray[i] = value;
			map.put(value, record);
		}
		
		ResponseList<User> users = fetchUsers(idArray, null);
		
		Set<Long> userIds = new HashSet<Long>(users.size());
		for (int j=0;j<users.size();j++) {
			User user = users.get(j);
			Long id = user.getId();
			userIds.add(id);
			
			Record record = map.get(id);
			getConverter().userToRecord(user, record, getEntityExpansionPolicy());
		}

		// Look through records to see which users we found
		for(int i=0; i<idArray.length;i++){
			Record record = batch.get(i);
			Long id = (Long) record.getField(sourceIdField).getValue();
			if(userIds.contains(id)){
				// ID at this index was found...
				onUserFound(id, null, record);
			} else {
				onUserNotFound(id, null, record);
			}
		}
	}
    
    /**
     * Screen-name form of the batch lookup, matching names case-insensitively through lowercased
     * keys.
     */
    @SuppressWarnings("unchecked")
	private void lookupBatchByScreenName() throws TwitterException {

		// Build map of lowercased screenName onto Record and String[] of screenNames to use in request  
		Map<String, Record> map = new HashMap<String, Record>(batch.getRecordCount());	
		String[] screenNames = new String[batch.getRecordCount()];
		for(int i=0;i<screenNames.length;i++){
			Record record = batch.get(i);
			String value = record.getField(sourceIdField).getValueAsString();
			String key = value.toLowerCase();
			screenNames[i] = key;
			map.put(key, record);
		}
		
		ResponseList<User> users = fetchUsers(null, screenNames);
		
		Set<String> userScreenNames = new HashSet<String>(users.size());
		for (int j=0;j<users.size();j++) {
			User user = users.get(j);
			String screenName = user.getScreenName();
			String key = screenName.toLowerCase();
			userScreenNames.add(key);
			
			Record record = map.get(key);
			getConverter().userToRecord(user, record, getEntityExpansionPolicy());
		}

		// Look through records to see which users we found
		for(int i=0; i<screenNames.length;i++){
			Record record = batch.get(i);
			String screenName = record.getField(sourceIdField).getValueAsString();
			String key = screenName.toLowerCase();
			if(userScreenNames.contains(key)){
				// ID at this index was found...
				onUserFound(null, key, record);
			} else {
				onUserNotFound(null, key, record);
			}
		}
	}

	/**
	 * Loops until a lookup succeeds. The id array is used when it is non-null; otherwise the
	 * screen names are sent. On a TwitterException with no calls remaining, a true from
	 * onRateLimitExceeded retries and a false returns null. Any other exception is rethrown.
	 */
	private ResponseList<User> fetchUsers(long[] idArray, String[] screenNames)
            throws TwitterException {
        while (true) {
            try {
                ResponseList<User> users;

                if (idArray != null) {
                    users = getProvider().getTwitter().lookupUsers(idArray);
                } else {
                    users = getProvider().getTwitter().lookupUsers(screenNames);
                }
                // The fresh status is stored so that the next readImpl check sees the current
                // remaining count.
                setRateLimit(users.getRateLimitStatus());

                return users;
            } catch (TwitterException ex) {
                // The rate-limit state is taken from the exception, so the zero-remaining test
                // below reflects this failure.
                setRateLimit(ex);
                if (this.getRateLimit().getLimitRemaining() == 0) {
                    if (onRateLimitExceeded()) {
                        continue;
                    } else {
                        return null;
                    }
                } else {
                    throw ex;
                }
            }
        }
    }

    /**
     * Pushes the enriched record downstream; subclasses can override this to filter or change it.
     */
    protected void onUserFound(Long id, String screenName, Record record) {
        push(record);
    }

    /**
     * When both returnOrphans and a discard writer are set, the record is pushed and also written
     * to the discard writer.
     */
    protected void onUserNotFound(Long id, String screenName, Record record) {
        if (returnOrphans) {
            push(record);
        }

        if (discardWriter != null) {
            discardWriter.write(record);
        }
    }

    @Override
    public DataException addExceptionProperties(DataException e) {
        super.addExceptionProperties(e);
        // Keys are prefixed with the reader's name, so the properties of several readers in one
        // exception stay apart.
        e.set(name + ".sourceIdFieldName", sourceIdField);
        e.set(name + ".batchSize", batchSize);
        e.set(name + ".batch", batch.getRecordCount());
        e.set(name + ".returnOrphans", returnOrphans);
        e.set(name + ".discardWriter", discardWriter);
        return e;
    }

    

}
