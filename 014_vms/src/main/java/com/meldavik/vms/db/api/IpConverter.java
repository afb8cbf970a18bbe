/*
 * Stores Ip attributes as their string form and rebuilds them from it; null maps to null both
 * ways.
 */
package com.meldavik.vms.db.api;

import com.meldavik.vms.util.network.Ip;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * autoApply applies it to every Ip entity attribute.
 */
@Converter(autoApply = true)
public class IpConverter implements AttributeConverter<Ip, String> {

    @Override
    public String convertToDatabaseColumn(Ip inetAddr) {
        return inetAddr != null ? inetAddr.toString() : null;
    }

    @Override
    public Ip convertToEntityAttribute(String addrString) {
        if (addrString == null) {
            return null;
        }

        return new Ip(addrString);
    }
}
