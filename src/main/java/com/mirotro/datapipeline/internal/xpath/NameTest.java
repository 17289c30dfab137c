package com.mirotro.datapipeline.internal.xpath;

/**
 * A name test: a local name, or "*" for any name. Names are compared by local part.
 */
public class NameTest extends NodeTest {

    private final String name;

    public NameTest(String name) {
        this.name = name;
    }

    @Override
    public boolean matches(XmlNode node) {
        return "*".equals(name) || name.equals(node.getName().getLocalPart());
    }

}
