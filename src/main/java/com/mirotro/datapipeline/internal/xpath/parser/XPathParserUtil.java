/*
 * Turns an XPath location-path string into a LocationPath object in two passes. First the lexer
 * and parser build an ANTLR syntax tree, then the tree parser walks that tree into LocationPath
 * and Step objects. An optional print mode writes the input and the tree to standard output
 * through the recursive tree printer. Any failure on the way is wrapped in a DataException that
 * carries the expression text.
 */
package com.mirotro.datapipeline.internal.xpath.parser;

import antlr.collections.AST;

import com.mirotro.datapipeline.core.DataEndpoint;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.internal.xpath.Axis;
import com.mirotro.datapipeline.internal.xpath.LocationPath;
import com.mirotro.datapipeline.internal.xpath.LocationPathType;
import com.mirotro.datapipeline.internal.xpath.NodeType;
import com.mirotro.datapipeline.internal.xpath.NodeTypeTest;
import com.mirotro.datapipeline.internal.xpath.Step;

import java.io.StringReader;

import org.apache.log4j.Logger;

public class XPathParserUtil {
    public final static Logger log = DataEndpoint.log;

    /**
     * Parses without printing anything.
     */
    public static LocationPath parseLocationPath(String path) {
        return parseLocationPath(path, false);
    }

    public static LocationPath parseLocationPath(String path, boolean print) {
        try {
            if (print) {
                System.out.println("======================================");
                System.out.println(path);
                System.out.println("-------------------------------------------");
            }

            // A null path yields null rather than an exception; when print is set, the banner
            // above has already been written.
            if (path == null) {
                return null;
            }

            StringReader sr = new StringReader(path);
            XPathLexer lexer = new XPathLexer(sr);
            XPathParser parser = new XPathParser(lexer);
            // Runs the parser's location-path rule; the tree it builds is then read back through
            // getAST.
            parser.locationPathPart();
            AST ast = parser.getAST();
            if (print) {
                print(ast, 0);
            }

            XPathTreeParser treeParser = new XPathTreeParser();
            LocationPath locationPath = treeParser.locationPathPart(ast);
            locationPath.setSourceString(path);

            // An absolute path that parsed to no steps gets one node() step so it still selects
            // something: a self step for ABSOLUTE and a descendant-or-self step for
            // ABSOLUTE_DESCENDANTS. A relative path with no steps is left empty.
            if (locationPath.getSteps().size() == 0) {
                if (locationPath.getType() == LocationPathType.ABSOLUTE) {
                    locationPath.addStep(new Step()
                            .setAxis(Axis.SELF)
                            .setNodeTest(new NodeTypeTest(NodeType.NODE))
                    );
                } else if (locationPath.getType() == LocationPathType.ABSOLUTE_DESCENDANTS) {
                    locationPath.addStep(new Step()
                            .setAxis(Axis.DESCENDANT_OR_SELF)
                            .setNodeTest(new NodeTypeTest(NodeType.NODE))
                    );
                }
            }

            return locationPath;
        } catch (Throwable e) {
            // Catching Throwable makes lexer, parser and tree-parser errors all surface as a
            // DataException tagged with the expression.
            throw DataException.wrap(e).set("expression", path);
        }
    }

    /**
     * Prints each sibling on its own line with its text and token name, then recurses into its
     * children before moving on to the next sibling. The indent is four spaces plus four more per
     * level, so level 0 gets 4 spaces and level 2 gets 12.
     */
    public static void print(AST ast, int level) {
        while (ast != null) {
            String indent = "    ";
            for (int i = 0; i < level; i++) {
                indent += "    ";
            }
            System.out.println(indent + ast.getText() + "  -  " + XPathParser._tokenNames[ast.getType()]);
            print(ast.getFirstChild(), level + 1);
            ast = ast.getNextSibling();
        }
    }

}
