package com.meldavik.stargate.media.util;

import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns "key=value" elements into a map. The split is on the first '=', so a value may itself
 * hold '='; an element without '=' maps its trimmed text to an empty value. Where a key repeats,
 * the last value wins.
 */
public final class KeyValueParser {

    private KeyValueParser() {
    }

    public static ImmutableMap<String, String> parse(Iterable<String> elements) {
        Map<String, String> items = new LinkedHashMap<>();
        for (String element : elements) {
            int eq = element.indexOf('=');
            if (eq < 0) {
                items.put(element.trim(), "");
            } else {
                items.put(element.substring(0, eq).trim(), element.substring(eq + 1).trim());
            }
        }
        return ImmutableMap.copyOf(items);
    }
}
