/*
 * Fixed set of category labels; the enum carries no fields or methods.
 */
package com.mirotro.datapipeline.internal.expression;

public enum Tag {
    LOGICAL,
    SECURITY,
    CONVERSION,
    NUMERIC,
    MATH,
    STRING,
    DATETIME,
    NET,
}
