/*
 * Reads an object of named limits into an immutable map from member name to a SerenityResource
 * subclass chosen by each member's _type. Each value is first read as a JsonNode tree so _type can
 * be inspected, then the tree is bound to the class SerenityLimitType gives. Members without _type
 * or with an unrecognised type are logged and dropped. deserialize only delegates to the static
 * deserializeLimits, which callers holding a parser can use directly.
 */
package com.meldavik.vms.serenity;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LimitsDeserializer extends StdDeserializer<ImmutableMap<String, SerenityResource>> {

	private final static Logger LOG = LoggerFactory.getLogger(LimitsDeserializer.class);
	private final static ObjectReader reader = ObjectMapperFactory.createDefaultMapper().reader();

	protected LimitsDeserializer() {
		super(ImmutableMap.class);
	}

	@Override
	public ImmutableMap<String, SerenityResource> deserialize(JsonParser jp, DeserializationContext ctxt)
	        throws IOException, JsonProcessingException {

		return deserializeLimits(jp);
	}
	
	public static ImmutableMap<String, SerenityResource> deserializeLimits(JsonParser jp)
	        throws IOException, JsonParseException {
		// A closed parser yields null rather than an empty map.
		if (jp.isClosed()) {
			return null;
		}

		ImmutableMap.Builder<String, SerenityResource> limitBuilder = ImmutableMap.builder();
		// For {"a":{"_type":"T"}} entered on START_OBJECT, one pass reads member "a"; the next
		// pass steps onto END_OBJECT, which fails this test and ends the walk.
		while (!JsonToken.END_OBJECT.equals(jp.getCurrentToken()) && !jp.isClosed()) {

			if (JsonToken.FIELD_NAME.equals(jp.nextToken())) {
				String fieldName =  jp.getCurrentName();
				// Moves from the name to its value so the tree read covers the whole value.
				jp.nextToken();

				JsonNode node = reader.readValue(jp, JsonNode.class);
				if (!node.has("_type")) {
					LOG.warn("Failed to find Serenity _type in Limit object. [{}]", node);
					continue;
				}

				String limitType = node.get("_type").asText();

				LOG.trace("Found limit type: [{}]", limitType);
				
				Optional<SerenityLimitType> type = SerenityLimitType.fromString(limitType);

				
				if (type.isPresent()) {
					LOG.trace("Adding field of [{}] with limit type: [{}]", fieldName, limitType);
					// Guava's builder rejects a repeated member name when build is called, so
					// duplicate limit names fail the whole read.
					limitBuilder.put(fieldName, reader.readValue(node.traverse(), type.get().getTypeClass()));
				} else {
					LOG.warn("Unkown Limit Type: [{}]", limitType);
				}
			}
		}

		return limitBuilder.build();
	}
}
