/*
 * Reads the text of a modelName element from SAX events, matching the tag name case-insensitively.
 * startElement raises a flag, and characters stores the next text chunk and lowers the flag.
 * getModelName returns the stored text after parsing, or null if no such element appeared.
 */
package com.meldavik.camera.driver.meldavik.firmware;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parse model name from the manifest.
 */
public class ManifestModelNameHandler extends DefaultHandler {

    private String modelName;
    /**
     * Set by a matching start tag and cleared after the first text callback that follows.
     */
    private boolean isModelName = false;

    @Override
    public void startElement(
            String uri,
            String localName,
            String qName,
            Attributes attributes) throws SAXException {
        if( qName.equalsIgnoreCase("modelName") ) {
            isModelName = true;
        }
    }

    @Override
    public void characters(char ch[],
                         int start,
                         int length) throws SAXException {
        if( isModelName ) {
            // Only the first text chunk after the tag is kept, and a later modelName element
            // overwrites it.
            modelName = new String(ch, start, length);
            isModelName = false;
        }
    }

    public String getModelName() {
        return modelName;
    }
}
