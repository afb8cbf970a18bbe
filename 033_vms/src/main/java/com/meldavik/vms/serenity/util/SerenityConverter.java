/*
 * Builds a Serenity resource of a chosen class from any object by converting it to a map, merging
 * extra entries and converting back, with the second overload merging only a "_type" entry holding
 * the given type.
 */
package com.meldavik.vms.serenity.util;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.serialization.SerializationUtils;

import java.util.Map;

public class SerenityConverter {

    private SerenityConverter() {
    }

    // Serializes the object to a map, applies the overlay entries on top and deserializes into the target type.
    @SuppressWarnings("unchecked")
    public static <T extends SerenityResource> T convert(Object object, Map<String,Object> overlay, Class<T> targetType) {
        Map<String,Object> map = SerializationUtils.convert(Map.class, object);
        // Overlay entries replace any existing entries with the same key.
        map.putAll(overlay);
        return SerializationUtils.convert(targetType, map);
    }

    public static <T extends SerenityResource> T convert(Object object, ResourceTypeEnum type, Class<T> targetType) {
        // Guava's ImmutableMap.of rejects null, so a null type fails here before any conversion.
        return convert(object, ImmutableMap.<String, Object>of("_type", type), targetType);
    }
}
