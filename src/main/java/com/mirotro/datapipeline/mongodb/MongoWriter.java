/*
 * Inserts each written Record into one MongoDB collection. When the batch size is above 1, records
 * are grouped and sent with insertMany; otherwise each record is inserted one at a time. open()
 * resolves the collection, writeImpl() converts and inserts, and close() flushes any partly filled
 * batch before optionally closing the client.
 */
package com.mirotro.datapipeline.mongodb;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataWriter;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.mongodb.MongoTypeConverter;

import java.util.ArrayList;

import org.bson.BsonDocument;

public class MongoWriter extends DataWriter {

	private final MongoClient client;
	private MongoDatabase mongoDatabase;
	private Record currentRecord;
	private MongoCollection<BsonDocument> mongoCollection;
	private ArrayList<BsonDocument> batch = new ArrayList<BsonDocument>();
	/**
	 * The default is -1, and any value of 1 or less means each record is inserted on its own.
	 */
	private int batchSize = -1;

	private final String databaseName;
	private final String collectionName;
	private boolean autoCloseConnection;

	public MongoWriter(String databaseName, String collectionName) {
		this.client = new MongoClient();
		this.databaseName = databaseName;
		this.collectionName = collectionName;
	}

	public MongoWriter(MongoClient client, String databaseName, String collectionName) {
		this.client = client;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
	}

	public MongoWriter setBatchSize(int batchSize) {
		// The batch size is fixed once the writer is opened.
		assertNotOpened();
		this.batchSize = batchSize;
		return this;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public boolean isBatchMode() {
		if (this.batchSize > 1) {
			return true;
		}
		return false;
	}

	@Override
	protected void writeImpl(Record record) throws Throwable {
		currentRecord = record;

		if (currentRecord == null) {
			// A null record is rejected before any conversion.
			throw exception("record is null");
		}

		if (isBatchMode()) {
			batch.add(MongoTypeConverter.recordToBsonDocument(currentRecord));
			// With batchSize 3, the third record triggers insertMany of all three, and the list is
			// emptied for the next group.
			if (batch.size() >= batchSize) {
				mongoCollection.insertMany(batch);
				batch.clear();
			}
		} else {
			mongoCollection.insertOne(MongoTypeConverter.recordToBsonDocument(currentRecord));
		}
	}

	public boolean isAutoCloseConnection() {
		return autoCloseConnection;
	}

	public MongoWriter setAutoCloseConnection(boolean autoCloseConnection) {
		this.autoCloseConnection = autoCloseConnection;
		return this;
	}

	@Override
	public void open() throws DataException {
		super.open();
		mongoDatabase = client.getDatabase(databaseName);
		mongoCollection = mongoDatabase.getCollection(collectionName, BsonDocument.class);
	}

	@Override
	public void close() throws DataException {
		try {
			// Sends the remainder: with batchSize 3 and 7 records, the seventh record is inserted
			// here.
			if (!batch.isEmpty()) {
				mongoCollection.insertMany(batch);
			}
			if (autoCloseConnection) {
				client.close();
			}
		} finally {
			// super.close() still runs if the final insert or the client close throws.
			super.close();
		}
	}

	@Override
	public DataException addExceptionProperties(DataException e) {
		e.set("MongoWriter.database", databaseName);
		e.set("MongoWriter.collection", collectionName);
		e.set("MongoWriter.isBatchMode", isBatchMode());
		e.set("MongoWriter.batchSize", batchSize);
		e.set("MongoWriter.autoCloseConnection", autoCloseConnection);
		e.setRecord(currentRecord);
		return super.addExceptionProperties(e);
	}

}
