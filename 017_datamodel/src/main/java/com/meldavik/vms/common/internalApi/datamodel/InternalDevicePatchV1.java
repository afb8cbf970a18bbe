/*
 * Carries a partial set of device values in which either field may be omitted. Both values are
 * nullable, stored without checks and read back through Guava Optional, so a missing key becomes
 * Optional.absent(). There is no freeze lifecycle and no required value, unlike InternalDeviceV1,
 * which requires id, ip and type.
 */
package com.meldavik.vms.common.internalApi.datamodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

public class InternalDevicePatchV1 {
    private static final String MELDAVIK_HARDWARE_PROPERTY_NAME = "meldavik_hardware";
    private static final String VERSION_PROPERTY_NAME = "version";


    /**
     * A boxed Boolean rather than boolean, so an absent key is null instead of false and can be
     * told apart from an explicit false.
     */
    @JsonProperty(MELDAVIK_HARDWARE_PROPERTY_NAME)
    private Boolean meldavikHardware;

    @JsonProperty(VERSION_PROPERTY_NAME)
    private String version;

    @JsonCreator
    public InternalDevicePatchV1(
        @JsonProperty(MELDAVIK_HARDWARE_PROPERTY_NAME) Boolean meldavikHardware,
        @JsonProperty(VERSION_PROPERTY_NAME) String version) {


        this.meldavikHardware = meldavikHardware;
        this.version = version;
    }

    public Optional<Boolean> getMeldavikHardware() {
        return Optional.fromNullable(meldavikHardware);
    }

    public void setMeldavikHardware(Boolean meldavikHardware) {
        this.meldavikHardware = meldavikHardware;
    }

    public Optional<String> getVersion() {
        return Optional.fromNullable(version);
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add(MELDAVIK_HARDWARE_PROPERTY_NAME, meldavikHardware)
                .add(VERSION_PROPERTY_NAME, version)
                .toString();
    }
}
