/*
 * Stores ObjectZone entity attributes as JSON text in a single column and rebuilds them on load
 * with a Jackson mapper. With autoApply set, the persistence provider applies it to every
 * ObjectZone attribute automatically.
 */
package com.meldavik.vms.db.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldavik.vms.serenity.types.ObjectZone;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.io.IOException;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Converter(autoApply = true)
public class ObjectZoneConverter implements AttributeConverter<ObjectZone, String> {

    private static final Logger LOG = LoggerFactory.getLogger(ObjectZoneConverter.class);
    private static final ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();

    @Override
    public String convertToDatabaseColumn(ObjectZone objectZone) {
        // Null maps to null in both directions, so an absent zone stays SQL NULL instead of the
        // JSON text null.
        if (objectZone == null) return null;

        try {
            return mapper.writeValueAsString(objectZone);
        } catch (JsonProcessingException e) {
            // Serialization errors are swallowed after a warning, so the caller gets null and the
            // column is written as null.
            LOG.warn("Failed to serialize {}", objectZone, e);
            return null;
        }
    }

    @Override
    public ObjectZone convertToEntityAttribute(String json) {
        if (json == null) return null;

        try {
            return mapper.readValue(json, ObjectZone.class);
        } catch (IOException e) {
            // Malformed column text is logged and loaded as a null zone instead of throwing.
            LOG.warn("Failed to deserialize {}:", json, e);
            return null;
        }
    }

}
