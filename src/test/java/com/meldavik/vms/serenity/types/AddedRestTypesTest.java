package com.meldavik.vms.serenity.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.net.URI;
import java.util.Optional;

import javax.ws.rs.WebApplicationException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

/**
 * Rules of the resource types added for the newer handlers: they are read back by their "_type",
 * their validate() refuses what the API limits, and the shared helpers they rest on.
 */
class AddedRestTypesTest {

    private final ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();

    @Test
    void addedResourcesAreReadBackByTheirType() throws Exception {
        DateTime start = new DateTime(2024, 3, 1, 12, 0, DateTimeZone.UTC);
        ExportStream stream = ExportStream.builder()
                .status(ExportStreamStatusEnum.READY)
                .percentComplete(100d)
                .addClips(ExportStreamClip.builder()
                        .startTime(start).endTime(start.plusMinutes(1))
                        .videoDataSourceId("ds1").videoUrl(URI.create("rtsp://core/exports/e1/0"))
                        .build())
                .addLinks(SerenityRelationEnum.SELF, URI.create("/system/exports/e1/stream"))
                .build();
        SerenityResource read = mapper.readValue(mapper.writeValueAsString(stream), SerenityResource.class);
        assertEquals(stream, read);

        FileRecovery recovery = FileRecovery.builder()
                .status(FileRecoveryStatusEnum.IDLE)
                .addLinks(FileRecovery.Rel.TRIGGER, URI.create("/system/dbops/recovery"))
                .build();
        FileRecovery readRecovery = (FileRecovery) mapper.readValue(mapper.writeValueAsString(recovery), SerenityResource.class);
        assertEquals(Optional.of(URI.create("/system/dbops/recovery")), readRecovery.getLinkUri(FileRecovery.Rel.TRIGGER));

        // The short getters of ResourceRef add no JSON property of their own.
        JsonNode ref = mapper.readTree(mapper.writeValueAsString(new ResourceRef("ab1", ResourceTypeEnum.ANALYTIC_BEHAVIOR)));
        assertEquals(2, ref.size());
        assertEquals("analyticbehavior", ref.get("type").asText());
        Retentions retentions = Retentions.builder()
                .addRetentions(Retention.builder().resourceRef(new ResourceRef("ds1", ResourceTypeEnum.DATA_SOURCE))
                        .oldestRecording(start).build())
                .build();
        Retentions readRetentions = (Retentions) mapper.readValue(mapper.writeValueAsString(retentions), SerenityResource.class);
        assertEquals("ds1", readRetentions.getRetentions().get(0).getResourceRef().getId());
        assertInstanceOf(ReportTemplates.class, mapper.readValue(
                "{\"_type\":\"reporttemplates\",\"report_templates\":[]}", SerenityResource.class));
        // A new analytic behavior names the kind of object it looks for.
        NewAnalyticBehavior behavior = mapper.readValue("{\"_type\":\"newanalyticbehavior\",\"behavior_type\":"
                + "\"object_counter\",\"object_type\":\"vehicle\",\"name\":\"Gate\"}", NewAnalyticBehavior.class);
        assertEquals(AnalyticObjectTypeEnum.VEHICLE, behavior.getObjectType());
    }

    @Test
    void validateRefusesWhatTheApiLimits() throws Exception {
        NewPixelSearch search = NewPixelSearch.builder()
                .columns(16).rows(12)
                .searchStartTime(new DateTime(2024, 3, 1, 12, 0, DateTimeZone.UTC))
                .searchEndTime(new DateTime(2024, 3, 1, 11, 0, DateTimeZone.UTC))
                .zones(ImmutableList.of())
                .build();
        assertThrows(WebApplicationException.class, search::validate);

        ConfigTwilio.Patch patch = mapper.readValue("{\"from\":\"" + "9".repeat(65) + "\"}", ConfigTwilio.Patch.class);
        WebApplicationException tooLong = assertThrows(WebApplicationException.class, patch::validate);
        assertEquals(SerenityCode.INVALID_VALUE, ((SerenityError) tooLong.getResponse().getEntity()).getCode());
        assertThrows(WebApplicationException.class, TwilioInfo.builder().from("+15550100").build()::validate);
        TwilioInfo.builder().to("+15550100").build().validate();
    }

    @Test
    void situationTypesGiveTheRecordTypeOfTheirRecordings() {
        assertEquals(Optional.of(RecordType.ALARM), RecordType.fromSituationType("system/alarm_active"));
        assertEquals(Optional.of(RecordType.MOTION), RecordType.fromSituationType("analytic/no_motion"));
        assertEquals(Optional.of(RecordType.ANALYTIC), RecordType.fromSituationType("analytic/loitering"));
        assertEquals(Optional.empty(), RecordType.fromSituationType("system/stream_loss"));
    }
}
