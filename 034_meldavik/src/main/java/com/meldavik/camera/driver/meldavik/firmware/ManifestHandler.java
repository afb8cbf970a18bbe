package com.meldavik.camera.driver.meldavik.firmware;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the model name and the model pattern (a regular expression naming the family of models a package fits) from
 * a firmware package manifest.
 */
public class ManifestHandler extends DefaultHandler {
    private static final String MODEL_NAME = "modelName";
    private static final String MODEL_REGEX = "modelRegex";

    private String modelName;
    private String modelRegex;
    private String current;
    private StringBuilder text = new StringBuilder();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equalsIgnoreCase(MODEL_NAME) || qName.equalsIgnoreCase(MODEL_REGEX)) {
            current = qName;
            text.setLength(0);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (current != null) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (current != null && qName.equals(current)) {
            String value = text.toString().trim();
            if (current.equalsIgnoreCase(MODEL_NAME)) {
                modelName = value;
            } else {
                modelRegex = value;
            }
            current = null;
        }
    }

    public String getModelName() {
        return modelName;
    }

    public String getModelRegex() {
        return modelRegex;
    }
}
