package com.meldavik.vms.rulesMatcher.drools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldavik.vms.rulesMatcher.RuleEngineEvent;
import com.meldavik.vms.rulesMatcher.SimpleRef;
import com.meldavik.vms.rulesMatcher.SimpleResourceType;
import com.meldavik.vms.rulesMatcher.SimpleRule;
import com.meldavik.vms.rulesMatcher.SimpleSituation;
import com.meldavik.vms.rulesMatcher.SimpleTimeRange;
import com.meldavik.vms.rulesMatcher.SimpleTimeTable;
import com.meldavik.vms.rulesMatcher.SimpleTrigger;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Rules compiled to Drools: weekly time ranges (an end of 00:00 meaning the end of the day),
 * expired time tables, tag triggers asked of the tag oracle, quoting of ids, and deletions.
 */
class DroolsRuleEngineTest {

    private static final SimpleSituation MOTION = new SimpleSituation("system/motion", null, null);
    // Monday 2026-12-07
    private static final LocalDateTime MONDAY = LocalDateTime.of(2026, 12, 7, 0, 0);

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final DroolsRuleEngine<RuleEngineEvent> engine = new DroolsRuleEngine<>(
            new DroolsRulesMatcher(new DroolsRuleSet()), event -> List.of(), new DroolsExpressionGenerator(),
            new LobbyTagOracle(), executor) {
        @Override
        protected RuleEngineEvent convert(RuleEngineEvent ev) {
            return ev;
        }
    };

    @AfterEach
    void stop() {
        executor.shutdownNow();
    }

    private Set<String> match(String deviceId, LocalDateTime localTime) throws Exception {
        return engine.submit(new RuleEngineEvent(MOTION.getType(), deviceId, null, null, Map.of(),
                localTime.atZone(ZoneOffset.UTC), localTime)).get().getMatchedRuleIds();
    }

    private static SimpleRule rule(String id, Set<SimpleTimeTable> timeTables, Set<SimpleRef> refs) {
        return new SimpleRule(id, true, timeTables, Set.of(new SimpleTrigger(MOTION, refs)));
    }

    @Test
    void timeTablesLimitWhenARuleMatches() throws Exception {
        SimpleTimeTable office = new SimpleTimeTable(null, null,
                Set.of(new SimpleTimeRange(DayOfWeek.MONDAY, LocalTime.of(8, 0), LocalTime.of(17, 0))));
        SimpleTimeTable evening = new SimpleTimeTable(null, null,
                Set.of(new SimpleTimeRange(DayOfWeek.MONDAY, LocalTime.of(18, 0), LocalTime.MIDNIGHT)));
        SimpleTimeTable expired = new SimpleTimeTable(null, Instant.now().minus(1, ChronoUnit.DAYS), null);
        engine.apply(List.of(rule("office", Set.of(office), null), rule("evening", Set.of(evening), null),
                rule("expired", Set.of(expired), null), rule("always", null, null)), List.of());

        assertEquals(Set.of("office", "always"), match("cam", MONDAY.withHour(10)));
        assertEquals(Set.of("always"), match("cam", MONDAY.withHour(17).withMinute(30)));
        assertEquals(Set.of("evening", "always"), match("cam", MONDAY.withHour(23).withMinute(59)));
        assertEquals(Set.of("always"), match("cam", MONDAY.plusDays(1).withHour(10)));
    }

    @Test
    void tagAndDeviceTriggersAndDeletedRules() throws Exception {
        engine.apply(List.of(rule("lobby", null, Set.of(new SimpleRef(SimpleResourceType.Tag, "lobby", true))),
                rule("quoted \"cam\"", null, Set.of(new SimpleRef(SimpleResourceType.Device, "cam \"2\"", true)))),
                List.of());
        assertEquals(Set.of("lobby"), match("cam-lobby", MONDAY));
        assertEquals(Set.of("quoted \"cam\""), match("cam \"2\"", MONDAY));

        engine.apply(List.of(), List.of("lobby"));
        assertEquals(Set.of(), match("cam-lobby", MONDAY));
    }
}

/** Devices whose id ends in the tag id are in that tag. */
class LobbyTagOracle implements TagOracle {
    @Override
    public boolean isThisResourceInThisTag(String type, Object id, String tagId) {
        return type.equals("Device") && String.valueOf(id).endsWith(tagId);
    }
}
