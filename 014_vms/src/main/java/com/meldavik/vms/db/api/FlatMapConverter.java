package com.meldavik.vms.db.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores a whole map in one text column, as a JSON list of [key, value] pairs. Pairs rather than a
 * JSON object keep number keys numbers, so a Map of Integer to Integer reads back as it was written
 * as well as a Map of String to String. The map is always replaced as a whole value.
 */
@Converter
@SuppressWarnings("rawtypes")
public class FlatMapConverter implements AttributeConverter<Map, String> {

    // The project's mapper, so that values such as event times (Joda DateTime), Optionals and enums
    // are written as the REST API writes them.
    private static final ObjectMapper MAPPER = ObjectMapperFactory.createDefaultMapper();

    @Override
    public String convertToDatabaseColumn(Map map) {
        if (map == null) {
            return null;
        }
        List<List<Object>> pairs = new ArrayList<>(map.size());
        for (Object entry : map.entrySet()) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
            List<Object> pair = new ArrayList<>(2);
            pair.add(e.getKey());
            pair.add(e.getValue());
            pairs.add(pair);
        }
        try {
            return MAPPER.writeValueAsString(pairs);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot store map " + map, e);
        }
    }

    @Override
    public Map convertToEntityAttribute(String dbValue) {
        if (dbValue == null) {
            return null;
        }
        try {
            List<List<Object>> pairs = MAPPER.readValue(dbValue, new TypeReference<List<List<Object>>>() {});
            // Insertion order is kept, so the map reads back in the order it was written.
            Map<Object, Object> map = new LinkedHashMap<>();
            for (List<Object> pair : pairs) {
                map.put(pair.get(0), pair.get(1));
            }
            return map;
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read stored map " + dbValue, e);
        }
    }
}
