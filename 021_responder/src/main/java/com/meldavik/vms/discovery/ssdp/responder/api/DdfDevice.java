/*
 * Represents one UPnP device description element, which JAXB maps to and from XML in the
 * device-1-0 namespace, including nested devices and services. An instance comes either from JAXB
 * unmarshalling or from the nested Builder. The Builder writes straight into a single instance and
 * hands that same object back. Optional elements are exposed through Optional getters, while the
 * others come back as plain strings that are null when unset.
 */
package com.meldavik.vms.discovery.ssdp.responder.api;

import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * Device description of an UPnP device.
 */
public class DdfDevice {

    @XmlElement(name = "UDN", namespace = "urn:schemas-upnp-org:device-1-0")
    private String udn;

    @XmlElement(name = "modelName", namespace = "urn:schemas-upnp-org:device-1-0", required = false)
    private String modelName;

    @XmlElement(name = "modelNumber", namespace = "urn:schemas-upnp-org:device-1-0", required = false)
    private String modelNumber;

    @XmlElement(name = "friendlyName", namespace = "urn:schemas-upnp-org:device-1-0")
    private String friendlyName;

    @XmlElement(name = "manufacturer", namespace = "urn:schemas-upnp-org:device-1-0", required = false)
    private String manufacturer;

    @XmlElement(name = "serialNumber", namespace = "urn:schemas-upnp-org:device-1-0", required = false)
    private String serialNumber;

    @XmlElement(name = "deviceType", namespace = "urn:schemas-upnp-org:device-1-0")
    private String deviceType;

    @XmlElement(name = "MAC", namespace = "urn:schemas-upnp-org:device-1-0", required = false)
    private String macAddress;

    /**
     * The list is written as a deviceList wrapper element holding one device element per entry;
     * each entry is again a DdfDevice, so devices can nest to any depth.
     */
    @XmlElementWrapper(name = "deviceList", namespace = "urn:schemas-upnp-org:device-1-0")
    @XmlElement(name = "device", namespace = "urn:schemas-upnp-org:device-1-0")
    private List<DdfDevice> deviceList;

    /**
     * Same wrapper pattern as deviceList: a serviceList wrapper whose service children map to
     * DdfService.
     */
    @XmlElementWrapper(name = "serviceList", namespace = "urn:schemas-upnp-org:device-1-0")
    @XmlElement(name = "service", namespace = "urn:schemas-upnp-org:device-1-0")
    private List<DdfService> serviceList;

    /**
     * The no-arg constructor lets JAXB create the object before filling its fields; it is
     * package-private, so code in other packages goes through builder().
     */
    DdfDevice() {
    }

    public String getUdn() {
        return udn;
    }

    /**
     * Gives an empty Optional when the modelName element was absent in the parsed XML or was never
     * set through the builder.
     */
    public Optional<String> getModelName() {
        return Optional.ofNullable(modelName);
    }

    public Optional<String> getModelNumber() {
        return Optional.ofNullable(modelNumber);
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public Optional<String> getManufacturer() {
        return Optional.ofNullable(manufacturer);
    }

    public Optional<String> getSerialNumber() {
        return Optional.ofNullable(serialNumber);
    }

    public String getDeviceType() {
        return deviceType;
    }

    public Optional<String> getMacAddress() {
        return Optional.ofNullable(macAddress);
    }

    /**
     * Returns the stored list itself rather than a copy, so changes made by the caller show up in
     * this device; it is null when no list was set or read.
     */
    public List<DdfDevice> getDeviceList() {
        return deviceList;
    }

    public List<DdfService> getServiceList() {
        return serviceList;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Every setter writes into this one instance, created up front by the constructor.
         */
        private DdfDevice ddfDevice;

        public Builder() {
            this.ddfDevice = new DdfDevice();
        }

        /**
         * Returns the same instance on every call, so setters called after build() still change
         * the device already returned, and two build() calls give one object.
         */
        public DdfDevice build() {
            return ddfDevice;
        }

        public Builder udn(String udn) {
            ddfDevice.udn = udn;
            return this;
        }

        public Builder modelName(String modelName) {
            ddfDevice.modelName = modelName;
            return this;
        }

        public Builder friendlyName(String friendlyName) {
            ddfDevice.friendlyName = friendlyName;
            return this;
        }

        public Builder serialNumber(String serialNumber) {
            ddfDevice.serialNumber = serialNumber;
            return this;
        }

        public Builder deviceType(String deviceType) {
            ddfDevice.deviceType = deviceType;
            return this;
        }

        public Builder macAddress(String macAddress) {
            ddfDevice.macAddress = macAddress;
            return this;
        }

        /**
         * Keeps the caller's list reference, so later changes to that list also change the device.
         */
        public Builder deviceList(List<DdfDevice> deviceList) {
            ddfDevice.deviceList = deviceList;
            return this;
        }

        public Builder serviceList(List<DdfService> serviceList) {
            ddfDevice.serviceList = serviceList;
            return this;
        }
    }
}
