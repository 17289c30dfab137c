package com.mirotro.datapipeline.internal.xpath;

/**
 * The node test of a step.
 */
public abstract class NodeTest {

    public abstract boolean matches(XmlNode node);

}
