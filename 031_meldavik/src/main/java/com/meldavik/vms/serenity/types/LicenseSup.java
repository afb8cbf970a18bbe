/*
 * Holds a license resource made of a numeric balance, two counters, a list of events and an
 * expiration time, on top of the shared resource fields passed up to SerenityResource. None of
 * these own fields is required: the constructor stores them unchecked, each getter wraps its field
 * in an Optional, and Jackson leaves out empty ones when writing JSON. Instances come from Jackson
 * through the @JsonCreator constructor or from Builder, whose build copies links and limits into
 * immutable maps and passes the other values through. FieldEnum gives generic code each field's
 * JSON name, type and getter. Unlike License, there is no validate step here.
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
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

public class LicenseSup extends SerenityResource{

    /**
     * Nullable; read through getCurrentBalance as an Optional.
     */
    private final Double currentBalance;

    /**
     * Nullable; read through getCatchUpCount as an Optional.
     */
    private final Integer catchUpCount;

    /**
     * Null and an empty list are different states: null gives an empty Optional from getEvents,
     * while an empty list gives an Optional that holds it.
     */
    private final ImmutableList<LicenseSupEvent> events;

    /**
     * Nullable Joda time value; read through getExpiration.
     */
    private final DateTime expiration;

    /**
     * Nullable; read through getExtension1YCount.
     */
    private final Integer extension1YCount;

    public static final class Field{
        public static final String CURRENT_BALANCE = "current_balance";
        public static final String CATCH_UP_COUNT = "catch_up_count";
        public static final String EVENTS = "events";
        public static final String EXPIRATION = "expiration";
        public static final String EXTENSION_1Y_COUNT = "extension_1y_count";
    }

    /**
     * All five entries are read-only (R). Each accessor returns an Optional from its getter, not
     * the raw value named by the type column. For example, EVENTS has the type
     * ImmutableList.class, but its accessor yields Optional<ImmutableList<LicenseSupEvent>>.
     */
    public static enum FieldEnum implements SerenityField<LicenseSup> {
        CURRENT_BALANCE("current_balance", Double.class, LicenseSup::getCurrentBalance, ReadWriteEnum.R),
        CATCH_UP_COUNT("catch_up_count", Integer.class, LicenseSup::getCatchUpCount, ReadWriteEnum.R),
        EVENTS("events", ImmutableList.class, LicenseSup::getEvents, ReadWriteEnum.R),
        EXPIRATION("expiration", DateTime.class, LicenseSup::getExpiration, ReadWriteEnum.R),
        EXTENSION_1Y_COUNT("extension_1y_count", Integer.class, LicenseSup::getExtension1YCount, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<LicenseSup, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<LicenseSup, Object> accessor, ReadWriteEnum rw) {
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
        public  Function<LicenseSup, Object> getAccessor() { return this.accessor; }

        @Override
        public ReadWriteEnum getReadWrite() { return this.rw; }
    }

    /**
     * Only the superclass does any checking; every own field is assigned as given. A JSON object
     * that carries just the base keys therefore gives an instance whose five getters all return
     * empty Optionals.
     */
    @JsonCreator
    public LicenseSup (
        @JsonProperty("_type")  ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified")  org.joda.time.DateTime lastModified,
        @JsonProperty("_system_id")  String systemId,
        @JsonProperty("_tenant_id")  String tenantId,
        @JsonDeserialize(using = LinksDeserializer.class)
        @JsonProperty("_links")  com.google.common.collect.ImmutableMap<com.meldavik.vms.serenity.SerenityRelationEnum, java.net.URI> links,
        @JsonProperty("_embedded")  java.util.Map<com.meldavik.vms.serenity.SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits")  com.google.common.collect.ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash")  Boolean trash,
        @JsonProperty("current_balance")  Double currentBalance,
        @JsonProperty("catch_up_count")  Integer catchUpCount,
        @JsonProperty("events")  ImmutableList<LicenseSupEvent> events,
        @JsonProperty("expiration")  DateTime expiration,
        @JsonProperty("extension_1y_count")  Integer extension1YCount )
    {

        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);


        this.currentBalance = currentBalance;


        this.catchUpCount = catchUpCount;


        // Stored by reference. The ImmutableList type keeps the contents fixed after construction.
        this.events = events;


        this.expiration = expiration;


        this.extension1YCount = extension1YCount;


    }
    /**
     * Each getter in this group is marked NON_EMPTY, so an absent value drops its key from the
     * output instead of being written as null.
     */
    @JsonProperty("current_balance")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Double> getCurrentBalance() {
        return Optional.ofNullable(currentBalance);
    }


    @JsonProperty("catch_up_count")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getCatchUpCount() {
        return Optional.ofNullable(catchUpCount);
    }


    /**
     * Wraps the stored list, so callers must unwrap the Optional before iterating.
     */
    @JsonProperty("events")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<LicenseSupEvent>> getEvents() {
        return Optional.ofNullable(events);
    }


    @JsonProperty("expiration")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<DateTime> getExpiration() {
        return Optional.ofNullable(expiration);
    }


    @JsonProperty("extension_1y_count")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getExtension1YCount() {
        return Optional.ofNullable(extension1YCount);
    }


    /**
     * Mutable staging area for a LicenseSup, with resourceType defaulting to LICENSE_SUP and the
     * three maps starting empty. events is held as an ImmutableList rather than a List, so there
     * are no add or remove methods for single events; the whole list is replaced through events().
     */
    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.LICENSE_SUP;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Double currentBalance;
        private Integer catchUpCount;
        private ImmutableList<LicenseSupEvent> events;
        private DateTime expiration;
        private Integer extension1YCount;

        public Builder () { }

        /**
         * Unwraps each Optional back to null so that build gives an equal object. The maps are
         * copied into this builder's own HashMaps. The events list is taken by reference, which is
         * enough because it cannot change.
         */
        public Builder(LicenseSup original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.currentBalance = original.getCurrentBalance().orElse(null);
            this.catchUpCount = original.getCatchUpCount().orElse(null);
            this.events = original.getEvents().orElse(null);
            this.expiration = original.getExpiration().orElse(null);
            this.extension1YCount = original.getExtension1YCount().orElse(null);
        }

        /**
         * Protected so that only subclasses and same-package code can move away from the
         * LICENSE_SUP default.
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
         * Merges into the existing links; a null map throws NullPointerException from putAll.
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

        /**
         * Removing a relation that is not present changes nothing.
         */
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

        /**
         * Merges limits by key, so an incoming entry replaces an existing entry with the same
         * name.
         */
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

        /**
         * Null is allowed here and makes the built object report no balance.
         */
        public Builder currentBalance (Double currentBalance) {
            this.currentBalance = currentBalance;
            return this;
        }

        public Builder catchUpCount (Integer catchUpCount) {
            this.catchUpCount = catchUpCount;
            return this;
        }

        /**
         * Replaces any earlier list. Passing null makes getEvents on the built object return an
         * empty Optional, which differs from passing an empty list.
         */
        public Builder events (ImmutableList<LicenseSupEvent> events) {
            this.events = events;
            return this;
        }

        public Builder expiration (DateTime expiration) {
            this.expiration = expiration;
            return this;
        }

        public Builder extension1YCount (Integer extension1YCount) {
            this.extension1YCount = extension1YCount;
            return this;
        }


        /**
         * Replaces every current link. The null check runs before clear, so a null argument leaves
         * the old links untouched. Links that share a rel keep only the last href in iteration
         * order.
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
         * Only links and limits are copied into ImmutableMaps, which throw NullPointerException on
         * null keys or values. embedded goes over as the builder's HashMap, and the remaining
         * values are passed as they are, so building with no own fields set succeeds.
         */
        public LicenseSup build(){

            return new LicenseSup(resourceType,
                                lastModified,
                                systemId,
                                tenantId,
                                ImmutableMap.copyOf(links),
                                embedded,
                                ImmutableMap.copyOf(limits),
                                trash,
                                currentBalance,
                                catchUpCount,
                                events,
                                expiration,
                                extension1YCount);
        }

    }

    /**
     * Compares the superclass fields and then all five own fields with null-tolerant equality.
     * currentBalance uses Double.equals, so 0.0 and -0.0 count as different, and NaN equals NaN.
     */
    @Override
    public boolean equals (Object other) {
        if (this == other) { return true; }
        if (! (other instanceof LicenseSup)) { return false; }

        final LicenseSup that = (LicenseSup) other;
        return super.equals(that)
                && Objects.equal(this.currentBalance, that.currentBalance)
                && Objects.equal(this.catchUpCount, that.catchUpCount)
                && Objects.equal(this.events, that.events)
                && Objects.equal(this.expiration, that.expiration)
                && Objects.equal(this.extension1YCount, that.extension1YCount)
        ;
    }

    /**
     * Hashes the superclass value together with the same five fields that equals uses, which keeps
     * equal objects on equal hashes.
     */
    @Override
    public int hashCode () {
        return Objects.hashCode(
                super.hashCode()
                , this.currentBalance
                , this.catchUpCount
                , this.events
                , this.expiration
                , this.extension1YCount
                );
    }

    /**
     * omitNullValues drops unset fields, so an object with only a balance of 5.0 prints
     * currentBalance=5.0 and the nested super string.
     */
    @Override
    public String toString () {
        return MoreObjects.toStringHelper(LicenseSup.class)
                .add("currentBalance",currentBalance)
                .add("catchUpCount",catchUpCount)
                .add("events",events)
                .add("expiration",expiration)
                .add("extension1YCount",extension1YCount)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }


    /**
     * Starts from an empty builder whose type is already LICENSE_SUP.
     */
    public static Builder builder(){
        return new Builder();
    }

    /**
     * Prefills a builder from an existing instance so that single fields can be changed before
     * building again.
     */
    public static Builder builder(LicenseSup copy){
        return new Builder(copy);
    }

}
