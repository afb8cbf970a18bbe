/*
 * Keeps the parsed embed query parameter for the current thread so handlers can ask whether a
 * relation should be embedded. The parameter is a JSON object mapping relation names to objects of
 * string options. parseAndStoreRequestEmbedParameter parses it and stores it in a ThreadLocal, and
 * the two check methods read it from there. A missing, blank or unparsable parameter leaves the
 * thread's earlier value in place, so clearRequestEmbedParameter must run when the request ends.
 */
package com.meldavik.vms.serenity.handler.common;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbedUtil {
    private static final Logger LOG = LoggerFactory.getLogger(EmbedUtil.class);

    private static final ObjectMapper objectMapper = ObjectMapperFactory.createDefaultMapper();
    private static final TypeReference<Map<String, Map<String, String>>> typeRef = new TypeReference<Map<String, Map<String, String>>>() {};

    /**
     * Starts as an empty map, so checks on a thread that never stored anything return false.
     */
    private static final ThreadLocal<Map<String, Map<String, String>>> tlRequestEmbedParam =
            ThreadLocal.withInitial(Collections::emptyMap);

    private EmbedUtil() {

    }

    /**
     * Returns true only when the relation is present with no options, for example {"R":{}} where R
     * is rel.toString(). With {"R":{"k":"v"}} it returns false.
     */
    public static boolean isSimpleEmbedRequested(final SerenityRelationEnum rel) {
        final Map<String, Map<String, String>> embeds = getRequestEmbedParameter();
        if (embeds.containsKey(rel.toString())) {
            return embeds.get(rel.toString()).isEmpty();
        }
        return false;
    }

    public static boolean isEmbedWithParamRequested(final SerenityRelationEnum rel, final String key, final Object value) {
        final Map<String, Map<String, String>> embeds = getRequestEmbedParameter();
        final Map<String, String> embedParamsForRel = embeds.get(rel.toString());
        // Exactly one option is required. With {"R":{"k":"TRUE"}}, key "k" and value true, this
        // returns true because the comparison ignores case; adding a second option makes it false.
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

    /**
     * Returns empty when the parameter is absent, blank, or not JSON of the expected shape. Parse
     * errors are only logged, never rethrown.
     */
    public static Optional<Map<String, Map<String, String>>> getEmbedParam(final UriInfo uri) {
        final Optional<String> embedQueryParameter = Optional.ofNullable(uri.getQueryParameters()
                .getFirst(Constants.Names.EMBED));
        if (embedQueryParameter.isPresent() && !embedQueryParameter.get().isEmpty()) {
            try {
                final Map<String, Map<String, String>> embed = objectMapper.readValue(embedQueryParameter.get(),
                        typeRef);
                return Optional.of(embed);
            } catch (final IOException e) {
                LOG.warn("Caught exception:", e);
            }
        }
        return Optional.empty();
    }
}
