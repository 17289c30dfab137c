/*
 * Converts the tree for one location path into a LocationPath: the root token sets the path type,
 * and each child of the root, in sibling order, becomes one step. A root that is neither SLASH nor
 * DOUBLE_SLASH leaves the type as the LocationPath constructor set it.
 */
package com.mirotro.datapipeline.internal.xpath.parser;

import antlr.collections.AST;

import com.mirotro.datapipeline.internal.xpath.Axis;
import com.mirotro.datapipeline.internal.xpath.LocationPath;
import com.mirotro.datapipeline.internal.xpath.LocationPathType;
import com.mirotro.datapipeline.internal.xpath.NameTest;
import com.mirotro.datapipeline.internal.xpath.NodeType;
import com.mirotro.datapipeline.internal.xpath.NodeTypeTest;
import com.mirotro.datapipeline.internal.xpath.Step;

/**
 * Turns the tree XPathParser builds into a LocationPath.
 */
public class XPathTreeParser {

    public LocationPath locationPathPart(AST ast) {
        LocationPath locationPath = new LocationPath();
        if (ast.getType() == XPathLexer.SLASH) {
            locationPath.setType(LocationPathType.ABSOLUTE);
        } else if (ast.getType() == XPathLexer.DOUBLE_SLASH) {
            locationPath.setType(LocationPathType.ABSOLUTE_DESCENDANTS);
        }
        for (AST step = ast.getFirstChild(); step != null; step = step.getNextSibling()) {
            if (step.getType() == XPathLexer.DOUBLE_SLASH) {
                // A DOUBLE_SLASH child stands for // between names and becomes its own step,
                // matching any node on the descendant-or-self axis.
                locationPath.addStep(new Step().setAxis(Axis.DESCENDANT_OR_SELF).setNodeTest(new NodeTypeTest(NodeType.NODE)));
            } else {
                // The token text is the tested name for both axes; only an AT token switches the
                // step from the child axis to the attribute axis.
                locationPath.addStep(new Step().setAxis(step.getType() == XPathLexer.AT ? Axis.ATTRIBUTE : Axis.CHILD)
                        .setNodeTest(new NameTest(step.getText())));
            }
        }
        return locationPath;
    }

}
