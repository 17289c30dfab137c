package com.mirotro.datapipeline.example;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExampleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void totalsPerRegionOfTheOrdersKept() throws Exception {
        File output = folder.newFile("totals.json");
        Example.main(new String[] {"example/orders.json", output.getPath()});
        String json = new String(Files.readAllBytes(output.toPath()), "UTF-8").replaceAll("\\s", "");
        assertEquals("[{\"region\":\"north\",\"orders\":2,\"items\":\"7\",\"sales\":\"19.75\"}"
                + ",{\"region\":\"south\",\"orders\":2,\"items\":\"8\",\"sales\":\"21.5\"}]", json);
    }

}
