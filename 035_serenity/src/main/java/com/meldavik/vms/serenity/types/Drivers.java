/*
 * Drivers is an immutable page of Driver resources: a required list of drivers plus an optional
 * collection header, on top of the common resource data held by SerenityResource. Jackson creates
 * it through the annotated constructor and writes it back through the annotated getters.
 * Drivers.Builder collects drivers in a mutable list and passes a frozen copy to that same
 * constructor. When no header has been given, build() makes one from the list size, so pages made
 * by the builder always carry a header; pages read from JSON may lack one, which is why the getter
 * returns an Optional.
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

public class Drivers extends SerenityResource {
    private final CollectionHeader collectionHeader;
    private final ImmutableList<Driver> drivers;
    public static final class Field {
        public static final String COLLECTION_HEADER = "collection_header";
        public static final String DRIVERS = "drivers";
    }
    /**
     * DRIVERS is recorded with the raw ImmutableList class, so getType() does not carry the
     * element type Driver; generic code must know it separately.
     */
    public enum FieldEnum implements SerenityField<Drivers> {
        COLLECTION_HEADER(Field.COLLECTION_HEADER,CollectionHeader.class, Drivers::getCollectionHeader, ReadWriteEnum.R),
        DRIVERS(Field.DRIVERS,ImmutableList.class, Drivers::getDrivers, ReadWriteEnum.R),
        ;
        private String name;
        private Class<?> type;
        private Function<Drivers, Object> accessor;
        private ReadWriteEnum rw;
        private FieldEnum(String name, Class<?> type, Function<Drivers, Object> accessor, ReadWriteEnum rw) {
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
        public Function<Drivers, Object> getAccessor() {
            return this.accessor;
        }
        public ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    }
    /**
     * Only drivers is required, and a null list throws NullPointerException with the given
     * message. The header may be null here, which is the case when the JSON has no
     * collection_header property.
     */
    @JsonCreator
    public Drivers(@JsonProperty("_type") ResourceTypeEnum resourceType, @JsonProperty("_last_modified") DateTime lastModified, @JsonProperty("_system_id") String systemId, @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum,URI> links, @JsonProperty("_embedded") Map<SerenityRelationEnum,SerenityResource> embedded, @JsonProperty("_limits") ImmutableMap<String,SerenityResource> limits, @JsonProperty("_trash") Boolean trash, @JsonProperty("collection_header") CollectionHeader collectionHeader, @JsonProperty("drivers") ImmutableList<Driver> drivers) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.collectionHeader = collectionHeader;
        Preconditions.checkNotNull(drivers, "drivers (ImmutableList<Driver>) is a required field");
        this.drivers = drivers;
    }
    /**
     * Wraps the possibly null header in an Optional; NON_EMPTY asks Jackson to leave the property
     * out of the output when its value counts as empty.
     */
    @JsonProperty(Field.COLLECTION_HEADER)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(this.collectionHeader);
    }
    @JsonProperty(Field.DRIVERS)
    public ImmutableList<Driver> getDrivers() {
        return this.drivers;
    }
    public static class Builder {
        /**
         * Defaults to DRIVERS; a copied builder takes the original's type instead.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.DRIVERS;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private CollectionHeader collectionHeader;
        /**
         * An ArrayList keeps insertion order and allows duplicates, and this order is the order of
         * the built list.
         */
        private List<Driver> drivers = new ArrayList<>();
        public Builder() {
        }
        /**
         * Copies the original's header as it is, so build() does not recompute it. Example: copy a
         * page whose header says totalItems 2, add one driver, and the built header still says 2;
         * call collectionHeader(null) first to have build() count the 3.
         */
        public Builder(Drivers original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.collectionHeader = original.getCollectionHeader().orElse(null);
            this.addDrivers(original.getDrivers());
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
        public Builder addLinks(SerenityRelationEnum k, URI v){
            this.links.put(k, v);
            return this;
        }
        public Builder addLinks(Map<SerenityRelationEnum, URI> links){
            this.links.putAll(links);
            return this;
        }
        public Builder removeLinks(SerenityRelationEnum links){
            this.links.remove(links);
            return this;
        }
        public Builder clearLinks(){
            this.links.clear();
            return this;
        }
        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v){
            this.embedded.put(k, v);
            return this;
        }
        public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded){
            this.embedded.putAll(embedded);
            return this;
        }
        public Builder removeEmbedded(SerenityRelationEnum embedded){
            this.embedded.remove(embedded);
            return this;
        }
        public Builder clearEmbedded(){
            this.embedded.clear();
            return this;
        }
        public Builder addLimits(String k, SerenityResource v){
            this.limits.put(k, v);
            return this;
        }
        public Builder addLimits(Map<String, SerenityResource> limits){
            this.limits.putAll(limits);
            return this;
        }
        public Builder removeLimits(String limits){
            this.limits.remove(limits);
            return this;
        }
        public Builder clearLimits(){
            this.limits.clear();
            return this;
        }
        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }
        /**
         * Passing null restores the default, so build() will derive the header from the list
         * again.
         */
        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }
        /**
         * Appends to the end, and the same driver may be added more than once. A null is accepted
         * here but makes build() fail, since ImmutableList.copyOf rejects null elements.
         */
        public Builder addDrivers(Driver drivers) {
            this.drivers.add(drivers);
            return this;
        }
        public Builder addDrivers(Collection<Driver> drivers) {
            this.drivers.addAll(drivers);
            return this;
        }
        /**
         * List.remove(Object) drops only the first element equal to the argument, judged by
         * Driver.equals; if none matches, the list is unchanged.
         */
        public Builder removeDrivers(Driver drivers) {
            this.drivers.remove(drivers);
            return this;
        }
        public Builder clearDrivers() {
            this.drivers.clear();
            return this;
        }
        /**
         * Clears all links before adding the new ones, keyed by relation; when two links share a
         * relation the last one seen wins. A null collection fails before anything is cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> { URI uri = this.links.put(link.getRel(), link.getHref()); } );
            return this;
        }
        /**
         * The default header is made at this moment from the current list size with start index 0;
         * for example, three added drivers give totalItems 3 and startIndex 0. Links, limits and
         * the driver list are then frozen with Guava copyOf calls, which throw
         * NullPointerException on null entries.
         */
        public Drivers build() {
            CollectionHeader collectionHeader = this.collectionHeader;
            if (collectionHeader == null ) { collectionHeader = CollectionHeader.builder().totalItems(this.drivers.size()).startIndex(0).build(); }
            return new Drivers(this.resourceType, this.lastModified, this.systemId, ImmutableMap.copyOf(this.links), this.embedded, ImmutableMap.copyOf(this.limits), this.trash, collectionHeader, ImmutableList.copyOf(this.drivers));
        }
    }
    /**
     * Compares the common resource state through super.equals, then the raw header field, then the
     * driver lists element by element in order, so the same drivers in a different order are not
     * equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) { return true; }
        if (!(other instanceof Drivers)) { return false; }
        Drivers that = (Drivers) other;
        return super.equals(that)
            && Objects.equal(this.collectionHeader, that.collectionHeader)
            && Objects.equal(this.drivers, that.drivers);
    }
    /**
     * Hashes the same fields that equals compares, including the superclass hash, so equal pages
     * hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode()
            , this.collectionHeader
            , this.drivers
        );
    }
    /**
     * A missing header is left out by omitNullValues rather than printed as null.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Drivers.class)
            .add("collectionHeader", this.collectionHeader)
            .add(Field.DRIVERS, this.drivers)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }
    public static Builder builder() {
        return new Builder();
    }
    /**
     * Copies header and drivers along with the common data; the copied header stays fixed unless
     * it is replaced or reset to null.
     */
    public static Builder builder(Drivers copy) {
        return new Builder(copy);
    }
}
