package com.meldavik.vms.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

class PriorValuesAndStateTest {

    @Test
    void priorFieldValueInForceAtATime() {
        DateTime renamedToB = new DateTime(2020, 1, 1, 0, 0);
        DateTime renamedToC = new DateTime(2021, 1, 1, 0, 0);
        // The camera was "a" until renamedToB, "b" until renamedToC and is "c" now.
        PriorFieldValueHistory<String> names = new PriorFieldValueHistory<>(Optional.of("c"))
                .addPriorValue(Optional.of("b"), renamedToC)
                .addPriorValue(Optional.of("a"), renamedToB);

        assertEquals(Optional.of("a"), names.getValueAt(renamedToB.minusDays(1)));
        assertEquals(Optional.of("b"), names.getValueAt(renamedToB));
        assertEquals(Optional.of("b"), names.getValueAt(renamedToC.minusMillis(1)));
        assertEquals(Optional.of("c"), names.getValueAt(renamedToC.plusYears(1)));
        assertEquals(Optional.of("c"), new PriorFieldValueHistory<>(Optional.of("c")).getValueAt(renamedToB));
    }

    @Test
    void stateMaintenanceAddsModifiesOnlyOnChangeAndRemoves() {
        List<String> calls = new ArrayList<>();
        StateMaintenance<String, String, Integer> state = new StateMaintenance<>(
                (cfg, key) -> {
                    calls.add("add " + key + "=" + cfg);
                    return key + cfg;
                },
                (item, cfg) -> {
                    calls.add("modify " + item + "->" + cfg);
                    return item.charAt(0) + "" + cfg;
                },
                (key, item) -> calls.add("remove " + key + " " + item));

        state.update(ImmutableMap.of("a", 1, "b", 2));
        state.update(ImmutableMap.of("a", 1, "b", 3, "c", 4));
        assertEquals(List.of("a1", "b3", "c4"), state.getItems().collect(Collectors.toList()));
        state.update(ImmutableMap.of("c", 4));
        state.clear();

        assertEquals(List.of("add a=1", "add b=2", "modify b2->3", "add c=4",
                "remove a a1", "remove b b3", "remove c c4"), calls);
        assertEquals(0, state.getItems().count());
    }

    @Test
    void comparablesAndOptionals() {
        assertEquals(-1, Comparables.nullSafeCompare(null, 1));
        assertEquals(1, Comparables.nullSafeCompare(1, null));
        assertEquals(0, Comparables.<Integer>nullSafeCompare(null, null));
        DateTime t = new DateTime(5L);
        assertEquals(t, Comparables.greaterOf(t, new DateTime(4L)));
        assertEquals(new DateTime(4L), Comparables.lesserOf(t, new DateTime(4L)));

        assertEquals(Optional.of("first"), OptionalUtil.or(Optional.of("first"), Optional.of("second")));
        assertEquals(Optional.of("second"), OptionalUtil.or(Optional.empty(), Optional.of("second")));
        assertEquals(null, OptionalUtil.unwrap(Optional.empty()));
        assertEquals("x", OptionalUtil.unwrap(Optional.of("x")));
        assertEquals(7, OptionalUtil.unwrap(7));
    }

    @Test
    void idsStayCompatibleWithNameUuids() {
        // A data source id made from one part must equal the id earlier versions made directly.
        String part = "cam-1:metadata:profile_1";
        assertEquals(UUID.nameUUIDFromBytes(part.getBytes()).toString(), IdUtil.uuidFromParts(part));
        assertEquals(IdUtil.uuidFromParts("3:preset"), IdUtil.uuidFromParts("3", "preset"));
    }

    @Test
    void textFallsBackToTheKey() {
        assertEquals("DEVICE_SETTINGS_NO_SUCH_KEY", StringLocalization.getString("DEVICE_SETTINGS_NO_SUCH_KEY"));
        assertEquals("Some label", StringLocalization.reverseLookup("Some label"));
    }
}
