package com.meldavik.vms.licensing.api;

import java.util.Optional;
import java.util.Set;

/**
 * Basic object for representing a license that has been installed,
 * or is pending to be installed.
 * 
 * Instances are generally used for storing and returning license data to callers.
 *
 */
public interface License {
    /**
     * A license may be pending, holding only a request and no license binary yet.
     */
    public String getId();
    public boolean isNoTampering();
    public boolean isPending();
    public String getActivationId();
    public int getRequestedCount();
    /**
     * Binary data is optional because a pending license may lack the license part.
     */
    public Optional<byte[]> getRequestBinary();
    public Optional<byte[]> getLicenseBinary();
    public Set<Feature> getFeatures();
}
