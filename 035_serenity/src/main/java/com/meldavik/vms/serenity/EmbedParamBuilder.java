package com.meldavik.vms.serenity;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the value of the "embed" query parameter, which asks the server to expand linked
 * resources into "_embedded": a JSON object from relation to the query parameters to follow that
 * relation with, e.g. {"/meldavik/rel/devices":{},"/meldavik/rel/video_rels":{"linked":"true"}}.
 */
public class EmbedParamBuilder {

    private static final ObjectMapper MAPPER = ObjectMapperFactory.createDefaultMapper()
            .disable(com.fasterxml.jackson.databind.SerializationFeature.INDENT_OUTPUT);

    private final Map<String, Map<String, String>> embeds = new LinkedHashMap<>();

    /**
     * Embeds the resource behind this relation as it is.
     */
    public EmbedParamBuilder embed(SerenityRel rel) {
        embeds.computeIfAbsent(rel.toString(), k -> new LinkedHashMap<>());
        return this;
    }

    /**
     * Embeds the resource behind this relation, fetched with the given query parameter; calling
     * it again for the same relation adds further parameters.
     */
    public EmbedParamBuilder embed(SerenityRel rel, String key, Object value) {
        embeds.computeIfAbsent(rel.toString(), k -> new LinkedHashMap<>()).put(key, String.valueOf(value));
        return this;
    }

    public String build() {
        try {
            return MAPPER.writeValueAsString(embeds);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The parameter URL-encoded, for adding to a query string by hand.
     */
    public String buildEncoded() {
        return URLEncoder.encode(build(), StandardCharsets.UTF_8);
    }
}
