/*
 * Evaluates expressions against one record through ExpressionBridge and checks result types as
 * well as values: whole-number arithmetic gives long, a decimal operand gives double, and + with a
 * string concatenates. Function calls are chosen by name and arguments. DefaultExpressionContext's
 * removeValue is checked on its own.
 */
package com.mirotro.datapipeline.internal.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.lang.Moment;
import org.junit.Test;

import java.sql.Time;
import java.util.Date;
import java.util.GregorianCalendar;

public class ExpressionBridgeTest {

    /**
     * GregorianCalendar months start at 0, so born is 15 June 2021 at midnight in the default time
     * zone.
     */
    private final Record record = new Record().setField("price", 2.5).setField("qty", 4).setField("name", "Ann")
            .setField("joined", new Date(0)).setField("born", new GregorianCalendar(2021, 5, 15).getTime());

    private Object eval(String expression) {
        return new ExpressionBridge().evaluate(record, expression);
    }

    @Test
    public void evaluatesArithmeticAndConcatenationOnARecord() {
        assertEquals(3L, eval("7 / 2"));
        assertEquals(3.5, eval("7.0 / 2"));
        assertEquals("a5", eval("\"a\" + 5"));
        assertEquals(10.0, eval("price * qty"));
        // ** binds tighter than *, which binds tighter than +: 4 ** 2 = 16, 3 * 16 = 48, 2 + 48 =
        // 50.
        assertEquals(50L, eval("2 + 3 * 4 ** 2"));
        // Subtraction groups from the left: (10 - 2) - 3 = 5, not 10 - (2 - 3) = 11.
        assertEquals(5L, eval("10 - 2 - 3"));
        assertEquals(12L, eval("(7 % 4) * qty"));
        assertEquals(-1.5, eval("-(price - 1)"));
        // missing is not a field, so it is null and stays null through minus, power and remainder.
        assertNull(eval("-missing ** 2 % 3"));
        // joined is the epoch, so the result is 2 days plus 1 hour in milliseconds, as a Moment.
        assertEquals(new Moment(2 * 24 * 3600000L + 3600000L), eval("joined + 2 days + 1 hour"));
        // Durations add and compare: 60 + 30 = 90 minutes, more than 80.
        assertEquals(true, eval("1 hour + 30 minutes > 80 minutes"));
    }

    @Test
    public void callsExpressionFunctionsByName() {
        assertEquals("ANN", eval("toUpperCase(name)"));
        // Start inclusive, end exclusive: characters 1 and 2 of Ann.
        assertEquals("nn", eval("substring(name, 1, 3)"));
        assertEquals(3L, eval("abs(-3)"));
        // abs keeps its operand's type: long for -3, double for -2.5.
        assertEquals(2.5, eval("abs(-2.5)"));
        assertEquals("Ann", eval("coalesce(missing, name)"));
        assertEquals(5L, eval("max(1, 5, 3)"));
        // Mixing the long qty with 5.5 gives a double.
        assertEquals(5.5, eval("max(qty, 5.5)"));
        assertEquals(2021, eval("year(born)"));
        // born has no time of day, so toTime gives midnight.
        assertEquals(Time.valueOf("00:00:00"), eval("toTime(born)"));
        assertEquals("007", eval("padLeft('7', 3, '0')"));
        assertEquals(true, eval("isOneOf(qty, 1, 4)"));
        try {
            // The name exists but not with two arguments, which raises a DataException.
            eval("toUpperCase(name, 2)");
            fail();
        } catch (DataException e) {
            assertEquals("no function toUpperCase takes these arguments", e.getMessage());
        }
    }

    @Test
    public void removingAVariableGivesItsValue() {
        DefaultExpressionContext context = new DefaultExpressionContext();
        context.setValue("rate", 2.5);
        // removeValue returns the value it removed, and afterwards getValue gives null.
        assertEquals(2.5, context.removeValue("rate"));
        assertNull(context.getValue("rate"));
    }

}
