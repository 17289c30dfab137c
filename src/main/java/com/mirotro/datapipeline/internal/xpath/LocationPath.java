package com.mirotro.datapipeline.internal.xpath;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed XPath 1.0 location path, used as a pattern: matchesElement tells whether the path
 * selects an element, looking only at the element and its ancestors. A relative path matches at
 * any depth, as an XSLT pattern does.
 */
public class LocationPath {

    private LocationPathType type = LocationPathType.RELATIVE;
    private final List<Step> steps = new ArrayList<Step>();
    private String sourceString;

    public LocationPathType getType() {
        return type;
    }

    public LocationPath setType(LocationPathType type) {
        this.type = type;
        return this;
    }

    public List<Step> getSteps() {
        return steps;
    }

    public LocationPath addStep(Step step) {
        steps.add(step);
        return this;
    }

    public LocationPath setSourceString(String sourceString) {
        this.sourceString = sourceString;
        return this;
    }

    public boolean matchesElement(XmlNode node) {
        return node.getName() != null && matches(steps.size() - 1, node);
    }

    /**
     * Whether steps 0 to index select node; null or a nameless node stands for the document root.
     */
    private boolean matches(int index, XmlNode node) {
        boolean root = node == null || node.getName() == null;
        if (index < 0) {
            return type != LocationPathType.ABSOLUTE || root;
        }
        Step step = steps.get(index);
        switch (step.getAxis()) {
            case CHILD:
                return !root && step.getNodeTest().matches(node) && matches(index - 1, node.getParent());
            case SELF:
                return (root || step.getNodeTest().matches(node)) && matches(index - 1, node);
            case DESCENDANT_OR_SELF:
                // the node test here is always node()
                for (XmlNode ancestor = node; ancestor != null && ancestor.getName() != null; ancestor = ancestor.getParent()) {
                    if (matches(index - 1, ancestor)) {
                        return true;
                    }
                }
                return matches(index - 1, null);
            default:
                // attribute steps never select an element
                return false;
        }
    }

    @Override
    public String toString() {
        return sourceString;
    }

}
