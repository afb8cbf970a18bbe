/*
 * Models a node-addition configuration resource as an immutable JSON-mapped value. The Jackson
 * creator constructor takes the base resource properties and passes them to SerenityResource. It
 * requires a hosts list and accepts an optional list of database hosts. The Builder gathers values
 * in mutable collections and calls that same constructor in build(). Its copy constructor lets
 * callers derive a changed instance from an existing one. FieldEnum offers generic, read-only
 * access to the two fields through their getters.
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
 * Immutable resource holding the required hosts list, and the database servers to add beside
 * them, on top of the base resource fields.
 * Create instances with Builder.
 */
public class ConfigNewVxNodes extends SerenityResource {

    /**
     * These keys tie the constructor parameters to the getter annotations, so JSON input and
     * output use the same names.
     */
    public final static class Field {
        public final static String HOSTS = "hosts";
        public final static String DATABASE_HOSTS = "database_hosts";
    }

    /**
     * Field metadata for generic access; both entries are read-only. The declared type is the raw
     * ImmutableList class.
     */
    public static enum FieldEnum implements SerenityField<ConfigNewVxNodes> {
        /**
         * getHosts returns the list itself, while the DATABASE_HOSTS accessor returns an Optional
         * around the list.
         */
        HOSTS("hosts", ImmutableList.class, ConfigNewVxNodes::getHosts, ReadWriteEnum.R),
        DATABASE_HOSTS("database_hosts", ImmutableList.class, ConfigNewVxNodes::getDatabaseHosts, ReadWriteEnum.R),
        ;

        private String name;
        private Class<?> type;
        private Function<ConfigNewVxNodes, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<ConfigNewVxNodes, Object> accessor,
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

        public Function<ConfigNewVxNodes, Object> getAccessor() {
            return accessor;
        }

        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * hosts is never null after construction; databaseHosts may be null and is then reported as
     * Optional.empty().
     */
    private final ImmutableList<Host> hosts;
    private final ImmutableList<Host> databaseHosts;

    /**
     * Jackson supplies null for absent properties, so JSON without "database_hosts" is accepted
     * but JSON without "hosts" is not.
     */
    @JsonCreator
    public ConfigNewVxNodes(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonProperty("_tenant_id") String tenantId,
            @JsonDeserialize(using=LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty(Field.HOSTS) ImmutableList<Host> hosts,
            @JsonProperty(Field.DATABASE_HOSTS) ImmutableList<Host> databaseHosts
    ) {
        super(resourceType,
                lastModified,
                systemId,
                tenantId,
                links,
                embedded,
                limits,
                trash
        );

        // Throws NullPointerException with this message when hosts is missing; an empty list is
        // allowed.
        Preconditions.checkNotNull(hosts, "hosts (ImmutableList<Host>) is a required field");
        this.hosts = hosts;
        this.databaseHosts = databaseHosts;
    }

    /**
     * Always serialized, even when empty, because it carries no NON_EMPTY annotation.
     */
    @JsonProperty(Field.HOSTS)
    public ImmutableList<Host> getHosts() {
        return hosts;
    }

    /**
     * The VideoXpert database servers to add to the cluster.
     */
    @JsonProperty(Field.DATABASE_HOSTS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<Host>> getDatabaseHosts() {
        return Optional.ofNullable(databaseHosts);
    }

    /**
     * Chainable and not thread-safe; nothing is checked until build() calls the constructor.
     */
    public static class Builder {
        /**
         * Bare builders produce resources of this type unless a subclass overrides it through
         * resourceType(...).
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.CONFIG_NEW_VX_NODES;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private List<Host> hosts = new ArrayList<>();
        /**
         * Held as a finished ImmutableList and replaced whole, unlike hosts, which grows through
         * addHosts.
         */
        private ImmutableList<Host> databaseHosts;

        public Builder() {

        }

        /**
         * Copies every value of the original; the Optional getters are unwrapped so absent values
         * become null again.
         */
        public Builder(ConfigNewVxNodes original) {
            resourceType = original.getResourceType();
            lastModified = original.getLastModified().orElse(null);
            systemId = original.getSystemId().orElse(null);
            tenantId = original.getTenantId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            trash = original.isTrash().orElse(null);
            // The builder's list starts empty, so this reproduces the original's hosts in the same
            // order.
            addHosts(original.getHosts());
            databaseHosts = original.getDatabaseHosts().orElse(null);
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

        public Builder addLinks(SerenityRelationEnum k, URI v) {
            links.put(k, v);
            return this;
        }

        /**
         * putAll overwrites entries with the same key and keeps every other entry.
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

        /**
         * Appends one host; duplicates are kept, and a null element only fails later in build().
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
         * Removes the first equal host only; nothing happens if the host is absent.
         */
        public Builder removeHosts(Host hosts) {
            this.hosts.remove(hosts);
            return this;
        }

        public Builder clearHosts() {
            this.hosts.clear();
            return this;
        }

        /**
         * Passing null removes the field from the built resource.
         */
        public Builder databaseHosts(ImmutableList<Host> databaseHosts) {
            this.databaseHosts = databaseHosts;
            return this;
        }

        /**
         * Discards any links set earlier, then loads the given ones.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);

            this.links.clear();

            // A repeated rel overwrites the earlier href, so the map keeps one URI per rel.
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });

            return this;
        }

        /**
         * The links, limits and hosts are frozen with Guava copyOf, which rejects null keys,
         * values and elements. databaseHosts is passed through as is.
         */
        public ConfigNewVxNodes build() {
            return new ConfigNewVxNodes(
                    resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    ImmutableList.copyOf(hosts),
                    databaseHosts
            );
        }
    }

    /**
     * Compares the base resource fields and the host lists, using list order and element equality.
     */
    public boolean equals(Object other) {
        // The identity check avoids comparing the base fields and both lists.
        if (this == other) {
            return true;
        } else if (!(other instanceof ConfigNewVxNodes)) {
            return false;
        } else {
            ConfigNewVxNodes that = (ConfigNewVxNodes)other;
            return (super.equals(that) &&
                    Objects.equal(this.hosts, that.hosts) &&
                    Objects.equal(this.databaseHosts, that.databaseHosts));
        }
    }

    /**
     * Hashes exactly the fields equals compares, keeping the two consistent.
     */
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), hosts, databaseHosts);
    }

    /**
     * omitNullValues hides databaseHosts when it is unset; hosts always appears because it is
     * never null.
     */
    public String toString() {
        return MoreObjects.toStringHelper(ConfigNewVxNodes.class)
                .add("hosts", hosts)
                .add("databaseHosts", databaseHosts)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    /**
     * Starts an empty builder with the default resource type.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ConfigNewVxNodes copy) {
        return new Builder(copy);
    }
}
