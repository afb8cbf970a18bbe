package com.meldavik.vms.common.serenity;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.datamodel.serenity.CollectionHeader;
import com.meldavik.vms.common.datamodel.serenity.SerenityResource;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jackson Deserializer for ResourcesContainer
 * 
 * @see ResourcesContainer
 */
public class ResourcesContainerDeserializer extends StdDeserializer<ResourcesContainer> {

  private static final Logger LOG = LoggerFactory.getLogger(ResourcesContainerDeserializer.class);

  private static final ResourcesContainer EMPTY_RESOURCES = new ResourcesContainer();

  ResourcesContainerDeserializer() {
    super(ResourcesContainer.class);
  }

  @Override
  public ResourcesContainer deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {

    // Our stream was closed somehow. Leave quickly.
    if (jp.isClosed()) {
      return EMPTY_RESOURCES;
    }
    
    ImmutableList.Builder<SerenityResource> resourceListBuilder = ImmutableList.builder();
    
    Optional<CollectionHeader> collectionHeader = Optional.<CollectionHeader> absent();

    // Read until the closing `}` of the object or until the stream is closed
    while (!JsonToken.END_OBJECT.equals(jp.getCurrentToken()) && !jp.isClosed()) {

      // We need a FIELD_NAME to determine the resource type
      if (!JsonToken.FIELD_NAME.equals(jp.nextToken())) {
        continue;
      }

      // Since we will not know what generic type the node is having the `_type`
      // value indicates that the resource we are going to deserialize
      JsonNode node = jp.readValueAs(JsonNode.class);

      // If we don't have a `_type` field name, skip.
      if (!node.has("_type")) {
        LOG.warn("Unable to find Serenity _type in JsonNode object [{}].  " +
            "It is possible that this part of the JSON body does not require the _type field.", node);
        continue;
      }

      // Get the type of the resource found in `_type`.
      final String serenityResourceType = node.get("_type").asText();

      LOG.trace("Found SerenityResource type : [{}] associated with JsonNode [{node}].", serenityResourceType);

      // Get the Enumeration representation of the found `_type`
      ResourceTypeEnum resourceTypeEnum = ResourceTypeEnum.fromString(serenityResourceType);

      // If the ResourceTypeEnum has a present class relation then we can deserialize the
      // body into the relative class.
      Optional<Class<? extends SerenityResource>> clazz = resourceTypeEnum.getRelationClass();
      
      // Because we are handling a `resources` key
      if (resourceTypeEnum.equals(ResourceTypeEnum.RESOURCES))
      {
        collectionHeader = getCollectionHeader(node, jp);
      }
      else if (!resourceTypeEnum.equals(ResourceTypeEnum.NONE) && !resourceTypeEnum.equals(ResourceTypeEnum.RESOURCES) && clazz.isPresent())
      {
        LOG.trace("Adding concrete SerenityResource [{}] to the mixed type list of SerenityResource object.", serenityResourceType);
        
        final SerenityResource serenityResource = jp.getCodec().readValue(node.traverse(), clazz.get());
        resourceListBuilder.add(serenityResource);
      }
    }

    return new ResourcesContainer(resourceListBuilder.build(), collectionHeader.orNull());
  }
  
  private Optional<CollectionHeader> getCollectionHeader(JsonNode resourcesNode, JsonParser jp) throws JsonProcessingException, IOException
  {
    Optional<CollectionHeader> collectionHeader = Optional.absent();
    
    // findValue searches the whole subtree and returns the first match, so a "collection_header"
    // nested at any depth is accepted.
    Optional<JsonNode> collectionHeaderNode = Optional.fromNullable(resourcesNode.findValue("collection_header"));
    
    if (collectionHeaderNode.isPresent())
    {
      LOG.trace("The CollectionHeader is present in the Resources JsonNode.  We will attempt to deserialize now ...");
      
      // Get the Enumeration representation of the CollectionHeader
      ResourceTypeEnum collectionHeaderEnum = ResourceTypeEnum.COLLECTION_HEADER;
      
      if (collectionHeaderEnum.getRelationClass().isPresent())
      {
        LOG.trace("Attempting to deserialize CollectionHeader ...");
        
        final SerenityResource serenityResource = jp.getCodec().readValue(collectionHeaderNode.get().traverse(), collectionHeaderEnum.getRelationClass().get());
        
        LOG.trace("Successfully ran the deserializer against the CollectionHeader JsonNode ...");
        
        // The cast depends on the relation class of COLLECTION_HEADER producing a
        // CollectionHeader; any other class throws ClassCastException here.
        collectionHeader = Optional.fromNullable((CollectionHeader) serenityResource);
        
        if (!collectionHeader.isPresent())
        {
          LOG.error("RESOURCES CONTAINER DESERIALZIER : UNEXPECTED ERROR : The CollectionHeader is absent after running against the deserializer.");
        }
      }
    } 
    else 
    {
      LOG.trace("The CollectionHeader was not present is the Resources JsonNode. The resulting Serenity Resources object will not contain a CollectionHeader.");
    }
    
    return collectionHeader;
  }
}
