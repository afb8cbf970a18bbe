package com.meldavik.vms.common.serenity;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.serenity.EmbeddedContainer;
import com.meldavik.vms.common.datamodel.serenity.SerenityResource;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedContainerDeserializer extends StdDeserializer<EmbeddedContainer> {

  private static final Logger LOG = LoggerFactory.getLogger(EmbeddedContainerDeserializer.class);
  /**
   * Shared empty result returned when the parser is already closed; every such call gets this same
   * instance.
   */
  private static final EmbeddedContainer EMPTY_EMBEDDED = new EmbeddedContainer();

  EmbeddedContainerDeserializer() {
    super(EmbeddedContainer.class);
  }

  @Override
  public EmbeddedContainer deserialize(JsonParser jsonParser, DeserializationContext context)
      throws IOException, JsonProcessingException {

    if (jsonParser.isClosed()) {
      return EMPTY_EMBEDDED;
    }

    ImmutableMap.Builder<SerenityRelationEnum, SerenityResource> embeddedBuilder = ImmutableMap.builder();

    // while we have not reached the end of the object and the stream is still open.
    while (!JsonToken.END_OBJECT.equals(jsonParser.getCurrentToken()) && !jsonParser.isClosed()) {

      // only FIELD_NAME tokens are handled; the relation is taken from the current name and its value follows
      if (!JsonToken.FIELD_NAME.equals(jsonParser.nextToken())) {
        continue;
      }

      final String fieldName = jsonParser.getCurrentName();

      // get the matching Serenity relation
      Optional<SerenityRelationEnum> relation = SerenityRelationEnum.fromString(fieldName);

      // Only relations that have a deserialization class are read; the others are logged and their
      // value is not consumed here, so the loop then walks through its tokens.
      if (relation.isPresent() && relation.get().getRelationClass().isPresent()) {

        // advance into the value and read it as the relation's class
        jsonParser.nextToken();
        // ImmutableMap.Builder throws at build if the same relation shows up twice in one object.
        embeddedBuilder.put(
            relation.get(),
            jsonParser.readValueAs(relation.get().getRelationClass().get()));

      } else if (fieldName.equals("_embedded")) {
        continue;
      } else {

        LOG.error("Could not find SerenityRelation or deserialization class associated with fieldName [{}]", fieldName);
      }
    }

    return new EmbeddedContainer(embeddedBuilder.build());
  }
}
