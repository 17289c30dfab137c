package com.mirotro.datapipeline.internal.xpath;

import com.mirotro.datapipeline.core.DataException;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Returns each element of a document once, at its end tag, when its text is complete.
 */
public class XmlNodeReader {

    private final XMLStreamReader reader;
    private XmlNode currentNode;

    public XmlNodeReader(XMLStreamReader reader) {
        this.reader = reader;
    }

    /**
     * The next element in the order the elements end; null at the end of the document.
     */
    public XmlNode read() {
        try {
            while (reader.hasNext()) {
                switch (reader.next()) {
                    case XMLStreamConstants.START_ELEMENT:
                        currentNode = new XmlNode(currentNode, reader, true);
                        break;
                    case XMLStreamConstants.CHARACTERS:
                    case XMLStreamConstants.CDATA:
                        if (currentNode != null) {
                            currentNode.addText(reader.getText(), false);
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        XmlNode node = currentNode;
                        currentNode = currentNode.getParent();
                        return node;
                    default:
                        // ignore
                }
            }
            return null;
        } catch (Throwable e) {
            throw DataException.wrap(e);
        }
    }

}
