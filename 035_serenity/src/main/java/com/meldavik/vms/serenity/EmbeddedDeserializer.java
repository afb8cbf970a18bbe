/*
 * Binds the members of an embedded-resources JSON object into a map keyed by SerenityRelationEnum,
 * each value read as the class its relation names. The method walks the parser token by token
 * itself. It binds members whose relation has a class through a shared reader, logs unknown
 * members and skips their nested values, and does not skip an "_embedded" member, so the walk
 * steps into it.
 */
package com.meldavik.vms.serenity;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom deserializer for Serenity RESTFul APIs. 
 * 
 * We need this to implement annotation so that we can correctly deserialize child objects 
 * that are embedded in the URPC REST service.
 */
public class EmbeddedDeserializer  extends StdDeserializer<Map<SerenityRelationEnum, SerenityResource>> {

	private final static Logger LOG = LoggerFactory.getLogger(EmbeddedDeserializer.class);
	
	/**
	 * Built once and shared by every instance; nested values are bound through this reader rather
	 * than through the DeserializationContext passed to deserialize.
	 */
	private final static ObjectReader reader = ObjectMapperFactory.createDefaultMapper().reader();

	EmbeddedDeserializer() {
		super(Map.class);
	}

	@Override
	public Map<SerenityRelationEnum, SerenityResource> deserialize(JsonParser jsonParser,
	        DeserializationContext context) throws IOException, JsonProcessingException {
		
		// A closed parser yields an empty map, unlike LimitsDeserializer and
		// ResourcesDeserializer, which return null in that case.
		if (jsonParser.isClosed()) {
			return new HashMap<>();
		}
		
		Map<SerenityRelationEnum, SerenityResource> embeddedBuilder = new HashMap<>();  
		String fieldName;
        while (!jsonParser.isClosed() && !JsonToken.END_OBJECT.equals(jsonParser.getCurrentToken())) {
        	// Value tokens carry the name of the field they belong to
        	if (!JsonToken.FIELD_NAME.equals(jsonParser.nextToken())) {
        		fieldName = jsonParser.getCurrentName();

    			Optional<SerenityRelationEnum> relation = SerenityRelationEnum.fromString(fieldName);
    			
    			if (relation.isPresent() && relation.get().getRelationClass().isPresent()) {
    				// The map is a HashMap, so a relation appearing twice keeps only the last
    				// value bound.
    				embeddedBuilder.put(relation.get(), reader.readValue(jsonParser, relation.get().getRelationClass().get()));
    			} else if (!"_embedded".equals(fieldName)) {
    				LOG.warn("Could not find SerenityRelation or deserialization class associated with fieldName [{}] {}", fieldName, jsonParser.getCurrentToken());
    				if (JsonToken.START_OBJECT.equals(jsonParser.getCurrentToken()) || JsonToken.START_ARRAY.equals(jsonParser.getCurrentToken())) {
    					jsonParser.skipChildren();
    					// skipChildren stops on the child's own closing token; clearing it keeps
    					// that END_OBJECT from satisfying the loop test and ending the walk early.
    					// Scalar values need nothing here because nextToken already consumed them.
    					jsonParser.clearCurrentToken();
    				}
    			}
        	}
        	LOG.trace("Deserializer state token {}; closed {}", jsonParser.getCurrentToken(), jsonParser.isClosed());
        }
        
		return embeddedBuilder;
        
	}

}
