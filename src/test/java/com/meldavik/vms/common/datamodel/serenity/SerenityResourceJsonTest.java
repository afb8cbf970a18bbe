package com.meldavik.vms.common.datamodel.serenity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.Ip;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import org.junit.jupiter.api.Test;

/**
 * Resources of the common data model written and read with the project's mapper: "_type" names,
 * "_links" keyed by relation, "_embedded" read by the relation's class and "_limits" by the limit's
 * "_type".
 */
class SerenityResourceJsonTest {

    private final ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();

    @Test
    void dataSourceRoundTripsWithLinksAndEmbeddedDevice() throws Exception {
        DataSource dataSource = DataSource.builder()
                .id("ds1").name("cam").ip(new Ip("10.0.0.1"))
                .deviceStateEnum(DeviceStateEnum.ONLINE).dataSourceTypeEnum(DataSourceTypeEnum.VIDEO)
                .embedded(ImmutableMap.of(SerenityRelationEnum.MELDAVIK_REL_DEVICE, Device.builder().id("d1").build()))
                .build();

        JsonNode json = mapper.valueToTree(dataSource);
        assertEquals("datasource", json.get("_type").asText());
        assertEquals("/system/datasources/ds1", json.get("_links").get("self").asText());
        assertEquals("d1", json.get("_embedded").get("/meldavik/rel/device").get("id").asText());

        DataSource read = mapper.treeToValue(json, DataSource.class);
        assertEquals(dataSource, read);
        assertEquals("d1", ((Device) read.getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_DEVICE)).getId());
    }

    @Test
    void embeddedAndLimitsHoldEveryEntryAndLeaveTheRestOfTheBodyReadable() throws Exception {
        Device device = mapper.readValue("{\"id\":\"d1\","
                + "\"_embedded\":{\"/meldavik/rel/data_sources\":{\"data_sources\":[]},\"/meldavik/rel/device\":{\"id\":\"d2\"}},"
                + "\"name\":\"after\"}", Device.class);
        assertEquals(ImmutableSet.of(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES, SerenityRelationEnum.MELDAVIK_REL_DEVICE),
                device.getEmbedded().keySet());
        assertEquals("after", device.getName().get());

        // A limit without "_type" is dropped; the others are read as the class of their type.
        ConfigAggregation aggregation = mapper.readValue("{"
                + "\"_limits\":{\"a\":{\"_type\":\"limitstring\",\"field_name\":\"a\"},\"b\":{\"field_name\":\"b\"},"
                + "\"c\":{\"_type\":\"LimitInteger\",\"field_name\":\"c\",\"max\":5}},"
                + "\"commissioned_data_source_ids\":[\"x\"],\"_links\":{\"self\":\"/system/config-aggregation\"}}",
                ConfigAggregation.class);
        assertEquals(ImmutableSet.of("a", "c"), aggregation.getLimits().keySet());
        assertEquals(5, ((LimitInteger) aggregation.getLimit("c").get()).getMax().get());
        assertFalse(aggregation.getLimit("b").isPresent());
        assertEquals("x", aggregation.getIds().get().get(0));
    }

    @Test
    void bodyLackingARequiredFieldIsRejected() {
        // A data source needs its state and type; versions need a non-empty list.
        assertThrows(JsonMappingException.class, () -> mapper.readValue(
                "{\"id\":\"ds1\",\"type\":\"video\",\"_links\":{\"self\":\"/x\"}}", DataSource.class));
        assertThrows(JsonMappingException.class, () -> mapper.readValue(
                "{\"current_version\":\"4.3\",\"supported_versions\":[]}", Versions.class));
    }
}
