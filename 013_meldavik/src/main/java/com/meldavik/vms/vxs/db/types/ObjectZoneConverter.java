package com.meldavik.vms.vxs.db.types;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldavik.vms.serenity.types.ObjectZone;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.io.IOException;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores an analytic behaviour's ObjectZone in one text column, as the JSON the REST API uses for it.
 */
@Converter
public class ObjectZoneConverter implements AttributeConverter<ObjectZone, String> {

    private static final ObjectMapper MAPPER = ObjectMapperFactory.createDefaultMapper();

    @Override
    public String convertToDatabaseColumn(ObjectZone value) {
        if (value == null) {
            return null;
        }
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot store " + value, e);
        }
    }

    @Override
    public ObjectZone convertToEntityAttribute(String dbValue) {
        if (dbValue == null) {
            return null;
        }
        try {
            return MAPPER.readValue(dbValue, ObjectZone.class);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read stored value " + dbValue, e);
        }
    }
}
