package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Protocols used to discover devices on the network.
 */
public enum DiscoveryProtocolEnum {
    WSDISCOVERY("wsdiscovery"),
    SSDP("ssdp");

    private final String value;

    DiscoveryProtocolEnum(String value) {
        this.value = value;
    }

    /**
     * The wire form, used in JSON as well.
     */
    @JsonValue
    @Override
    public String toString() {
        return value;
    }

    /**
     * Case-insensitive match on the wire form; an unknown value gives empty.
     */
    public static Optional<DiscoveryProtocolEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
