package com.mirotro.datapipeline.example;

import java.io.File;
import java.math.BigDecimal;

import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.StreamWriter;
import com.mirotro.datapipeline.filter.Filter;
import com.mirotro.datapipeline.filter.FilterExpression;
import com.mirotro.datapipeline.group.GroupByReader;
import com.mirotro.datapipeline.job.Job;
import com.mirotro.datapipeline.json.JsonRecordReader;
import com.mirotro.datapipeline.json.SimpleJsonWriter;
import com.mirotro.datapipeline.transform.Transformer;
import com.mirotro.datapipeline.transform.TransformingReader;
import com.mirotro.datapipeline.transform.parse.StringToDouble;
import com.mirotro.datapipeline.transform.parse.StringToInt;

/**
 * The library's example: reads orders from a JSON file, converts their text prices and quantities
 * to numbers, keeps the orders of more than one item and computes their totals, sums them per
 * region into a JSON file, then prints that file's records to the console. A failed job ends it
 * with the job's exception.
 * Arguments (optional): the input file and the output file.
 */
public class Example {

    public static void main(String[] args) {
        File input = new File(args.length > 0 ? args[0] : "example/orders.json");
        File output = new File(args.length > 1 ? args[1] : "target/totals.json");

        final Filter keep = new FilterExpression("qty > 1");

        DataReader orders = new JsonRecordReader(input).addRecordBreak("/object/orders/array/object");

        DataReader kept = new TransformingReader(orders).add(
                new StringToDouble("price"),
                new StringToInt("qty"),
                new Transformer() {
                    @Override
                    public boolean transform(Record record) {
                        if (keep.allow(record)) {
                            record.setField("total", record.getField("price").getValueAsBigDecimal()
                                    .multiply(BigDecimal.valueOf(record.getField("qty").getValueAsLong())).doubleValue());
                        } else {
                            record.delete();
                        }
                        return true;
                    }
                });

        DataReader totals = new GroupByReader(kept, "region").count("orders").sum("qty", "items").sum("total", "sales");

        check(Job.run(totals, new SimpleJsonWriter(output).setPretty(true)));

        check(Job.run(new JsonRecordReader(output).addRecordBreak("/array/object"), StreamWriter.newSystemOutWriter()));
    }

    /** Job.run keeps a job's failure; throwing it makes the program report it and end with a non-zero status. */
    private static void check(Job job) {
        if (job.isFailed()) {
            throw job.getException();
        }
    }

}
