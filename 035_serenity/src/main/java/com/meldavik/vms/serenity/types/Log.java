package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Serenity Log
 */
public class Log extends SerenityResource {
  /**
   * Optional. Null means the log has no completion time yet, and getCompleted returns
   * Optional.empty().
   */
  private final DateTime completed;
  private final String id;
  private final DateTime initiated;

  /**
   * Jackson creation point. id and initiated are checked as required, so JSON missing either of
   * them fails with NullPointerException.
   */
  @JsonCreator
  public Log(@JsonProperty("_type") ResourceTypeEnum resourceType,
             @JsonProperty("_last_modified") DateTime lastModified,
             @JsonProperty("_system_id") String systemId,
             @JsonProperty("_links") @JsonDeserialize(using = LinksDeserializer.class)
                     ImmutableMap<SerenityRelationEnum, URI> links,
             @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
             @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
             @JsonProperty("_trash") Boolean trash,
             @JsonProperty("completed") DateTime completed,
             @JsonProperty("id") String id,
             @JsonProperty("initiated") DateTime initiated) {
    super(resourceType, lastModified, systemId, links, embedded, limits, trash);
    this.completed = completed;
    // Required, checked for both JSON input and Builder.build().
    this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
    // Required, like id. A builder without initiated set throws here.
    this.initiated = Preconditions.checkNotNull(initiated, "initiated (DateTime) is a required field");
  }

  /**
   * (DateTime) Completion time
   */
  @JsonProperty("completed")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<DateTime> getCompleted() {
    // With NON_EMPTY, an absent completion time is left out of the JSON output.
    return Optional.ofNullable(completed);
  }

  /**
   * (String) Log ID
   */
  @JsonProperty("id")
  public String getId() {
    return id;
  }

  /**
   * (DateTime) Start time
   */
  @JsonProperty("initiated")
  public DateTime getInitiated() {
    return initiated;
  }

  /**
   * Compares the base state, completion time, id and start time. DateTime equality also compares
   * chronology and zone, so the same instant in a different zone is not equal.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Log)) {
      return false;
    }

    Log that = (Log) other;

    return super.equals(that) &&
      Objects.equal(this.completed, that.completed) &&
      Objects.equal(this.id, that.id) &&
      Objects.equal(this.initiated, that.initiated);
  }

  /**
   * Uses the same fields as equals, to keep the equals and hashCode contract.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), completed, id, initiated);
  }

  @Override
  public String toString() {
    // omitNullValues hides completed while it is unset.
    return MoreObjects.toStringHelper(Log.class)
      .add("completed", completed)
      .add("id", id)
      .add("initiated", initiated)
      .add("super", super.toString())
      .omitNullValues()
      .toString();
  }

  public static final class Field {
    public static final String COMPLETED = "completed";
    public static final String ID = "id";
    public static final String INITIATED = "initiated";
  }

  /**
   * Generic read-only field descriptors. The COMPLETED accessor yields an Optional<DateTime>, not
   * a bare DateTime.
   */
  public enum FieldEnum implements SerenityField<Log> {
    COMPLETED(Field.COMPLETED, DateTime.class, Log::getCompleted, ReadWriteEnum.R),
    ID(Field.ID, String.class, Log::getId, ReadWriteEnum.R),
    INITIATED(Field.INITIATED, DateTime.class, Log::getInitiated, ReadWriteEnum.R),;

    private String name;
    private Class<?> type;
    private Function<Log, Object> accessor;
    private ReadWriteEnum rw;

    private FieldEnum(String name, Class<?> type, Function<Log, Object> accessor, ReadWriteEnum rw) {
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
    public Function<Log, Object> getAccessor() {
      return accessor;
    }

    @Override
    public ReadWriteEnum getReadWrite() {
      return rw;
    }
  }

  public static class Builder {
    /**
     * Type tag preset for this resource.
     */
    private ResourceTypeEnum resourceType = ResourceTypeEnum.LOG;
    private DateTime lastModified;
    private String systemId;
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();
    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
    private Map<String, SerenityResource> limits = new HashMap<>();
    private Boolean trash;
    private DateTime completed;
    private String id;
    private DateTime initiated;

    public Builder() {
    }

    /**
     * Copy builder. completed unwraps from Optional to null; id and initiated are copied directly
     * because they are never null in a built Log.
     */
    public Builder(Log original) {
      this.resourceType = original.getResourceType();
      this.lastModified = original.getLastModified().orElse(null);
      this.systemId = original.getSystemId().orElse(null);
      // Copies the entries into the builder's own map, so that editing the builder leaves the
      // original untouched.
      this.addLinks(original.getLinks());
      this.addEmbedded(original.getEmbedded());
      this.addLimits(original.getLimits());
      this.trash = original.isTrash().orElse(null);
      this.completed = original.getCompleted().orElse(null);
      this.id = original.getId();
      this.initiated = original.getInitiated();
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
     * (DateTime) Completion time
     *
     * @param completed to set, optional
     */
    public Builder completed(DateTime completed) {
      this.completed = completed;
      return this;
    }

    /**
     * (String) Log ID
     *
     * @param id to set, required
     */
    public Builder id(String id) {
      this.id = id;
      return this;
    }

    /**
     * (DateTime) Start time
     *
     * @param initiated to set, required
     */
    public Builder initiated(DateTime initiated) {
      this.initiated = initiated;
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
     * Snapshots the links and limits maps into immutable maps. embedded is handed over as the
     * mutable builder map. Throws if id or initiated is missing.
     */
    public Log build() {
      return new Log(
        resourceType,
        lastModified,
        systemId,
        ImmutableMap.copyOf(links),
        embedded,
        ImmutableMap.copyOf(limits),
        trash,
        completed,
        id,
        initiated);
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builder pre-filled from an existing Log, for changing a few fields.
   */
  public static Builder builder(Log copy) {
    return new Builder(copy);
  }
}
