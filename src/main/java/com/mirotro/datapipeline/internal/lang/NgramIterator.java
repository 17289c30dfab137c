/*
 * Yields every run of ngramCount consecutive words from a string, oldest word first, using the
 * letter-or-digit words WordIterator finds. recentWords is a ring buffer that position writes
 * into; each hasNext call consumes one word and rebuilds window, so call hasNext exactly once
 * before each next.
 */
package com.mirotro.datapipeline.internal.lang;

import java.util.Iterator;
import java.util.Locale;

public class NgramIterator implements Iterator<String[]> {

    private final int ngramCount;

    private final String[] recentWords;

    private final String[] window;

    private final WordIterator wordIterator;

    private int position = 0;

    public NgramIterator(int ngramCount, String s) {
        this(ngramCount, s, null);
    }

    public NgramIterator(int ngramCount, String s, Locale locale) {
        if (ngramCount <= 0)
            throw new IllegalArgumentException("ngramCount must be at least 1, not " + ngramCount);

        this.ngramCount = ngramCount;
        this.recentWords = new String[ngramCount];
        this.window = new String[ngramCount];

        this.wordIterator = locale == null ? new WordIterator(s) : new WordIterator(s, locale);

        // Pre-fills ngramCount-1 slots: for n=3 and "a b c d", a and b land in slots 0 and 1 and
        // position ends at 2.
        while (position < recentWords.length-1 && wordIterator.hasNext()) {
            recentWords[position] = wordIterator.next();
            position++;
        }
    }

    public boolean hasNext() {
        if (wordIterator.hasNext()) {
            recentWords[position] = wordIterator.next();
        } else {
            return false;
        }

        position++;
        position %= ngramCount;

        // Copying starts at position, now the oldest slot: the first call gives [a,b,c], then d
        // overwrites slot 0 and the window becomes [b,c,d].
        int j = 0;
        for (int i = position; i < recentWords.length; i++) {
            window[j++] = recentWords[i];
        }

        for (int i = 0; i < position; i++) {
            window[j++] = recentWords[i];
        }

        return true;
    }

    public String[] next() {
        // A copy is returned, so later hasNext calls do not change arrays already handed out.
        return window.clone();
    }

    public void remove() {
        throw new UnsupportedOperationException("remove");
    }

}
