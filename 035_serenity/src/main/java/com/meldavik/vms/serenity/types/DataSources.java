/*
 * Holds a read-only collection resource that pairs an optional collection header with a required
 * list of DataSource items, on top of the common metadata kept by SerenityResource. Jackson builds
 * instances through the annotated constructor and writes them back through the getters that carry
 * the same property names. In code, callers fill a Builder, whose build() copies the collections
 * and derives a header when none was given; builder(copy) starts from an existing instance so that
 * a single field can be changed. FieldEnum lets generic code read either field by its JSON name,
 * and it marks both fields as read-only.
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

@SuppressWarnings("all")
public class DataSources extends SerenityResource {
  
  public static final class Field {
    public static final String COLLECTION_HEADER = "collection_header";
    
    public static final String DATA_SOURCES = "data_sources";
  }
  
  /**
   * Each constant links a JSON name to a declared type, to a getter that can be applied to any
   * instance, and to a read/write marker, so a caller can fetch a field's value without naming the
   * getter.
   */
  public static enum FieldEnum implements SerenityField<DataSources> {
    COLLECTION_HEADER("collection_header", CollectionHeader.class,  DataSources::getCollectionHeader, SerenityField.ReadWriteEnum.R),
    
    DATA_SOURCES("data_sources", ImmutableList.class,  DataSources::getDataSources, SerenityField.ReadWriteEnum.R);
    
    private String name;
    
    private Class<?> type;
    
    /**
     * Applying this to an instance returns the getter's result unchanged, so for COLLECTION_HEADER
     * the value is the Optional wrapper and not a bare header.
     */
    private Function<DataSources, Object> accessor;
    
    private SerenityField.ReadWriteEnum rw;
    
    FieldEnum(final String name, final Class<?> type, final Function<DataSources, Object> accessor, final ReadWriteEnum rw) {
      this.name = name;
      this.type = type;
      this.accessor = accessor;
      this.rw = rw;
    }
    
    public String getName() {
      return this.name;
    }
    
    public Class<?> getType() {
      return this.type;
    }
    
    public Function<DataSources, Object> getAccessor() {
      return this.accessor;
    }
    
    public SerenityField.ReadWriteEnum getReadWrite() {
      return this.rw;
    }
  }
  
  private final CollectionHeader collectionHeader;
  
  private final ImmutableList<DataSource> dataSources;
  
  /**
   * The base fields go to SerenityResource first. collection_header may be null, but data_sources
   * may not: if the value is null or the key is absent, Jackson passes null and the check throws a
   * NullPointerException that carries the message.
   */
  @JsonCreator
  public DataSources(@JsonProperty("_type") final ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") final DateTime lastModified,
      @JsonProperty("_system_id") final String systemId,
      @JsonDeserialize(using = LinksDeserializer.class)
      @JsonProperty("_links") final ImmutableMap<SerenityRelationEnum, URI> links,
      @JsonProperty("_embedded") final Map<SerenityRelationEnum, SerenityResource> embedded,
      @JsonProperty("_limits") final ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") final Boolean trash,
      @JsonProperty("collection_header") final CollectionHeader collectionHeader,
      @JsonProperty("data_sources") final ImmutableList<DataSource> dataSources) {
      super(resourceType, lastModified, systemId, links, embedded, limits, trash);
    this.collectionHeader = collectionHeader;
    Preconditions.checkNotNull(dataSources, "dataSources (ImmutableList<DataSource>) is a required field");
    this.dataSources = dataSources;
  }
  
  /**
   * With NON_EMPTY, an empty Optional asks Jackson to leave the collection_header key out of the
   * output.
   */
  @JsonProperty("collection_header")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<CollectionHeader> getCollectionHeader() {
    return Optional.ofNullable(this.collectionHeader);
  }
  
  @JsonProperty("data_sources")
  public ImmutableList<DataSource> getDataSources() {
    return this.dataSources;
  }
  
  /**
   * resourceType starts as DATA_SOURCES, and every collection starts empty, so the add and remove
   * methods work without null checks.
   */
  public static class Builder {
    private ResourceTypeEnum resourceType = ResourceTypeEnum.DATA_SOURCES;
    
    private DateTime lastModified;
    
    private String systemId;
    
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();
    
    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
    
    private Map<String, SerenityResource> limits = new HashMap<>();
    
    private Boolean trash;
    
    private CollectionHeader collectionHeader;
    
    private List<DataSource> dataSources = new ArrayList<>();
    
    public Builder() {
    }
    
    /**
     * The copy unwraps each Optional back to null and merges the collections into the new empty
     * ones. Because the old header is also copied, build() does not recompute it: copying an
     * instance whose header says totalItems 3, then adding a fourth source, still builds with
     * totalItems 3 unless collectionHeader(null) is called first.
     */
    public Builder(final DataSources original) {
      resourceType = original.getResourceType();
      lastModified = original.getLastModified().orElse(null);
      systemId = original.getSystemId().orElse(null);
      addLinks(original.getLinks());
      addEmbedded(original.getEmbedded());
      addLimits(original.getLimits());
      trash = original.isTrash().orElse(null);
      collectionHeader = original.getCollectionHeader().orElse(null);
      addDataSources(original.getDataSources());
    }
    
    /**
     * This is protected, so outside callers keep the DATA_SOURCES default.
     */
    protected Builder resourceType(final ResourceTypeEnum resourceType) {
      this.resourceType = resourceType;
      return this;
    }
    
    public Builder lastModified(final DateTime lastModified) {
      this.lastModified = lastModified;
      return this;
    }
    
    public Builder systemId(final String systemId) {
      this.systemId = systemId;
      return this;
    }
    
    /**
     * put replaces any URI that is already stored under the same relation.
     */
    public Builder addLinks(final SerenityRelationEnum k, final URI v) {
      this.links.put(k, v);
      return this;
    }
    
    /**
     * The entries are merged into the current links, and a matching relation is overwritten. A
     * null map throws a NullPointerException from HashMap.putAll.
     */
    public Builder addLinks(final Map<SerenityRelationEnum, URI> links) {
      this.links.putAll(links);
      return this;
    }
    
    public Builder removeLinks(final SerenityRelationEnum links) {
      this.links.remove(links);
      return this;
    }
    
    public Builder clearLinks() {
      this.links.clear();
      return this;
    }
    
    public Builder addEmbedded(final SerenityRelationEnum k, final SerenityResource v) {
      this.embedded.put(k, v);
      return this;
    }
    
    public Builder addEmbedded(final Map<SerenityRelationEnum, SerenityResource> embedded) {
      this.embedded.putAll(embedded);
      return this;
    }
    
    public Builder removeEmbedded(final SerenityRelationEnum embedded) {
      this.embedded.remove(embedded);
      return this;
    }
    
    public Builder clearEmbedded() {
      this.embedded.clear();
      return this;
    }
    
    public Builder addLimits(final String k, final SerenityResource v) {
      this.limits.put(k, v);
      return this;
    }
    
    public Builder addLimits(final Map<String, SerenityResource> limits) {
      this.limits.putAll(limits);
      return this;
    }
    
    public Builder removeLimits(final String limits) {
      this.limits.remove(limits);
      return this;
    }
    
    public Builder clearLimits() {
      this.limits.clear();
      return this;
    }
    
    public Builder trash(final Boolean trash) {
      this.trash = trash;
      return this;
    }
    
    public Builder collectionHeader(final CollectionHeader collectionHeader) {
      this.collectionHeader = collectionHeader;
      return this;
    }
    
    /**
     * The list accepts duplicates, so adding the same source twice makes it appear twice in the
     * result.
     */
    public Builder addDataSources(final DataSource dataSources) {
      this.dataSources.add(dataSources);
      return this;
    }
    
    public Builder addDataSources(final Collection<DataSource> dataSources) {
      this.dataSources.addAll(dataSources);
      return this;
    }
    
    /**
     * List.remove drops only the first element equal to the argument, so one call removes one of
     * several duplicates.
     */
    public Builder removeDataSources(final DataSource dataSources) {
      this.dataSources.remove(dataSources);
      return this;
    }
    
    public Builder clearDataSources() {
      this.dataSources.clear();
      return this;
    }
    
    /**
     * This replaces the links as a whole. The null check runs before the clear, so a null argument
     * leaves the existing links untouched. If two links share a rel, the later one overwrites the
     * earlier.
     */
    public Builder links(final Collection<SerenityLink> links) {
      Preconditions.checkNotNull(links);
      this.links.clear();;
      links.forEach(link -> {
        this.links.put(link.getRel(), link.getHref());
      });
      return this;
    }
    
    /**
     * If no header was supplied, one is derived from the current list, with startIndex fixed at 0.
     * For example, three added sources produce totalItems 3 and startIndex 0. Links, limits and
     * data sources are copied into immutable collections, so changing
     * the builder afterwards does not affect a built instance. The embedded map is passed as it
     * is.
     */
    public DataSources build() {
      // The derived header stays in a local variable and is not stored in the builder, so a later
      // build() after more adds counts the sources again.
      CollectionHeader collectionHeader = this.collectionHeader;
      if (collectionHeader == null) {
        collectionHeader = CollectionHeader.builder().totalItems(dataSources.size()).startIndex(0).build();
      }
      return new DataSources(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, collectionHeader, ImmutableList.copyOf(dataSources));
    }
  }
  
  /**
   * Because of the instanceof test, an instance of a subclass can compare equal. The check adds
   * both fields of this class to the base class comparison, and hashCode uses the same fields so
   * the two stay consistent.
   */
  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof DataSources)) {
      return false;
    }
    final DataSources that = (DataSources)other;
    return super.equals(that) &&
      Objects.equal(collectionHeader, that.collectionHeader) &&
      Objects.equal(dataSources, that.dataSources);
  }
  
  @Override
  public int hashCode() {
    return Objects.hashCode(
      super.hashCode(),
      collectionHeader,
      dataSources);
  }
  
  /**
   * omitNullValues drops a null header, and the base class's text is nested under the "super" key.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(DataSources.class)
      .add("collectionHeader", collectionHeader)
      .add("dataSources", dataSources)
      .add("super", super.toString())
      .omitNullValues()
      .toString();
  }
  
  public static Builder builder() {
    return new Builder();
  }
  
  public static Builder builder(final DataSources copy) {
      return new Builder(copy);
  }
}
