/*
 * Declares a licensed feature's id, name, optional count, install time, optional expiry, version
 * and tamper flag. It also carries consumption data: a total used count and a map from device id
 * to count. Both setters return a Feature, so calls can be chained.
 */
package com.meldavik.vms.licensing.api;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;

public interface Feature {
    public String getId();

    public Optional<Integer> getCount();
    
    public Instant getInstallationTime();

    public Optional<Instant> getExpirationTime();

    public FeatureName getFeatureName();

    public int getUsedCount();

    public Feature setUsedCount(final int count);

    public Map<String, Integer> getDeviceToCount();

    public Feature setDeviceToCount(final Map<String, Integer> consumption);
    
    public boolean isNoTampering();
    
    public Optional<String> getVersion();
}
