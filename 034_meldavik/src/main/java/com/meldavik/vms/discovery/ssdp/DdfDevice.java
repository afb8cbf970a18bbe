/*
 * Maps a UPnP device element of a device description document onto fields through JAXB field
 * annotations, all bound to the UPnP device-1-0 namespace. It also offers a builder for assembling
 * the same structure in code. Devices nested under deviceList are again DdfDevice instances, so
 * the type forms a tree. Optional elements are read through Optional-returning getters, while UDN,
 * friendlyName and deviceType are returned as stored and are null when absent.
 */
package com.meldavik.vms.discovery.ssdp;

import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * UPnP {@code device} type as defined in the UPnP Device Architecture specification (UDA).
 *
 * <p>
 * XML documents conforming to the UDA specification must be jaxb-annotated to be processed by this class.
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
     * The wrapper annotation maps the devices nested inside a deviceList element. The field has no
     * initializer, so when the document has no deviceList and the builder did not set one, callers
     * get null rather than an empty list.
     */
    @XmlElementWrapper(name = "deviceList", namespace = "urn:schemas-upnp-org:device-1-0")
    @XmlElement(name = "device", namespace = "urn:schemas-upnp-org:device-1-0")
    private List<DdfDevice> deviceList;

    @XmlElementWrapper(name = "serviceList", namespace = "urn:schemas-upnp-org:device-1-0")
    @XmlElement(name = "service", namespace = "urn:schemas-upnp-org:device-1-0")
    private List<DdfService> serviceList;

    /**
     * Package-private no-argument constructor: JAXB can instantiate through it, while code outside
     * the package goes through builder().
     */
    DdfDevice() {}

    public String getUdn() {
        return udn;
    }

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
     * Returns the field itself, so changes to the returned list are seen by this device.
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
         * One instance is filled in place and build() hands out that same object. Setters called
         * after build() therefore still change the device already returned, and repeated build()
         * calls return one shared instance.
         */
        private DdfDevice ddfDevice = new DdfDevice();

        /**
         * There are no builder methods for modelNumber or manufacturer, so a built device reports
         * both as empty Optionals.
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
