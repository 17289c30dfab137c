/*
 * Splits text into words with a word BreakIterator and yields only segments whose first code point
 * is a letter or digit, skipping spaces and punctuation. hasNext finds and stores the next word
 * while next only returns it, so next gives null until hasNext has returned true.
 */
package com.mirotro.datapipeline.internal.lang;

import java.text.BreakIterator;
import java.util.Iterator;
import java.util.Locale;

public class WordIterator implements Iterator<String> {

    private final String text;

    private final BreakIterator breakIterator;

    private int start;

    private int end;

    private String nextWord;

    public WordIterator(String text) {
        this(text, null);
    }

    public WordIterator(String text, Locale locale) {
        this.text = text;
        this.breakIterator = locale == null ? BreakIterator.getWordInstance() : BreakIterator.getWordInstance(locale);
        // A null text is scanned as empty: the first next() returns DONE, so hasNext returns false
        // without touching the null text.
        this.breakIterator.setText(text == null ? "" : text);
        this.start = breakIterator.first();
        this.end = breakIterator.next();
    }

    public String getText() {
        return text;
    }

    public boolean hasNext() {
        nextWord = null;

        while (end != BreakIterator.DONE) {
            int firstChar = text.codePointAt(start);
            if (Character.isLetterOrDigit(firstChar)) {
                nextWord = text.substring(start, end);
                start = end;
                end = breakIterator.next();
                return true;
            }

            start = end;
            end = breakIterator.next();
        }

        return false;
    }

    public String next() {
        return nextWord;
    }

    public void remove() {
        throw new UnsupportedOperationException("remove");
    }

}
