package com.meldavik.schemas.onvif.deviceio._1;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The state of a storage output: ready to record, recording, being formatted, without a medium,
 * or failed.
 */
@XmlType(name = "StorageStatus")
@XmlEnum
public enum StorageStatus {

    @XmlEnumValue("Ready")
    READY("Ready"),
    @XmlEnumValue("Recording")
    RECORDING("Recording"),
    @XmlEnumValue("Formatting")
    FORMATTING("Formatting"),
    @XmlEnumValue("NoMedia")
    NO_MEDIA("NoMedia"),
    @XmlEnumValue("Error")
    ERROR("Error");

    private final String value;

    StorageStatus(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
