/*
 * Holds a list of resources that may mix types, plus an optional collection header. Null inputs
 * are replaced by an empty list and by absent, so neither getter returns null. Jackson fills it
 * through ResourcesContainerDeserializer.
 */
package com.meldavik.vms.common.serenity;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.common.datamodel.serenity.CollectionHeader;
import com.meldavik.vms.common.datamodel.serenity.SerenityResource;

/**
 * Pojo used by Jackson to group a mixed list of Resources and an optional
 * {@link CollectionHeader}.
 */
@JsonDeserialize(using = ResourcesContainerDeserializer.class)
public class ResourcesContainer {

  private static final ImmutableList<SerenityResource> EMPTY_RESOURCES_LIST = ImmutableList.of();

  /**
   * The list of Resources may contain mixed resource types.
   */
  private final ImmutableList<SerenityResource> resources;
  private final Optional<CollectionHeader> collectionHeader;

  public ResourcesContainer(ImmutableList<SerenityResource> resources, CollectionHeader collectionHeader) {
    // A null list falls back to the shared empty ImmutableList.
    this.resources = Optional.fromNullable(resources).or(EMPTY_RESOURCES_LIST);
    this.collectionHeader = Optional.fromNullable(collectionHeader);
  }
  
  /**
   * Builds an empty container. The deserializer returns such an instance when its parser is
   * already closed.
   */
  public ResourcesContainer() {
    this.resources = EMPTY_RESOURCES_LIST;
    this.collectionHeader = Optional.<CollectionHeader> absent();
  }

  public ImmutableList<SerenityResource> getResources() {
    return resources;
  }

  public Optional<CollectionHeader> getCollectionHeader() {
    return collectionHeader;
  }

}
