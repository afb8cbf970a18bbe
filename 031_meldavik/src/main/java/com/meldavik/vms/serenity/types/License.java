/*
 * Holds a license resource: an optional company name, a required list of features and a required
 * system type, on top of the shared resource fields passed up to SerenityResource. Instances come
 * either from Jackson, which calls the @JsonCreator constructor with values keyed by the JSON
 * names, or from Builder, which gathers values in mutable collections and turns them into
 * immutable copies in build. Both paths end in the same constructor, so its null checks apply to
 * both. FieldEnum lets generic code read each field by its JSON name, and validate must be called
 * on its own to check the company name length.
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
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

public class License extends SerenityResource{

    /**
     * May be null; the constructor does not check it, and getCompanyName wraps it in an Optional.
     */
    private final String companyName;

    /**
     * Never null once constructed, but may be an empty list.
     */
    private final ImmutableList<Feature> features;

    private final SystemTypeEnum systemType;

    public static final class Field{
        public static final String COMPANY_NAME = "company_name";
        public static final String FEATURES = "features";
        public static final String SYSTEM_TYPE = "system_type";
    }

    /**
     * Every entry is marked R, so any code that honours the read/write flag treats all three
     * fields as read-only. Each accessor returns whatever its getter returns, so COMPANY_NAME
     * yields an Optional that wraps the String rather than the bare String.
     */
    public static enum FieldEnum implements SerenityField<License> {
        COMPANY_NAME("company_name", String.class, License::getCompanyName, ReadWriteEnum.R),
        FEATURES("features", ImmutableList.class, License::getFeatures, ReadWriteEnum.R),
        SYSTEM_TYPE("system_type", SystemTypeEnum.class, License::getSystemType, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<License, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<License, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        @Override
        public String getName() { return this.name; }

        @Override
        public  Class<?> getType() { return this.type; }

        @Override
        public  Function<License, Object> getAccessor() { return this.accessor; }

        @Override
        public ReadWriteEnum getReadWrite() { return this.rw; }
    }

    /**
     * Base fields go to the superclass first, then the own fields are stored. A null features or
     * systemType throws NullPointerException with the given message, so JSON that lacks either key
     * fails to deserialize. companyName is stored as given; its length rule lives only in
     * validate.
     */
    @JsonCreator
    public License (
        @JsonProperty("_type")  ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified")  org.joda.time.DateTime lastModified,
        @JsonProperty("_system_id")  String systemId,
        @JsonProperty("_tenant_id")  String tenantId,
        @JsonDeserialize(using = LinksDeserializer.class)
        @JsonProperty("_links")  com.google.common.collect.ImmutableMap<com.meldavik.vms.serenity.SerenityRelationEnum, java.net.URI> links,
        @JsonProperty("_embedded")  java.util.Map<com.meldavik.vms.serenity.SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits")  com.google.common.collect.ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash")  Boolean trash,
        @JsonProperty("company_name")  String companyName,
        @JsonProperty("features")  ImmutableList<Feature> features,
        @JsonProperty("system_type")  SystemTypeEnum systemType )
    {

        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);


        this.companyName = companyName;


        Preconditions.checkNotNull(features, "features (ImmutableList<Feature>) is a required field");
        this.features = features;


        Preconditions.checkNotNull(systemType, "systemType (SystemTypeEnum) is a required field");
        this.systemType = systemType;


    }
    /**
     * NON_EMPTY makes Jackson leave out the "company_name" key when the Optional is empty, instead
     * of writing null.
     */
    @JsonProperty("company_name")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getCompanyName() {
        return Optional.ofNullable(companyName);
    }


    @JsonProperty("features")
    public ImmutableList<Feature> getFeatures() {
        return features;
    }


    @JsonProperty("system_type")
    public SystemTypeEnum getSystemType() {
        return systemType;
    }


    /**
     * Mutable staging area for a License. resourceType starts as LICENSE, and the maps and list
     * start empty, so add and remove calls work on a fresh builder. One builder can call build
     * more than once, because build copies the collections.
     */
    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.LICENSE;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String companyName;
        private List<Feature> features = new ArrayList<>();
        private SystemTypeEnum systemType;

        public Builder () { }

        /**
         * Unwraps each Optional back to null so that build gives an equal License. Links,
         * embedded, limits and features are copied into this builder's own collections with putAll
         * or addAll, so later edits on the builder do not touch the original.
         */
        public Builder(License original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.companyName = original.getCompanyName().orElse(null);
            addFeatures( original.getFeatures());
            this.systemType = original.getSystemType();
        }

        /**
         * Protected so that only subclasses and same-package code can move away from the LICENSE
         * default.
         */
        protected Builder resourceType(ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified (DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId (String systemId) {
            this.systemId = systemId;
            return this;
        }

        public Builder tenantId (String tenantId) {
            this.tenantId = tenantId;
            return this;
        }


        /**
         * A second put with the same relation replaces the earlier URI.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * Merges into the existing links; keys already present take the new value, and a null map
         * throws NullPointerException.
         */
        public Builder addLinks (Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks (SerenityRelationEnum links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks () {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
            this.embedded.put(k, v);
            return this;
        }

        public Builder addEmbedded (Map<SerenityRelationEnum, SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder removeEmbedded (SerenityRelationEnum embedded) {
            this.embedded.remove(embedded);
            return this;
        }

        public Builder clearEmbedded () {
            this.embedded.clear();
            return this;
        }

        public Builder addLimits(String k, SerenityResource v) {
            this.limits.put(k, v);
            return this;
        }

        public Builder addLimits (Map<String, SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }

        public Builder removeLimits (String limits) {
            this.limits.remove(limits);
            return this;
        }

        public Builder clearLimits () {
            this.limits.clear();
            return this;
        }


        public Builder trash (Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Builder companyName (String companyName) {
            this.companyName = companyName;
            return this;
        }



        /**
         * Appends to an ArrayList, so adding the same feature twice keeps two entries in the built
         * list.
         */
        public Builder addFeatures (Feature features) {
            this.features.add(features);
            return this;
        }

        public Builder addFeatures (Collection<Feature> features) {
            this.features.addAll(features);
            return this;
        }

        /**
         * Removes only the first equal entry. If the feature was added twice, one copy stays.
         */
        public Builder removeFeatures (Feature features) {
            this.features.remove(features);
            return this;
        }

        public Builder clearFeatures () {
            this.features.clear();
            return this;
        }

        public Builder systemType (SystemTypeEnum systemType) {
            this.systemType = systemType;
            return this;
        }


        /**
         * Replaces every current link. The null check runs before clear, so a null argument leaves
         * the old links in place. When two links share a rel, the later one in iteration order
         * wins.
         */
        public Builder links(Collection<SerenityLink> links){
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * Links, limits and features are copied into immutable Guava collections, which throw
         * NullPointerException on any null key, value or element. embedded is passed as the
         * builder's own HashMap without a copy here. If systemType was never set, the
         * constructor's check throws.
         */
        public License build(){

            return new License(resourceType,
                                lastModified,
                                systemId,
                                tenantId,
                                ImmutableMap.copyOf(links),
                                embedded,
                                ImmutableMap.copyOf(limits),
                                trash,
                                companyName,
                                ImmutableList.copyOf(features),
                                systemType);
        }

    }

    /**
     * Two licenses are equal only if the superclass fields match and all three own fields match;
     * null fields count as equal to null.
     */
    @Override
    public boolean equals (Object other) {
        if (this == other) { return true; }
        if (! (other instanceof License)) { return false; }

        final License that = (License) other;
        return super.equals(that)
                && Objects.equal(this.companyName, that.companyName)
                && Objects.equal(this.features, that.features)
                && Objects.equal(this.systemType, that.systemType)
        ;
    }

    /**
     * Combines the superclass hash with the same three fields that equals compares, so equal
     * objects get equal hashes.
     */
    @Override
    public int hashCode () {
        return Objects.hashCode(
                super.hashCode()
                , this.companyName
                , this.features
                , this.systemType
                );
    }

    /**
     * Fields that are null are left out, and the superclass's own string appears nested under
     * "super".
     */
    @Override
    public String toString () {
        return MoreObjects.toStringHelper(License.class)
                .add("companyName",companyName)
                .add("features",features)
                .add("systemType",systemType)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }


    public static Builder builder(){
        return new Builder();
    }

    public static Builder builder(License copy){
        return new Builder(copy);
    }

    /**
     * Applies checkLength to company_name with the bounds 1 and 1024 and the BadRequest option.
     * Construction does not run this check, so a License can exist with a name outside those
     * bounds until this is called.
     */
    public void validate(){
        SerenityPreconditions.checkLength(this.companyName, 1, 1024, "company_name", SerenityPreconditions.BadRequest);
    }

}
