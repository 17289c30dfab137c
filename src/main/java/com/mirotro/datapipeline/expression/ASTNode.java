package com.mirotro.datapipeline.expression;

/**
 * A parsed expression, as ExpressionHelper returns it.
 */
public interface ASTNode {

    /**
     * The expression printed back as text.
     */
    String getSourceString();

}
