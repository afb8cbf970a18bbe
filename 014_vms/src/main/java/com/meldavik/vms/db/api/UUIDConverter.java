package com.meldavik.vms.db.api;

import java.util.UUID;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores a UUID as its standard 36 character text.
 */
@Converter
public class UUIDConverter implements AttributeConverter<UUID, String> {

    @Override
    public String convertToDatabaseColumn(UUID uuid) {
        return uuid != null ? uuid.toString() : null;
    }

    @Override
    public UUID convertToEntityAttribute(String uuidString) {
        return uuidString != null ? UUID.fromString(uuidString) : null;
    }
}
