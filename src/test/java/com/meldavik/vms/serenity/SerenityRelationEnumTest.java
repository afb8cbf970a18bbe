package com.meldavik.vms.serenity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.types.Devices;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.Tag;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/**
 * The link relation rules that link filtering, the /system entry links and link expansion rest on.
 */
class SerenityRelationEnumTest {

    @Test
    void relationLeadsToTheTypeItsPermissionIsCheckedOn() {
        SerenityRelationEnum devices = SerenityRelationEnum.fromString("/meldavik/rel/devices").get();
        assertEquals(SerenityRelationEnum.MELDAVIK_REL_DEVICES, devices);
        assertEquals(CrudOperationEnum.READ, devices.getCrudOperationEnum());
        // SystemHandler and the translators check permission on the type behind the relation class.
        assertEquals(Optional.of(Devices.class), devices.getRelationClass());
        assertEquals(ResourceTypeEnum.DEVICES, ResourceTypeEnum.fromRelClass(devices.getRelationClass().get()));

        assertEquals(CrudOperationEnum.CREATE, SerenityRelationEnum.MELDAVIK_REL_ADD_PUBLIC_TAG.getCrudOperationEnum());
        assertEquals(ResourceTypeEnum.TAG,
                ResourceTypeEnum.fromRelClass(SerenityRelationEnum.MELDAVIK_REL_ADD_PUBLIC_TAG.getRelationClass().get()));
        assertFalse(SerenityRelationEnum.MELDAVIK_REL_DELETE.getRelationClass().isPresent());
        assertEquals(Optional.empty(), SerenityRelationEnum.fromString("/meldavik/rel/nothing"));

        assertEquals(ResourceTypeEnum.DATA_SOURCE, ResourceTypeEnum.fromString("DataSource"));
        assertEquals(ResourceTypeEnum.NONE, ResourceTypeEnum.fromString("no such type"));
    }

    @Test
    void embedParameterIsWhatTheServerParses() throws Exception {
        EmbedParamBuilder embed = new EmbedParamBuilder()
                .embed(SerenityRelationEnum.MELDAVIK_REL_DEVICES)
                .embed(SerenityRelationEnum.MELDAVIK_REL_VIDEO_RELS, "linked", true);

        // Read the way the server's EmbedUtil reads the "embed" query parameter.
        TypeReference<Map<String, Map<String, String>>> type = new TypeReference<Map<String, Map<String, String>>>() { };
        Map<String, Map<String, String>> expected = ImmutableMap.of(
                "/meldavik/rel/devices", ImmutableMap.of(),
                "/meldavik/rel/video_rels", ImmutableMap.of("linked", "true"));
        assertEquals(expected, ObjectMapperFactory.createDefaultMapper().readValue(embed.build(), type));
        assertEquals(embed.build(), URLDecoder.decode(embed.buildEncoded(), StandardCharsets.UTF_8));
    }

    @Test
    void linkExpansionMayEmbedFromSeveralThreadsAtOnce() {
        SerenityResource parent = Tag.builder().id("t1").name("lobby").build();
        SerenityRelationEnum[] rels = SerenityRelationEnum.values();

        IntStream.range(0, rels.length).parallel()
                .forEach(i -> parent.putEmbedded(rels[i], Tag.builder().id("e" + i).name("n").build()));

        assertEquals(rels.length, parent.getEmbedded().size());
        // Embedded resources are an expansion, not part of what the resource is.
        assertEquals(Tag.builder().id("t1").name("lobby").build(), parent);
    }
}
