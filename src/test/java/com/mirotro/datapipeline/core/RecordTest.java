/*
 * Covers Record as a nested tree of named fields: building by name and by FieldPath, reading
 * values back, serialising to JSON and XML, cloning and equality. It also covers repeated names,
 * moving, excluding and selecting fields, and converting between value types through Field and
 * SingleValue. Each test builds one record and asserts on it step by step, so later assertions
 * depend on the changes made before them.
 */
package com.mirotro.datapipeline.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

public class RecordTest {

    @Test
    public void recordIsBuiltReadAndConvertedByNameAndPath() {
        Record record = new Record()
            .setField("id", 7)
            .setField("name", "Ann")
            .setField("tags", new String[] {"x", "y"});
        FieldPath path = FieldPath.parse("a.b[2].c");
        // Passing true creates the path: "a" becomes a record, "b" an array padded with nulls up
        // to index 2, and index 2 a record holding "c".
        record.getField(path, true).setValue("deep");

        // Top-level names keep insertion order; "a" comes last because the path created it.
        assertEquals(Arrays.asList("id", "name", "tags", "a"), record.getFieldNames());
        assertEquals(FieldType.INT, record.getField("id").getType());
        assertEquals("7", record.getField("id").getValueAsString());
        // An array of strings reports its element type, STRING.
        assertEquals(FieldType.STRING, record.getField("tags").getType());
        // Index -1 counts from the end, so it picks "y" from the two tags.
        assertEquals("y", FieldPath.parse("tags[-1]").getValue(record, false, true));
        assertEquals("deep", record.getField(path).getValue());
        assertEquals(3, record.getField("a").getValueAsRecord().getField("b").getValueAsArray().size());
        assertTrue(record.containsField(path));
        // Index 1 of b exists but holds null, so the path beneath it is absent.
        assertFalse(record.containsField(FieldPath.parse("a.b[1].c")));
        assertNull(record.getField("missing"));
        try {
            // A missing top-level name gives null, but a missing name under an existing record
            // throws DataException.
            record.getField(FieldPath.parse("a.x"));
            fail();
        } catch (DataException expected) {
        }
        assertEquals("{\"id\":7,\"name\":\"Ann\",\"tags\":[\"x\",\"y\"],\"a\":{\"b\":[null,null,{\"c\":\"deep\"}]}}",
            record.toJson());
        // In XML each array element repeats the field's tag, and null elements become empty tags.
        assertEquals("<record><id>7</id><name>Ann</name><tags>x</tags><tags>y</tags>"
            + "<a><b/><b/><b><c>deep</c></b></a></record>", record.toXml());

        // The clone is deep: changing the copy's nested value leaves the original as it was.
        Record copy = record.clone();
        copy.getField(path).setValue("changed");
        assertEquals("deep", record.getField(path).getValue());
        assertFalse(copy.equals(record));
        copy.getField(path).setValue("deep");
        // Once the value is restored the two are equal again and share a hash code.
        assertEquals(record, copy);
        assertEquals(record.hashCode(), copy.hashCode());
    }

    @Test
    public void repeatedNamesAppendInOrderAndFieldsAreReshaped() {
        Record record = new Record();
        // With true as the last argument, a second "to" turns the field into an array instead of
        // adding a field, so the count stays 2 and the leading null is kept as a null node.
        record.addField("to", null, true);
        record.addField("to", "b@x", true);
        record.addField("cc", "c@x", true);
        assertEquals(2, record.getFieldCount());
        assertEquals("[null, b@x]", record.getField("to").getValueAsString());
        assertTrue(record.getField("to").getValueAsArray().getValueNode(0).isNull());

        record.setField("n", new Record().setField("x", 1).setField("y", 2));
        // Moves stay within one parent: cc goes before to at the top level, and n.x goes after n.y
        // inside n.
        record.moveFieldBefore(FieldPath.parse("cc"), FieldPath.parse("to"));
        record.moveFieldAfter(FieldPath.parse("n.x"), FieldPath.parse("n.y"));
        assertEquals("{cc=c@x, to=[null, b@x], n={y=2, x=1}}", record.toString());

        // Excluding a name that is not present is ignored.
        record.excludeFields(Arrays.asList(FieldPath.parse("n.y"), FieldPath.parse("none")));
        // getValues gives null for a field that is not there.
        assertEquals(Arrays.asList((Object) "c@x", null), record.getValues(new FieldList("cc", "none")));
        // With true, absent names are skipped, and n.x is lifted to the top as x, in the order the
        // list gives.
        record.selectFields(new FieldList("n.x", "cc", "none"), true);
        assertEquals("{x=1, cc=c@x}", record.toString());
        try {
            // With false, an absent name throws instead.
            record.selectFields(new FieldList("none"), false);
            fail();
        } catch (DataException expected) {
        }
    }

    @Test
    public void valuesConvertBetweenTypes() {
        Record record = new Record()
            .setField("n", "42")
            .setField("when", java.sql.Timestamp.valueOf("2020-03-04 05:06:07"))
            .setField("flag", 1);
        Field n = record.getField("n");
        // The string "42" converts to both long and BigDecimal.
        assertEquals(42L, n.getValueAsLong());
        assertEquals(new BigDecimal("42"), n.getValueAsBigDecimal());
        // The int 1 reads as true.
        assertTrue(record.getField("flag").getValueAsBoolean());
        assertEquals("2020-03-04", record.getField("when").getValueAsDate().toString());
        assertEquals("05:06:07", record.getField("when").getValueAsTime().toString());
        // As a string the timestamp keeps its fractional ".0" part, while the date and time
        // getters split it.
        assertEquals("2020-03-04 05:06:07.0", record.getField("when").getValueAsString());

        SingleValue date = new SingleValue(FieldType.DATE, "2021-12-31");
        // A DATE built from text stores a java.sql.Date.
        assertEquals(java.sql.Date.class, date.getValue().getClass());
        assertEquals(new SingleValue(FieldType.DATETIME, "2021-12-31 00:00:00").getValueAsDatetime(),
            date.getValueAsDatetime());
        // Converting 3.9 to INT truncates to 3, which then compares equal to the DOUBLE 3.
        SingleValue integer = new SingleValue(FieldType.INT, 3.9);
        assertEquals(Integer.valueOf(3), integer.getValue());
        assertEquals(0, integer.compareTo(new SingleValue(FieldType.DOUBLE, "3")));
        // An int given as CHAR is taken as a character code.
        assertEquals('A', new SingleValue(FieldType.CHAR, 65).getValueAsChar());
        assertArrayEquals("hi".getBytes(), new SingleValue(FieldType.BLOB, "hi").getValueAsBytes());
        // A null LONG reads as 0 through getValueAsInteger.
        assertEquals(0, new SingleValue(FieldType.LONG, null).getValueAsInteger());

        n.setNull(FieldType.STRING);
        assertTrue(n.isNull());
        // setNull leaves the field null but set, unlike the field just created through
        // getField("new", true), which has no value yet.
        assertFalse(n.isValueNotSet());
        assertTrue(record.getField("new", true).isValueNotSet());
        try {
            // Text that is not a number fails with NumberFormatException, not DataException.
            new SingleValue(FieldType.INT, "abc");
            fail();
        } catch (NumberFormatException expected) {
        }
    }
}
