package com.mirotro.datapipeline.json.builder;

import com.mirotro.datapipeline.core.Record;

import org.codehaus.jackson.JsonGenerator;

/**
 * Builds the JSON that JsonWriter writes on its generator: the header on open, one detail per
 * record and the footer on close.
 */
public abstract class JsonTemplate {

    public abstract void buildHeader(JsonGenerator generator) throws Exception;

    public abstract void buildDetail(Record record, JsonGenerator generator) throws Exception;

    public abstract void buildFooter(JsonGenerator generator) throws Exception;

}
