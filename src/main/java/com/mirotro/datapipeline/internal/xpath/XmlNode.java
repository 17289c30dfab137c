package com.mirotro.datapipeline.internal.xpath;

import com.mirotro.datapipeline.internal.lang.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * One node of the element chain being read: its name, attributes, text and parent. A node made at
 * any event other than a start element (the document) has no name.
 */
public class XmlNode {

    private final XmlNode parent;
    private final QName name;
    private final List<Attribute> attributes = new ArrayList<Attribute>();
    private StringBuilder text;

    public XmlNode(XmlNode parent, XMLStreamReader reader, boolean ignoreNamespaces) {
        this(parent, reader.getEventType() == XMLStreamConstants.START_ELEMENT
                ? (ignoreNamespaces ? new QName(reader.getLocalName()) : reader.getName()) : null);
        for (int i = 0; name != null && i < reader.getAttributeCount(); i++) {
            QName attributeName = reader.getAttributeName(i);
            attributes.add(new Attribute(ignoreNamespaces ? new QName(attributeName.getLocalPart()) : attributeName,
                    reader.getAttributeValue(i)));
        }
    }

    protected XmlNode(XmlNode parent, QName name) {
        this.parent = parent;
        this.name = name;
    }

    public XmlNode getParent() {
        return parent;
    }

    public QName getName() {
        return name;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    /**
     * All the text added so far, joined; null if none.
     */
    public String getText() {
        return text == null ? null : text.toString();
    }

    public XmlNode addText(String text, boolean addTextToParent) {
        if (this.text == null) {
            this.text = new StringBuilder();
        }
        this.text.append(text);
        if (addTextToParent && parent != null) {
            parent.addText(text, false);
        }
        return this;
    }

    /**
     * The node's text, or null when it has none or only whitespace.
     */
    public Object getValue() {
        return Util.isEmpty(getText()) ? null : getText();
    }

    /**
     * The named nodes from the outermost one down to this one.
     */
    public XmlNode[] getPathNodes() {
        LinkedList<XmlNode> nodes = new LinkedList<XmlNode>();
        for (XmlNode node = this; node != null; node = node.getParent()) {
            if (node.getName() != null) {
                nodes.addFirst(node);
            }
        }
        return nodes.toArray(new XmlNode[nodes.size()]);
    }

    /**
     * The absolute path of local names, without positions, e.g. /orders/order/id.
     */
    public String getPath() {
        StringBuilder path = new StringBuilder();
        for (XmlNode node : getPathNodes()) {
            path.append('/').append(node.getName().getLocalPart());
        }
        return path.length() == 0 ? "/" : path.toString();
    }

    @Override
    public String toString() {
        return getPath() + (attributes.isEmpty() ? "" : " " + attributes)
                + (text == null ? "" : " text=" + getText());
    }

}
