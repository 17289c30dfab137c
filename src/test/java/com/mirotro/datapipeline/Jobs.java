package com.mirotro.datapipeline;

import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.job.Job;
import com.mirotro.datapipeline.memory.MemoryWriter;

import java.util.ArrayList;
import java.util.List;

/** Runs the tests' jobs: a failed job throws its exception. */
public class Jobs {

    public static void check(Job job) {
        if (job.getException() != null) {
            throw job.getException();
        }
    }

    /** The records the reader gives, copied into a list by Job.run. */
    public static RecordList read(DataReader reader) {
        RecordList records = new RecordList();
        check(Job.run(reader, new MemoryWriter(records)));
        return records;
    }

    /** The records as "[{a=1}, {b=2}]". */
    public static String toString(RecordList records) {
        List<Record> list = new ArrayList<Record>();
        for (Record record : records) {
            list.add(record);
        }
        return list.toString();
    }

    /** The JSON of each record the reader gives, one a line. */
    public static String toJson(DataReader reader) {
        StringBuilder json = new StringBuilder();
        for (Record record : read(reader)) {
            json.append(record.toJson()).append('\n');
        }
        return json.toString();
    }

}
