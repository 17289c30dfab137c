package com.mirotro.datapipeline.xml.builder;

import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.io.CodeWriter;

/**
 * Builds the XML that XmlWriter writes: the header on open, one detail per record and the footer
 * on close. A template lays its output out for reading when the CodeWriter's format flag is set.
 */
public abstract class XmlTemplate {

    public abstract void buildHeader(CodeWriter out) throws Exception;

    public abstract void buildDetail(Record record, CodeWriter out) throws Exception;

    public abstract void buildFooter(CodeWriter out) throws Exception;

}
