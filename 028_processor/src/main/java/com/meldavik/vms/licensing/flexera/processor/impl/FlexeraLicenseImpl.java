package com.meldavik.vms.licensing.flexera.processor.impl;

import com.google.common.base.MoreObjects;
import com.meldavik.vms.licensing.flexera.processor.api.FlexeraFeature;
import com.meldavik.vms.licensing.flexera.processor.api.FlexeraLicense;

import java.util.List;

/**
 * The features of one activation id in a Flexera capability response, with the whole raw response
 * they came in.
 */
class FlexeraLicenseImpl implements FlexeraLicense {

    private final String activationId;
    private final String vendor;
    private final List<FlexeraFeature> features;
    private final byte[] licenseResponse;

    FlexeraLicenseImpl(String activationId, String vendor, List<FlexeraFeature> features, byte[] licenseResponse) {
        this.activationId = activationId;
        this.vendor = vendor;
        this.features = features;
        this.licenseResponse = licenseResponse;
    }

    @Override
    public String getActivationId() {
        return activationId;
    }

    @Override
    public List<FlexeraFeature> getFeatures() {
        return features;
    }

    @Override
    public String getVendor() {
        return vendor;
    }

    @Override
    public byte[] getLicenseResponse() {
        return licenseResponse;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("activationId", activationId)
                .add("features", features)
                .toString();
    }
}
