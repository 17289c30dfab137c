package com.mirotro.datapipeline.internal.xpath;

/**
 * The XPath 1.0 axes that the abbreviated location path syntax uses.
 */
public enum Axis {
    CHILD, ATTRIBUTE, SELF, DESCENDANT_OR_SELF
}
