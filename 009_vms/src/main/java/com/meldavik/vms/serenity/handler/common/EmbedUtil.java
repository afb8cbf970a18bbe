/*
 * Parses the "embed" query parameter, a JSON object that maps relation names to maps of string
 * options. The result is kept per thread, so code deeper in the request can ask whether a relation
 * should be embedded. The thread-local starts as an empty map and is replaced only when a
 * parameter parses. Without clearRequestEmbedParameter, a map stored earlier on the same thread
 * stays in place for a later request that has no embed parameter.
 */
package com.meldavik.vms.serenity.handler.common;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbedUtil {

    public static final String LOCAL_HOST = "__link_expansion_local_host";

    private static final Logger LOG = LoggerFactory.getLogger(EmbedUtil.class);
    private static final ObjectMapper objectMapper = ObjectMapperFactory.createDefaultMapper();
    private static final TypeReference<HashMap<String, HashMap<String, String>>> typeRef = new TypeReference<HashMap<String, HashMap<String, String>>>() {
    };

    private static final ThreadLocal<Map<String, Map<String, String>>> tlRequestEmbedParam = ThreadLocal.withInitial(Collections::emptyMap);

    private EmbedUtil() {
    }

    /**
     * A simple embed means the relation's entry is an empty object, such as {"x":{}} for a
     * relation whose string form is x. An entry with any options returns false.
     */
    public static boolean isSimpleEmbedRequested(SerenityRelationEnum rel) {
        Map<String, Map<String, String>> embeds = getRequestEmbedParameter();
        if (embeds.containsKey(rel.toString())) {
            return embeds.get(rel.toString()).isEmpty();
        }
        return false;
    }

    public static boolean isEmbedWithParamRequested(SerenityRelationEnum rel, String key, Object value) {
        Map<String, Map<String, String>> embeds = getRequestEmbedParameter();
        Map<String, String> embedParamsForRel = embeds.get(rel.toString());
        // Matches only when the relation's entry has exactly one option, that option is key, and
        // its value equals value ignoring case. {"x":{"k":"TRUE"}} matches key k with
        // Boolean.TRUE.
        if (embedParamsForRel != null && embedParamsForRel.size() == 1) {
            return value.toString().equalsIgnoreCase(embedParamsForRel.get(key));
        }
        return false;
    }

    public static void parseAndStoreRequestEmbedParameter(final UriInfo uri) {
        getEmbedParam(uri).ifPresent(tlRequestEmbedParam::set);
    }

    public static Map<String, Map<String, String>> getRequestEmbedParameter() {
        return tlRequestEmbedParam.get();
    }

    public static void clearRequestEmbedParameter() {
        tlRequestEmbedParam.remove();
    }

    @SuppressWarnings("unchecked")
    public static Optional<Map<String, Map<String, String>>> getEmbedParam(final UriInfo uri) {
        // Only retrieve the first value. If multiple are provided, they are ignored.
        final Optional<String> embedQueryParameter = Optional.ofNullable(uri.getQueryParameters().getFirst("embed"));
        // A missing parameter, an empty one and malformed JSON all yield empty; a parse failure is
        // logged, not thrown.
        if (embedQueryParameter.isPresent() && !embedQueryParameter.get().isEmpty()) {
            try {
                final Map<String, Map<String, String>> embed = (Map) objectMapper.readValue(embedQueryParameter.get(), typeRef);
                return Optional.of(embed);
            } catch (IOException e) {
                LOG.warn("Caught exception:", e);
            }
        }
        return Optional.empty();
    }

    public static String getLocalHostnameForReturnToClient(UriInfo uri) {
        // The LOCAL_HOST query parameter, when present, overrides the host of the request's base
        // URI.
        return Optional.ofNullable(uri.getQueryParameters().getFirst(LOCAL_HOST))
                .orElse(uri.getBaseUri().getHost());
    }
}
