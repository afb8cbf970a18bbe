/*
 * Converts objects to and from single-line JSON with one shared Jackson mapper, wrapping Jackson
 * failures in SerializationException, which callers need not declare.
 */
package com.meldavik.vms.cluster.hazelcast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.meldavik.vms.cluster.api.SerializationException;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.io.IOException;

public class SerializationUtils {
    private static ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper().disable(SerializationFeature.INDENT_OUTPUT);

    private SerializationUtils() {}

    static String serialize(Object obj) {
        try {
            return mapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new SerializationException(e);
        }
    }

    static <T> T deserialize(Class<T> clazz, String str) {
        // A null input yields null, so an empty-queue poll passes through unchanged.
        if(str == null) {
            return null;
        }
        try {
            return mapper.readValue(str,clazz);
        } catch (IOException e) {
            throw new SerializationException(e);
        }
    }
}
