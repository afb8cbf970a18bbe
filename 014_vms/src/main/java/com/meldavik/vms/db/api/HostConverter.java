package com.meldavik.vms.db.api;

import com.meldavik.vms.util.network.Host;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores a host (an IP address or a host name) as its text, which Host reads back either way.
 */
@Converter(autoApply = true)
public class HostConverter implements AttributeConverter<Host, String> {

    @Override
    public String convertToDatabaseColumn(Host host) {
        return host != null ? host.toString() : null;
    }

    @Override
    public Host convertToEntityAttribute(String hostString) {
        return hostString != null ? new Host(hostString) : null;
    }
}
