/*
 * Holds a backup-power diagnostic resource: a required enabled flag and id, plus an optional
 * remaining count, on top of the shared metadata kept by SerenityResource. Jackson creates
 * instances through the annotated constructor, which rejects a missing enabled or id, and writes
 * them back through the getters. Builder assembles or copies an instance, and build() goes through
 * that same constructor, so the same checks apply. FieldEnum gives each field's wire name, type,
 * getter and read-only mode for generic access.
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

/**
 * Diagnostic Backup Power Request Type
 */
public class DiagnosticBackupPower extends SerenityResource {

    /**
     * Once constructed, enabled and id are never null because the constructor checks them;
     * remaining may be null.
     */
    private final Boolean enabled;
    private final String id;
    private final Integer remaining;

    public static final class Field {
        public static final String ENABLED = "enabled";
        public static final String ID = "id";
        public static final String REMAINING = "remaining";
    }

    /**
     * Only REMAINING's accessor yields an Optional, because its getter wraps the value; ENABLED
     * and ID give the bare Boolean and String.
     */
    public enum FieldEnum implements SerenityField<DiagnosticBackupPower> {
        ENABLED(Field.ENABLED, Boolean.class, DiagnosticBackupPower::isEnabled, SerenityField.ReadWriteEnum.R),
        ID(Field.ID, String.class, DiagnosticBackupPower::getId, SerenityField.ReadWriteEnum.R),
        REMAINING(Field.REMAINING, Integer.class, DiagnosticBackupPower::getRemaining, SerenityField.ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<DiagnosticBackupPower, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        FieldEnum(String name,
                  Class<?> type,
                  Function<DiagnosticBackupPower, Object> accessor,
                  SerenityField.ReadWriteEnum rw) {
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

        @Override
        public Function<DiagnosticBackupPower, Object> getAccessor() {
            return accessor;
        }

        @Override
        public SerenityField.ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Underscore-prefixed keys carry shared metadata for the superclass. The enabled and id keys
     * must be present or construction fails, while remaining may be absent.
     */
    @JsonCreator
    public DiagnosticBackupPower(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty("enabled") Boolean enabled,
        @JsonProperty("id") String id,
        @JsonProperty("remaining") Integer remaining
     ) {

        super(resourceType, lastModified, systemId, links, embedded, limits, trash);


        // Runs after the superclass call and throws NullPointerException with this message. The id
        // check below works the same way, so when both are missing only the enabled message is
        // seen.
        Preconditions.checkNotNull(enabled, "enabled (Boolean) is a required field");
        this.enabled = enabled;
        
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        
        this.remaining = remaining;
        
    }

    /**
     * Returned bare rather than as Optional because the constructor guarantees a value.
     */
    @JsonProperty(Field.ENABLED)
    public Boolean isEnabled() {
        return enabled;
    }

    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }

    /**
     * The one optional field; NON_EMPTY leaves it out of the written JSON when absent.
     */
    @JsonProperty(Field.REMAINING)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getRemaining() {
        return Optional.ofNullable(remaining);
    }

    /**
     * Mutable staging area. Enabled and id start null, so build() throws unless both are set, e.g.
     * builder().enabled(true).build() fails on id.
     */
    public static class Builder {
        /**
         * Defaults the type tag so a fresh builder yields a backup-power resource.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.DIAGNOSTIC_BACKUP_POWER;
        private DateTime lastModified;
        private String systemId;
        /**
         * HashMap allows null keys and values, but build() copies links and limits with
         * ImmutableMap.copyOf, which rejects nulls, so a null entry there fails only at build
         * time.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Boolean enabled;
        private String id;
        private Integer remaining;

        public Builder() {
        }

        /**
         * Copies an existing instance. Enabled and id are read directly since they cannot be
         * absent, and remaining is unwrapped to null when empty. Map entries go into this
         * builder's own maps, so later edits here leave the original's maps alone.
         */
        public Builder(DiagnosticBackupPower original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.enabled = original.isEnabled();
            this.id = original.getId();
            this.remaining = original.getRemaining().orElse(null);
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

        /**
         * Merges into the current links: matching keys take the new value and the others stay.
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

        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder remaining(Integer remaining) {
            this.remaining = remaining;
            return this;
        }

        /**
         * Clears current links, then adds each link by relation, the last one winning on a
         * repeated relation. A null collection throws before the clear, so existing links are
         * kept.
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
         * Goes through the constructor's required-field checks, so an incomplete builder fails
         * here, not when its setters are called.
         */
        public DiagnosticBackupPower build() {
            return new DiagnosticBackupPower(
                this.resourceType,
                this.lastModified,
                this.systemId,
                ImmutableMap.copyOf(links),
                embedded,
                ImmutableMap.copyOf(limits),
                this.trash,
                this.enabled,
                this.id,
                this.remaining
            );
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DiagnosticBackupPower)) {
            return false;
        }

        DiagnosticBackupPower that = (DiagnosticBackupPower) other;

        // Superclass metadata is compared first, then the three fields with null-safe equality; of
        // these, only remaining can be null on either side.
        return super.equals(that) &&
            Objects.equal(this.enabled, that.enabled) &&
            Objects.equal(this.id, that.id) &&
            Objects.equal(this.remaining, that.remaining);
    }

    /**
     * Uses the same fields as equals, so equal instances hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
            super.hashCode(),
            enabled, id, remaining
        );
    }

    @Override
    public String toString() {
        // A null remaining is left out of the text; enabled and id always appear.
        return MoreObjects.toStringHelper(DiagnosticBackupPower.class)
            .add("enabled", enabled)
            .add("id", id)
            .add("remaining", remaining)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Pre-fills a builder from an existing instance so a field can be changed and a new instance
     * built.
     */
    public static Builder builder(DiagnosticBackupPower copy) {
        return new Builder(copy);
    }
}
