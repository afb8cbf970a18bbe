package com.meldavik.vms.reporting.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.reporting.BaseReportField;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.serenity.types.AckStateEnum;
import com.meldavik.vms.serenity.types.Event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

/**
 * Event properties per report category: as one cell they read "key : value" in the event's
 * order; a column with subfields gets one value per subfield, laid out over exactly its columns.
 */
class EventReportUtilTest {

    private static Event event(Map<String, Object> properties) {
        return Event.builder()
                .id("e1")
                .ackState(AckStateEnum.values()[0])
                .ackTime(new DateTime(0))
                .audibleNotify(false)
                .severity(3)
                .situationType("system/device_offline")
                .sourceDeviceId("d1")
                .time(new DateTime(0))
                .addProperties(properties)
                .build();
    }

    @Test
    void propertiesAreGroupedAndWrittenPerCategory() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("camera_id", "c1");
        props.put("mod_changes", ImmutableMap.of("severity", "3", "name", "Lobby"));
        props.put("reason", "lost");
        props.put("user_name", "bob");
        Event event = event(props);
        Map<ReportField.Type, EventProperties> grouped = EventReportUtil.propertiesGroupedByCategory(event);

        assertEquals("camera_id : c1,user_name : bob", EventReportUtil.getFieldValue(event, grouped,
                Collections.emptyMap(), new BaseReportField(ReportField.Type.PROPERTY_IDS, "ids")).toString());
        // modification maps are sorted and carry the display severity (11 - severity)
        assertEquals("mod_changes : {name=Lobby, severity=8}", EventReportUtil.getFieldValue(event, grouped,
                Collections.emptyMap(), new BaseReportField(ReportField.Type.PROPERTY_MODS, "mods")).toString());
        assertEquals("", EventReportUtil.getFieldValue(event(Collections.emptyMap()), Collections.emptyMap(),
                Collections.emptyMap(), new BaseReportField(ReportField.Type.PROPERTY_OTHER, "other")).toString());

        Object[] bySubField = grouped.get(ReportField.Type.PROPERTY_IDS).toArray(ImmutableList.of(
                new BaseReportField(ReportField.Type.PROPERTY_IDS, "user_name"),
                new BaseReportField(ReportField.Type.PROPERTY_IDS, "camera_id"),
                new BaseReportField(ReportField.Type.PROPERTY_IDS, "alarm_id")));
        assertArrayEquals(new Object[] {"bob", "c1", null}, bySubField);
        assertEquals(ImmutableList.of("bob", "c1"), EventReportUtil.processPropertyArray(bySubField, 2));
        assertEquals(ImmutableList.of("bob", "c1", "", ""), EventReportUtil.processPropertyArray(bySubField, 4));
    }
}
