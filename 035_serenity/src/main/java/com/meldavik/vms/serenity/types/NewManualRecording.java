/*
 * Holds the request for starting a manual recording on one data source, with optional pre_record
 * and post_record integers. Jackson reads it from JSON through the annotated constructor and
 * writes it back through the annotated getters. Only the data source id is required: the
 * constructor rejects a null one, and the two integers may be absent and come back as empty
 * Optionals. The Builder collects the same arguments, or copies an existing instance, and build()
 * goes through that constructor, so the same check applies. The integer values get no range or
 * sign check anywhere in the class.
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

public class NewManualRecording extends SerenityResource {

    /**
     * Set once in the constructor and kept as received; preRecord and postRecord may be null.
     */
    private final String dataSourceId;
    private final Integer preRecord;
    private final Integer postRecord;

    public static final class Field {

        public static final String DATA_SOURCE_ID = "data_source_id";
        public static final String PRE_RECORD = "pre_record";
        public static final String POST_RECORD = "post_record";

    }

    /**
     * Describes each property for generic code: JSON name, declared type, getter, and
     * ReadWriteEnum.R on every constant. The PRE_RECORD and POST_RECORD accessors yield the
     * getters' Optional<Integer>, not the bare Integer given as type.
     */
    public enum FieldEnum implements SerenityField<NewManualRecording> {

        DATA_SOURCE_ID("data_source_id", String.class, NewManualRecording::getDataSourceId,
                ReadWriteEnum.R),
        PRE_RECORD("pre_record", Integer.class, NewManualRecording::getPreRecord, ReadWriteEnum.R),
        POST_RECORD("post_record", Integer.class, NewManualRecording::getPostRecord,
                ReadWriteEnum.R);
        ;

        private String name;
        private Class<?> type;
        private Function<NewManualRecording, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<NewManualRecording, Object> accessor,
                ReadWriteEnum rw) {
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
        public Function<NewManualRecording, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    }

    /**
     * Jackson passes the underscore-prefixed properties on to SerenityResource and stores the rest
     * here. A missing data_source_id makes this throw NullPointerException, which fails the
     * deserialization.
     */
    @JsonCreator
    public NewManualRecording(@JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash, @JsonProperty("data_source_id") String dataSourceId,
            @JsonProperty("pre_record") Integer preRecord,
            @JsonProperty("post_record") Integer postRecord) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);

        Preconditions.checkNotNull(dataSourceId, "dataSourceId (String) is a required field");
        this.dataSourceId = dataSourceId;

        // Null means the value was not sent; zero and negative numbers are stored unchanged.
        this.preRecord = preRecord;

        this.postRecord = postRecord;
    }

    @JsonProperty("data_source_id")
    public String getDataSourceId() {
        return dataSourceId;
    }

    /**
     * NON_EMPTY leaves the property out of the output when the Optional is absent.
     */
    @JsonProperty("pre_record")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getPreRecord() {
        return Optional.ofNullable(preRecord);
    }

    @JsonProperty("post_record")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getPostRecord() {
        return Optional.ofNullable(postRecord);
    }

    /**
     * Mutable collector for the constructor arguments. Nothing is checked until build(), so fields
     * may be set in any order.
     */
    public static class Builder {

        /**
         * Defaults to NEW_MANUAL_RECORDING. Only subclasses or code in this package can change it,
         * through the protected setter.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_MANUAL_RECORDING;
        private DateTime lastModified;
        private String systemId;
        /**
         * Plain HashMaps, so entries can be added and removed one at a time; build() takes
         * immutable snapshots of links and limits.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String dataSourceId;
        private Integer preRecord;
        private Integer postRecord;

        public Builder() {
        }

        /**
         * Copies every value from original into this builder's own maps and fields, so later edits
         * here leave original unchanged.
         */
        public Builder(NewManualRecording original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.dataSourceId = original.getDataSourceId();
            // orElse(null) turns an absent Optional back into null, so the value stays unset in a
            // rebuilt instance.
            this.preRecord = original.getPreRecord().orElse(null);
            this.postRecord = original.getPostRecord().orElse(null);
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
         * putAll replaces any entry with the same relation, and a null map throws
         * NullPointerException.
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

        public Builder dataSourceId(String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder preRecord(Integer preRecord) {
            this.preRecord = preRecord;
            return this;
        }

        public Builder postRecord(Integer postRecord) {
            this.postRecord = postRecord;
            return this;
        }

        /**
         * Replaces all links with the given collection; when two links share a rel, the later one
         * in iteration order wins. A null collection fails checkNotNull before the current links
         * are cleared.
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
         * Throws NullPointerException, from the constructor, when dataSourceId was never set.
         * ImmutableMap.copyOf also rejects null keys or values in links or limits.
         */
        public NewManualRecording build() {
            return new NewManualRecording(resourceType, lastModified, systemId,
                    ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash,
                    dataSourceId, preRecord, postRecord);
        }
    }

    /**
     * Two recordings are equal only when the base resources are equal and dataSourceId, preRecord
     * and postRecord all match, null matching null.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other instanceof NewManualRecording) == false) {
            return false;
        }
        NewManualRecording that = (NewManualRecording) other;
        return super.equals(that) && Objects.equal(this.dataSourceId, that.dataSourceId)
                && Objects.equal(this.preRecord, that.preRecord) && Objects.equal(this.postRecord, that.postRecord);
    }

    /**
     * Hashes the same fields that equals() compares, plus the base hash, which keeps the two
     * consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), dataSourceId, preRecord, postRecord);
    }

    /**
     * omitNullValues drops an unset preRecord or postRecord from the text.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(NewManualRecording.class)
                .add("dataSourceId", dataSourceId).add("preRecord", preRecord)
                .add("postRecord", postRecord).add("super", super.toString()).omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The new builder holds its own copies of the values, so editing it leaves copy unchanged.
     */
    public static Builder builder(NewManualRecording copy) {
        return new Builder(copy);
    }

}
