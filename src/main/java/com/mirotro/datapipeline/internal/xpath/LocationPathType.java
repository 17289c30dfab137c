package com.mirotro.datapipeline.internal.xpath;

/**
 * How a location path starts: with "/", with "//", or with a step.
 */
public enum LocationPathType {
    ABSOLUTE, ABSOLUTE_DESCENDANTS, RELATIVE
}
