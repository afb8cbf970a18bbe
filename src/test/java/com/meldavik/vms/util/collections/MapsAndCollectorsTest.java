package com.meldavik.vms.util.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class MapsAndCollectorsTest {

    @Test
    void caseInsensitiveMapAndSet() {
        CaseInsensitiveMap<Integer> vendors = new CaseInsensitiveMap<>();
        vendors.putAll(ImmutableMap.of("Axis", 1));
        assertTrue(vendors.containsKey("AXIS"));
        assertEquals(1, vendors.get("axis"));
        assertFalse(vendors.containsKey(null));
        assertNull(vendors.get(null));

        Set<String> columns = CaseInsensitiveMap.newSet();
        columns.add("WARN_INVALID_CERT");
        assertTrue(columns.contains("warn_invalid_cert"));
    }

    @Test
    void threadSafeMultimapTellsUnknownFromEmpty() {
        ThreadSafeMultimap<String, String> hooks = new ThreadSafeMultimap<>();
        assertNull(hooks.get("camera"));

        hooks.put("camera", "h1");
        hooks.put("camera", "h2");
        assertTrue(hooks.remove("camera", "h1"));
        assertTrue(hooks.containsKey("camera"));
        hooks.remove("camera", "h2");
        assertFalse(hooks.containsKey("camera"));

        // An empty set given through replace is remembered, unlike removing the last value.
        hooks.replace("camera", List.of());
        assertTrue(hooks.get("camera").isEmpty());
        hooks.put("user", "h3");
        assertEquals(List.of("h3"), hooks.values());
    }

    @Test
    void multimapCollectorKeepsFirstSeenKeyOrder() {
        ListMultimap<Character, String> byInitial = Stream.of("surveil", "admin", "setup", "audit")
                .collect(MultimapCollector.create(s -> s.charAt(0), Function.identity()));
        assertEquals(List.of('s', 'a'), List.copyOf(byInitial.keySet()));
        assertEquals(List.of("surveil", "setup"), byInitial.get('s'));
        byInitial.put('x', "extra");
        assertEquals(3, byInitial.keySet().size());
    }
}
