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

/**
 * Serenity Logs
 */
public class Logs extends SerenityResource {
  /**
   * Optional in JSON, though Builder.build() always fills it in.
   */
  private final CollectionHeader collectionHeader;
  private final ImmutableList<Log> logs;

  /**
   * Jackson entry point. Only logs is required; an absent collection_header stays null here, since
   * only Builder.build() creates a default header.
   */
  @JsonCreator
  public Logs(@JsonProperty("_type") ResourceTypeEnum resourceType,
              @JsonProperty("_last_modified") DateTime lastModified,
              @JsonProperty("_system_id") String systemId,
              @JsonProperty("_links") @JsonDeserialize(using = LinksDeserializer.class)
                      ImmutableMap<SerenityRelationEnum, URI> links,
              @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
              @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
              @JsonProperty("_trash") Boolean trash,
              @JsonProperty("collection_header") CollectionHeader collectionHeader,
              @JsonProperty("logs") ImmutableList<Log> logs) {
    super(resourceType, lastModified, systemId, links, embedded, limits, trash);
    this.collectionHeader = collectionHeader;
    // Required. An empty list is allowed, but null is not.
    this.logs = Preconditions.checkNotNull(logs, "logs (ImmutableList<Log>) is a required field");
  }

  /**
   * CollectionHeader
   */
  @JsonProperty("collection_header")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<CollectionHeader> getCollectionHeader() {
    // Empty only for instances created directly or from JSON without a header.
    return Optional.ofNullable(collectionHeader);
  }

  /**
   * (ImmutableList<Log>) List of logs
   */
  @JsonProperty("logs")
  public ImmutableList<Log> getLogs() {
    // Returns the immutable list directly. Callers cannot change it.
    return logs;
  }

  /**
   * Compares the header as well, so the same logs with different paging metadata are not equal.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Logs)) {
      return false;
    }

    Logs that = (Logs) other;

    return super.equals(that) &&
      Objects.equal(this.collectionHeader, that.collectionHeader) &&
      Objects.equal(this.logs, that.logs);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), collectionHeader, logs);
  }

  @Override
  public String toString() {
    // An absent header is left out of the text.
    return MoreObjects.toStringHelper(Logs.class)
      .add("collectionHeader", collectionHeader)
      .add("logs", logs)
      .add("super", super.toString())
      .omitNullValues()
      .toString();
  }

  public static final class Field {
    public static final String COLLECTION_HEADER = "collection_header";
    public static final String LOGS = "logs";
  }

  /**
   * Read-only field descriptors. The COLLECTION_HEADER accessor yields an Optional.
   */
  public enum FieldEnum implements SerenityField<Logs> {
    COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, Logs::getCollectionHeader, ReadWriteEnum.R),
    /**
     * Declares the raw ImmutableList class; the Log element type is erased at runtime.
     */
    LOGS(Field.LOGS, ImmutableList.class, Logs::getLogs, ReadWriteEnum.R),;

    private String name;
    private Class<?> type;
    private Function<Logs, Object> accessor;
    private ReadWriteEnum rw;

    private FieldEnum(String name, Class<?> type, Function<Logs, Object> accessor, ReadWriteEnum rw) {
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
    public Function<Logs, Object> getAccessor() {
      return accessor;
    }

    @Override
    public ReadWriteEnum getReadWrite() {
      return rw;
    }
  }

  public static class Builder {
    private ResourceTypeEnum resourceType = ResourceTypeEnum.LOGS;
    private DateTime lastModified;
    private String systemId;
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();
    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
    private Map<String, SerenityResource> limits = new HashMap<>();
    private Boolean trash;
    private CollectionHeader collectionHeader;
    /**
     * Starts empty, so build() gives an empty list rather than failing the required check when no
     * logs are added.
     */
    private List<Log> logs = new ArrayList<>();

    public Builder() {
    }

    /**
     * Copies all logs into this builder's own list. A header carried over from the original is
     * kept even if logs are later added or removed, so its counts can go stale.
     */
    public Builder(Logs original) {
      this.resourceType = original.getResourceType();
      this.lastModified = original.getLastModified().orElse(null);
      this.systemId = original.getSystemId().orElse(null);
      this.addLinks(original.getLinks());
      this.addEmbedded(original.getEmbedded());
      this.addLimits(original.getLimits());
      this.trash = original.isTrash().orElse(null);
      this.collectionHeader = original.getCollectionHeader().orElse(null);
      this.addLogs(original.getLogs());
    }

    /**
     * Serenity resource type
     *
     * @param resourceType to set
     */
    protected Builder resourceType(ResourceTypeEnum resourceType) {
      this.resourceType = resourceType;
      return this;
    }

    /**
     * Serenity resource last modification time
     *
     * @param lastModified to set
     */
    public Builder lastModified(DateTime lastModified) {
      this.lastModified = lastModified;
      return this;
    }

    /**
     * Serenity attribute system ID
     *
     * @param systemId to set
     */
    public Builder systemId(String systemId) {
      this.systemId = systemId;
      return this;
    }

    /**
     * Add relation to link map
     *
     * @param relation of link
     * @param link     to add
     */
    public Builder addLinks(SerenityRelationEnum relation, URI link) {
      this.links.put(relation, link);
      return this;
    }

    /**
     * Add relations to link map
     *
     * @param links to add
     */
    public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
      this.links.putAll(links);
      return this;
    }

    /**
     * Remove relation from links
     *
     * @param links relation to remove
     */
    public Builder removeLinks(SerenityRelationEnum links) {
      this.links.remove(links);
      return this;
    }

    /**
     * Remove all relations from links
     */
    public Builder clearLinks() {
      this.links.clear();
      return this;
    }

    /**
     * Add relation to embedded map
     *
     * @param relation of link
     * @param resource to embed
     */
    public Builder addEmbedded(SerenityRelationEnum relation, SerenityResource resource) {
      this.embedded.put(relation, resource);
      return this;
    }

    /**
     * Add relations to embedded map
     *
     * @param resources to embed
     */
    public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> resources) {
      this.embedded.putAll(resources);
      return this;
    }

    /**
     * Remove relation from embedded
     *
     * @param embedded relation to remove
     */
    public Builder removeEmbedded(SerenityRelationEnum embedded) {
      this.embedded.remove(embedded);
      return this;
    }

    /**
     * Remove all relations from embedded
     */
    public Builder clearEmbedded() {
      this.embedded.clear();
      return this;
    }

    /**
     * Add resource to limit map
     *
     * @param fieldName    of the limit field
     * @param limitSeparate limit to add
     */
    public Builder addLimits(String fieldName, SerenityResource limitSeparate) {
      this.limits.put(fieldName, limitSeparate);
      return this;
    }

    /**
     * Add collection of resources to limit map
     *
     * @param fieldNamesLimitSeparates map of limits
     */
    public Builder addLimits(Map<String, SerenityResource> fieldNamesLimitSeparates) {
      this.limits.putAll(fieldNamesLimitSeparates);
      return this;
    }

    /**
     * Remove limit
     *
     * @param fieldName of the limit to remove
     */
    public Builder removeLimits(String fieldName) {
      this.limits.remove(fieldName);
      return this;
    }

    /**
     * Remove all limits
     */
    public Builder clearLimits() {
      this.limits.clear();
      return this;
    }

    /**
     * Serenity attribute trash state
     *
     * @param trash to set
     */
    public Builder trash(Boolean trash) {
      this.trash = trash;
      return this;
    }

    /**
     * CollectionHeader
     *
     * @param collectionHeader to set, optional
     */
    public Builder collectionHeader(CollectionHeader collectionHeader) {
      this.collectionHeader = collectionHeader;
      return this;
    }

    /**
     * (ImmutableList<Log>) List of logs
     * @param logs to add, has a empty default value if not set
     */
    public Builder addLogs(Log logs) {
      this.logs.add(logs);
      return this;
    }

    /**
     * (ImmutableList<Log>) List of logs
     * @param logs to add, has a empty default value if not set
     */
    public Builder addLogs(Collection<Log> logs) {
      this.logs.addAll(logs);
      return this;
    }

    /**
     * (ImmutableList<Log>) List of logs
     * @param logs to remove
     */
    public Builder removeLogs(Log logs) {
      this.logs.remove(logs);
      return this;
    }

    /**
     * (ImmutableList<Log>) List of logs
     */
    public Builder clearLogs() {
      this.logs.clear();
      return this;
    }

    /**
     * Replaces the entire link map with the given links.
     * NOTE: Use addLinks(SerenityRelationEnum relation, URI link) instead to
     * add one link at a time
     */
    public Builder links(Collection<SerenityLink> links) {
      Preconditions.checkNotNull(links);
      this.links.clear();
      // Add links as map
      links.forEach(link -> {
        URI uri = this.links.put(link.getRel(), link.getHref());
      });
      return this;
    }

    /**
     * The list is copied, so later builder changes do not reach built objects.
     * ImmutableList.copyOf throws if any added Log is null.
     */
    public Logs build() {
      // Fills in a default header from the current list size, e.g. 3 added logs give totalItems 3
      // and startIndex 0. This runs before the list is copied, so it reflects exactly the logs
      // being built.
      CollectionHeader collectionHeader = this.collectionHeader;
      if (collectionHeader == null) {
        collectionHeader = CollectionHeader.builder().totalItems(logs.size()).startIndex(0).build();
      }
      return new Logs(
        resourceType,
        lastModified,
        systemId,
        ImmutableMap.copyOf(links),
        embedded,
        ImmutableMap.copyOf(limits),
        trash,
        collectionHeader,
        ImmutableList.copyOf(logs));
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builder pre-filled from an existing Logs, including its header and all of its logs.
   */
  public static Builder builder(Logs copy) {
    return new Builder(copy);
  }
}
