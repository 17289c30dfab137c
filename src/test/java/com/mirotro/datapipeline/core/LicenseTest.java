/*
 * Checks behaviour with no licence installed and the start-up registration of expression
 * functions. The first test expects both licence checks to report false and the enforcing and
 * filtering calls to return null for a record. It also expects the S3 file system constructor to
 * throw a DataException, and an integration reader and writer to stay closed after open(). The
 * second test runs both init calls, then adds ExpressionFunctions again and expects the "abs"
 * overload count to be unchanged.
 */
package com.mirotro.datapipeline.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirotro.datapipeline.filesystem.amazons3.AmazonS3FileSystem;
import com.mirotro.datapipeline.internal.expression.ExpressionFunctions;
import com.mirotro.datapipeline.internal.lang.IntegrationReader;
import com.mirotro.datapipeline.internal.lang.IntegrationWriter;

import org.junit.Test;

public class LicenseTest {

    @Test
    public void withoutLicenceTheGatedPartsRefuse() {
        assertFalse(Enterprise.isLicensed());
        assertFalse(Edition.isLicensed());
        Record record = new Record().setField("a", "b");
        assertNull(Enterprise.enforceLicense(record));
        assertNull(Edition.filterByLicense(record));

        try {
            new AmazonS3FileSystem();
            // Reached only if the constructor returns, which turns an unexpected success into a
            // test failure.
            throw new AssertionError("constructor should refuse");
        } catch (DataException e) {
            assertTrue(e.getMessage().contains("This file system is not supported"));
        }

        IntegrationReader reader = new IntegrationReader() {
            @Override
            protected Record readImpl() throws Throwable {
                return null;
            }
        };
        // open() must return without throwing yet leave the reader closed, so the gate is silent
        // rather than failing.
        reader.open();
        assertFalse(reader.isOpen());
        IntegrationWriter writer = new IntegrationWriter() {
            @Override
            protected void writeImpl(Record record) throws Throwable {
            }
        };
        writer.open();
        assertFalse(writer.isOpen());
    }

    @Test
    public void startUpRegistersExpressionFunctionsOnce() {
        Enterprise.init();
        Edition.initialize();
        assertNotNull(Enterprise.getJobLifecycleListener());
        int overloads = Functions.get("abs").size();
        assertTrue(overloads > 1);
        Functions.addAll(ExpressionFunctions.class, false);
        // Adding the same function class a second time must leave the overload count measured
        // above unchanged, so no duplicates are registered.
        assertEquals(overloads, Functions.get("abs").size());
        // An unknown name yields an empty list, not null.
        assertTrue(Functions.get("noSuchFunction").isEmpty());
    }
}
