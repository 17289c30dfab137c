/*
 * Writes pipeline records to a JMS destination as map messages. open() builds a JmsConnection from
 * the settings and asks the settings' type for a producer, so it must run before any write;
 * close() releases the producer and then the connection. Each record becomes one MapMessage keyed
 * by field name, with values converted to plain Java objects, and in transacted mode every send is
 * committed at once. Nested records are sent as JSON text after their CHAR fields are turned into
 * strings.
 */
package com.mirotro.datapipeline.jms;

import com.mirotro.datapipeline.core.ArrayValue;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataWriter;
import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.FieldType;
import com.mirotro.datapipeline.core.Node;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.SingleValue;
import com.mirotro.datapipeline.core.ValueNode;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;

public class JmsWriter extends DataWriter {

    private final JmsSettings settings;
    private JmsConnection connection;
    private MessageProducer producer;

    /**
     * Fails fast with a DataException when settings are null, so every later method can use them
     * without checking.
     */
    public JmsWriter(JmsSettings settings) {
        if (settings == null) {
            throw exception("settings is null");
        }
        this.settings = settings;
    }
    
    public JmsSettings getSettings() {
        return settings;
    }
    
    public JmsConnection getConnection() {
        return connection;
    }

    @Override
    public void open() throws DataException {
        super.open();
        // Any failure while connecting or creating the producer, checked or not, is rethrown as a
        // DataException built by exception().
        try {
            connection = new JmsConnection(settings);
            connection.open();
            
            producer = settings.getType().createProducer(settings, connection);
        } catch (Throwable e) {
            throw exception(e);
        }
    }

    @Override
    public void close() throws DataException {
        try {
            // The inner finally makes the connection close even if closing the producer throws,
            // and the outer finally runs the base close in every case.
            try {
                if (producer != null) {
                    producer.close();
                }
            } finally {
                connection.close();
            }
        } catch (Throwable e) {
            throw exception(e);
        } finally {
            super.close();
        }
    }

    @Override
    protected void writeImpl(Record record) throws Throwable {
        MapMessage message = toMapMessage(record);
        producer.send(message);
        // With a transacted session the message is not delivered until the commit, so each record
        // forms its own transaction.
        if (settings.isTransacted()) {
            connection.getSession().commit();
        }
    }

    /**
     * Copies fields in index order; because MapMessage entries are keyed by name, a repeated field
     * name overwrites the earlier entry.
     */
    private MapMessage toMapMessage(Record record) throws JMSException {
        MapMessage message = connection.getSession().createMapMessage();

        for(int i = 0, n = record.getFieldCount(); i < n; i++){
            Field field = record.getField(i);
            message.setObject(field.getName(), toJavaObject(field.getValueNode()));
        }
        return message;
    }

    /**
     * Converts one value node recursively: null nodes pass through their value, arrays become an
     * ArrayList of converted elements, record nodes become JSON strings, and single values map by
     * type to boxed primitives, Strings or byte arrays. DATE, DATETIME and TIME go out as their
     * toString() text, UNDEFINED is read as a string, and a type the switch does not match yields
     * null.
     */
    private Object toJavaObject(ValueNode<?> node) {
        if(node.isNull()){
            return node.getValue();
        } else if(node.isArray()){
            ArrayList<Object> list = new ArrayList<>();
            ArrayValue array = (ArrayValue) node;
            for(int i = 0, n = array.size(); i < n; i++){
                list.add(toJavaObject(array.getValueNode(i)));
            }
            return list;
        } else if(node.getNodeType() == Node.NodeType.RECORD){
            Record childRecord = (Record) node.getValue();
            // normalizeRecord changes the child record in place, so the record held by the node
            // also sees the CHAR-to-string change.
            Record normalizedChildRecord = normalizeRecord(childRecord);
            return normalizedChildRecord.toJson();
        } else {
            // Any node kind other than null, array, record or single value is rejected with an
            // exception instead of being sent.
            if(node.getNodeType() != Node.NodeType.SINGLE_VALUE){
                throw exception("unhandled NodeType");
            }
            SingleValue singleValue = (SingleValue) node;
            switch (singleValue.getType()){
                case BOOLEAN:
                    return singleValue.getValueAsBoolean();
                case BYTE:
                    return singleValue.getValueAsByte();
                case SHORT:
                    return singleValue.getValueAsShort();
                case INT:
                    return singleValue.getValueAsInteger();
                case LONG:
                    return singleValue.getValueAsLong();
                case FLOAT:
                    return singleValue.getValueAsFloat();
                case DOUBLE:
                    return singleValue.getValueAsDouble();
                case DATE:
                    return singleValue.getValueAsDate().toString();
                case DATETIME:
                    return singleValue.getValueAsDatetime().toString();
                case TIME:
                    return singleValue.getValueAsTime().toString();
                case CHAR:
                    return singleValue.getValueAsChar();
                case STRING:
                    return singleValue.getValueAsString();
                case BLOB:
                    return singleValue.getValueAsBytes();
                case UNDEFINED:
                    return singleValue.getValueAsString();
            }
        }
        return null;
    }

    /**
     * Walks fields by name: CHAR fields are replaced by their string value, and every record
     * inside a record-array field is normalized recursively; a nested record held directly in a
     * field is left as it is.
     */
    private Record normalizeRecord(Record record) {
        List<String> fieldNames = record.getFieldNames();
        for(String fieldName : fieldNames){
            Field field = record.getField(fieldName);
            if(field.getType() == FieldType.CHAR){
                String stringValue = field.getValueAsString();
                record.getField(fieldName).setValue(stringValue);
            }
            if(field.getType() == FieldType.RECORD && field.isArray()){
                ArrayValue array = field.getValueAsArray();
                for(int i = 0, n = array.size(); i < n; i++){
                    Record childRecord = (Record) array.getValue(i);
                    normalizeRecord(childRecord);
                }
            }
        }
        return record;
    }

    @Override
    public DataException addExceptionProperties(DataException exception) {
        if (settings != null) {
            settings.addExceptionProperties(exception);
        }
        if (connection != null) {
            connection.addExceptionProperties(exception);
        }
        exception.set("JmsWriter.producer", producer);
        return super.addExceptionProperties(exception);
    }

}
