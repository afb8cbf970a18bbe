/*
 * Supplies JAXB with a registry of factory methods, one per listed type of the smart compression
 * package, each returning a new instance built through its no-argument constructor. The factory
 * holds no state, so its creators can be called in any order and any number of times. Request
 * types, their responses, and the option and setting types are all created in the same way.
 */
package com.meldavik.schemas.onvif.smartcompression._1;

import javax.xml.bind.annotation.XmlRegistry;


/**
 * The annotation lets JAXB find this class and use its create methods when building objects of
 * this package's types.
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * A public no-argument constructor lets JAXB or callers instantiate the registry; it sets
     * nothing.
     */
    public ObjectFactory() {
    }

    public GetSmartCompressionResponse createGetSmartCompressionResponse() {
        return new GetSmartCompressionResponse();
    }

    public OverallCompression createOverallCompression() {
        return new OverallCompression();
    }

    public ImageCompression createImageCompression() {
        return new ImageCompression();
    }

    public DynamicGOP createDynamicGOP() {
        return new DynamicGOP();
    }

    public SetSmartCompressionResponse createSetSmartCompressionResponse() {
        return new SetSmartCompressionResponse();
    }

    public GetCapabilities createGetCapabilities() {
        return new GetCapabilities();
    }

    public GetSmartCompression createGetSmartCompression() {
        return new GetSmartCompression();
    }

    /**
     * Each call returns a distinct new object, so callers never share an instance through this
     * factory.
     */
    public GetSmartCompressionOptionsResponse createGetSmartCompressionOptionsResponse() {
        return new GetSmartCompressionOptionsResponse();
    }

    public OverallCompressionOptions createOverallCompressionOptions() {
        return new OverallCompressionOptions();
    }

    public ImageCompressionOptions createImageCompressionOptions() {
        return new ImageCompressionOptions();
    }

    public DynamicGOPOptions createDynamicGOPOptions() {
        return new DynamicGOPOptions();
    }

    public GetSmartCompressionOptions createGetSmartCompressionOptions() {
        return new GetSmartCompressionOptions();
    }

    public GetCapabilitiesResponse createGetCapabilitiesResponse() {
        return new GetCapabilitiesResponse();
    }

    public SmartCompressionCapabilities createSmartCompressionCapabilities() {
        return new SmartCompressionCapabilities();
    }

    public SetSmartCompression createSetSmartCompression() {
        return new SetSmartCompression();
    }

    /**
     * As with the other creators, no caching or validation happens here.
     */
    public ApplicationReference createApplicationReference() {
        return new ApplicationReference();
    }

}
