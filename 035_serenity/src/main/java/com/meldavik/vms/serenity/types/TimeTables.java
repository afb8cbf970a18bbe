/*
 * Models one page of time tables as a single resource: a required immutable list of TimeTable and
 * an optional collection header, on top of the common resource fields handed to SerenityResource.
 * Jackson reads and writes it through the annotated constructor and getters, and FieldEnum exposes
 * both fields as read-only for generic access. Builder collects tables in an ArrayList and, in
 * build(), derives a header covering the whole list when none was set, then passes immutable
 * copies to the constructor. Since build() always supplies a non-null list, the constructor's null
 * check can only fail for input that bypasses the builder, such as JSON lacking the timetables
 * property.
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

public class TimeTables extends SerenityResource {

  public static final class Field {

    public static final String COLLECTION_HEADER = "collection_header";

    public static final String TIMETABLES = "timetables";
  }

  /**
   * Both entries are R, so generic write paths find nothing writable here; the COLLECTION_HEADER
   * accessor yields an Optional while its type names CollectionHeader.
   */
  public enum FieldEnum implements SerenityField<TimeTables> {
    COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, TimeTables::getCollectionHeader,
        SerenityField.ReadWriteEnum.R),

    TIMETABLES(Field.TIMETABLES, ImmutableList.class, TimeTables::getTimetables, SerenityField.ReadWriteEnum.R);

    // instance fields
    private String name;
    private Class<?> type;
    private Function<TimeTables, Object> accessor;
    private SerenityField.ReadWriteEnum rw;

    FieldEnum(String name, Class<?> type, Function<TimeTables, Object> accessor, SerenityField.ReadWriteEnum rw) {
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
    public Function<TimeTables, Object> getAccessor() {
      return accessor;
    }

    @Override
    public SerenityField.ReadWriteEnum getReadWrite() {
      return rw;
    }
  }

  // instance fields
  private final CollectionHeader collectionHeader;

  private final ImmutableList<TimeTable> timetables;

  /**
   * A JSON body without timetables throws NullPointerException here, while one without a header is
   * accepted with the header left null, because only Builder.build() derives a header.
   */
  @JsonCreator
  public TimeTables(@JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") DateTime lastModified,
      @JsonProperty("_system_id") String systemId,
      @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") Boolean trash,
      @JsonProperty(Field.COLLECTION_HEADER) CollectionHeader collectionHeader,
      @JsonProperty(Field.TIMETABLES) ImmutableList<TimeTable> timetables) {
    super(resourceType, lastModified, systemId, links, embedded, limits, trash);
    this.collectionHeader = collectionHeader;
    Preconditions.checkNotNull(timetables, "timetables (ImmutableList<TimeTable>) is a required field");
    this.timetables = timetables;
  }

  @JsonProperty(Field.COLLECTION_HEADER)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<CollectionHeader> getCollectionHeader() {
    return Optional.ofNullable(collectionHeader);
  }

  @JsonProperty(Field.TIMETABLES)
  public ImmutableList<TimeTable> getTimetables() {
    // Not null once constructed, since the constructor rejects a null list.
    return timetables;
  }

  public static class Builder {

    /**
     * Defaults to the collection type TIME_TABLES, not the single-table TIME_TABLE.
     */
    private ResourceTypeEnum resourceType = ResourceTypeEnum.TIME_TABLES;

    private DateTime lastModified;

    private String systemId;

    private Map<SerenityRelationEnum, URI> links = new HashMap<>();

    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();

    private Map<String, SerenityResource> limits = new HashMap<>();

    private Boolean trash;

    private CollectionHeader collectionHeader;

    /**
     * May hold duplicates and null entries until build(), where ImmutableList.copyOf throws
     * NullPointerException on a null element.
     */
    private List<TimeTable> timetables = new ArrayList<>();

    public Builder() {
    }

    /**
     * The original header is copied along with the tables, so the rebuilt page keeps it instead of
     * deriving one; removing tables afterwards leaves its totalItems unchanged unless
     * collectionHeader(null) is called.
     */
    public Builder(TimeTables original) {
      resourceType = original.getResourceType();
      lastModified = original.getLastModified().orElse(null);
      systemId = original.getSystemId().orElse(null);
      addLinks(original.getLinks());
      addEmbedded(original.getEmbedded());
      addLimits(original.getLimits());
      trash = original.isTrash().orElse(null);
      collectionHeader = original.getCollectionHeader().orElse(null);
      addTimetables(original.getTimetables());
    }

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

    public Builder addTimetables(TimeTable timetables) {
      this.timetables.add(timetables);
      return this;
    }

    public Builder addTimetables(Collection<TimeTable> timetables) {
      this.timetables.addAll(timetables);
      return this;
    }

    /**
     * ArrayList.remove(Object) drops only the first element equal by TimeTable.equals; further
     * duplicates stay.
     */
    public Builder removeTimetables(TimeTable timetables) {
      this.timetables.remove(timetables);
      return this;
    }

    public Builder clearTimetables() {
      this.timetables.clear();
      return this;
    }

    /**
     * Replaces all links: a null collection throws before clearing, and for duplicate rels the
     * last link in iteration order wins.
     */
    public Builder links(Collection<SerenityLink> links) {
      Preconditions.checkNotNull(links);
      this.links.clear();
      links.forEach(link -> {
        URI uri = this.links.put(link.getRel(), link.getHref());
      });
      return this;
    }

    /**
     * When no header was given, one is derived that covers the whole list from index 0. For
     * example, three tables give totalItems 3 and startIndex 0.
     */
    public TimeTables build() {
      CollectionHeader collectionHeader = this.collectionHeader;
      // Only a null header triggers derivation; an explicit header is kept even when its counts
      // disagree with the list, e.g. totalItems 10 over a list of 3.
      if (collectionHeader == null) {
        collectionHeader = CollectionHeader.builder().totalItems(timetables.size()).startIndex(0)
            .build();
      }
      // Copying the list here keeps the built page unchanged when this builder is reused; links
      // and limits are frozen the same way, while embedded goes in as the builder's map.
      return new TimeTables(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded,
          ImmutableMap.copyOf(limits), trash, collectionHeader, ImmutableList.copyOf(timetables));
    }
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof TimeTables)) {
      return false;
    }
    TimeTables that = (TimeTables) other;
    // The header takes part in equality, so pages with the same tables but headers differing in
    // startIndex, say 0 versus 20, are not equal.
    return super.equals(that) &&
        Objects.equal(this.collectionHeader, that.collectionHeader) &&
        Objects.equal(this.timetables, that.timetables);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), collectionHeader, timetables);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(TimeTables.class)
        .add("collectionHeader", collectionHeader)
        .add(Field.TIMETABLES, timetables)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(TimeTables copy) {
    return new Builder(copy);
  }
}
