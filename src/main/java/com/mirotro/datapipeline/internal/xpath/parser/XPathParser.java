package com.mirotro.datapipeline.internal.xpath.parser;

import antlr.CommonAST;
import antlr.Token;
import antlr.collections.AST;

import com.mirotro.datapipeline.core.DataException;

import java.io.IOException;

/**
 * Parses an XPath 1.0 location path in abbreviated syntax without predicates:
 * ("/" | "//")? step (("/" | "//") step)*, where a step is a name, "*" or "@" and a name, and a
 * lone "/" or "//" has no step. The tree's root is "/", "//" or LOCATION_PATH (relative), with
 * one child per step: NAME or STAR, AT (text: the attribute name), or DOUBLE_SLASH between steps.
 */
public class XPathParser {

    public static final String[] _tokenNames = {"EOF", "SLASH", "DOUBLE_SLASH", "AT", "STAR", "NAME", "LOCATION_PATH"};

    private final XPathLexer lexer;
    private Token token;
    private AST ast;

    public XPathParser(XPathLexer lexer) {
        this.lexer = lexer;
    }

    public AST getAST() {
        return ast;
    }

    public void locationPathPart() throws IOException {
        token = lexer.nextToken();
        ast = node(XPathLexer.LOCATION_PATH, "");
        if (token.getType() == XPathLexer.SLASH || token.getType() == XPathLexer.DOUBLE_SLASH) {
            ast = node(token.getType(), token.getText());
            token = lexer.nextToken();
            if (token.getType() == XPathLexer.EOF) {
                return;
            }
        }
        step();
        while (token.getType() == XPathLexer.SLASH || token.getType() == XPathLexer.DOUBLE_SLASH) {
            if (token.getType() == XPathLexer.DOUBLE_SLASH) {
                ast.addChild(node(XPathLexer.DOUBLE_SLASH, "//"));
            }
            token = lexer.nextToken();
            step();
        }
        if (token.getType() != XPathLexer.EOF) {
            throw new DataException("unexpected token in XPath").set("token", token.getText());
        }
    }

    private void step() throws IOException {
        boolean attribute = token.getType() == XPathLexer.AT;
        if (attribute) {
            token = lexer.nextToken();
        }
        if (token.getType() != XPathLexer.NAME && token.getType() != XPathLexer.STAR) {
            throw new DataException("expected a name or * in XPath").set("token", token.getText());
        }
        ast.addChild(node(attribute ? XPathLexer.AT : token.getType(), token.getText()));
        token = lexer.nextToken();
    }

    private static AST node(int type, String text) {
        CommonAST node = new CommonAST();
        node.initialize(type, text);
        return node;
    }

}
