/*
 * Infers a schema tree from an XML file by streaming its nodes. Each XmlNode is mapped by its path
 * to a TreeNode under the root, created when missing, which collects the node's instance count,
 * values and attribute children. Once the whole file has been read, two passes run in order:
 * initFieldNames gives each node a unique flattened name and marks value-bearing nodes as fields,
 * then updateRecordBreaks marks the nodes that bound records. Both passes depend on complete
 * instance counts, and TreeNode caches its child counts on first use, so neither pass may run
 * before reading ends.
 */
package com.mirotro.datapipeline.internal.dataset;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.internal.lang.Util;
import com.mirotro.datapipeline.internal.xpath.XmlNode;
import com.mirotro.datapipeline.internal.xpath.XmlNodeReader;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public class Tree {
    private final TreeNode root = new TreeNode();

    public static Tree fromXml(File file) {
        try (FileInputStream input = new FileInputStream(file)) {
            Tree tree = new Tree();

            XMLInputFactory factory = XMLInputFactory.newInstance();
            // External entities are turned off in the StAX factory, so entity references are not
            // resolved from outside the document.
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLStreamReader xmlStreamReader = factory.createXMLStreamReader(input);
            XmlNodeReader nodeReader = new XmlNodeReader(xmlStreamReader);

            for (XmlNode xmlNode; (xmlNode = nodeReader.read()) != null;) {

                TreeNode node = tree.findNode(xmlNode, true);
                if (node != null) {
                    node.addXmlNode(xmlNode);
                }

            }

            tree.initFieldNames();
            tree.updateRecordBreaks();

            return tree;
        } catch (Throwable t) {
            // Any failure, whether I/O, parse or tree building, is rethrown as a DataException
            // that carries the file. The stream is still closed by try-with-resources.
            throw DataException.wrap(t).set("file", file);
        }
    }

    public static Tree fromJson(File file) {
        throw new AbstractMethodError("JSON handling not yet implemented");
    }

    private Tree() {
    }

    public TreeNode getRootNode() {
        return root;
    }

    private TreeNode findNode(XmlNode xmlNode, boolean addIfNotExist) {
        // The walk descends one level per path element starting from the root. It gives up with
        // null when a path element has no QName, because getChildNode(XmlNode, …) returns null in
        // that case.
        XmlNode[] pathNodes = xmlNode.getPathNodes();

        TreeNode node = root;
        for (int i = 0; i < pathNodes.length; i++) {
            node = node.getChildNode(pathNodes[i], true);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    private TreeNode addNode(XmlNode xmlNode) {
        XmlNode[] pathNodes = xmlNode.getPathNodes();

        TreeNode node = root;
        for (int i = 0; i < pathNodes.length; i++) {
            node = node.getChildNode(pathNodes[i], true);
            if (node == null) {
                return null;
            }
        }

        if (node != null) {
            node.addXmlNode(xmlNode);
        }

        return node;
    }

    private boolean markRecordBreaks(TreeNode node) {
        // Attributes are never record breaks.
        if (node.isAttribute()) {
            return false;
        }

        // A node with values is marked when it has no child values or occurs at least as often as
        // its most frequent child. A leaf's maximum child count is -1, so the comparison always
        // holds for leaves.
        if (node.getValueCount() > 0 && (node.getChildrenValueCount() == 0 || node.getInstanceCount() >= node.getMaximumChildInstanceCount())) {
            node.setRecordBreak(true);
            return true;
        }

        // For example, item occurring 3 times whose children each occur 3 times is marked, while
        // its parent items, occurring once, is not (1 < 3). The walk then goes down into item.
        if (node.getChildrenValueCount() > 0 && node.getInstanceCount() >= node.getMaximumChildInstanceCount()) {
            node.setRecordBreak(true);
            return true;
        }

        boolean hasAtLeastOneRecordBreakCandidateChild = false;
        List<TreeNode> children = node.getChildren();
        for (int i = 0; i < children.size(); i++) {
            // The non-short-circuit |= makes every child get visited even after one returns true.
            // A marked node returns before this point, so its own descendants are never examined.
            hasAtLeastOneRecordBreakCandidateChild |= markRecordBreaks(children.get(i));
        }
        return hasAtLeastOneRecordBreakCandidateChild;
    }

    private void updateRecordBreaks() {
        markRecordBreaks(root);
    }

    private void initFieldNames() {
        Set<String> names = new HashSet<String>();
        assignFieldNames(root, names);
    }

    /**
     * Names are tried in this order: a sanitized name if still free, then parent_name, then
     * parent_name with a suffix counting up from 2. The tree is walked in pre-order, so nodes
     * reached earlier get shorter names. For example, the first "id" keeps "id", an "id" under
     * "customer" becomes "customer_id", and a later one becomes "customer_id2". An empty name is
     * kept as is and is not reserved.
     */
    private void assignFieldNames(TreeNode node, Set<String> names) {
        String name = null;
        if (Util.isEmpty(node.getName())) {
            name = node.getName();
        } else if (!names.contains(sanitizeName(node.getName()))) {
            name = sanitizeName(node.getName());
            names.add(name);
        } else if (node.getParent() != null
                && !names.contains(sanitizeName(node.getParent().getName()) + "_" + sanitizeName(node.getName()))) {
            name = sanitizeName(node.getParent().getName()) + "_" + sanitizeName(node.getName());
            names.add(name);
        } else { // get number suffix
            String basename = node.getParent() != null
                    ? sanitizeName(node.getParent().getName()) + "_" + sanitizeName(node.getName())
                    : sanitizeName(node.getName());
            name = basename;
            int num = 2;
            while (names.contains(name)) {
                name = basename + num++;
            }
            names.add(name);
        }
        node.setFieldName(name);

        if (node.getValueCount() > 0) {
            node.setField(true);
            // This is true when the node occurs less often than its most frequent child or than
            // its parent's most frequent child. For example, an order occurring once with 3 item
            // children is flagged.
            node.setCascadeFieldValue(
                    node.getMaximumChildInstanceCount() > node.getInstanceCount()
                    || node.getParent() != null && node.getParent().getMaximumChildInstanceCount() > node.getInstanceCount());
        }

        List<TreeNode> children = node.getChildren();
        for (int i = 0; i < children.size(); i++) {
            assignFieldNames(children.get(i), names);
        }
    }

    /**
     * Uses the same naming order as assignFieldNames, including reserving the chosen name in
     * names, but returns the name instead of setting it on the node.
     */
    private String uniqueFieldName(TreeNode node, Set<String> names) {
        String name;
        if (Util.isEmpty(node.getName())) {
            name = node.getName();
        } else if (!names.contains(sanitizeName(node.getName()))) {
            name = sanitizeName(node.getName());
            names.add(name);
        } else if (node.getParent() != null
                && !names.contains(sanitizeName(node.getParent().getName()) + "_" + sanitizeName(node.getName()))) {
            name = sanitizeName(node.getParent().getName()) + "_" + sanitizeName(node.getName());
            names.add(name);
        } else {
            // get next numeric suffix
            String basename = node.getParent() != null
                    ? sanitizeName(node.getParent().getName()) + "_" + sanitizeName(node.getName())
                    : sanitizeName(node.getName());
            name = basename;
            int num = 2;
            while (names.contains(name)) {
                name = basename + num++;
            }
            names.add(name);
        }
        return name;
    }

    private static String sanitizeName(String s) {
        s = s.trim();
        s = s.replace('-', '_');
        s = s.replace(' ', '_');
        if (s.startsWith("@")) {
            s = s.substring(1);
        }
        return s;
    }

    /**
     * Nodes are listed in pre-order, with the root first.
     */
    public List<TreeNode> getAllNodes() {
        List<TreeNode> nodes = new ArrayList<TreeNode>(64);
        collectNodes(root, nodes);
        return nodes;
    }

    private void collectNodes(TreeNode node, List<TreeNode> nodes) {
        nodes.add(node);
        List<TreeNode> children = node.getChildren();
        for (int i = 0; i < children.size(); i++) {
            collectNodes(children.get(i), nodes);
        }
    }

}
