package com.meldavik.vms.util;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stable ids for things that have none of their own (data sources, presets): a name-based UUID of
 * the values that identify them, so the same values always give the same id.
 */
public final class IdUtil {

    private IdUtil() {
    }

    /**
     * The UUID of the parts joined with ':'; a single part gives the same id as
     * {@code UUID.nameUUIDFromBytes(part.getBytes())}.
     */
    public static String uuidFromParts(String... parts) {
        return UUID.nameUUIDFromBytes(String.join(":", parts).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * The UUID of the value's text form, for example a host or a URI.
     */
    public static String uuidFromValue(Object value) {
        return uuidFromParts(String.valueOf(value));
    }
}
