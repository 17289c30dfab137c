package com.mirotro.datapipeline.internal.json;

import com.mirotro.datapipeline.internal.xpath.XmlNode;

import javax.xml.namespace.QName;

import org.codehaus.jackson.JsonLocation;
import org.codehaus.jackson.JsonToken;

/**
 * A JSON token seen as an XML node, so that XPath record breaks can match it: an object is named
 * "object", an array "array", a field by its key, and a scalar array element has no name.
 */
public class JsonXmlNode extends XmlNode {

    private final JsonToken token;
    private final JsonLocation location;
    private Object value;

    public JsonXmlNode(JsonXmlNode parent, JsonToken token, String name, JsonLocation location) {
        super(parent, name == null ? null : new QName(name));
        this.token = token;
        this.location = location;
    }

    @Override
    public JsonXmlNode getParent() {
        return (JsonXmlNode) super.getParent();
    }

    public JsonToken getToken() {
        return token;
    }

    @Override
    public Object getValue() {
        return value;
    }

    public JsonXmlNode setValue(Object value) {
        this.value = value;
        return this;
    }

    @Override
    public String toString() {
        return getPath() + " " + token + (value == null ? "" : " value=" + value) + " at " + location;
    }

}
