package com.meldavik.vms.db.api;

import java.net.URI;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores a URI as its text.
 */
@Converter(autoApply = true)
public class UriConverter implements AttributeConverter<URI, String> {

    @Override
    public String convertToDatabaseColumn(URI uri) {
        return uri != null ? uri.toString() : null;
    }

    @Override
    public URI convertToEntityAttribute(String uriString) {
        return uriString != null ? URI.create(uriString) : null;
    }
}
