/*
 * Models a cluster configuration resource that is read from and written to JSON through Jackson.
 * It adds seven cluster fields to the base resource fields that go to SerenityResource. The
 * Jackson creator constructor builds each instance, either from parsed JSON or from the nested
 * Builder, and it rejects a null hosts list. Getters wrap the optional fields in Optional.
 * FieldEnum exposes the same fields by name for generic access. Builder collects values in mutable
 * maps and lists and freezes them in build(), and it can start from an existing instance to
 * produce a modified copy.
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
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Ip;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Instances are immutable once built: every own field is final, and hosts is an ImmutableList.
 */
public class ConfigNewVxCluster extends SerenityResource {

    /**
     * The JSON keys are shared by the constructor parameters and the getter annotations, so a
     * field is read and written under the same name.
     */
    public final static class Field {
        public final static String AGGREGATED_EVENT_LIMIT = "aggregated_event_limit";
        public final static String HOSTS = "hosts";
        public final static String LOCAL_EVENT_LIMIT = "local_event_limit";
        public final static String MG_TRANSCAST = "mg_transcast";
        public final static String VXCORE_VIP = "vxcore_vip";
        public final static String VXMG_VIP = "vxmg_vip";
        public final static String DATABASE_HOSTS = "database_hosts";
    }

    /**
     * Each constant pairs a JSON key and a declared class with a getter and a read/write flag;
     * every one here is marked R.
     */
    public static enum FieldEnum implements SerenityField<ConfigNewVxCluster> {
        /**
         * The accessor returns what the getter returns, so for every constant except HOSTS the
         * result is an Optional wrapping a value of the listed class, not the bare value.
         */
        AGGREGATED_EVENT_LIMIT("aggregated_event_limit", Integer.class, ConfigNewVxCluster::getAggregatedEventLimit, ReadWriteEnum.R),
        HOSTS("hosts", ImmutableList.class, ConfigNewVxCluster::getHosts, ReadWriteEnum.R),
        LOCAL_EVENT_LIMIT("local_event_limit", Integer.class, ConfigNewVxCluster::getLocalEventLimit, ReadWriteEnum.R),
        MG_TRANSCAST("mg_transcast", MgTranscastEnum.class, ConfigNewVxCluster::getMgTranscast, ReadWriteEnum.R),
        VXCORE_VIP("vxcore_vip", Ip.class, ConfigNewVxCluster::getVxcoreVip, ReadWriteEnum.R),
        VXMG_VIP("vxmg_vip", Ip.class, ConfigNewVxCluster::getVxmgVip, ReadWriteEnum.R),
        DATABASE_HOSTS("database_hosts", ImmutableList.class, ConfigNewVxCluster::getDatabaseHosts, ReadWriteEnum.R),
        ;

        private String name;
        private Class<?> type;
        private Function<ConfigNewVxCluster, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<ConfigNewVxCluster, Object> accessor,
                ReadWriteEnum rw) {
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

        public Function<ConfigNewVxCluster, Object> getAccessor() {
            return accessor;
        }

        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * All fields except hosts may be null; the getters turn null into Optional.empty().
     */
    private final Integer aggregatedEventLimit;
    private final ImmutableList<Host> hosts;
    private final Integer localEventLimit;
    private final MgTranscastEnum mgTranscast;
    private final Ip vxcoreVip;
    private final Ip vxmgVip;
    private final ImmutableList<Host> databaseHosts;

    /**
     * Jackson passes null for any property missing from the JSON, so only hosts has to be present;
     * the other cluster fields may be absent.
     */
    @JsonCreator
    public ConfigNewVxCluster(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonProperty("_tenant_id") String tenantId,
            @JsonDeserialize(using=LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty(Field.AGGREGATED_EVENT_LIMIT) Integer aggregatedEventLimit,
            @JsonProperty(Field.HOSTS) ImmutableList<Host> hosts,
            @JsonProperty(Field.LOCAL_EVENT_LIMIT) Integer localEventLimit,
            @JsonProperty(Field.MG_TRANSCAST) MgTranscastEnum mgTranscast,
            @JsonProperty(Field.VXCORE_VIP) Ip vxcoreVip,
            @JsonProperty(Field.VXMG_VIP) Ip vxmgVip,
            @JsonProperty(Field.DATABASE_HOSTS) ImmutableList<Host> databaseHosts
    ) {
        // The eight underscore-prefixed properties are handed to the base class unchanged.
        super(resourceType,
                lastModified,
                systemId,
                tenantId,
                links,
                embedded,
                limits,
                trash
        );
        this.aggregatedEventLimit = aggregatedEventLimit;

        // A missing "hosts" key fails here with a NullPointerException carrying this message; an
        // empty list passes.
        Preconditions.checkNotNull(hosts, "hosts (ImmutableList<Host>) is a required field");
        this.hosts = hosts;

        this.localEventLimit = localEventLimit;
        this.mgTranscast = mgTranscast;
        this.vxcoreVip = vxcoreVip;
        this.vxmgVip = vxmgVip;
        // Stored as given, without a copy or a null check.
        this.databaseHosts = databaseHosts;
    }

    /**
     * NON_EMPTY asks Jackson to leave the property out when the value counts as empty, such as an
     * absent Optional.
     */
    @JsonProperty(Field.AGGREGATED_EVENT_LIMIT)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getAggregatedEventLimit() {
        return Optional.ofNullable(aggregatedEventLimit);
    }

    /**
     * Returned bare because the constructor guarantees it is non-null; with no NON_EMPTY
     * annotation it is written even when the list is empty.
     */
    @JsonProperty(Field.HOSTS)
    public ImmutableList<Host> getHosts() {
        return hosts;
    }

    @JsonProperty(Field.LOCAL_EVENT_LIMIT)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getLocalEventLimit() {
        return Optional.ofNullable(localEventLimit);
    }

    @JsonProperty(Field.MG_TRANSCAST)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<MgTranscastEnum> getMgTranscast() {
        return Optional.ofNullable(mgTranscast);
    }

    @JsonProperty(Field.VXCORE_VIP)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Ip> getVxcoreVip() {
        return Optional.ofNullable(vxcoreVip);
    }

    @JsonProperty(Field.VXMG_VIP)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Ip> getVxmgVip() {
        return Optional.ofNullable(vxmgVip);
    }

    /**
     * The VideoXpert database servers that join the cluster beside the nodes in hosts.
     */
    @JsonProperty(Field.DATABASE_HOSTS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<Host>> getDatabaseHosts() {
        return Optional.ofNullable(databaseHosts);
    }

    /**
     * Mutable and not thread-safe; each setter returns this so calls can be chained before
     * build().
     */
    public static class Builder {
        /**
         * Defaults to this class's resource type, so a bare builder produces a correctly typed
         * resource.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.CONFIG_NEW_VX_CLUSTER;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        /**
         * The maps start empty rather than null, so the add methods and the ImmutableMap.copyOf
         * calls in build() work even if nothing was added.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Integer aggregatedEventLimit;
        /**
         * Accumulates hosts across addHosts calls; build() freezes it into an ImmutableList.
         */
        private List<Host> hosts = new ArrayList<>();
        private Integer localEventLimit;
        private MgTranscastEnum mgTranscast;
        private Ip vxcoreVip;
        private Ip vxmgVip;
        /**
         * Unlike hosts, this is replaced whole by databaseHosts(...), and it stays null unless
         * set.
         */
        private ImmutableList<Host> databaseHosts;

        public Builder() {

        }

        /**
         * Starts from every value of an existing instance, so only the fields that change need
         * setting. Optional getters are unwrapped back to null.
         */
        public Builder(ConfigNewVxCluster original) {
            resourceType = original.getResourceType();
            lastModified = original.getLastModified().orElse(null);
            systemId = original.getSystemId().orElse(null);
            tenantId = original.getTenantId().orElse(null);
            // The builder's maps start empty, so adding the original's entries copies them
            // exactly.
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            trash = original.isTrash().orElse(null);
            aggregatedEventLimit = original.getAggregatedEventLimit().orElse(null);
            addHosts(original.getHosts());
            localEventLimit = original.getLocalEventLimit().orElse(null);
            mgTranscast = original.getMgTranscast().orElse(null);
            vxcoreVip = original.getVxcoreVip().orElse(null);
            vxmgVip = original.getVxmgVip().orElse(null);
            databaseHosts = original.getDatabaseHosts().orElse(null);
        }

        /**
         * Protected, so only subclasses or same-package code can change the resource type.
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

        public Builder tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        public Builder addLinks(SerenityRelationEnum k, URI v) {
            links.put(k, v);
            return this;
        }

        /**
         * Uses putAll, so existing keys are overwritten and all other entries are kept.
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

        public Builder aggregatedEventLimit(Integer aggregatedEventLimit) {
            this.aggregatedEventLimit = aggregatedEventLimit;
            return this;
        }

        /**
         * Duplicates are kept. Adding the same host twice gives a two-element list.
         */
        public Builder addHosts(Host hosts) {
            this.hosts.add(hosts);
            return this;
        }

        public Builder addHosts(Collection<Host> hosts) {
            this.hosts.addAll(hosts);
            return this;
        }

        /**
         * Removes only the first equal element, so one of two duplicates stays.
         */
        public Builder removeHosts(Host hosts) {
            this.hosts.remove(hosts);
            return this;
        }

        public Builder clearHosts() {
            this.hosts.clear();
            return this;
        }

        public Builder localEventLimit(Integer localEventLimit) {
            this.localEventLimit = localEventLimit;
            return this;
        }

        public Builder mgTranscast(MgTranscastEnum mgTranscast) {
            this.mgTranscast = mgTranscast;
            return this;
        }

        public Builder vxcoreVip(Ip vxcoreVip) {
            this.vxcoreVip = vxcoreVip;
            return this;
        }

        public Builder vxmgVip(Ip vxmgVip) {
            this.vxmgVip = vxmgVip;
            return this;
        }

        /**
         * Takes the list as given; passing null clears the field, so getDatabaseHosts() will be
         * empty.
         */
        public Builder databaseHosts(ImmutableList<Host> databaseHosts) {
            this.databaseHosts = databaseHosts;
            return this;
        }

        /**
         * Replaces all current links with the rel-to-href pairs of the given collection.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);

            // Clearing first makes this a replace, not a merge with links added earlier.
            this.links.clear();

            // When two links share a rel, the later one wins: for rels A, B, A the map ends with
            // the second A's href and B.
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });

            return this;
        }

        /**
         * Guava's copyOf calls throw on a null map key or value and on a null host element, so
         * such input fails here, not earlier.
         */
        public ConfigNewVxCluster build() {
            return new ConfigNewVxCluster(
                    resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    aggregatedEventLimit,
                    ImmutableList.copyOf(hosts),
                    localEventLimit,
                    mgTranscast,
                    vxcoreVip,
                    vxmgVip,
                    databaseHosts
            );
        }
    }

    /**
     * Equal only when the base resource fields and all seven of these fields match. Instances of
     * subclasses can also pass the instanceof check.
     */
    public boolean equals(Object other) {
        // The identity check short-circuits the comparison of the base fields and all seven field
        // comparisons.
        if (this == other) {
            return true;
        } else if (!(other instanceof ConfigNewVxCluster)) {
            return false;
        } else {
            ConfigNewVxCluster that = (ConfigNewVxCluster)other;
            // Objects.equal treats two nulls as equal, so two instances that both lack an optional
            // field still match. Host lists compare by order and element.
            return (super.equals(that) &&
                    Objects.equal(this.aggregatedEventLimit, that.aggregatedEventLimit) &&
                    Objects.equal(this.hosts, that.hosts) &&
                    Objects.equal(this.localEventLimit, that.localEventLimit) &&
                    Objects.equal(this.mgTranscast, that.mgTranscast) &&
                    Objects.equal(this.vxcoreVip, that.vxcoreVip) &&
                    Objects.equal(this.vxmgVip, that.vxmgVip) &&
                    Objects.equal(this.databaseHosts, that.databaseHosts));
        }
    }

    /**
     * Hashes the same fields that equals compares, so equal instances give equal hash codes.
     */
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), aggregatedEventLimit, hosts, localEventLimit, mgTranscast, vxcoreVip, vxmgVip, databaseHosts);
    }

    /**
     * omitNullValues drops unset optional fields from the output, and the base fields appear
     * nested under "super".
     */
    public String toString() {
        return MoreObjects.toStringHelper(ConfigNewVxCluster.class)
                .add("aggregatedEventLimit", aggregatedEventLimit)
                .add("hosts", hosts)
                .add("localEventLimit", localEventLimit)
                .add("mgTranscast", mgTranscast)
                .add("vxcoreVip", vxcoreVip)
                .add("vxmgVip", vxmgVip)
                .add("databaseHosts", databaseHosts)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    /**
     * Returns a builder that starts empty except for the default resource type.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a builder seeded from the given instance; the instance itself is not changed.
     */
    public static Builder builder(ConfigNewVxCluster copy) {
        return new Builder(copy);
    }
}
