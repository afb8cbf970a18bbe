/*
 * Describes one device as a JSON object, with id, IP and type required and the other five values
 * optional. Jackson builds it through the annotated constructor. The constructor and the three
 * required setters throw NullPointerException on null, so no instance holds a null required value,
 * while the optional getters return Guava Optional. There is no freeze lifecycle, so any value may
 * be changed at any time.
 */
package com.meldavik.vms.common.internalApi.datamodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import static com.google.common.base.Preconditions.checkNotNull;
import com.meldavik.vms.common.datamodel.serenity.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.Ip;

public class InternalDeviceV1 {
    private static final String ID_PROPERTY_NAME = "id";
    private static final String IP_PROPERTY_NAME = "ip";
    private static final String NAME_PROPERTY_NAME = "name";
    private static final String TYPE_PROPERTY_NAME = "type";
    private static final String COMMISSIONED_PROPERTY_NAME = "commissioned";
    private static final String LICENSE_REQUIRED_PROPERTY_NAME = "license_required";
    private static final String MELDAVIK_HARDWARE_PROPERTY_NAME = "meldavik_hardware";
    private static final String VERSION_PROPERTY_NAME = "version";


    @JsonProperty(ID_PROPERTY_NAME)
    private String id;

    @JsonProperty(IP_PROPERTY_NAME)
    private Ip ipAddress;

    @JsonProperty(TYPE_PROPERTY_NAME)
    private DeviceTypeEnum deviceTypeEnum;

    /**
     * The three flags are boxed Boolean, so absent keys stay null and read back as
     * Optional.absent() instead of defaulting to false.
     */
    @JsonProperty(COMMISSIONED_PROPERTY_NAME)
    private Boolean commissioned;

    @JsonProperty(LICENSE_REQUIRED_PROPERTY_NAME)
    private Boolean licenseRequired;

    @JsonProperty(MELDAVIK_HARDWARE_PROPERTY_NAME)
    private Boolean meldavikHardware;

    @JsonProperty(NAME_PROPERTY_NAME)
    private String name;

    @JsonProperty(VERSION_PROPERTY_NAME)
    private String version;


    /**
     * Parameter order (id, ip, name, type, then the flags and version) differs from field order.
     * Jackson matches by JSON key, but direct Java callers must follow this order, e.g. name comes
     * before type.
     */
    @JsonCreator
    public InternalDeviceV1(
        @JsonProperty(ID_PROPERTY_NAME)String id,
        @JsonProperty(IP_PROPERTY_NAME) Ip ipAddress,
        @JsonProperty(NAME_PROPERTY_NAME) String name,
        @JsonProperty(TYPE_PROPERTY_NAME) DeviceTypeEnum deviceTypeEnum,
        @JsonProperty(COMMISSIONED_PROPERTY_NAME) Boolean commissioned,
        @JsonProperty(LICENSE_REQUIRED_PROPERTY_NAME) Boolean licenseRequired,
        @JsonProperty(MELDAVIK_HARDWARE_PROPERTY_NAME) Boolean meldavikHardware,
        @JsonProperty(VERSION_PROPERTY_NAME) String version) {


        // Required values are checked in argument order, so when both id and ip are null the
        // NullPointerException comes from id.
        this.id = checkNotNull(id);
        this.ipAddress = checkNotNull(ipAddress);
        // name, the flags and version are kept even when null.
        this.name = name;
        this.deviceTypeEnum = checkNotNull(deviceTypeEnum);
        this.commissioned = commissioned;
        this.licenseRequired = licenseRequired;
        this.meldavikHardware = meldavikHardware;
        this.version = version;
    }

    /**
     * Setters for required fields reuse the constructor's null check, so setId(null) throws before
     * assigning and the old id is kept.
     */
    public void setId(String id) {
        this.id = checkNotNull(id);
    }

    public String getId() {
        return this.id;
    }

    public void setIpAddress(Ip ipAddress) {
        this.ipAddress = checkNotNull(ipAddress);
    }

    public Ip getIpAddress() {
        return this.ipAddress;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Optional<String> getName() {
        return Optional.fromNullable(this.name);
    }

    public void setDeviceTypeEnum(DeviceTypeEnum deviceTypeEnum) {
        this.deviceTypeEnum = checkNotNull(deviceTypeEnum);
    }

    public DeviceTypeEnum getDeviceTypeEnum() {
        return this.deviceTypeEnum;
    }

    /**
     * Each Optional getter wraps the current field on every call, so a later setter call shows up
     * the next time the value is read.
     */
    public Optional<Boolean> getCommissioned() {
        return Optional.fromNullable(commissioned);
    }

    public void setCommissioned(Boolean commissioned) {
        this.commissioned = commissioned;
    }

    public void setLicenseRequired(Boolean licenseRequired) {
        this.licenseRequired = licenseRequired;
    }

    public Optional<Boolean> getLicenseRequired() {
        return Optional.fromNullable(licenseRequired);
    }

    /**
     * Passing null clears the flag, and getMeldavikHardware then returns Optional.absent().
     */
    public void setMeldavikHardware(Boolean meldavikHardware) {
        this.meldavikHardware = meldavikHardware;
    }

    public Optional<Boolean> getMeldavikHardware() {
        return Optional.fromNullable(meldavikHardware);
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Optional<String> getVersion() {
        return Optional.fromNullable(version);
    }

    @Override
    public String toString() {
        // Lists every field, null ones included, with name printed after the flags rather than in
        // constructor order.
        return MoreObjects.toStringHelper(this)
                .add(ID_PROPERTY_NAME, id)
                .add(IP_PROPERTY_NAME, ipAddress)
                .add(TYPE_PROPERTY_NAME, deviceTypeEnum)
                .add(COMMISSIONED_PROPERTY_NAME, commissioned)
                .add(LICENSE_REQUIRED_PROPERTY_NAME, licenseRequired)
                .add(MELDAVIK_HARDWARE_PROPERTY_NAME, meldavikHardware)
                .add(NAME_PROPERTY_NAME, name)
                .add(VERSION_PROPERTY_NAME, version)
                .toString();
    }
}
