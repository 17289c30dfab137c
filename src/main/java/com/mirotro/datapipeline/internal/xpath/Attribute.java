/*
 * Holds one attribute's qualified name and value as read with its element; toString shows only the
 * local part, e.g. @id=7, dropping any namespace.
 */
package com.mirotro.datapipeline.internal.xpath;

import javax.xml.namespace.QName;

/**
 * An attribute of an element node.
 */
public class Attribute {

    private final QName name;
    private final String value;

    public Attribute(QName name, String value) {
        this.name = name;
        this.value = value;
    }

    public QName getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "@" + name.getLocalPart() + "=" + value;
    }

}
