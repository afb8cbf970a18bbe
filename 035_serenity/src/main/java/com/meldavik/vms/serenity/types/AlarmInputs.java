/*
 * Holds one page of alarm inputs as an immutable resource: a required list plus an optional
 * collection header, on top of the SerenityResource fields. Jackson builds it through the
 * annotated constructor, which rejects a null list but accepts a missing header. The Builder
 * gathers items in a mutable list and, at build time, fills in a header from the list size when
 * none was given. FieldEnum exposes both fields as read-only for generic access.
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

import org.joda.time.DateTime;

@SuppressWarnings({"squid:S00072", "squid:S1200", "squid:MethodCyclomaticComplexity", "cyclicimport", "cyclomaticcomplexity"})
public class AlarmInputs extends SerenityResource {

    // Never null: the constructor rejects null, and the builder always supplies a list, which may
    // be empty.
    private final ImmutableList<AlarmInput> alarmInputs;

    // Null when the JSON had no collection_header. Only the Builder derives a header; the
    // constructor does not.
    private final CollectionHeader collectionHeader;

    /**
     * String constants for the fields types
     */
    public static final class Field {

        public static final String ALARM_INPUTS = "alarm_inputs";

        public static final String COLLECTION_HEADER = "collection_header";

    }

    public enum FieldEnum implements SerenityField<AlarmInputs> {

        /**
         * Both fields are read-only. The COLLECTION_HEADER accessor returns an Optional rather
         * than a CollectionHeader, and ALARM_INPUTS lists the raw ImmutableList class, so the
         * element type is not carried.
         */
        ALARM_INPUTS("alarm_inputs", ImmutableList.class,  AlarmInputs::getAlarmInputs, ReadWriteEnum.R),

        COLLECTION_HEADER("collection_header", CollectionHeader.class,  AlarmInputs::getCollectionHeader, ReadWriteEnum.R),
        ;

        private String name;

        private Class<?> type;

        private java.util.function.Function<AlarmInputs, Object> accessor;

        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, java.util.function.Function<AlarmInputs, Object> accessor, ReadWriteEnum rw) {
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
        public java.util.function.Function<AlarmInputs, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }

    }

    // An empty alarm_inputs array gives an empty list and is accepted, while a null list throws
    // NullPointerException. A null header is kept as null here, with no derived value.
    @JsonCreator
    public AlarmInputs(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonDeserialize(using=LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") java.util.Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty("alarm_inputs") ImmutableList<AlarmInput> alarmInputs,
        @JsonProperty("collection_header") CollectionHeader collectionHeader
    ) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.alarmInputs = Preconditions.checkNotNull(alarmInputs, "alarmInputs (ImmutableList<AlarmInput>) is a required field");
        this.collectionHeader = collectionHeader;
    }

    @JsonProperty("alarm_inputs")
    public ImmutableList<AlarmInput> getAlarmInputs() {
        return alarmInputs;
    }

    @JsonProperty("collection_header")
    @JsonInclude(value=JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(collectionHeader);
    }

    public static class Builder {

        /**
         * Defaults to ALARM_INPUTS; the copy builder replaces it with the original's value.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.ALARM_INPUTS;

        private DateTime lastModified;

        private String systemId;

        private Map<SerenityRelationEnum, URI> links = new HashMap<>();

        private java.util.Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();

        private Map<String, SerenityResource> limits = new HashMap<>();

        private Boolean trash;

        /**
         * Keeps insertion order and allows duplicates. build copies it into an ImmutableList,
         * which throws NullPointerException if any element is null.
         */
        private List<AlarmInput> alarmInputs = new ArrayList<>();

        private CollectionHeader collectionHeader;

        public Builder() {
            // Nothing
        }

        /**
         * Copies the original's header too, so it is not derived again. Copying a page whose
         * header says 3 items and adding a fourth input still builds with totalItems 3, unless
         * collectionHeader(null) is set first.
         */
        public Builder(AlarmInputs original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            addAlarmInputs(original.getAlarmInputs());
            this.collectionHeader = original.getCollectionHeader().orElse(null);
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
            links.put(k, v);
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
            embedded.put(k, v);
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
            this.limits.clear();
            return this;
        }

        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Builder addAlarmInputs(AlarmInput alarmInputs) {
            this.alarmInputs.add(alarmInputs);
            return this;
        }

        public Builder addAlarmInputs(Collection<AlarmInput> alarmInputs) {
            this.alarmInputs.addAll(alarmInputs);
            return this;
        }

        /**
         * Removes only the first element equal to the argument, as judged by AlarmInput.equals,
         * and does nothing when there is none.
         */
        public Builder removeAlarmInputs(AlarmInput alarmInputs) {
            this.alarmInputs.remove(alarmInputs);
            return this;
        }

        public Builder clearAlarmInputs() {
            this.alarmInputs.clear();
            return this;
        }

        /**
         * Passing null brings back the header derived from the list size at build.
         */
        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        /**
         * Replaces every link with the given ones keyed by rel, so a later link with the same rel
         * wins. A null collection throws before anything is cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                    URI uri = this.links.put(link.getRel(), link.getHref());
                }
            );
            return this;
        }

        public AlarmInputs build() {
            // With no header set, one is derived from the list. For example, 3 inputs give
            // totalItems 3 and startIndex 0. The result is not stored in the builder, so each
            // build uses the current count.
            CollectionHeader header = collectionHeader;
            if (header == null) {
                header = CollectionHeader.builder()
                        .totalItems(alarmInputs.size())
                        .startIndex(0)
                        .build();
            }
            // The list, links and limits are copied here, so later changes to the builder do not
            // reach the built object.
            return new AlarmInputs(
                    resourceType,
                    lastModified,
                    systemId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    ImmutableList.copyOf(alarmInputs),
                    header
            );
        }

    }

    // The list comparison is order-sensitive, so two pages holding the same inputs in a different
    // order are not equal.
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AlarmInputs)) {
            return false;
        }
        AlarmInputs that = (AlarmInputs) other;
        // Compare the values of all fields
        return super.equals(that) &&
                Objects.equal(this.alarmInputs, that.alarmInputs) &&
                Objects.equal(this.collectionHeader, that.collectionHeader);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                super.hashCode(),
                alarmInputs,
                collectionHeader);
    }

    // A null header is omitted from the text, as is any other null field.
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(AlarmInputs.class)
                .add("alarmInputs", alarmInputs)
                .add("collectionHeader", collectionHeader)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(AlarmInputs copy) {
        return new Builder(copy);
    }

}
