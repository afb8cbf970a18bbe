/*
 * Holds a read-only diagnostic network resource with total bandwidth, used bandwidth and an id, on
 * top of the common SerenityResource fields. Jackson builds instances from JSON through the
 * annotated constructor. Code builds them through the nested Builder, which gathers values in
 * mutable fields and maps and passes them to that same constructor in build, so both routes meet
 * the same null checks. FieldEnum exposes each local field by wire name, Java type and getter for
 * generic readers. equals, hashCode and toString add the local fields to the superclass versions.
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

/**
 * The Serenity serialization implementation of the diagnostic network resource.
 */
public class DiagnosticNetwork extends SerenityResource {
    // ============================================================================================================
    // Fields
    private final Integer bandwidthTotal;
    private final Integer bandwidthUsed;
    private final String id;

    // ============================================================================================================
    // Serenity Field Metadata
    public static final class Field {
        /**
         * The constructor annotations and FieldEnum read these constants, but the getters repeat
         * the same names as literals, so renaming a wire name means editing both places.
         */
        public static final String BANDWIDTH_TOTAL = "bandwidth_total";
        public static final String BANDWIDTH_USED = "bandwidth_used";
        public static final String ID = "id";
    }

    /**
     * Each constant pairs a wire name with its Java type, a getter typed as
     * Function<DiagnosticNetwork, Object>, and ReadWriteEnum.R. Generic code can loop over
     * values() and call getAccessor().apply(resource), for example to get BANDWIDTH_USED as an
     * Integer boxed in Object.
     */
    public enum FieldEnum implements SerenityField<DiagnosticNetwork> {
        BANDWIDTH_TOTAL (Field.BANDWIDTH_TOTAL , Integer.class , DiagnosticNetwork::getBandwidthTotal , ReadWriteEnum.R),
        BANDWIDTH_USED (Field.BANDWIDTH_USED , Integer.class , DiagnosticNetwork::getBandwidthUsed , ReadWriteEnum.R),
        ID (Field.ID , String.class , DiagnosticNetwork::getId , ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<DiagnosticNetwork, Object> accessor;
        private ReadWriteEnum rw;
        FieldEnum(String name, Class<?> type,
                  Function<DiagnosticNetwork, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }
        public String getName() {return name;}
        public Class<?> getType() {return type;}
        @Override public Function<DiagnosticNetwork, Object> getAccessor() {return accessor;}
        @Override public ReadWriteEnum getReadWrite() {return rw;}
    }

    // ============================================================================================================
    // Constructor
    @JsonCreator
    public DiagnosticNetwork (
        // Ancestor fields
        @JsonProperty("_type") ResourceTypeEnum resourceType ,
        @JsonProperty("_last_modified") DateTime lastModified ,
        @JsonProperty("_system_id") String systemId ,
        @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links ,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded ,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits ,
        @JsonProperty("_trash") Boolean trash ,
        // Local fields
        @JsonProperty(Field.BANDWIDTH_TOTAL) Integer bandwidthTotal ,
        @JsonProperty(Field.BANDWIDTH_USED) Integer bandwidthUsed ,
        @JsonProperty(Field.ID) String id) {
        // Call ancestor constructor
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // Assign local fields
        this.bandwidthTotal = Preconditions.checkNotNull(bandwidthTotal,
            "bandwidthTotal (Integer) is a required field");
        // checkNotNull returns its argument when it is non-null and otherwise throws
        // NullPointerException with the given message. So neither a Builder missing
        // bandwidthTotal, bandwidthUsed or id nor JSON lacking one of those properties yields an
        // instance. The checks run in declaration order, so when several are missing the message
        // names the first one.
        this.bandwidthUsed = Preconditions.checkNotNull(bandwidthUsed,
            "bandwidthUsed (Integer) is a required field");
        this.id = Preconditions.checkNotNull(id,
            "id (String) is a required field");
    }

    // ============================================================================================================
    // Getters
    @JsonProperty("bandwidth_total")
    public Integer getBandwidthTotal() {
        // The bandwidth getters and getId return the stored value directly rather than an
        // Optional, because the constructor guarantees it is non-null.
        return this.bandwidthTotal;
    }
    @JsonProperty("bandwidth_used")
    public Integer getBandwidthUsed() {
        return this.bandwidthUsed;
    }
    @JsonProperty("id")
    public String getId() {
        return this.id;
    }

    // ============================================================================================================
    /**
     * Builder
     */
    public static class Builder {
        /**
         * A fresh builder already carries DIAGNOSTIC_NETWORK as its type, and the protected setter
         * keeps ordinary callers from changing it. The local fields start null, so build throws
         * until bandwidthTotal, bandwidthUsed and id are all set.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.DIAGNOSTIC_NETWORK;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Integer bandwidthTotal;
        private Integer bandwidthUsed;
        private String id;
        public Builder() {}
        /**
         * Optional ancestor values are unwrapped with orElse(null), so an absent value in the
         * original stays unset here. The maps are merged into the builder's own HashMaps, so later
         * add or remove calls change only the builder. Example:
         * builder(net).bandwidthUsed(50).build() equals net except that bandwidthUsed is 50.
         */
        public Builder(DiagnosticNetwork original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.bandwidthTotal = original.getBandwidthTotal();
            this.bandwidthUsed = original.getBandwidthUsed();
            this.id = original.getId();
        }
        protected Builder resourceType(ResourceTypeEnum resourceType) {this.resourceType = resourceType; return this;}
        public Builder lastModified(DateTime lastModified) {this.lastModified = lastModified; return this;}
        public Builder systemId(String systemId) {this.systemId = systemId; return this;}
        public Builder addLinks(SerenityRelationEnum k, URI v) {links.put(k, v); return this;}
        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {this.links.putAll(links); return this;}
        public Builder removeLinks(SerenityRelationEnum links) {this.links.remove(links); return this;}
        public Builder clearLinks() {links.clear(); return this;}
        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {embedded.put(k, v); return this;}
        public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) {this.embedded.putAll(embedded); return this;}
        public Builder removeEmbedded(SerenityRelationEnum embedded) {this.embedded.remove(embedded); return this;}
        public Builder clearEmbedded() {embedded.clear(); return this;}
        public Builder addLimits(String k, SerenityResource v) {limits.put(k, v); return this;}
        public Builder addLimits(Map<String, SerenityResource> limits) {this.limits.putAll(limits); return this;}
        public Builder removeLimits(String limits) {this.limits.remove(limits); return this;}
        public Builder clearLimits() {limits.clear(); return this;}
        public Builder trash(Boolean trash) {this.trash = trash; return this;}
        public Builder bandwidthTotal(Integer bandwidthTotal) {this.bandwidthTotal = bandwidthTotal; return this;}
        public Builder bandwidthUsed(Integer bandwidthUsed) {this.bandwidthUsed = bandwidthUsed; return this;}
        public Builder id(String id) {this.id = id; return this;}
        /**
         * Unlike addLinks, which merges, this replaces every link. The map is cleared, then each
         * link is stored under its rel, so for a repeated rel only the later href survives.
         * Example: SELF→a then SELF→b leaves just SELF→b.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {URI uri = this.links.put(link.getRel(), link.getHref());});
            return this;
        }
        /**
         * ImmutableMap.copyOf snapshots links and limits, so editing the builder afterwards does
         * not alter the result. It also rejects null keys and values, so a null entry added
         * earlier fails here.
         */
        public DiagnosticNetwork build() {
            return new DiagnosticNetwork(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded,
                ImmutableMap.copyOf(limits), trash, bandwidthTotal, bandwidthUsed, id);
        }
    }

    // ============================================================================================================
    // Overrides

    @Override
    public boolean equals(Object other) {
        // The superclass state is compared first, then each local field with Objects.equal.
        // Example: ancestors alike, bandwidthTotal 100 and 100, bandwidthUsed 40 and 60 gives
        // false at the second field check.
        if (this == other) {
            return true;
        }
        if (!(other instanceof DiagnosticNetwork)) {
            return false;
        }
        DiagnosticNetwork that = (DiagnosticNetwork) other;
        return super.equals(that) &&
            Objects.equal(this.bandwidthTotal, that.bandwidthTotal) &&
            Objects.equal(this.bandwidthUsed, that.bandwidthUsed) &&
            Objects.equal(this.id, that.id);
    }

    /**
     * This hashes the same values that equals compares, so equal instances hash alike. A field
     * added to equals must be added here too.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), bandwidthTotal, bandwidthUsed, id);
    }

    /**
     * The superclass text is nested under the key super, after the local fields.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(DiagnosticNetwork.class)
            .add("bandwidthTotal", bandwidthTotal)
            .add("bandwidthUsed", bandwidthUsed)
            .add("id", id)
            .add("super", super.toString())
            .omitNullValues().toString();
    }

    // ============================================================================================================
    // Builders

    public static Builder builder() {return new Builder();}
    /**
     * This is the route to a modified copy, since instances expose no setters.
     */
    public static Builder builder(DiagnosticNetwork copy) {return new Builder(copy);}
}
