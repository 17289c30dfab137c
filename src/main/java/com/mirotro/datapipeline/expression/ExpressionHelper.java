/*
 * Parses expression text into an AST through the internal parser. Null or blank input is rejected
 * first, and every failure is reported as a ParseException.
 */
package com.mirotro.datapipeline.expression;

import com.mirotro.datapipeline.internal.parser.Parser;

public class ExpressionHelper {
    
    private ExpressionHelper() {}
    
    /**
     * Input like "   " trims to length 0 and is rejected before parsing. Because the try catches
     * every Throwable, these checks and any parser error all reach the caller as a ParseException
     * carrying the original text.
     */
    public static ASTNode parseExpression(String expression) throws ParseException {
        try {
            if (expression == null) {
                throw new NullPointerException("expression is null");
            }
            if (expression.trim().length() == 0) {
                throw new NullPointerException("expression is empty");
            }
            return Parser.parseExpression(expression);
        } catch (Throwable e) {
            throw new ParseException(e)
                    .setExpressionAsString(expression);
        }
    }
    
    /**
     * Applies the same checks and wrapping as parseExpression, but calls the parser's
     * logical-expression entry point.
     */
    public static ASTNode parseLogicalExpression(String expression) throws ParseException {
        try {
            if (expression == null) {
                throw new NullPointerException("expression is null");
            }
            if (expression.trim().length() == 0) {
                throw new NullPointerException("expression is empty");
            }
            return Parser.parseLogicalExpression(expression);
        } catch (Throwable e) {
            throw new ParseException(e)
                    .setExpressionAsString(expression);
        }
    }

}
