package com.meldavik.vms.db.api;

import com.meldavik.vms.util.network.Hostname;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores a host name as its text.
 */
@Converter(autoApply = true)
public class HostnameConverter implements AttributeConverter<Hostname, String> {

    @Override
    public String convertToDatabaseColumn(Hostname hostname) {
        return hostname != null ? hostname.toString() : null;
    }

    @Override
    public Hostname convertToEntityAttribute(String hostnameString) {
        return hostnameString != null ? new Hostname(hostnameString) : null;
    }
}
