package com.meldavik.vms.common.datamodel.serenity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.RetentionPriority;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.net.URI;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

/**
 * The rules the common data model states for its resources, checked as its comments state them.
 */
class SerenityModelRulesTest {

    private static final String DATA_SOURCE = "{\"id\":\"ds1\",\"state\":\"online\",\"type\":\"video\","
            + "\"_links\":{\"self\":\"/system/datasources/ds1\"}";

    @Test
    void equalityCoversTypeLinksAndFieldsButNotEtagOrEmbedded() throws Exception {
        ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();
        DataSource plain = mapper.readValue(DATA_SOURCE + "}", DataSource.class);
        DataSource otherEtag = mapper.readValue(DATA_SOURCE + ",\"etag\":\"7\",\"_embedded\":{\"/meldavik/rel/device\":{\"id\":\"d\"}}}",
                DataSource.class);
        assertEquals(plain, otherEtag);
        assertEquals(plain.hashCode(), otherEtag.hashCode());
        assertNotEquals(plain, DataSource.builder().copy(plain).links(ImmutableList.of(
                SerenityLink.builder().rel(SerenityRelationEnum.SELF).href(URI.create("/other")).build())).build());

        assertEquals(Optional.of(URI.create("/system/datasources/ds1")), plain.getLinkUri(SerenityRelationEnum.SELF));
        assertFalse(plain.getLinkUri(SerenityRelationEnum.EDIT).isPresent());
    }

    @Test
    void oneEntryPerRelation() {
        DataSource dataSource = DataSource.builder().id("ds1")
                .deviceStateEnum(DeviceStateEnum.ONLINE).dataSourceTypeEnum(DataSourceTypeEnum.VIDEO).build();
        dataSource.putEmbedded(SerenityRelationEnum.MELDAVIK_REL_DEVICE, Device.builder().id("d1").build());
        assertThrows(IllegalArgumentException.class,
                () -> dataSource.putEmbedded(SerenityRelationEnum.MELDAVIK_REL_DEVICE, Device.builder().id("d2").build()));

        SerenityLink self = SerenityLink.builder().rel(SerenityRelationEnum.SELF).href(URI.create("/a")).build();
        assertThrows(IllegalArgumentException.class,
                () -> DataSource.builder().links(ImmutableList.of(self, self)));
    }

    @Test
    void clipNeedsLinksTimesAndNonEmptyStrings() {
        Clip.Builder clip = Clip.builder().dataSourceId("ds1").type("video").event(RecordType.MOTION)
                .priority(RetentionPriority.LOW).startTime(new DateTime(0)).endTime(new DateTime(1))
                .links(ImmutableList.of(SerenityLink.builder().rel(SerenityRelationEnum.SELF).href(URI.create("/c")).build()));
        assertEquals("low", clip.build().getPriority());

        assertThrows(IllegalArgumentException.class, () -> clip.dataSourceId("").build());
        assertThrows(NullPointerException.class, () -> clip.dataSourceId(null).build());
        clip.dataSourceId("ds1");
        assertThrows(IllegalArgumentException.class, () -> clip.links(ImmutableList.of()).build());
    }

    @Test
    void situationTypeIsInternalOrExternalCompanyAndName() {
        SituationType internal = new SituationType("system/export_failure");
        assertEquals(ImmutableList.of(EventPropertyKey.EXPORT_ID), internal.getPropertyKeys().get());
        assertEquals(new SituationType(InternalSituationTypeEnum.SYSTEM_EXPORT_FAILURE), internal);

        SituationType external = new SituationType("external/acme/door opened\n");
        assertEquals("external/acme/door opened", external.getType());
        assertFalse(external.getPropertyKeys().isPresent());

        for (String bad : new String[] {"external/acme/", "external/acme/x/y", "external/ac me/x", "external/acme/ ", "other/a/b"}) {
            assertThrows(IllegalArgumentException.class, () -> new SituationType(bad), bad);
        }
        assertFalse(SituationType.fromString(null).isPresent());
    }

    @Test
    void tagNamesFeaturesStoragesAndPermissionsFollowTheirTables() {
        NewTag.builder().name(Strings.repeat("t", 64)).build();
        assertThrows(IllegalArgumentException.class, () -> NewTag.builder().name(Strings.repeat("t", 65)).build());
        assertThrows(IllegalArgumentException.class, () -> NewTag.builder().name("a,b").build());

        assertEquals(ImmutableList.of(FeatureNameEnum.ENT_NSM, FeatureNameEnum.ULT_NSM),
                FeatureNameEnum.fromDeviceType(DeviceTypeEnum.RECORDER));
        assertEquals(SystemTierEnum.NONE, FeatureNameEnum.fromString("vx-site-grace").get().getSystemTierEnum());

        assertEquals(DataStorageTypeEnum.NSM, DataStorageTypeEnum.getEnumFromModelName("NSM5200").get());
        assertEquals(DataStorageTypeEnum.VXS, DataStorageTypeEnum.fromString("VXS").get());
        assertFalse(DataStorageTypeEnum.fromString("T1000").isPresent());

        assertEquals("/invest/clips/exports", PermissionIdEnum.INVEST_CLIPS_EXPORTS.toString());
        assertEquals(PermissionIdEnum.INVEST_CLIPS_EXPORTS, PermissionIdEnum.getEnum("/invest/clips/exports"));
        assertEquals(PermissionIdEnum.INVEST_CLIPS, PermissionIdEnum.INVEST_CLIPS_EXPORTS.getParentPermission().get());
        for (PermissionIdEnum permission : PermissionIdEnum.values()) {
            permission.getParentPermission();
        }
        assertTrue(PermissionIdEnum.getImmediateChildrenOfGroup("invest").contains(PermissionIdEnum.INVEST_CLIPS));
    }
}
