package com.meldavik.vms.vxs.api.event;

import com.google.common.collect.ImmutableMap;

import java.util.Optional;

import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EventUtil {
    public static final String TYPE_KEY = "type";
    public static final String EVENT_KEY = "event";
    private static final Logger LOG = LoggerFactory.getLogger(EventUtil.class);

    private EventUtil() {
        // Intentionally empty
    }

    /**
     * Gives empty both when the key is absent and when its value is not an instance of the
     * requested type. A wrong type is only logged at debug level and never throws.
     */
    public static <T> Optional<T> getProperty(Event event, String key, Class<T> type) {
        Object value = event.getProperty(key);
        if (value != null) {
            Class<?> clazz = value.getClass();
            // The check runs against the value's runtime class, so asking for a supertype such as
            // Object always matches.
            if (type.isAssignableFrom(clazz)) {
                return Optional.of(type.cast(value));
            } else {
                LOG.debug("Key exists but {} is not assignable to {}", clazz, type);
            }
        }
        // If we got to here then the value was null or not assignable to the requested type
        // so we return an empty option
        return Optional.empty();
    }

    /**
     * Builds an OSGi event whose properties hold only the type and payload keys. ImmutableMap
     * rejects null keys and values, so a null type or event throws here.
     */
    public static Event createEvent(String topic, String type, Object event) {
        return new Event(topic, ImmutableMap.<String, Object>builder()
                .put(TYPE_KEY, type)
                .put(EVENT_KEY, event)
                .build());
    }
}
