package com.mirotro.datapipeline.xml;

import com.mirotro.datapipeline.internal.xpath.LocationPath;
import com.mirotro.datapipeline.internal.xpath.parser.XPathParserUtil;

/**
 * An XPath location path whose matching elements each start a record; the path is parsed here,
 * so a bad path fails when the break is added.
 */
public class XmlRecordBreak {

    private final LocationPath locationPath;

    public XmlRecordBreak(String path) {
        this.locationPath = XPathParserUtil.parseLocationPath(path);
    }

    public LocationPath getLocationPath() {
        return locationPath;
    }

    @Override
    public String toString() {
        return String.valueOf(locationPath);
    }

}
