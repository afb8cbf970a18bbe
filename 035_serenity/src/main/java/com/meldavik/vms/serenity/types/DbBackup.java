/*
 * Describes one database backup: its id, initiation and completion times, a status and an optional
 * reason for that status, on top of the common resource metadata. Jackson creates instances
 * through the annotated constructor, where only status is required. The nested Builder collects
 * values in mutable fields and maps and hands them positionally to that constructor. Unlike a
 * collection resource, build() fills in no defaults, so a builder without a status cannot produce
 * an instance. FieldEnum exposes each field's JSON name, type and getter for generic, read-only
 * access.
 */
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

public class DbBackup extends SerenityResource  {

    /**
     * id, completed, initiated and statusReason may be null and are exposed as Optionals; status
     * is never null after construction.
     */
    private final String id;
    private final DateTime completed;
    private final DateTime initiated;
    private final BackupStatusEnum status;
    private final BackupStatusReasonEnum statusReason;

    /**
     * String constants equal to the JSON property names, for places that need a compile-time
     * constant.
     */
    public static final class Field{
        public static final String ID = "id";
        public static final String COMPLETED = "completed";
        public static final String INITIATED = "initiated";
        public static final String STATUS = "status";
        public static final String STATUS_REASON = "status_reason";
    }

    /**
     * All five constants are read-only. The accessors for id, completed, initiated and
     * status_reason return the Optionals from their getters, while STATUS returns the enum
     * directly.
     */
    public enum FieldEnum implements SerenityField<DbBackup> {
        ID("id", String.class, DbBackup::getId, ReadWriteEnum.R),
        COMPLETED("completed", DateTime.class, DbBackup::getCompleted, ReadWriteEnum.R),
        INITIATED("initiated", DateTime.class, DbBackup::getInitiated, ReadWriteEnum.R),
        STATUS("status", BackupStatusEnum.class, DbBackup::getStatus, ReadWriteEnum.R),
        STATUS_REASON("status_reason", BackupStatusReasonEnum.class, DbBackup::getStatusReason, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<DbBackup, Object> accessor;
        private ReadWriteEnum rw;

        
        FieldEnum(String name, Class<?> type, Function<DbBackup, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() { return name; }

        public Class<?> getType() { return type; }

        @Override
        public Function<DbBackup, Object> getAccessor() { return accessor; }

        @Override
        public ReadWriteEnum getReadWrite() { return rw; }
    };

    /**
     * The parameter order (completed, initiated, status, statusReason, id) differs from the field
     * order, with id last. Positional callers such as build() must match it. Jackson passes null
     * for absent keys.
     */
    @JsonCreator
    public DbBackup(@JsonProperty("_type") ResourceTypeEnum resourceType,
                    @JsonProperty("_last_modified") DateTime lastModified,
                    @JsonProperty("_system_id") String systemId,
                    @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                    @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                    @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                    @JsonProperty("_trash") Boolean trash,
                    @JsonProperty("completed") DateTime completed,
                    @JsonProperty("initiated") DateTime initiated,
                    @JsonProperty("status") BackupStatusEnum status,
                    @JsonProperty("status_reason") BackupStatusReasonEnum statusReason,
                    @JsonProperty("id") String id) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.completed = completed;
        this.initiated = initiated;
        // A null status throws NullPointerException with this message; every other backup field
        // may be null.
        Preconditions.checkNotNull(status, "status (BackupStatusEnum) is a required field");
        this.status = status;
        this.statusReason = statusReason;
        this.id = id;
    }

    /**
     * The backup's id, if known.
     */
    @JsonProperty("id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getId() {
        return Optional.ofNullable(id);
    }

    /**
     * NON_EMPTY leaves completed out of JSON output while the backup has no completion time.
     */
    @JsonProperty("completed")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<DateTime> getCompleted() {
        return Optional.ofNullable(completed);
    }

    @JsonProperty("initiated")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<DateTime> getInitiated() {
        return Optional.ofNullable(initiated);
    }

    /**
     * No NON_EMPTY here, because status is always present and always serialized.
     */
    @JsonProperty("status")
    public BackupStatusEnum getStatus() {
        return status;
    }

    @JsonProperty("status_reason")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<BackupStatusReasonEnum> getStatusReason() {
        return Optional.ofNullable(statusReason);
    }



  /**
   * Starts with resource type DB_BACKUP, empty maps and every backup field null, including status,
   * which must be set before build().
   */
  public static class Builder  {
    private ResourceTypeEnum resourceType = ResourceTypeEnum.DB_BACKUP;
    private DateTime lastModified;
    private String systemId;
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();
    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
    private Map<String, SerenityResource> limits = new HashMap<>();
    private Boolean trash;
    private String id;
    private DateTime completed;
    private DateTime initiated;
    private BackupStatusEnum status;
    private BackupStatusReasonEnum statusReason;

    public Builder() {
    }

    /**
     * Optionals are unwrapped back to null so the builder's fields use the same null-for-absent
     * rule as the constructor. The maps are copied into this builder's own maps.
     */
    public Builder(final DbBackup original) {
        this.resourceType = original.getResourceType();
        this.lastModified = original.getLastModified().orElse(null);
        this.systemId = original.getSystemId().orElse(null);
        addLinks(original.getLinks());
        addEmbedded(original.getEmbedded());
        addLimits(original.getLimits());
        this.trash = original.isTrash().orElse(null);
        this.completed = original.getCompleted().orElse(null);
        this.initiated = original.getInitiated().orElse(null);
        this.status = original.getStatus();
        this.statusReason = original.getStatusReason().orElse(null);
        this.id = original.getId().orElse(null);
    }

    /**
     * Protected, so only subclasses or same-package code can change the resource type.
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
     * Map.put replaces any existing URI for the same relation.
     */
    public Builder addLinks(SerenityRelationEnum k, URI v) {
        links.put(k, v);
        return this;
    }
    /**
     * putAll overwrites entries whose relation already exists.
     */
    public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
        this.links.putAll(links);
        return this;
    }

    public Builder removeLinks(SerenityRelationEnum links) {
        this.links.remove(links);
        return this;
    }

    public Builder clearLinks() {
        links.clear();
        return this;
    }

    public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
        embedded.put(k, v);
        return this;
    }

    /**
     * Same overwrite rule for embedded resources keyed by relation.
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
        embedded.clear();
        return this;
    }

    public Builder addLimits(String k, SerenityResource v) {
        limits.put(k, v);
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
        limits.clear();
        return this;
    }

    /**
     * Null leaves the flag unset rather than false.
     */
    public Builder trash(Boolean trash) {
        this.trash = trash;
        return this;
    }

    public Builder id(String id) {
        this.id = id;
        return this;
    }

    public Builder completed(DateTime completed) {
        this.completed = completed;
        return this;
    }

    public Builder initiated(DateTime initiated) {
        this.initiated = initiated;
        return this;
    }

    /**
     * Required: build() fails with NullPointerException if this was never called or was given
     * null.
     */
    public Builder status(BackupStatusEnum status) {
        this.status = status;
        return this;
    }

    /**
     * Optional; null means no reason is recorded and the field is omitted from JSON.
     */
    public Builder statusReason(BackupStatusReasonEnum statusReason) {
        this.statusReason = statusReason;
        return this;
    }

    /**
     * Replaces every link with the given collection; a null collection throws
     * NullPointerException. When two links share a relation, the later one wins.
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
     * Arguments follow the constructor's order, with id last. ImmutableMap.copyOf throws on null
     * link or limit keys and values, and the constructor throws if status is null. The embedded
     * map is passed as this builder's own map.
     */
    public DbBackup build() {
        return new DbBackup(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash,
                completed, initiated, status, statusReason, id);
    }

  }

  /**
   * The instanceof check lets subclasses compare equal. Superclass state is compared first, then
   * all five backup fields.
   */
  @Override
  public boolean equals(Object other) {
     if (this == other) {
         return true;
     }
     if (!(other instanceof DbBackup)) {
        return false;
     }

     DbBackup that = (DbBackup) other;
     return super.equals(that)
     && Objects.equal(id, that.id)
     && Objects.equal(completed, that.completed)
     && Objects.equal(initiated, that.initiated)
     && Objects.equal(status, that.status)
     && Objects.equal(statusReason, that.statusReason);
  }

  @Override
  public int hashCode() {
    // Hashes the superclass hash with the same fields equals compares, keeping the two consistent.
    return Objects.hashCode(super.hashCode(), id, completed, initiated, status, statusReason);
  }

  @Override
  public String toString() {
    // omitNullValues hides absent optional fields, so a backup with only a status prints that
    // status and the superclass text.
    return MoreObjects.toStringHelper(DbBackup.class)
        .add("id", id)
        .add("completed", completed)
        .add("initiated", initiated)
        .add("status", status)
        .add("statusReason", statusReason)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
  }

  /**
   * Returns a builder with no status, which must be set before build().
   */
  public static Builder builder() {
      return new Builder();
  }

  /**
   * Pre-fills a builder from an existing backup, for example to record a completion time on a
   * copy.
   */
  public static Builder builder(DbBackup copy) {
      return new Builder(copy);
  }
}
