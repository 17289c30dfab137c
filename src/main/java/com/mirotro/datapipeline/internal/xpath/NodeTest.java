package com.mirotro.datapipeline.internal.xpath;

/**
 * The node test of a step; it is asked only about element nodes, which have a name.
 */
public abstract class NodeTest {

    public abstract boolean matches(XmlNode node);

}
