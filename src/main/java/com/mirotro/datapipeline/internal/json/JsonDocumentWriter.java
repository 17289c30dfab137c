/*
 * Streams a Record or ArrayValue tree out as one JSON document through a Jackson generator. write
 * checks the root node, then writeRecord, writeArray, writeField and writeValue call one another
 * to descend through nested records and arrays. Any failure is rethrown as a DataException
 * carrying the node type and node. Callers must call close when done, which ends the generator
 * and, when autoCloseWriter is set, the underlying writer.
 */
package com.mirotro.datapipeline.internal.json;

import com.mirotro.datapipeline.core.ArrayValue;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.FieldType;
import com.mirotro.datapipeline.core.Node;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.SingleValue;
import com.mirotro.datapipeline.core.ValueNode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

public class JsonDocumentWriter {

  private final Writer writer;
  private JsonGenerator generator;
  /**
   * The trailing 'Z' is a quoted literal, not an offset, so the time is formatted in UTC.
   */
  private DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
  {
    // This initializer runs after the field initializer above it, so the zone is set before any
    // constructor body runs.
    dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }
  /**
   * These two formats use the JVM default time zone, unlike the datetime format; SimpleDateFormat
   * keeps internal state, so one instance must not be used from several threads at once.
   */
  private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
  private DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
  private boolean autoCloseWriter;

  public JsonDocumentWriter(File file) {
    try {
      // This generator keeps Jackson's default of closing its target, so close releases the file
      // even when autoCloseWriter is false.
      this.writer = new BufferedWriter(new FileWriter(file));
      this.generator = new JsonFactory().createJsonGenerator(writer);
    } catch(IOException e) {
      throw DataException.wrap(e).set("file", file);
    }
  }

  public JsonDocumentWriter(Writer writer) {
    try {
      this.writer = writer;
      // The caller's writer is closed only by autoCloseWriter, not by the generator.
      this.generator = new JsonFactory().createJsonGenerator(writer).disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
    } catch(IOException e) {
      throw DataException.wrap(e);
    }
  }

  public boolean isAutoCloseWriter() {
    return autoCloseWriter;
  }

  public JsonDocumentWriter setAutoCloseWriter(boolean autoCloseWriter) {
    this.autoCloseWriter = autoCloseWriter;
    return this;
  }

  public void close() {
    try {
      // The inner finally closes the writer even if closing the generator throws; the outer catch
      // wraps either failure.
      try {
        generator.close();
      } finally {
        if(autoCloseWriter) {
          writer.close();
        }
      }
    } catch(Throwable e) {
      throw DataException.wrap(e);
    }
  }

  public void write(Node node) {
    // A null root writes nothing.
    if(node == null) {
      return;
    }
    try {
      switch(node.getNodeType()) {
      case ARRAY:
        writeArray((ArrayValue)node);
        break;
      case FIELD:
      case SINGLE_VALUE:
        // Only a record or an array may be the document root.
        throw new DataException("root JSON node is not a record or array").set("nodeType", node.getNodeType());
      case RECORD:
        writeRecord((Record)node);
        break;
      default:
        throw new DataException("unknown node type");
      }
    } catch(Throwable e) {
      throw DataException.wrap(e)
          .set("node.nodeType", node.getNodeType())
          .set("node", node);
    }
  }

  private void writeRecord(Record record) throws Throwable {
    // The finally writes the closing brace even if a field fails, keeping the generator's nesting
    // balanced while the exception propagates.
    generator.writeStartObject();
    try {
      for(int i = 0; i < record.getFieldCount(); i++) {
        writeField(record.getField(i));
      }
    } finally {
      generator.writeEndObject();
    }
  }

  private void writeArray(ArrayValue array) throws Throwable {
    generator.writeStartArray();
    try {
      for(int i = 0, n = array.size(); i < n; i++) {
        writeValue(array.getValueNode(i));
      }
    } finally {
      generator.writeEndArray();
    }
  }

  private void writeField(Field field) throws Throwable {
    // The name is written first; a missing or null value still gets a JSON null from writeValue.
    generator.writeFieldName(field.getName());
    writeValue(field.getValueNode());
  }

  private void writeValue(ValueNode<?> node) throws Throwable {
    // Null is checked before the type switch, so a node reporting null never reaches the
    // formatters below.
    if(node == null || node.isNull()) {
      generator.writeNull();
    } else {
      try {
        switch(node.getNodeType()) {
        case ARRAY:
          writeArray((ArrayValue)node);
          break;
        case RECORD:
          writeRecord((Record)node);
          break;
        case SINGLE_VALUE:
          // Undefined, char, datetime, date and time values are written as strings; every other
          // type goes to Jackson as its Java value.
          if(node.getType() == FieldType.UNDEFINED || node.getType() == FieldType.CHAR) {
            generator.writeObject(node.getValueAsString());
          } else if(node.getType() == FieldType.DATETIME) {
            generator.writeObject(dateTimeFormat.format(((SingleValue)node).getValueAsDatetime()));
          } else if(node.getType() == FieldType.DATE) {
            generator.writeObject(dateFormat.format(((SingleValue)node).getValueAsDate()));
          } else if(node.getType() == FieldType.TIME) {
            // For example, a time of 9:05:03 plus 7 ms is written as "09:05:03.007".
            generator.writeObject(timeFormat.format(((SingleValue)node).getValueAsTime()));
          } else {
            generator.writeObject(node.getValue());
          }
          break;
        default:
          // A FIELD node cannot appear as a value.
          throw new DataException("unhandled node type");
        }
      } catch(Throwable e) {
        throw DataException.wrap(e)
            .set("node.nodeType", node.getNodeType())
            .set("node", node);
      }
    }
  }

}
