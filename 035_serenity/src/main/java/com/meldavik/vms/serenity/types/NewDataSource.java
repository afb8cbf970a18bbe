/*
 * Models a data-source resource as an immutable value that Jackson can read and write. It has
 * three required fields (id, ip and type) and three optional ones (name, number and RTSP URLs).
 * The JSON creator passes the underscore-prefixed metadata to SerenityResource and rejects a null
 * id, ip or type. Getters wrap the optional fields in Optional. FieldEnum pairs each JSON key with
 * its Java type and getter. Builder gathers values in mutable fields and maps, and build() feeds
 * them through the same constructor, so its checks apply to both paths.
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
import com.meldavik.vms.util.network.Ip;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * A new data source
 */
public class NewDataSource extends SerenityResource {

    /**
     * JSON property names, used by the getter annotations, FieldEnum and toString. Changing one
     * constant changes the key on the wire and in the printed form together.
     */
    public static final class Field {
        public static final String ID = "id";

        public static final String IP = "ip";

        public static final String NAME = "name";

        public static final String NUMBER = "number";

        public static final String RTSP_URLS = "rtsp_urls";

        public static final String TYPE = "type";
    }

    /**
     * Each constant is marked R. For NAME, NUMBER and RTSP_URLS, the accessor returns the getter's
     * Optional wrapper, while type records the inner class, e.g. String.class for NAME.
     */
    public enum FieldEnum implements SerenityField<NewDataSource> {
        ID(Field.ID, String.class, NewDataSource::getId, SerenityField.ReadWriteEnum.R),
        IP(Field.IP, Ip.class, NewDataSource::getIp, SerenityField.ReadWriteEnum.R),
        NAME(Field.NAME, String.class, NewDataSource::getName, SerenityField.ReadWriteEnum.R),
        NUMBER(Field.NUMBER, Integer.class, NewDataSource::getNumber, SerenityField.ReadWriteEnum.R),
        /**
         * A class literal cannot carry the URI element type, so the raw ImmutableList class is
         * recorded here.
         */
        RTSP_URLS(Field.RTSP_URLS, ImmutableList.class, NewDataSource::getRtspUrls, SerenityField.ReadWriteEnum.R),
        TYPE(Field.TYPE, DataSourceTypeEnum.class, NewDataSource::getType, SerenityField.ReadWriteEnum.R),
        ;

        private String name;

        private Class<?> type;

        private Function<NewDataSource, Object> accessor;

        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<NewDataSource, Object> accessor, ReadWriteEnum rw) {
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
        public Function<NewDataSource, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    }

    private final String id;

    private final Ip ip;

    private final String name;

    private final Integer number;

    private final ImmutableList<URI> rtspUrls;

    private final DataSourceTypeEnum type;

    /**
     * Jackson calls this constructor for every payload, and _links is read through
     * LinksDeserializer. name, number and rtspUrls are stored as given, so they may be null.
     */
    @JsonCreator
    public NewDataSource(@JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonDeserialize(using = LinksDeserializer.class)
        @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty(Field.ID) String id,
        @JsonProperty(Field.IP) Ip ip,
        @JsonProperty(Field.NAME) String name,
        @JsonProperty(Field.NUMBER) Integer number,
        @JsonProperty(Field.RTSP_URLS) ImmutableList<URI> rtspUrls,
        @JsonProperty(Field.TYPE) DataSourceTypeEnum type) {

        // Java requires the super call first, so the base metadata is set before the
        // required-field checks below run. If a check throws, no object is returned.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // checkNotNull throws NullPointerException carrying this message when id is null. The same
        // happens for ip and type below.
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(ip, "ip (Ip) is a required field");
        this.ip = ip;
        this.name = name;
        this.number = number;
        this.rtspUrls = rtspUrls;
        Preconditions.checkNotNull(type, "type (DataSourceTypeEnum) is a required field");
        this.type = type;

    }

    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }

    @JsonProperty(Field.IP)
    public Ip getIp() {
        return ip;
    }

    @JsonProperty(Field.NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() {
        // A null field becomes Optional.empty(), but the field itself stays null. equals, hashCode
        // and toString all read that raw field, not this wrapper.
        return Optional.ofNullable(name);
    }

    @JsonProperty(Field.NUMBER)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getNumber() {
        return Optional.ofNullable(number);
    }

    @JsonProperty(Field.RTSP_URLS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<URI>> getRtspUrls() {
        return Optional.ofNullable(rtspUrls);
    }

    @JsonProperty(Field.TYPE)
    public DataSourceTypeEnum getType() {
        return type;
    }

    /**
     * Starts with resourceType NEW_DATA_SOURCE and empty maps. Missing required fields are only
     * detected when build() runs the constructor, not when a setter is called.
     */
    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_DATA_SOURCE;

        private DateTime lastModified;

        private String systemId;

        private Map<SerenityRelationEnum, URI> links = new HashMap<>();

        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();

        private Map<String, SerenityResource> limits = new HashMap<>();

        private Boolean trash;

        private String id;

        private Ip ip;

        private String name;

        private Integer number;

        private ImmutableList<URI> rtspUrls;

        private DataSourceTypeEnum type;

        public Builder() {
        }

        /**
         * Unwraps each Optional back to null, so builder(ds).build() passes the same field values
         * to the constructor as ds holds. Collections are merged into this builder's own maps, so
         * later changes here leave the original's maps alone.
         */
        public Builder(NewDataSource original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.id = original.getId();
            this.ip = original.getIp();
            this.name = original.getName().orElse(null);
            this.number = original.getNumber().orElse(null);
            this.rtspUrls = original.getRtspUrls().orElse(null);
            this.type = original.getType();
        }

        /**
         * Protected, so only code in this package or in subclasses can change the resource type
         * from its NEW_DATA_SOURCE default.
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
         * HashMap.put replaces any link already stored under the same relation.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        /**
         * Removing a relation that is not present leaves the map unchanged.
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

        /**
         * Limits are keyed by plain strings rather than relations. A repeated key keeps the last
         * value.
         */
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

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder ip(Ip ip) {
            this.ip = ip;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder number(Integer number) {
            this.number = number;
            return this;
        }

        public Builder rtspUrls(ImmutableList<URI> rtspUrls) {
            this.rtspUrls = rtspUrls;
            return this;
        }

        public Builder type(DataSourceTypeEnum type) {
            this.type = type;
            return this;
        }

        /**
         * Replaces all links rather than merging: existing entries are cleared first. If two links
         * share a rel, the later href wins, e.g. [(A,u1),(A,u2)] leaves A→u2. A null collection
         * throws before anything is cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();

            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * links and limits are copied into ImmutableMap, which throws NullPointerException on a
         * null key or value. embedded is handed over as the builder's own HashMap, without a copy
         * at this point.
         */
        public NewDataSource build() {

            return new NewDataSource(this.resourceType,
                this.lastModified,
                this.systemId,
                ImmutableMap.copyOf(this.links),
                this.embedded,
                ImmutableMap.copyOf(this.limits),
                this.trash,
                this.id,
                this.ip,
                this.name,
                this.number,
                this.rtspUrls,
                this.type);
        }
    }

    /**
     * instanceof rather than a class comparison, so an instance of a subclass can compare equal
     * here. super.equals covers the shared metadata.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NewDataSource)) {
            return false;
        }
        NewDataSource that = (NewDataSource) other;
        // Objects.equal treats two nulls as equal, so two instances that both lack a name still
        // match.
        return super.equals(that) &&
            Objects.equal(id, that.id) &&
            Objects.equal(ip, that.ip) &&
            Objects.equal(name, that.name) &&
            Objects.equal(number, that.number) &&
            Objects.equal(rtspUrls, that.rtspUrls) &&
            Objects.equal(type, that.type);
    }

    @Override
    public int hashCode() {
        // Hashes the super hash plus the same six fields that equals compares, keeping equal
        // objects' hashes equal.
        return Objects.hashCode(super.hashCode(), id, ip, name, number, rtspUrls, type);
    }

    @Override
    public String toString() {
        // omitNullValues drops unset optional fields from the output. rtspUrls is printed under
        // its Java name instead of the JSON key, and the base fields appear nested under "super".
        return MoreObjects.toStringHelper(NewDataSource.class)
            .add(Field.ID, id)
            .add(Field.IP, ip)
            .add(Field.NAME, name)
            .add(Field.NUMBER, number)
            .add("rtspUrls", rtspUrls)
            .add(Field.TYPE, type)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    /**
     * An empty builder. id, ip and type must be set before build(), or it throws.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts from an existing instance so a few fields can be changed. For example,
     * builder(ds).name("x").build() keeps every other value of ds.
     */
    public static Builder builder(NewDataSource copy) {
        return new Builder(copy);
    }

}
