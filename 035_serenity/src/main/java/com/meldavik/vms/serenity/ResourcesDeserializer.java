/*
 * Turns JSON objects, typically array elements, into an immutable list of SerenityResource
 * subclasses picked by each object's _type through ResourceTypeEnum. The static
 * deserializeResources does the token walk and serves both the Jackson entry point deserialize and
 * deserializeResource, which parses a raw stream and keeps only the first resource. Objects
 * without _type, typed NONE or RESOURCES, or whose type has no class are dropped, so the list can
 * be shorter than the input.
 */
package com.meldavik.vms.serenity;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom deserializer for serenity RESTFul APIs.
 * 
 * We need this to implement annotation so that we can correctly deserialize
 * child objects that are embedded in the URPC REST service.
 */
public class ResourcesDeserializer extends StdDeserializer<ImmutableList<SerenityResource>> {
	private static final long serialVersionUID = 1L;

	private final static Logger LOG = LoggerFactory.getLogger(ResourcesDeserializer.class);
	
	/**
	 * Creates the parsers for deserializeResource; binding into trees and classes goes through the
	 * shared reader below.
	 */
	private final static JsonFactory JSON_FACTORY = new JsonFactory();
	
	private final static ObjectReader reader = ObjectMapperFactory.createDefaultMapper().reader();

	public ResourcesDeserializer() {
		super(ImmutableList.class);
	}

	@Override
	public ImmutableList<SerenityResource> deserialize(JsonParser jp, DeserializationContext ctxt)
	        throws IOException, JsonProcessingException {
		return deserializeResources(jp);
	}
	
    static ImmutableList<SerenityResource> deserializeResources(JsonParser jp) throws IOException, JsonParseException {
    	// Null on a closed parser; deserializeResource treats this like an empty list and returns
    	// null.
    	if (jp.isClosed()) {
    		return null;
    	}

        ImmutableList.Builder<SerenityResource> resourceListBuilder = ImmutableList.builder();
        // The walk descends through structure tokens: for [{"_type":"X"}] entered on START_ARRAY,
        // the first pass steps onto START_OBJECT and the next onto FIELD_NAME "_type", where the
        // tree is read; END_ARRAY then ends the loop.
        while (!jp.isClosed() && !JsonToken.END_ARRAY.equals(jp.getCurrentToken())) {
        	LOG.trace("Deserializer state token {}; closed {}", jp.getCurrentToken(), jp.isClosed());
    		if (JsonToken.FIELD_NAME.equals(jp.nextToken())) {
    			// Reading begins on a field name rather than on START_OBJECT, and the resulting
    			// tree is checked for _type before any class is chosen.
    			JsonNode node = reader.readValue(jp, JsonNode.class);

    			if (!node.has("_type")) {
    				LOG.warn("Unable to find Serenity _type in JsonNode object [{}].  It is " +
    						"possible that this part of the JSON body does not require the " +
    						"_type field.", node);
    				continue;
    			}
    			
    			String serenityResourceType = node.get("_type").asText();

    			LOG.trace("Found SerenityResource type : [{}] associated with JsonNode [{node}].", serenityResourceType);
    			
    			ResourceTypeEnum resourceTypeEnum = ResourceTypeEnum.fromString(serenityResourceType);
    			
    			Optional<Class<? extends SerenityResource>> clazz = resourceTypeEnum.getRelationClass();
    			
    			//Skip NONE or RESOURCES
    			if(resourceTypeEnum.equals(ResourceTypeEnum.NONE) || resourceTypeEnum.equals(ResourceTypeEnum.RESOURCES) ) {
    				continue;
    			}

    			// A type with no class is dropped without any log entry.
    			if (clazz.isPresent()) {

    				LOG.trace("Adding concrete SerenityResource [{}] to the mixed type list of SerenityResource object.", serenityResourceType);
					// The tree is bound through its own traversal parser, so jp does not move
					// here.
					SerenityResource serenityResource = reader.readValue(node.traverse(), clazz.get());
					resourceListBuilder.add(serenityResource);
    			} 
    		}
    	}
        
        return resourceListBuilder.build();
    }
    
    
    /**
     * Deserializes object to managed types
     * @param is - inputstream
     */
    public static SerenityResource deserializeResource(InputStream is) {
		try {
			// The new parser starts with no current token, so the walk's first nextToken steps
			// onto the top-level value.
			ImmutableList<SerenityResource> list = deserializeResources(JSON_FACTORY.createParser(is));
			if(list == null || list.isEmpty()) {
				return null;
			}
			
			// Any further resources in the stream are parsed but discarded.
			return list.get(0);
		} catch (IOException e) {
			// IOException leaves as an unchecked exception, so callers of deserializeResource
			// handle no checked exception.
			throw Throwables.propagate(e);
		}
		
	}
}
