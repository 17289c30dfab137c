/*
 * Walks a string one character at a time for hand-written parsers. peek looks ahead without moving
 * and returns -1 beyond the end, pop consumes one character or throws at the end, and match
 * consumes one character only if it is the expected one. All three share the single position
 * field, which only moves forward.
 */
package com.mirotro.datapipeline.core;

/**
 * Character cursor over a string; -1 stands for the end of the text.
 */
public class StringParser {

    private final String text;
    private int position;

    public StringParser(String text) {
        this.text = text;
    }

    public int peek(int offset) {
        int index = position + offset;
        // Returning an int lets -1 mark the end without clashing with any char value.
        return index < text.length() ? text.charAt(index) : -1;
    }

    public int pop() {
        if (position >= text.length()) {
            throw new DataException("unexpected end of text").set("text", text);
        }
        return text.charAt(position++);
    }

    public void match(char expected) {
        match(expected, "expected '" + expected + "'");
    }

    public void match(char expected, String message) {
        // At the end, peek gives -1, which equals no char, so match fails there instead of reading
        // past the text.
        if (peek(0) != expected) {
            throw new DataException(message)
                .set("expected", expected)
                .set("position", position)
                .set("text", text);
        }
        // The cursor advances only after a successful match, so a thrown error leaves position at
        // the mismatch. That position is also reported in the exception.
        position++;
    }

}
