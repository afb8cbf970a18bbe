/*
 * Getters-only view of license metadata: channel high-water mark, tamper flag, install time and
 * tick count.
 */
package com.meldavik.vms.licensing.api;

import java.time.Instant;

public interface LicenseMeta {
    public int getChannelHighWaterMark();
    public boolean isNoTampering();
    public Instant getInstallTime();
    public int getTicks();
}
