/*
 * Checks that ExpressionHelper rejects malformed text with a ParseException that keeps the text,
 * and that well-formed expressions print back exactly as written.
 */
package com.mirotro.datapipeline.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ExpressionHelperTest {

    @Test
    public void badTextGivesParseExceptionCarryingTheText() {
        String[] texts = {null, "", "  ", "(a + 1", "a + 1)", "nosuch(1)", "a +", "'abc", "a b"};
        // Even indexes go to parseExpression and odd ones to parseLogicalExpression, so both entry
        // points see null, blank and malformed text.
        for (int i = 0; i < texts.length; i++) {
            try {
                if (i % 2 == 0) {
                    ExpressionHelper.parseExpression(texts[i]);
                } else {
                    ExpressionHelper.parseLogicalExpression(texts[i]);
                }
                fail(texts[i]);
            } catch (ParseException e) {
                assertEquals(texts[i], e.getExpressionAsString());
            }
        }
        try {
            ExpressionHelper.parseExpression("1 + nosuch(2)");
            fail();
        } catch (ParseException e) {
            // An unknown function inside a larger expression shows up as the message of the
            // exception's cause.
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith("unknown function nosuch"));
        }
    }

    @Test
    public void parsedExpressionPrintsBack() {
        String[] texts = {"not (a and b) or c > 1", "(price + 1) * qty", "abs(-3) <= 2 ** 3 % 5",
                "name = 'x' xor ${my field} <> null", "items[0].name >= \"b\"", "joined + 5 days",
                "-(a - b) / 2", "TRUE && !(done or y) || x == ?"};
        for (String text : texts) {
            // The source string must come back unchanged, including spacing, quotes, ${...} names
            // and operator spellings such as &&, ** and xor.
            assertEquals(text, ExpressionHelper.parseExpression(text).getSourceString());
        }
    }

}
