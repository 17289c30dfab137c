/*
 * Runs the Example program end to end on JSON order files and checks the per-region totals it
 * writes. The run helper wraps the given orders in an "orders" array in a temporary file, runs
 * main on it, and returns the output with all whitespace removed, so comparisons ignore
 * formatting.
 */
package com.mirotro.datapipeline.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirotro.datapipeline.core.DataException;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExampleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void totalsPerRegionOfTheOrdersKept() throws Exception {
        // The input is the bundled example file; the output goes to a folder the rule deletes
        // after the test.
        File output = folder.newFile("totals.json");
        Example.main(new String[] {"example/orders.json", output.getPath()});
        String json = new String(Files.readAllBytes(output.toPath()), "UTF-8").replaceAll("\\s", "");
        assertEquals("[{\"region\":\"north\",\"orders\":2,\"items\":\"7\",\"sales\":\"19.75\"}"
                + ",{\"region\":\"south\",\"orders\":2,\"items\":\"8\",\"sales\":\"21.5\"}]", json);
    }

    private String run(String orders) throws Exception {
        File input = folder.newFile();
        File output = folder.newFile();
        // Only the orders are supplied, wrapped in the object shape main expects.
        Files.write(input.toPath(), ("{\"orders\": [" + orders + "]}").getBytes("UTF-8"));
        Example.main(new String[] {input.getPath(), output.getPath()});
        return new String(Files.readAllBytes(output.toPath()), "UTF-8").replaceAll("\\s", "");
    }

    @Test(timeout = 10000)
    public void salesAreExactAndAFailedJobEndsTheProgram() throws Exception {
        // Three west orders: 1.10 times 3 plus 0.20 times 5 plus 4.00 times 10 is 3.30 plus 1.00
        // plus 40.00, giving 44.3 exactly, and the quantities 3, 5 and 10 add up to 18.
        assertEquals("[{\"region\":\"west\",\"orders\":3,\"items\":\"18\",\"sales\":\"44.3\"}]",
                run("{\"region\": \"west\", \"price\": \"1.10\", \"qty\": \"3\"}, {\"region\": \"west\", \"price\": \"0.20\", \"qty\": \"5\"},"
                        + " {\"region\": \"west\", \"price\": \"4.00\", \"qty\": \"10\"}"));
        try {
            // A non-numeric quantity must make main throw a DataException rooted in
            // NumberFormatException; the timeout fails the test if the program keeps running
            // instead.
            run("{\"region\": \"west\", \"price\": \"1.10\", \"qty\": \"two\"}");
            fail("no exception");
        } catch (DataException e) {
            assertTrue(ExceptionUtils.getRootCause(e) instanceof NumberFormatException);
        }
    }

}
