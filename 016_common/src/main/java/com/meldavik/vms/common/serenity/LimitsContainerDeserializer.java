package com.meldavik.vms.common.serenity;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.serenity.LimitsContainer;
import com.meldavik.vms.common.datamodel.serenity.SerenityResource;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LimitsContainerDeserializer extends StdDeserializer<LimitsContainer> {

  private static final Logger LOG = LoggerFactory.getLogger(LimitsContainerDeserializer.class);
  /**
   * Shared empty container returned when the parser is already closed.
   */
  private static final LimitsContainer EMPTY_LIMIT = new LimitsContainer();

  protected LimitsContainerDeserializer() {
    super(LimitsContainer.class);
  }

  @Override
  public LimitsContainer deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {

    if (jp.isClosed()) {
      return EMPTY_LIMIT;
    }

    ImmutableMap.Builder<String, SerenityResource> limitBuilder = ImmutableMap.builder();

    // Read until the closing `}` of the object or until the stream is closed
    while (!JsonToken.END_OBJECT.equals(jp.getCurrentToken()) && !jp.isClosed()) {

      // FIELD_NAME is the decider as what type of Limit
      if (!JsonToken.FIELD_NAME.equals(jp.nextToken())) {
        continue;
      }
      // Grab the field name of the Limit. ie. "camera"
      final String fieldName = jp.getCurrentName();

      // Move onto the body of the Limit.
      jp.nextToken();

      // Read the body as a generic tree first
      JsonNode node = jp.readValueAs(JsonNode.class);

      // If we don't have a `_type` field name, skip.
      if (!node.has("_type")) {
        LOG.warn("Failed to find Serenity _type in Limit object. [{}]", node);
        // An entry with no "_type" is dropped with a warning instead of failing the whole
        // container.
        continue;
      }

      final String limitType = node.get("_type").asText();
      LOG.trace("Found limit type: [{}]", limitType);

      // Check if the LimitType is present
      Optional<SerenityLimitType> type = SerenityLimitType.fromString(limitType);

      // If the type is present, turn the body into an actual LimitResource
      if (type.isPresent()) {
        LOG.trace("Adding field of [{}] with limit type: [{}]", fieldName, limitType);
        // Re-reads the buffered tree as the class for that type, keyed by the outer field name; a
        // duplicate field name makes build throw.
        limitBuilder.put(fieldName, jp.getCodec().readValue(node.traverse(), type.get().getTypeClass()));
      } else {
        LOG.error("Unkown Limit Type: [{}]", limitType);
      }
    }

    return new LimitsContainer(limitBuilder.build());
  }
}
