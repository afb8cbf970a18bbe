package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * A session of an analytic server: the stream (source) it analyses and the encoding it reads.
 * The id is required; data_encoding_id and source may be patched.
 */
public class AnalyticSession extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String ID = "id";
        public static final String DATA_ENCODING_ID = "data_encoding_id";
        public static final String SOURCE = "source";
    }

    public enum FieldEnum implements SerenityField<AnalyticSession> {

        ID(Field.ID, String.class, AnalyticSession::getId, ReadWriteEnum.R),

        DATA_ENCODING_ID(Field.DATA_ENCODING_ID, String.class, AnalyticSession::getDataEncodingId, ReadWriteEnum.RW),

        SOURCE(Field.SOURCE, URI.class, AnalyticSession::getSource, ReadWriteEnum.RW),

        ;

        private final String name;

        private final Class<?> type;

        private final Function<AnalyticSession, Object> accessor;

        private final ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<AnalyticSession, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Class<?> getType() {
            return type;
        }

        @Override
        public Function<AnalyticSession, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Partial update of the writable fields. The patch key set records which fields were supplied,
     * so a field explicitly set to null differs from a field that was left out.
     */
    public static class Patch extends SerenityPatch {

        private String dataEncodingId;

        private URI source;

        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        public Patch(Set<String> patchKeys, String dataEncodingId, URI source) {
            super(patchKeys);
            this.dataEncodingId = dataEncodingId;
            this.source = source;
        }

        @JsonProperty(Field.DATA_ENCODING_ID)
        public Patch setDataEncodingId(String dataEncodingId) {
            addKey(Field.DATA_ENCODING_ID);
            this.dataEncodingId = dataEncodingId;
            return this;
        }

        @JsonProperty(Field.SOURCE)
        public Patch setSource(URI source) {
            addKey(Field.SOURCE);
            this.source = source;
            return this;
        }

        public boolean isDataEncodingIdSet() {
            return isSet(Field.DATA_ENCODING_ID);
        }

        public OptionallySet<String> getDataEncodingId() {
            return OptionallySet.of(dataEncodingId, isSet(Field.DATA_ENCODING_ID));
        }

        public boolean isSourceSet() {
            return isSet(Field.SOURCE);
        }

        public OptionallySet<URI> getSource() {
            return OptionallySet.of(source, isSet(Field.SOURCE));
        }

        public static class Builder {

            private Set<String> patchKeys = new HashSet<>();

            private String dataEncodingId;

            private URI source;

            public Builder() {
                // Nothing
            }

            public Builder(Patch original) {
                this.patchKeys.addAll(original.getPatchKeys());
                this.dataEncodingId = original.getDataEncodingId().orElse(null);
                this.source = original.getSource().orElse(null);
            }

            public Builder dataEncodingId(String dataEncodingId) {
                this.patchKeys.add(Field.DATA_ENCODING_ID);
                this.dataEncodingId = dataEncodingId;
                return this;
            }

            public Builder source(URI source) {
                this.patchKeys.add(Field.SOURCE);
                this.source = source;
                return this;
            }

            public Patch build() {
                return new Patch(patchKeys, dataEncodingId, source);
            }
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Patch)) {
                return false;
            }
            Patch that = (Patch) other;
            return super.equals(that)
                    && Objects.equal(this.dataEncodingId, that.dataEncodingId)
                    && Objects.equal(this.source, that.source);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), dataEncodingId, source);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(Patch.class)
                    .add("dataEncodingId", dataEncodingId)
                    .add("source", source)
                    .add("super", super.toString())
                    .omitNullValues()
                    .toString();
        }

        public static Builder builder() {
            return new Builder();
        }

        public static Builder builder(Patch copy) {
            return new Builder(copy);
        }

        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            out.accept(Field.DATA_ENCODING_ID, this.dataEncodingId);
            out.accept(Field.SOURCE, this.source);
        }

        /**
         * An unknown property is recorded as a patch key, so patch validation can refuse it; its
         * value is dropped.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            addKey(key);
        }
    }

    private final String id;
    private final String dataEncodingId;
    private final URI source;

    @JsonCreator
    public AnalyticSession(@JsonProperty("_type") ResourceTypeEnum resourceType,
                           @JsonProperty("_last_modified") DateTime lastModified,
                           @JsonProperty("_system_id") String systemId,
                           @JsonProperty("_tenant_id") String tenantId,
                           @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                           @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                           @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                           @JsonProperty("_trash") Boolean trash,
                           @JsonProperty(Field.ID) String id,
                           @JsonProperty(Field.DATA_ENCODING_ID) String dataEncodingId,
                           @JsonProperty(Field.SOURCE) URI source) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.dataEncodingId = dataEncodingId;
        this.source = source;
    }

    /**
     * Serenity ID of the analytic session.
     */
    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }

    /**
     * ID of the data encoding the session analyses.
     */
    @JsonProperty(Field.DATA_ENCODING_ID)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDataEncodingId() {
        return Optional.ofNullable(dataEncodingId);
    }

    /**
     * Where the analytic server reads the stream from.
     */
    @JsonProperty(Field.SOURCE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<URI> getSource() {
        return Optional.ofNullable(source);
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.ANALYTIC_SESSION;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String id;
        private String dataEncodingId;
        private URI source;

        public Builder() {
            // Nothing
        }

        public Builder(AnalyticSession original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.id = original.getId();
            this.dataEncodingId = original.getDataEncodingId().orElse(null);
            this.source = original.getSource().orElse(null);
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

        public Builder tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Builder addLinks(SerenityRelationEnum key, URI value) {
            this.links.put(key, value);
            return this;
        }

        public Builder addLinks(Map<? extends SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks(SerenityRelationEnum key) {
            this.links.remove(key);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        /**
         * Replaces every existing link. With two links of the same rel, the later one wins.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum key, SerenityResource value) {
            this.embedded.put(key, value);
            return this;
        }

        public Builder addEmbedded(Map<? extends SerenityRelationEnum, ? extends SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder clearEmbedded() {
            this.embedded.clear();
            return this;
        }

        public Builder addLimits(String key, SerenityResource value) {
            this.limits.put(key, value);
            return this;
        }

        public Builder addLimits(Map<String, ? extends SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder dataEncodingId(String dataEncodingId) {
            this.dataEncodingId = dataEncodingId;
            return this;
        }

        public Builder source(URI source) {
            this.source = source;
            return this;
        }

        public AnalyticSession build() {
            return new AnalyticSession(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    id,
                    dataEncodingId,
                    source);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AnalyticSession)) {
            return false;
        }
        AnalyticSession that = (AnalyticSession) other;
        return super.equals(that)
                && Objects.equal(this.id, that.id)
                && Objects.equal(this.dataEncodingId, that.dataEncodingId)
                && Objects.equal(this.source, that.source);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), id, dataEncodingId, source);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(AnalyticSession.class)
                .add("id", id)
                .add("dataEncodingId", dataEncodingId)
                .add("source", source)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(AnalyticSession copy) {
        return new Builder(copy);
    }
}
