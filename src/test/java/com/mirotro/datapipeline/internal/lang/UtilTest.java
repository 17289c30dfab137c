/*
 * Checks Util's pattern matching in its wildcard and regular-expression modes, with and without
 * case, and its compare, equals and isOneOf rules across mixed number types, strings, arrays and
 * nulls. It also checks the sign that StringComparator returns.
 */
package com.mirotro.datapipeline.internal.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirotro.datapipeline.internal.lang.comparator.StringComparator;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

public class UtilTest {

    @Test
    public void wildcardAndRegexMatching() {
        // License checks the product with wildcards; the XML readers match "$text" literally.
        assertTrue(Util.matches("datapipeline-pro", "datapipeline*", true, false));
        // In wildcard mode ? matches any one character, so the dot in the value is matched.
        assertTrue(Util.matches("a.c", "a?c", true, false));
        // In wildcard mode a dot in the pattern is literal and matches only a dot.
        assertFalse(Util.matches("abc", "a.c", true, false));
        // The pattern must cover the whole value, so a leading x fails.
        assertFalse(Util.matches("xdatapipeline", "datapipeline*", true, false));
        assertTrue(Util.matches("$text", "$text"));
        assertFalse(Util.matches("$TEXT", "$text"));
        assertTrue(Util.matches("$TEXT", "$t*", true));
        // With false the pattern is a regular expression, still matched against the whole value,
        // so "abcd" fails "a.c".
        assertTrue(Util.matches("abc", "a.c", false, false));
        assertFalse(Util.matches("abcd", "a.c", false, false));
        // Here the last argument is true, and "ABC" matches the lowercase class [b] and the
        // lowercase letters around it.
        assertTrue(Util.matches("ABC", "a[b]c", false, true));
        // A null value or a null pattern gives false.
        assertFalse(Util.matches(null, "*") || Util.matches("a", null));
    }

    @Test
    public void comparisonAndEqualityRules() {
        // null sorts before a non-null value.
        assertEquals(-1, Util.compare(null, 1));
        // Numbers of different types compare by value: 3 is above 2.5.
        assertEquals(1, Util.compare(3L, 2.5));
        // The scale of a BigDecimal does not count, so 2.0 equals the int 2.
        assertEquals(0, Util.compare(new BigDecimal("2.0"), 2));
        assertEquals(-1, Util.compare("apple", "banana"));
        assertEquals(0, Util.compare("ABC", "abc", true));
        assertEquals(1, StringComparator.INSTANCE.compare("b", "a"));
        // Strings compare by their characters, not by length: "a" comes before "zzz".
        assertEquals(-1, StringComparator.INSTANCE.compare("a", "zzz"));
        assertEquals(0, StringComparator.INSTANCE.compare("a", "a"));
        // The scale of a BigDecimal does not count here either, and byte arrays compare by
        // content.
        assertTrue(Util.equals(new BigDecimal("2.0"), new BigDecimal("2.00")));
        assertTrue(Util.equals(new byte[] {1, 2}, new byte[] {1, 2}));
        assertTrue(Util.equals(Arrays.asList("a"), Arrays.asList("a")) && Util.equals(null, null));
        // An Integer 1 and a Long 1 are not equal, although compare ranks numbers of mixed types
        // by value.
        assertFalse(Util.equals("a", null) || Util.equals(1, 1L));
        assertTrue(Util.isOneOf("b", "a", "b") && !Util.isOneOf(3, new int[] {1, 2}));
    }
}
