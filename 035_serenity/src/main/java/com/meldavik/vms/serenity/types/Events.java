/*
 * Models a collection of events as an immutable resource that Jackson builds from JSON through the
 * annotated constructor and writes back through the annotated getters. Shared metadata (type,
 * modification time, system id, links, embedded and limit resources, trash flag) goes to
 * SerenityResource, while this class keeps an optional collection header and a required event
 * list. FieldEnum pairs each JSON field name with its type, getter and access mode. The nested
 * Builder gathers values in mutable maps and a list, and build() derives a header when none was
 * set before creating the instance.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

public class Events extends SerenityResource {
  public static final class Field {
    public static final String COLLECTION_HEADER = "collection_header";

    public static final String EVENTS = "events";
  }

  /**
   * Each constant ties a JSON field name to its declared type, the getter that reads it from an
   * Events, and its access mode; both constants are read-only (R). The COLLECTION_HEADER accessor
   * yields an Optional, not the bare header, even though its declared type is
   * CollectionHeader.class.
   */
  public enum FieldEnum implements SerenityField<Events> {
    COLLECTION_HEADER(
        Field.COLLECTION_HEADER,
        CollectionHeader.class,
        Events::getCollectionHeader,
        ReadWriteEnum.R),
    /**
     * The type is the raw ImmutableList class, since a class literal cannot name the Event element
     * type.
     */
    EVENTS(Field.EVENTS, ImmutableList.class, Events::getEvents, ReadWriteEnum.R);

    private String name;
    private Class<?> type;
    private Function<Events, Object> accessor;
    private ReadWriteEnum rw;

    private FieldEnum(
        String name,
        Class<?> type,
        Function<Events, Object> accessor,
        ReadWriteEnum rw) {
      this.name = name;
      this.type = type;
      this.accessor = accessor;
      this.rw = rw;
    }

    public String getName() {
      return name;
    }

    public Class<?> getType() {
      return type;
    }

    @Override
    public Function<Events, Object> getAccessor() {
      return accessor;
    }

    @Override
    public ReadWriteEnum getReadWrite() {
      return rw;
    }
  }

  /**
   * May be null; callers only see it wrapped in an Optional.
   */
  private final CollectionHeader collectionHeader;

  private final ImmutableList<Event> events;

  /**
   * Jackson fills these parameters from the named JSON properties. A missing "events" property
   * fails construction with a NullPointerException from checkNotNull, while a missing
   * "collection_header" just leaves the header null.
   */
  @JsonCreator
  public Events(
      @JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") DateTime lastModified,
      @JsonProperty("_system_id") String systemId,
      @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links")
          ImmutableMap<SerenityRelationEnum, URI> links,
      @JsonProperty("_embedded")
          Map<SerenityRelationEnum, SerenityResource> embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") Boolean trash,
      @JsonProperty("collection_header") CollectionHeader collectionHeader,
      @JsonProperty("events") ImmutableList<Event> events) {
    super(resourceType, lastModified, systemId, links, embedded, limits, trash);
    this.collectionHeader = collectionHeader;
    this.events = Preconditions.checkNotNull(events, "events (ImmutableList<Event>) is a required field");
  }

  /**
   * NON_EMPTY asks Jackson to leave this property out when its value is empty.
   */
  @JsonProperty(Field.COLLECTION_HEADER)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<CollectionHeader> getCollectionHeader() {
    return Optional.ofNullable(collectionHeader);
  }

  @JsonProperty(Field.EVENTS)
  public ImmutableList<Event> getEvents() {
    return events;
  }

  /**
   * Starts with resource type EVENTS and empty collections, so add* calls accumulate entries and
   * clear* calls reset them.
   */
  public static class Builder {

    private ResourceTypeEnum resourceType = ResourceTypeEnum.EVENTS;

    private DateTime lastModified;

    private String systemId;

    private Map<SerenityRelationEnum, URI> links = new HashMap<>();

    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();

    private Map<String, SerenityResource> limits = new HashMap<>();

    private Boolean trash;

    private CollectionHeader collectionHeader;

    private List<Event> events = new ArrayList<>();

    public Builder() {}

    /**
     * Optional values absent from the original become null here. Collections are added into this
     * builder's own fresh maps and list, so later edits through the builder do not change the
     * original's collections.
     */
    public Builder(Events original) {
      this.resourceType = original.getResourceType();
      this.lastModified = original.getLastModified().orElse(null);
      this.systemId = original.getSystemId().orElse(null);
      this.addLinks(original.getLinks());
      this.addEmbedded(original.getEmbedded());
      this.addLimits(original.getLimits());
      this.trash = original.isTrash().orElse(null);
      this.collectionHeader = original.getCollectionHeader().orElse(null);
      this.addEvents(original.getEvents());
    }

    /**
     * Only reachable from subclasses or the same package, so public callers keep the EVENTS
     * default.
     */
    protected Builder resourceType(ResourceTypeEnum resourceType) {
      this.resourceType = resourceType;
      return this;
    }

    public Builder lastModified(DateTime lastModified) {
      this.lastModified = lastModified;
      return this;
    }

    public Builder systemId(String systemId) {
      this.systemId = systemId;
      return this;
    }

    /**
     * A second call with the same relation replaces the earlier URI.
     */
    public Builder addLinks(SerenityRelationEnum k, URI v) {
      this.links.put(k, v);
      return this;
    }

    public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
      this.links.putAll(links);
      return this;
    }

    public Builder removeLinks(SerenityRelationEnum links) {
      this.links.remove(links);
      return this;
    }

    public Builder clearLinks() {
      this.links.clear();
      return this;
    }

    public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
      this.embedded.put(k, v);
      return this;
    }

    /**
     * HashMap.putAll throws a NullPointerException when given a null map.
     */
    public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) {
      this.embedded.putAll(embedded);
      return this;
    }

    public Builder removeEmbedded(SerenityRelationEnum embedded) {
      this.embedded.remove(embedded);
      return this;
    }

    public Builder clearEmbedded() {
      this.embedded.clear();
      return this;
    }

    public Builder addLimits(String k, SerenityResource v) {
      this.limits.put(k, v);
      return this;
    }

    public Builder addLimits(Map<String, SerenityResource> limits) {
      this.limits.putAll(limits);
      return this;
    }

    public Builder removeLimits(String limits) {
      this.limits.remove(limits);
      return this;
    }

    public Builder clearLimits() {
      this.limits.clear();
      return this;
    }

    public Builder trash(Boolean trash) {
      this.trash = trash;
      return this;
    }

    public Builder collectionHeader(CollectionHeader collectionHeader) {
      this.collectionHeader = collectionHeader;
      return this;
    }

    /**
     * Duplicates are kept: adding the same event twice yields two entries.
     */
    public Builder addEvents(Event events) {
      this.events.add(events);
      return this;
    }

    public Builder addEvents(Collection<Event> events) {
      this.events.addAll(events);
      return this;
    }

    /**
     * List.remove(Object) drops only the first equal event and does nothing if none matches.
     */
    public Builder removeEvents(Event events) {
      this.events.remove(events);
      return this;
    }

    public Builder clearEvents() {
      this.events.clear();
      return this;
    }

    /**
     * Replaces all existing links. When two links share a rel, the later one wins because put
     * overwrites, and the returned previous URI is discarded.
     */
    public Builder links(Collection<SerenityLink> links) {
      Preconditions.checkNotNull(links);
      this.links.clear();
      links.forEach(link -> {
        URI uri = this.links.put(link.getRel(), link.getHref());
      });
      return this;
    }

    public Events build() {
      // With no header set, one is derived from the current event list: for 3 events it gets
      // totalItems 3 and startIndex 0.
      CollectionHeader collectionHeader = this.collectionHeader;
      // An explicitly set header is kept as is, even if its counts disagree with the event list.
      if (collectionHeader == null) {
        collectionHeader = CollectionHeader.builder().totalItems(events.size()).startIndex(0).build();
      }

      // Links, limits and events are copied into Guava immutable collections, which throw a
      // NullPointerException for any null key, value or event. Embedded is handed over without a
      // copy here.
      return new Events(
          this.resourceType,
          this.lastModified,
          this.systemId,
          ImmutableMap.copyOf(this.links),
          this.embedded,
          ImmutableMap.copyOf(this.limits),
          this.trash,
          collectionHeader,
          ImmutableList.copyOf(this.events));
    }
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }

    // An instanceof check means subclass instances can compare equal when their fields match.
    if (!(other instanceof Events)) {
      return false;
    }

    final Events that = (Events) other;

    // Equality needs the inherited resource fields plus both local fields to match.
    return super.equals(that)
        && Objects.equal(collectionHeader, that.collectionHeader)
        && Objects.equal(events, that.events);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, keeping equal instances' hash codes equal.
    return Objects.hashCode(super.hashCode(), collectionHeader, events);
  }

  @Override
  public String toString() {
    // omitNullValues drops a null header from the output; the parent's string is nested under
    // "super".
    return MoreObjects.toStringHelper(Events.class)
        .add("collectionHeader", collectionHeader)
        .add("events", events)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Returns a builder pre-filled from the given instance, for making a modified copy.
   */
  public static Builder builder(Events copy) {
    return new Builder(copy);
  }
}
