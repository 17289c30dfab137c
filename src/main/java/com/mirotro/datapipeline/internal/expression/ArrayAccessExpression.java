/*
 * Evaluates an indexing expression such as a[i]. The reference is evaluated first and then the
 * index. The runtime type of the index decides the lookup: a number selects from Java arrays,
 * ArrayValue, Record fields or Lists, and anything else becomes a property name.
 */
package com.mirotro.datapipeline.internal.expression;

import com.mirotro.datapipeline.core.ArrayValue;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Record;

import java.lang.reflect.Array;
import java.util.List;

public class ArrayAccessExpression extends Expression {

    private final Expression reference;
    private final Expression arrayIndex;

    public ArrayAccessExpression(Expression reference, Expression arrayIndex) {
        this.reference = reference;
        this.arrayIndex = arrayIndex;
    }

    public Expression getReference() {
        return reference;
    }

    public Expression getArrayIndex() {
        return arrayIndex;
    }

    @Override
    public Object evaluate(ExpressionContext context) {
        // Declared outside the try so the outer handler can attach the array and its class to any
        // failure, including index errors rethrown by the inner handler.
        Object array = null;
        Class<?> arrayType = null;
        try {
            // A null container makes the whole access null rather than an error, and the index is
            // then not evaluated.
            if ((array = this.reference.evaluate(context)) == null) {
                return null;
            }

            arrayType = array.getClass();

            Object index;
            if ((index = this.arrayIndex.evaluate(context)) == null) {
                throw new DataException("arrayIndex in expression evaluates to null");
            }

            // A non-numeric index is turned into a property lookup, which evaluates the reference
            // expression a second time.
            if (!(index instanceof Number)) {
                String name = index.toString();
                return new PropertyAccessExpression(this.reference, name).evaluate(context);
            }

            // intValue truncates, so 2.9 selects element 2.
            int i = ((Number) index).intValue();
            try {
                if (arrayType.isArray()) {
                    // Negative indexes count from the end: -1 on a length-5 array becomes 4, while
                    // -6 becomes -1 and still fails.
                    if (i < 0) {
                        i += Array.getLength(array);
                    }
                    return Array.get(array, i);
                }

                // ArrayValue receives the index unchanged, with no negative-index adjustment here.
                if (array instanceof ArrayValue) {
                    return ((ArrayValue) array).getValue(i);
                }

                if (array instanceof Record) {
                    Record record = (Record) array;
                    if (i < 0) {
                        i += record.getFieldCount();
                    }
                    return record.getField(i).getValue();
                }

                if (array instanceof List) {
                    List<?> list = (List<?>) array;
                    if (i < 0) {
                        i += list.size();
                    }
                    return list.get(i);
                }

                throw new DataException("object is not an array or instance of ArrayValue");

            } catch (Throwable e) {
                throw DataException.wrap(e).set("arrayIndex", i);
            }

        } catch (Throwable e) {
            throw DataException.wrap(e).set("array", array).set("arrayType", arrayType);
        }
    }

    @Override
    public String getSourceString() {
        return reference.getSourceString() + "[" + arrayIndex.getSourceString() + "]";
    }
}
