/*
 * Stores ObjectCounter entity attributes as JSON text in a single column and reads them back with
 * a Jackson mapper. Because autoApply is set, the persistence provider uses it for every
 * ObjectCounter attribute without a per-field annotation.
 */
package com.meldavik.vms.db.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldavik.vms.serenity.types.ObjectCounter;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.io.IOException;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Converter(autoApply = true)
public class ObjectCounterConverter implements AttributeConverter<ObjectCounter, String> {

    private static final Logger LOG = LoggerFactory.getLogger(ObjectCounterConverter.class);
    /**
     * A single mapper is shared by every instance of this converter, for both directions.
     */
    private static final ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();

    @Override
    public String convertToDatabaseColumn(ObjectCounter objectZone) {
        // A null attribute short-circuits to SQL NULL, so it is never written as the JSON text
        // null.
        if (objectZone == null) return null;

        try {
            return mapper.writeValueAsString(objectZone);
        } catch (JsonProcessingException e) {
            // A value that cannot be serialized is logged and stored as a null column rather than
            // failing the persist.
            LOG.warn("Failed to serialize {}", objectZone, e);
            return null;
        }
    }

    @Override
    public ObjectCounter convertToEntityAttribute(String json) {
        if (json == null) return null;

        try {
            return mapper.readValue(json, ObjectCounter.class);
        } catch (IOException e) {
            // Unreadable JSON yields a null attribute, so a corrupt column loads as if it were
            // empty.
            LOG.warn("Failed to deserialize {}:", json, e);
            return null;
        }
    }

}
