/*
 * Models a report resource whose one field of its own is a required status, along with the common
 * resource fields passed to SerenityResource. Jackson builds it from JSON through the annotated
 * constructor and writes status through the getter. Code uses the Builder, either fresh or seeded
 * from an existing report. The constructor rejects a null status, so JSON without a status fails
 * with NullPointerException. A Builder whose status() was never called fails the same way.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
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
import java.util.function.Function;

import org.joda.time.DateTime;

public class QuickReport extends SerenityResource {

    /**
     * Never null after construction, so the getter returns it directly rather than through an
     * Optional.
     */
    private final QuickReportStatusEnum status;
    public static final class Field {

        public static final String STATUS = "status";

    }

    /**
     * Its single entry is read-only, and its accessor returns the enum itself, which matches the
     * declared type.
     */
    public enum FieldEnum implements SerenityField<QuickReport> {

        STATUS("status", QuickReportStatusEnum.class, QuickReport::getStatus, ReadWriteEnum.R);
        private String name;
        private Class<?> type;
        private Function<QuickReport, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<QuickReport, Object> accessor, ReadWriteEnum rw) {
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
        public Function<QuickReport, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return this.rw;
        }

    }

    /**
     * Jackson turns the status text into the enum; the null check makes a missing or null status
     * fail construction with the message below.
     */
    @JsonCreator
    public QuickReport(
            @JsonProperty("_type") final ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") final DateTime lastModified,
            @JsonProperty("_system_id") final String systemId,
            @JsonDeserialize(using = LinksDeserializer.class)
            @JsonProperty("_links") final ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") final Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") final ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") final Boolean trash, 
            @JsonProperty("status") QuickReportStatusEnum status
    ) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.status = Preconditions.checkNotNull(status,
                "status (QuickReportStatusEnum) is a required field");
    }

    @JsonProperty("status")
    public QuickReportStatusEnum getStatus() {
        return status;
    }

    /**
     * Chainable builder; status() must be called with a non-null value before build(), or
     * construction fails.
     */
    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.QUICK_REPORT;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        /**
         * Starts null with no default, unlike the maps, so build() throws until status(...) is
         * set.
         */
        private QuickReportStatusEnum status;


        public Builder() {
        }

        /**
         * Status is copied directly since a built report never holds null there; the other
         * optional values are unwrapped to null and the maps are copied into the builder's own
         * HashMaps.
         */
        public Builder(QuickReport original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.status = original.getStatus();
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

        /**
         * Removing a key that is not present does nothing.
         */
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

        public Builder status(QuickReportStatusEnum status) {
            this.status = status;
            return this;
        }

        /**
         * Replaces all links set so far; a repeated rel keeps the later link, and a null
         * collection throws before anything is cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * Throws NullPointerException from the constructor when status is unset, and from
         * ImmutableMap.copyOf when a link or limit has a null key or value.
         */
        public QuickReport build() {
            return new QuickReport(
                    resourceType, lastModified, systemId,
                    ImmutableMap.copyOf(links),
                    embedded, ImmutableMap.copyOf(limits),
                    trash, status);
        }

    }

    /**
     * Besides the superclass fields, only status is compared; enum constants are singletons, so
     * equality here comes down to the same constant.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof QuickReport)) {
            return false;
        }
        QuickReport that = (QuickReport) other;
        return super.equals(that)
                && Objects.equal(this.status, that.status);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                super.hashCode(),
                this.status
        );
    }

    @Override
    public String toString() {
        // A status is always present in a built report, so omitNullValues can only drop parts of
        // the superclass output, not the status entry.
        return MoreObjects.toStringHelper(QuickReport.class)
                .add("status", status)
                .add("super", super.toString()).omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(QuickReport copy) {
        return new Builder(copy);
    }

}
