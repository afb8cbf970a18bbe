package com.meldavik.vms.licensing.flexera.processor.api;

import java.util.List;

/**
 * Represents a license provided by Flexera.
 */
public interface FlexeraLicense {

    String getActivationId();

    List<FlexeraFeature> getFeatures();

    /**
     * Always null in licenses built by FlexeraProcessorImpl.
     */
    String getVendor();

    byte[] getLicenseResponse();

}
