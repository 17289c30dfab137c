/*
 * Reads characters one at a time and returns antlr CommonTokens typed by the constants below,
 * which XPathParser consumes. It keeps one character of lookahead in next, so "//" can be told
 * from "/" and a name can stop without consuming the character after it.
 */
package com.mirotro.datapipeline.internal.xpath.parser;

import antlr.CommonToken;
import antlr.Token;

import com.mirotro.datapipeline.core.DataException;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits an XPath location path into the tokens "/", "//", "@", "*" and names (letters, digits,
 * '_', '-' and '.', starting with a letter or '_'; no namespace prefixes, no whitespace).
 */
public class XPathLexer {

    public static final int EOF = 0;
    public static final int SLASH = 1;
    public static final int DOUBLE_SLASH = 2;
    public static final int AT = 3;
    public static final int STAR = 4;
    public static final int NAME = 5;
    public static final int LOCATION_PATH = 6;

    private final Reader reader;
    /**
     * Lookahead character; 0 means none is held and nextToken reads afresh, and -1 means end of
     * input.
     */
    private int next;

    public XPathLexer(Reader reader) {
        this.reader = reader;
    }

    public Token nextToken() throws IOException {
        int c = next != 0 ? next : reader.read();
        next = reader.read();
        if (c < 0) {
            return new CommonToken(EOF, "<EOF>");
        } else if (c == '/' && next == '/') {
            // Clearing the lookahead discards the second slash, so the following call reads a new
            // character instead of reusing it.
            next = 0;
            return new CommonToken(DOUBLE_SLASH, "//");
        } else if (c == '/') {
            return new CommonToken(SLASH, "/");
        } else if (c == '@') {
            return new CommonToken(AT, "@");
        } else if (c == '*') {
            return new CommonToken(STAR, "*");
        } else if (Character.isLetter(c) || c == '_') {
            StringBuilder name = new StringBuilder().append((char) c);
            // The character that ends the name stays in next, and the following call starts from
            // it.
            while (Character.isLetterOrDigit(next) || next == '_' || next == '-' || next == '.') {
                name.append((char) next);
                next = reader.read();
            }
            return new CommonToken(NAME, name.toString());
        }
        // Whitespace, a leading digit and any other character fail here, reported as the character
        // itself.
        throw new DataException("unexpected character in XPath").set("character", (char) c);
    }

}
