/*
 * Reads documents from one MongoDB collection and turns each one into a Record. The query and
 * options are set before open(), which runs the find and keeps the resulting cursor. Each
 * readImpl() call pulls one document until the cursor is exhausted, and close() releases the
 * cursor and, if asked, the client. The last record read is kept so that exception details can
 * show it.
 */
package com.mirotro.datapipeline.mongodb;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.lang.Util;
import com.mirotro.datapipeline.internal.mongodb.MongoTypeConverter;

import org.bson.BsonDocument;

public class MongoReader extends DataReader {
	/**
	 * An empty filter document matches every document in the collection.
	 */
	private static final BsonDocument EMPTY_QUERY = BsonDocument.parse("{}");

	private final MongoClient client;
	private final String databaseName;
	private final String collectionName;
	/**
	 * The last record handed out, reported in exception details; it is null until the first read.
	 */
	private Record lastRecord;
	private BsonDocument query = EMPTY_QUERY;
	private MongoCursor<BsonDocument> cursor;
	private boolean autoCloseConnection;
	private boolean removeDocumentId = true;

	public MongoReader(String databaseName, String collectionName) {
		// Creates its own client with the driver's default connection settings.
		this.client = new MongoClient();
		this.databaseName = databaseName;
		this.collectionName = collectionName;
	}

	public MongoReader(MongoClient client, String databaseName, String collectionName) {
		this.client = client;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
	}

	public MongoReader setQuery(String json) {
		// The query may change only before open(), because open() builds the cursor from it.
		assertNotOpened();
		// Null or empty text falls back to the match-all query.
		if (Util.isEmpty(json)) {
			this.query = EMPTY_QUERY;
		} else {
			this.query = BsonDocument.parse(json);
		}
		return this;
	}

	public MongoReader setQuery(Record record) {
		assertNotOpened();
		// A null record or one with no fields also means match all.
		if (record == null || record.getFieldCount() == 0) {
			this.query = EMPTY_QUERY;
		} else {
			this.query = MongoTypeConverter.recordToBsonDocument(record);
		}
		return this;
	}

	public String getQuery() {
		return query.toJson();
	}

	public boolean isAutoCloseConnection() {
		return autoCloseConnection;
	}

	public MongoReader setAutoCloseConnection(boolean autoCloseConnection) {
		this.autoCloseConnection = autoCloseConnection;
		return this;
	}

	public boolean isRemoveDocumentId() {
		return removeDocumentId;
	}

	public MongoReader setRemoveDocumentId(boolean removeDocumentId) {
		this.removeDocumentId = removeDocumentId;
		return this;
	}

	@Override
	protected Record readImpl() throws Throwable {
		if (cursor.hasNext()) {
			BsonDocument document = cursor.next();
			// Removal is on by default, so _id is dropped before conversion unless
			// setRemoveDocumentId(false) was called.
			if (removeDocumentId) {
				document.remove("_id");
			}
			lastRecord = MongoTypeConverter.bsonDocumentToRecord(document);
			return lastRecord;
		}
		// Null tells the caller that the cursor is exhausted.
		return null;
	}

	@Override
	public void open() throws DataException {
		super.open();
		MongoDatabase database = client.getDatabase(databaseName);
		MongoCollection<BsonDocument> collection = database.getCollection(collectionName, BsonDocument.class);
		cursor = collection.find(query).iterator();
	}

	@Override
	public void close() throws DataException {
		try {
			// The cursor is null if open() never reached the find.
			if (cursor != null) {
				cursor.close();
			}
			if (autoCloseConnection) {
				client.close();
			}
		} finally {
			// super.close() still runs when closing the cursor or the client throws.
			super.close();
		}
	}

	@Override
	public DataException addExceptionProperties(DataException e) {
		e.set("MongoReader.database", databaseName);
		e.set("MongoReader.collection", collectionName);
		e.set("MongoReader.query", query);
		e.set("MongoReader.autoCloseConnection", autoCloseConnection);
		e.set("MongoReader.removeDocumentId", removeDocumentId);
		e.setRecord(lastRecord);
		return super.addExceptionProperties(e);
	}

}
