/*
 * Builds a fresh Jackson ObjectMapper on each call, all with the same configuration. Only
 * explicitly annotated properties and creators are mapped, and unknown JSON properties are
 * ignored. Enums are written by toString, dates as text in UTC, and null fields are left out.
 * Guava, Joda and JDK 8 types are handled through their registered modules.
 */
package com.meldavik.vms.util.serialization;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import org.joda.time.DateTimeZone;

public class ObjectMapperFactory {

    private ObjectMapperFactory() { }

    public static ObjectMapper createDefaultMapper() {
        ObjectMapper mapper = new ObjectMapper();

        mapper.enable(SerializationFeature.INDENT_OUTPUT);

        // With auto-detection off here and visibility set to NONE below, a class needs annotations
        // such as @JsonProperty or @JsonCreator for its members to be mapped at all.
        mapper.disable(MapperFeature.AUTO_DETECT_CREATORS);
        mapper.disable(MapperFeature.AUTO_DETECT_GETTERS);
        mapper.disable(MapperFeature.AUTO_DETECT_FIELDS);
        mapper.disable(MapperFeature.AUTO_DETECT_SETTERS);
        mapper.disable(MapperFeature.AUTO_DETECT_IS_GETTERS);

        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

        mapper.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING);

        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

        mapper.setTimeZone(DateTimeZone.UTC.toTimeZone());

        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);

        mapper.registerModule(new GuavaModule());
        mapper.registerModule(new JodaModule());

        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        mapper.registerModule(new Jdk8Module());

        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        return mapper;
    }
}
