package com.meldavik.camera.driver.meldavik.firmware;

import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Parsers for the XML files of a firmware package.
 */
public enum XMLFileParser {
    MANIFESTFILEPARSER;

    public ManifestHandler parseManifest(File manifest) throws ParserConfigurationException, SAXException, IOException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        SAXParser parser = factory.newSAXParser();
        ManifestHandler handler = new ManifestHandler();
        parser.parse(manifest, handler);
        return handler;
    }
}
