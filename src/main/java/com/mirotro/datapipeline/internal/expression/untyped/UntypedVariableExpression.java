/*
 * Resolves a named variable from an ExpressionContext at evaluation time and converts its value to
 * a target type. The constructor fixes the name once and keeps the original text for
 * getSourceString. Evaluate then looks up the value, turns a Date into a Moment, converts the
 * value and wraps any failure.
 */
package com.mirotro.datapipeline.internal.expression.untyped;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.internal.expression.Expression;
import com.mirotro.datapipeline.internal.expression.ExpressionContext;
import com.mirotro.datapipeline.internal.lang.Moment;
import com.mirotro.datapipeline.internal.lang.TypeUtil;

import java.util.Date;

public final class UntypedVariableExpression extends Expression {

  private final String variableName;
  
  public UntypedVariableExpression(final String variableName) {
    String name = variableName;
    // A bare ? placeholder takes its name from the thread-local variable name at construction
    // time.
    if (name != null && name.equals("?")) {
      name = getThreadLocalVariableName();
    }
    setOriginalSourceCode(name);
    // The source text keeps the ${...} wrapper while lookups use the bare name, so "${price}" is
    // shown as "${price}" but read as price.
    if (name.startsWith("${") && name.endsWith("}")) {
      name = name.substring(2, name.length()-1);
    }
    this.variableName = name;
  }

  @Override
  public final Object evaluate(ExpressionContext context) {
    try {
      Object value = ExpressionContext.Helper.getValue(context, variableName);
      if (value instanceof Date) {
        value = new Moment(((Date)value).getTime());
      }
      // The target type is derived from the type the context declares and from the value itself.
      final Class<?> from = ExpressionContext.Helper.getType(context, variableName);
      final Class<?> to = getType(from, value);
      return TypeUtil.convertToType(value, to);
    }
    catch (Throwable t) {
      // Every Throwable, including conversion errors, is rethrown through DataException.wrap.
      throw DataException.wrap(t);
    }
  }

  @Override
  public final String getSourceString() {
    return getOriginalSourceCode();
  }

  @Override
  public final boolean isLiteral() {
    return false;
  }

  @Override
  public final boolean isVariable() {
    return true;
  }
}
