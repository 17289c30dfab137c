/*
 * Evaluates expression text against a record and returns the result in a type the caller chooses.
 */
package com.mirotro.datapipeline.internal.expression;

import com.mirotro.datapipeline.core.Record;

public interface IExpressionBridge {

    <T> T evaluate(Record context, String expression);

}
