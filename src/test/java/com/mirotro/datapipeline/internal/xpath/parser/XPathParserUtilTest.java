/*
 * Checks that XPathParserUtil.parseLocationPath sorts a path into absolute, absolute-descendant or
 * relative, and splits it into steps with the right axes. It also checks that each malformed path
 * raises a DataException naming the expression. The parse helper flattens a result into its type
 * followed by each step's axis.
 */
package com.mirotro.datapipeline.internal.xpath.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.internal.xpath.LocationPath;
import com.mirotro.datapipeline.internal.xpath.Step;

import org.junit.Test;

public class XPathParserUtilTest {

    private static String parse(String path) {
        LocationPath locationPath = XPathParserUtil.parseLocationPath(path);
        StringBuilder s = new StringBuilder(locationPath.getType().toString());
        for (Step step : locationPath.getSteps()) {
            s.append(' ').append(step.getAxis());
        }
        return s.toString();
    }

    @Test
    public void parsesEachFormOfLocationPath() {
        // A lone slash is an absolute path with one self step.
        assertEquals("ABSOLUTE SELF", parse("/"));
        // "//" alone becomes a single descendant-or-self step.
        assertEquals("ABSOLUTE_DESCENDANTS DESCENDANT_OR_SELF", parse("//"));
        assertEquals("ABSOLUTE CHILD CHILD", parse("/a/b"));
        // A leading // is recorded in the path type, so the steps after it are plain children.
        assertEquals("ABSOLUTE_DESCENDANTS CHILD", parse("//b"));
        assertEquals("ABSOLUTE_DESCENDANTS CHILD CHILD", parse("//a/b"));
        assertEquals("RELATIVE CHILD CHILD", parse("a/b"));
        assertEquals("RELATIVE CHILD", parse("*"));
        // A // in the middle becomes its own descendant-or-self step between two child steps.
        assertEquals("RELATIVE CHILD DESCENDANT_OR_SELF CHILD", parse("a//b"));
        // Hyphens, underscores and digits are allowed inside names, and @ gives an attribute axis.
        assertEquals("ABSOLUTE CHILD CHILD ATTRIBUTE", parse("/order-list/item_1/@id"));
        // A null path gives null rather than an exception.
        assertEquals(null, XPathParserUtil.parseLocationPath(null));
    }

    @Test
    public void refusesBadPaths() {
        // Refused in turn: empty, trailing slash, space inside a name, predicate, three slashes,
        // prefixed name, @ with no name, name starting with a digit, and trailing @ with no name.
        for (String path : new String[] {"", "a/", "/a b", "a[1]", "///a", "ns:a", "@", "1a", "a/@"}) {
            try {
                XPathParserUtil.parseLocationPath(path);
                fail("accepted " + path);
            } catch (DataException e) {
                assertTrue(e.toString().contains("expression: " + path));
            }
        }
    }

}
