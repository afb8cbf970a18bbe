/*
 * Describes a device for licensing: its optional device type, video source count, commissioned and
 * tamper flags, id, and a hardware-origin flag.
 */
package com.meldavik.vms.licensing.api;

import java.util.Optional;

public interface LicensingDevice {
    public Optional<LicensingDeviceType> getLicensingDeviceType();
    
    public int getVideoDataSourceCount();
    
    public boolean isCommissioned();
    
    boolean isNoTampering();
    
    String getId();
    
    boolean isMeldavikHardware();
}
