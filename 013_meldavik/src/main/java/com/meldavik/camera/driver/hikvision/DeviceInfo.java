package com.meldavik.camera.driver.hikvision;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * The answer of GET /ISAPI/System/deviceInfo; the version attribute is the ISAPI version.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceInfo {
    @JacksonXmlProperty(isAttribute = true, localName = "version")
    private String apiVersion;
    @JacksonXmlProperty(localName = "deviceName")
    private String deviceName;
    @JacksonXmlProperty(localName = "model")
    private String model;
    @JacksonXmlProperty(localName = "serialNumber")
    private String serialNumber;
    @JacksonXmlProperty(localName = "macAddress")
    private String macAddress;
    @JacksonXmlProperty(localName = "firmwareVersion")
    private String firmwareVersion;
    @JacksonXmlProperty(localName = "deviceType")
    private DeviceType deviceType;

    public String getApiVersion() {
        return apiVersion;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getModel() {
        return model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }
}
