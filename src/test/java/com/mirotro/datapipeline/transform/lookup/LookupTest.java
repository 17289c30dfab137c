/*
 * Tests lookups keyed by field values. DataReaderLookup loads a reader's records and indexes them
 * by the key fields. CachedLookup wraps it in a cache with a fixed number of entries and reports
 * requests, hits and misses through toString. An anonymous Transformer uses the lookup inside
 * write to append every matching name to a names field.
 */
package com.mirotro.datapipeline.transform.lookup;

import static com.mirotro.datapipeline.transform.TransformTest.list;
import static com.mirotro.datapipeline.transform.TransformTest.record;
import static com.mirotro.datapipeline.transform.TransformTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirotro.datapipeline.core.FieldList;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.memory.MemoryReader;
import com.mirotro.datapipeline.transform.Transformer;

import org.junit.Test;

public class LookupTest {

    @Test
    public void cachedReaderLookupEnrichesRecords() {
        MemoryReader countries = new MemoryReader(list(record("code", "FR", "lang", "fr", "name", "France"),
                record("code", "CH", "lang", "de", "name", "Schweiz"), record("code", "CH", "lang", "fr", "name", "Suisse")));
        final CachedLookup lookup = new CachedLookup(new DataReaderLookup(countries, new FieldList("code"), new FieldList("name")), 1);
        // The country reader has already been read to its end and closed when the lookup is built,
        // before any get is called.
        assertTrue(countries.isClosed());

        Transformer enrich = new Transformer() {
            @Override
            public boolean transform(Record record) throws Throwable {
                RecordList names = lookup.get(record.getField("country").getValue());
                for (int i = 0; names != null && i < names.getRecordCount(); i++) {
                    // getField("names", true) creates the field when it is missing. A second
                    // addValue turns the field into an array. That is why FR, with one match,
                    // prints names=France, while CH prints a two-element array.
                    record.getField("names", true).addValue(names.get(i).getField("name").getValue());
                }
                return true;
            }
        };
        assertEquals("[{country=CH, names=[Schweiz, Suisse]}, {country=CH, names=[Schweiz, Suisse]}, {country=FR, names=France}, {country=XX}, {country=CH, names=[Schweiz, Suisse]}]",
                write(list(record("country", "CH"), record("country", "CH"), record("country", "FR"), record("country", "XX"), record("country", "CH")), enrich));
        // one entry kept: CH hit once, then FR evicts CH, XX (null) is never a hit
        assertEquals("CachedLookup [entries=1; requests=5; hits=1; misses=4]", lookup.toString());

        // With two key fields, get takes the values in key-field order. Swapping them, get(2, 1),
        // finds no record and returns null, and without a second FieldList the whole record comes
        // back.
        DataReaderLookup byTwo = new DataReaderLookup(new MemoryReader(list(record("a", 1, "b", 2, "c", 3))), new FieldList("a", "b"));
        assertEquals("{a=1, b=2, c=3}", byTwo.get(1, 2).get(0).toString());
        assertNull(byTwo.get(2, 1));
    }

}
