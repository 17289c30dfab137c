/*
 * Converts between MongoDB BSON values and the pipeline's Record and ValueNode tree in both
 * directions, recursing through the two value-level methods for nested documents and arrays. Round
 * trips are not exact for every type: values read as UNDEFINED or ObjectId come back as BSON
 * strings, and small numeric types widen.
 */
package com.mirotro.datapipeline.internal.mongodb;

import com.mirotro.datapipeline.core.ArrayValue;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.FieldType;
import com.mirotro.datapipeline.core.Node;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.SingleValue;
import com.mirotro.datapipeline.core.ValueNode;

import java.sql.Timestamp;
import java.util.Date;

import org.bson.BsonArray;
import org.bson.BsonBinary;
import org.bson.BsonBoolean;
import org.bson.BsonDateTime;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.BsonType;
import org.bson.BsonValue;

public class MongoTypeConverter {

    private MongoTypeConverter() {
        // don't allow instances
    }

    public static Record bsonDocumentToRecord(BsonDocument bsonDocument) {
        Record record = new Record();

        for (String key : bsonDocument.keySet()) {
            BsonValue bsonValue = bsonDocument.get(key);
            if (bsonValue.getBsonType() != BsonType.END_OF_DOCUMENT) {
                record.setField(key, bsonValueToValueNode(bsonValue));
            }
        }

        return record;
    }

    public static  ValueNode<?> bsonValueToValueNode(BsonValue bsonValue) {
        // BSON null yields a Java null rather than a ValueNode; bsonDocumentToRecord passes it
        // straight to setField and array items pass it to addValue.
        if (bsonValue.isNull()) {
            return null;
        }

        // Arrays and documents are checked before the switch and converted recursively, each item
        // or field going through this same method.
        if (bsonValue.isArray()) {
            ArrayValue array = new ArrayValue();
            BsonArray bsonArray = bsonValue.asArray();
            for (int i=0; i<bsonArray.size(); i++) {
                ValueNode<?> item = bsonValueToValueNode(bsonArray.get(i));
                array.addValue(item);
            }
            return array;
        }

        if (bsonValue.isDocument()) {
            return bsonDocumentToRecord(bsonValue.asDocument());
        }

        switch (bsonValue.getBsonType()) {
            case DOUBLE: return ValueNode.from(FieldType.DOUBLE, bsonValue.asDouble().getValue());
            case STRING: return ValueNode.from(FieldType.STRING, bsonValue.asString().getValue());
            case BOOLEAN: return ValueNode.from(FieldType.BOOLEAN, bsonValue.asBoolean().getValue());
            // A BSON date-time holds milliseconds since the epoch, which Timestamp takes directly.
            case DATE_TIME: return ValueNode.from(FieldType.DATETIME, new Timestamp(bsonValue.asDateTime().getValue()));
            case INT32: return ValueNode.from(FieldType.INT, bsonValue.asInt32().getValue());
            case INT64: return ValueNode.from(FieldType.LONG, bsonValue.asInt64().getValue());
            // A BSON timestamp counts seconds, so it is scaled to milliseconds (60 becomes 60000);
            // its increment part is dropped.
            case TIMESTAMP: return ValueNode.from(FieldType.DATETIME, new Date(bsonValue.asTimestamp().getTime() * 1000L));
            case BINARY: return ValueNode.from(FieldType.BLOB, bsonValue.asBinary().getData());
            // The ObjectId is kept only as its hexadecimal string, so writing it back produces a
            // BSON string.
            case OBJECT_ID: return ValueNode.from(FieldType.STRING, bsonValue.asObjectId().getValue().toString());
            // Types with no pipeline equivalent keep only their toString text under UNDEFINED.
            case MIN_KEY: return ValueNode.from(FieldType.UNDEFINED, bsonValue.toString());
            case MAX_KEY: return ValueNode.from(FieldType.UNDEFINED, bsonValue.toString());
            case UNDEFINED: return ValueNode.from(FieldType.UNDEFINED, bsonValue.toString());
            case REGULAR_EXPRESSION: return ValueNode.from(FieldType.UNDEFINED, bsonValue.toString());
            case DB_POINTER: return ValueNode.from(FieldType.UNDEFINED, bsonValue.toString());
            case SYMBOL: return ValueNode.from(FieldType.STRING, bsonValue.asSymbol().getSymbol());
            case JAVASCRIPT: return ValueNode.from(FieldType.UNDEFINED, bsonValue.toString());
            case JAVASCRIPT_WITH_SCOPE: return ValueNode.from(FieldType.UNDEFINED, bsonValue.toString());
            // DOCUMENT, ARRAY and NULL were returned above, so reaching these cases means the
            // checks and the switch disagree.
            case DOCUMENT: throw new DataException("BSON type already handled").set("bsonType", bsonValue.getBsonType()).set("bson", bsonValue);
            case ARRAY: throw new DataException("BSON type already handled").set("bsonType", bsonValue.getBsonType()).set("bson", bsonValue);
            case NULL: throw new DataException("BSON type already handled").set("bsonType", bsonValue.getBsonType()).set("bson", bsonValue);
            case END_OF_DOCUMENT: throw new DataException("unhandled BSON type").set("bsonType", bsonValue.getBsonType()).set("bson", bsonValue);
            // Any BSON type not listed fails with a DataException carrying the type and the value.
            default: throw new DataException("unhandled BSON type").set("bsonType", bsonValue.getBsonType()).set("bson", bsonValue);
        }
    }

    /**
     * Fields are read by index from 0 to getFieldCount()-1 and appended, so the document keeps the
     * record's field order.
     */
    public static BsonDocument recordToBsonDocument(Record record) {
        BsonDocument bsonDocument = new BsonDocument();

        int fieldCount = record.getFieldCount();
        for (int i=0; i<fieldCount; i++) {
            Field field = record.getField(i);
            bsonDocument.append(field.getName(), valueNodeToBsonValue(field.getValueNode()));
        }

        return bsonDocument;
    }

    public static BsonValue valueNodeToBsonValue(ValueNode<?> valueNode) {
        // A null node becomes an explicit BsonNull, so the field is written with a null value
        // rather than left out.
        if (valueNode.isNull()) {
            return new BsonNull();
        }

        if (valueNode.isArray()) {
            BsonArray bsonArray = new BsonArray();
            ArrayValue array = (ArrayValue)valueNode;
            int size = array.size();
            for (int i=0; i<size; i++) {
                BsonValue bsonValue = valueNodeToBsonValue(array.getValueNode(i));
                bsonArray.add(bsonValue);
            }
            return bsonArray;
        }

        if (valueNode.getNodeType() == Node.NodeType.RECORD) {
            return recordToBsonDocument((Record)valueNode);
        }
        
        // Past this point only single values are expected; any other node type is reported with
        // the node attached.
        if (valueNode.getNodeType() != Node.NodeType.SINGLE_VALUE) {
            throw new DataException("unhandled node type").set("nodeType", valueNode.getNodeType()).set("node", valueNode);
        }

        SingleValue singleValue = (SingleValue)valueNode;
        switch (singleValue.getType()) {
            // UNDEFINED values, which include the MinKey, regex and JavaScript values read above,
            // go back out as plain strings.
            case UNDEFINED: return new BsonString(singleValue.getValueAsString());
            case CHAR: return new BsonString(singleValue.getValueAsString());
            case STRING: return new BsonString(singleValue.getValueAsString());
            case LONG: return new BsonInt64(singleValue.getValueAsLong());
            // BYTE and SHORT widen to int32 because BSON has no smaller integer type; FLOAT
            // likewise widens to a double.
            case BYTE: return new BsonInt32(singleValue.getValueAsInteger());
            case SHORT: return new BsonInt32(singleValue.getValueAsInteger());
            case INT: return new BsonInt32(singleValue.getValueAsInteger());
            case FLOAT: return new BsonDouble(singleValue.getValueAsDouble());
            case DOUBLE: return new BsonDouble(singleValue.getValueAsDouble());
            // DATETIME, DATE and TIME all become a BSON date-time from their epoch milliseconds,
            // so a TIME read back returns as DATETIME.
            case DATETIME: return new BsonDateTime(singleValue.getValueAsDatetime().getTime());
            case DATE: return new BsonDateTime(singleValue.getValueAsDate().getTime());
            case TIME: return new BsonDateTime(singleValue.getValueAsTime().getTime());
            case BOOLEAN: return new BsonBoolean(singleValue.getValueAsBoolean());
            case BLOB: return new BsonBinary(singleValue.getValueAsBytes());
            case RECORD: throw new DataException("record type already handled").set("nodeType", valueNode.getNodeType()).set("node", valueNode);
        }

        throw new DataException("unhandled node type").set("nodeType", valueNode.getNodeType()).set("node", valueNode);
    }

}
