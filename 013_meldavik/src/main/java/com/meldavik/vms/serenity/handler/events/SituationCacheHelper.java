/*
 * Adapts SituationInfo entities to a DataCache keyed by the pair of situation type and optional
 * source device id. getKey derives the key from an entity, and getOp turns a key back into a query
 * through SituationsHandler. serializeKey and deserializeKey convert that key to and from a
 * compact JSON object with "type" and "sourceDeviceId" fields. One static ObjectMapper, with
 * indentation off, is shared by every instance.
 */
package com.meldavik.vms.serenity.handler.events;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.meldavik.vms.db.api.DataCache;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;
import com.meldavik.vms.vxs.db.types.SituationInfo;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

public class SituationCacheHelper implements DataCache.Helper<Pair<String, Optional<String>>, SituationInfo> {

    private static final String TYPE_FIELD_NAME = "type";
    private static final String SOURCE_DEVICE_ID_FIELD_NAME = "sourceDeviceId";

    /**
     * Indentation is disabled so each serialized key is a single compact string, for example
     * {"type":"t","sourceDeviceId":null}.
     */
    private static ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper()
            .disable(SerializationFeature.INDENT_OUTPUT);

    @Override
    public Pair<String, Optional<String>> getKey(SituationInfo entity) {
        return Pair.of(entity.getType(), entity.getSourceDeviceId());
    }

    @Override
    public Operation<SituationInfo> getOp(Pair<String, Optional<String>> key) {
        // An absent source device id is passed to the query as null.
        return SituationsHandler.getQueryForSituation(key.getLeft(), key.getRight().orElse(null));
    }

    @Override
    public String serializeKey(Pair<String, Optional<String>> key) {
        ObjectNode objectNode = mapper.createObjectNode();
        objectNode.put(TYPE_FIELD_NAME, key.getLeft());
        // An empty Optional is written as JSON null, because Jackson's put with a null String
        // stores a null node.
        objectNode.put(SOURCE_DEVICE_ID_FIELD_NAME, key.getRight().orElse(null));
        try {
            return mapper.writeValueAsString(objectNode);
        } catch (JsonProcessingException ex) {
            // JSON errors reach callers as an unchecked RuntimeException that keeps the original
            // cause.
            throw new RuntimeException("Could not serialize JSON object", ex);
        }
    }

    @Override
    public Pair<String, Optional<String>> deserializeKey(String json) {
        ObjectNode objectNode;
        try {
            objectNode = mapper.readValue(json, ObjectNode.class);
        } catch (IOException ex) {
            throw new RuntimeException("Could not deserialize JSON string " + json, ex);
        }
        // Both fields must be present, as serializeKey writes them; a missing field makes get
        // return null here. A JSON null device id reads back through asText(null) as null, and so
        // becomes Optional.empty(), which completes the round trip.
        return Pair.of(objectNode.get(TYPE_FIELD_NAME).asText(),
                Optional.ofNullable(objectNode.get(SOURCE_DEVICE_ID_FIELD_NAME).asText(null)));
    }


}
