package com.meldavik.vms.pelcotools.db.types;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores the IP addresses of devices and data sources as their text (e.g. 10.0.0.5), read back
 * without a name lookup.
 */
@Converter(autoApply = true)
public class InetAddressConverter implements AttributeConverter<InetAddress, String> {

    @Override
    public String convertToDatabaseColumn(InetAddress address) {
        return address != null ? InetAddresses.toAddrString(address) : null;
    }

    @Override
    public InetAddress convertToEntityAttribute(String address) {
        return address != null ? InetAddresses.forString(address) : null;
    }
}
