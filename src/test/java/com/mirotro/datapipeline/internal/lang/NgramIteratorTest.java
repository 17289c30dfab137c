/*
 * Checks that WordIterator yields the words of a string and skips spaces and punctuation, and that
 * NgramIterator slides a window of n consecutive words over those words.
 */
package com.mirotro.datapipeline.internal.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NgramIteratorTest {

    @Test
    public void wordsSkipSpacesAndPunctuation() {
        List<String> words = new ArrayList<String>();
        // The comma, the double space and the exclamation mark only separate words, and digits
        // count as a word.
        WordIterator iterator = new WordIterator("Hello, big  world! 42");
        while (iterator.hasNext()) {
            words.add(iterator.next());
        }
        assertArrayEquals(new String[] {"Hello", "big", "world", "42"}, words.toArray());
        // A null string gives an empty iteration rather than an error.
        assertFalse(new WordIterator(null).hasNext());
    }

    @Test
    public void slidingWindowsOfWords() {
        List<String> ngrams = new ArrayList<String>();
        // "a b, c d" has four words, so a window of 3 yields 4 - 3 + 1 = 2 arrays.
        NgramIterator iterator = new NgramIterator(3, "a b, c d");
        while (iterator.hasNext()) {
            ngrams.add(Arrays.toString(iterator.next()));
        }
        assertArrayEquals(new String[] {"[a, b, c]", "[b, c, d]"}, ngrams.toArray());
        // With fewer words than the window size there is no n-gram at all.
        assertFalse(new NgramIterator(3, "a b").hasNext());
        // A window of one over a single word still yields that word.
        assertTrue(new NgramIterator(1, "a").hasNext());
    }

    @Test(expected = IllegalArgumentException.class)
    public void ngramCountBelowOneIsRefused() {
        // A window size of zero is rejected as soon as the iterator is built.
        new NgramIterator(0, "a b");
    }
}
