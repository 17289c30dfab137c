/*
 * Tests DataException's wrapping rules: wrapping a DataException returns the same instance and
 * keeps its properties, setting a key again overwrites it, and any other throwable becomes the
 * cause. The root cause follows the cause chain, and an InterruptedException is found at any depth
 * of causes.
 */
package com.mirotro.datapipeline.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class DataExceptionTest {

    @Test
    public void wrapKeepsTheInstanceAndItsProperties() {
        DataException original = new DataException("bad value").set("field", "price").set("values", new int[] {1, 2});
        DataException wrapped = DataException.wrap(original).set("field", "amount").setFieldName("total");
        assertSame(original, wrapped);
        String text = wrapped.toString();
        assertTrue(text, text.startsWith(DataException.class.getName() + ": bad value"));
        // Setting field a second time replaced price with amount, so the old value no longer
        // appears in the text.
        assertTrue(text, text.contains("field: amount") && !text.contains("price"));
        // The int array is printed by its contents, as [1, 2].
        assertTrue(text, text.contains("values: [1, 2]") && text.contains("fieldName: total"));

        IOException io = new IOException("disk full");
        DataException fromIo = DataException.wrap(io);
        assertSame(io, fromIo.getCause());
        assertSame(io, DataException.wrap("writing failed", fromIo).getRootCause());
        // A DataException with no cause is its own root cause.
        assertSame(original, original.getRootCause());
    }

    @Test
    public void interruptionIsFoundAnywhereInTheCauseChain() {
        DataException cancelled = DataException.wrap("read failed", new RuntimeException(new InterruptedException()));
        assertTrue(cancelled.isCauseInterruptedException());
        assertTrue(DataException.wrap(new InterruptedException()).isCauseInterruptedException());
        assertFalse(DataException.wrap(new IOException()).isCauseInterruptedException());
    }
}
