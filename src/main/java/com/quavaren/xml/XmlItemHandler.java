package com.quavaren.xml;

import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects a list of items, each a set of values named by ValueIdentifiers.
 * XmlRequest parses with it and hands it to createFromXmlHandler.
 */
public abstract class XmlItemHandler extends DefaultHandler {

    /**
     * @return the encoding to parse with, or null to use the response's charset
     */
    public abstract String getCustomEncoding();

    /**
     * @return the value of the given identifier in item {@code index}, or null
     */
    public abstract String getValueForIndex(int index, ValueIdentifier value);

    /**
     * @return the number of items collected
     */
    public abstract int size();
}
