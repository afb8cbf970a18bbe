package com.meldavik.vms.serenity.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.net.URI;
import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

/**
 * The REST types as the REST layer and the client library write and read them: with the mapper
 * ObjectMapperFactory makes.
 */
class SerenityResourceJsonTest {

    private final ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();

    private static Bookmark bookmark() {
        return Bookmark.builder()
                .id("b1")
                .name("door")
                .time(new DateTime(2024, 3, 1, 12, 0, DateTimeZone.UTC))
                .addLinks(SerenityRelationEnum.SELF, URI.create("/system/bookmarks/b1"))
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_DELETE, URI.create("/system/bookmarks/b1"))
                .addLimits("name", LimitString.builder().fieldName("name").build())
                .build();
    }

    @Test
    void resourceIsWrittenWithItsEnvelopeAndReadBackByItsType() throws Exception {
        Bookmark original = bookmark();

        JsonNode json = mapper.readTree(mapper.writeValueAsString(original));
        assertEquals("bookmark", json.get("_type").asText());
        assertEquals("/system/bookmarks/b1", json.get("_links").get("self").asText());
        assertEquals("/system/bookmarks/b1", json.get("_links").get("/meldavik/rel/delete").asText());
        assertEquals("limitstring", json.get("_limits").get("name").get("_type").asText());
        assertFalse(json.has("description"));
        assertFalse(json.has("_embedded"));

        SerenityResource read = mapper.readValue(mapper.writeValueAsString(original), SerenityResource.class);
        assertInstanceOf(Bookmark.class, read);
        assertEquals(original, read);
        assertInstanceOf(LimitString.class, read.getLimits().get("name"));
    }

    @Test
    void unknownRelationsAreSkippedAndEmbeddedResourcesReadByTheirType() throws Exception {
        String json = "{\"_type\":\"tags\","
                + "\"_links\":{\"self\":\"/system/tags\",\"/meldavik/rel/not_yet_invented\":\"/x\"},"
                + "\"_embedded\":{\"/meldavik/rel/bookmark\":"
                + mapper.writeValueAsString(bookmark()) + "},"
                + "\"tags\":[]}";

        Tags read = mapper.readValue(json, Tags.class);

        assertEquals(1, read.getLinks().size());
        assertEquals(Optional.of(URI.create("/system/tags")), read.getLinkUri(SerenityRelationEnum.SELF));
        assertEquals(bookmark(), read.getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_BOOKMARK));
    }

    @Test
    void mixedCollectionKeepsEachItemsType() throws Exception {
        Tag tag = Tag.builder().id("t1").name("lobby").build();
        Resources original = Resources.builder().addResources(bookmark()).addResources(tag).build();

        Resources read = mapper.readValue(mapper.writeValueAsString(original), Resources.class);

        assertEquals(original.getResources(), read.getResources());
        assertInstanceOf(Tag.class, read.getItems().get(1));
    }

    @Test
    void missingRequiredFieldsAndUnknownTypesAreRefused() {
        JsonMappingException noId = assertThrows(JsonMappingException.class, () -> mapper.readValue(
                "{\"_type\":\"bookmark\",\"time\":\"2024-03-01T12:00:00.000Z\"}", Bookmark.class));
        assertTrue(noId.getMessage().contains("id (String) is a required field"), noId.getMessage());

        assertThrows(JsonMappingException.class,
                () -> mapper.readValue("{\"_type\":\"no_such_type\",\"id\":\"b1\"}", SerenityResource.class));
        assertThrows(JsonMappingException.class,
                () -> mapper.readValue("{\"id\":\"b1\",\"time\":\"2024-03-01T12:00:00.000Z\"}", Bookmark.class));
    }

    @Test
    void patchCarriesExactlyTheFieldsSentIncludingNulls() throws Exception {
        Bookmark.Patch clearDescription = Bookmark.Patch.builder().description(null).build();
        assertEquals("{\"description\":null}", mapper.writer().without(
                com.fasterxml.jackson.databind.SerializationFeature.INDENT_OUTPUT).writeValueAsString(clearDescription));

        Bookmark.Patch read = mapper.readValue("{\"description\":null,\"owner\":\"x\"}", Bookmark.Patch.class);
        assertTrue(read.isDescriptionSet());
        assertTrue(read.getDescription().isSet());
        assertFalse(read.getDescription().isPresent());
        assertFalse(read.isNameSet());
        assertFalse(read.getName().isSet());
        // An unknown field is kept as a key so that validation can refuse it, but it has no value.
        assertTrue(read.getPatchKeys().contains("owner"));
        assertEquals(1, read.toMap().size());
    }

    @Test
    void linkIsFoundUnderAnyRelationOfTheSameName() throws Exception {
        SerenityError error = SerenityError.builder()
                .code(SerenityCode.AUTH_EXPIRED)
                .addLinks(SerenityError.Rel.NEW_PASSWORD, URI.create("/system/users/u1/new_password"))
                .build();

        assertEquals(Optional.of(URI.create("/system/users/u1/new_password")),
                error.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_NEW_PASSWORD));

        SerenityError read = mapper.readValue(mapper.writeValueAsString(error), SerenityError.class);
        assertEquals(SerenityCode.AUTH_EXPIRED, read.getCode());
        // The resource's own relation wins over the shared one of the same name.
        assertTrue(read.getLinks().containsKey(SerenityError.Rel.NEW_PASSWORD));
    }

    @Test
    void namesAreSaslPreparedAndAddressesCheckedWhenRead() throws Exception {
        // A soft hyphen maps to nothing, a no-break space to a space, and the Roman numeral
        // compatibility character to "IX".
        User user = mapper.readValue("{\"_type\":\"user\",\"id\":\"u1\","
                + "\"name\":\"ad\u00ADmin\u00A0\u2168\",\"email\":\"ops@example.com\"}", User.class);
        assertEquals(new SASLString("admin IX"), user.getName());
        assertEquals("ops@example.com", user.getEmail().get().toString());

        assertThrows(JsonMappingException.class, () -> mapper.readValue(
                "{\"_type\":\"user\",\"id\":\"u1\",\"name\":\"bell\u0007\"}", User.class));
        assertThrows(JsonMappingException.class, () -> mapper.readValue(
                "{\"_type\":\"user\",\"id\":\"u1\",\"name\":\"a\",\"email\":\"a@b@c\"}", User.class));
    }
}
