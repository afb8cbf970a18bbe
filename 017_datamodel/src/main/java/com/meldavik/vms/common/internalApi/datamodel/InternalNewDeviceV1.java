/*
 * Describes a device to be added: ip and device type are required, while name, hardware flag and
 * version are optional. It does not extend InternalResource, so it has no frozen state and every
 * getter and setter works at any time. The required fields are enforced by Guava null checks in
 * the constructor and in their own setters.
 */
package com.meldavik.vms.common.internalApi.datamodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.meldavik.vms.common.datamodel.serenity.DeviceTypeEnum;

public class InternalNewDeviceV1 {
    private static final String IP_PROPERTY_NAME = "ip";
    private static final String NAME_PROPERTY_NAME = "name";
    private static final String TYPE_PROPERTY_NAME = "type";
    private static final String MELDAVIK_HARDWARE_PROPERTY_NAME = "meldavik_hardware";
    private static final String VERSION_PROPERTY_NAME = "version";

    @JsonProperty(IP_PROPERTY_NAME)
    private String ip;

    @JsonProperty(NAME_PROPERTY_NAME)
    private String name;

    @JsonProperty(TYPE_PROPERTY_NAME)
    private DeviceTypeEnum deviceTypeEnum;

    /**
     * Boxed Boolean, so an absent value stays null and reads back as Optional.absent instead of
     * false.
     */
    @JsonProperty(MELDAVIK_HARDWARE_PROPERTY_NAME)
    private Boolean meldavikHardware;

    @JsonProperty(VERSION_PROPERTY_NAME)
    private String version;

    /**
     * The only constructor, so deserialization fails whenever ip or type is missing or null,
     * through the NullPointerException these checks throw.
     */
    @JsonCreator
    public InternalNewDeviceV1(@JsonProperty(IP_PROPERTY_NAME)String ip,
                               @JsonProperty(NAME_PROPERTY_NAME) String name,
                               @JsonProperty(TYPE_PROPERTY_NAME) DeviceTypeEnum deviceTypeEnum,
                               @JsonProperty(MELDAVIK_HARDWARE_PROPERTY_NAME) Boolean meldavikHardware,
                               @JsonProperty(VERSION_PROPERTY_NAME) String version) {
        this.ip = Preconditions.checkNotNull(ip);
        this.name = name;
        this.deviceTypeEnum = Preconditions.checkNotNull(deviceTypeEnum);
        this.meldavikHardware = meldavikHardware;
        this.version = version;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = Preconditions.checkNotNull(ip);
    }

    public DeviceTypeEnum getDeviceTypeEnum() {
        return deviceTypeEnum;
    }

    public void setDeviceTypeEnum(DeviceTypeEnum deviceTypeEnum) {
        this.deviceTypeEnum = Preconditions.checkNotNull(deviceTypeEnum);
    }

    /**
     * The Optional getters wrap null as absent, and the setters for these fields accept null to
     * clear them.
     */
    public Optional<String> getName() {
        return Optional.fromNullable(name);
    }

    public void setName(String name) {
        this.name = name;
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
}
