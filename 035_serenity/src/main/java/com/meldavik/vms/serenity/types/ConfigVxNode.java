/*
 * Holds one read-only configuration node record that Jackson builds from JSON and writes back to
 * JSON, with host names, ports, arbiter and config-server details, a replica set name, a status
 * and a node type. The underscore-prefixed metadata keys (type, last modified, system id, links,
 * embedded, limits, trash) go to the SerenityResource superclass, and the remaining sixteen keys
 * fill this class's final fields. Getters wrap every nullable field in Optional, and only host and
 * status are plain values because the constructor rejects null for them. Builder gathers values in
 * mutable fields and maps, and build() passes them all to the same constructor that Jackson uses,
 * so both paths apply the same required-field checks. FieldEnum pairs each JSON key with its
 * getter so callers can read fields by name.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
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

public class ConfigVxNode extends SerenityResource {

    /**
     * Every field except host and status may be null; a null here means the key was absent from
     * the JSON or never set on the Builder.
     */
    private final String arbiterAlias;
    private final Integer arbiterPort;
    /**
     * The three config-server lists are stored exactly as supplied; no code in this class compares
     * their lengths or links their positions to each other.
     */
    private final ImmutableList<String> configServerAliases;
    private final ImmutableList<Integer> configServerIndices;
    private final ImmutableList<Integer> configServerPorts;
    private final String host;
    private final Boolean isArbiter;
    private final String mongodAlias;
    private final Boolean mongodAvailable;
    private final Integer mongodId;
    private final Integer mongodPort;
    private final Boolean mongosAvailable;
    private final Integer mongosPort;
    private final String replicaSetName;
    private final VxConfigStatusEnum status;
    private final VxNodeTypeEnum type;

    public static final class Field {

        public static final String ARBITER_ALIAS = "arbiter_alias";
        public static final String ARBITER_PORT = "arbiter_port";
        public static final String CONFIG_SERVER_ALIASES = "config_server_aliases";
        public static final String CONFIG_SERVER_INDICES = "config_server_indices";
        public static final String CONFIG_SERVER_PORTS = "config_server_ports";
        public static final String HOST = "host";
        public static final String IS_ARBITER = "is_arbiter";
        public static final String MONGOD_ALIAS = "mongod_alias";
        public static final String MONGOD_AVAILABLE = "mongod_available";
        public static final String MONGOD_ID = "mongod_id";
        public static final String MONGOD_PORT = "mongod_port";
        public static final String MONGOS_AVAILABLE = "mongos_available";
        public static final String MONGOS_PORT = "mongos_port";
        public static final String REPLICA_SET_NAME = "replica_set_name";
        public static final String STATUS = "status";
        public static final String TYPE = "type";
    }

    /**
     * Each constant ties a JSON key to its declared value class, a getter and a read/write flag,
     * which lets code read any field by name. Every constant here is marked ReadWriteEnum.R. The
     * list fields record the raw ImmutableList.class because generic element types are erased at
     * runtime.
     */
    public enum FieldEnum implements SerenityField<ConfigVxNode> {

        ARBITER_ALIAS(Field.ARBITER_ALIAS, String.class, ConfigVxNode::getArbiterAlias, ReadWriteEnum.R),
        ARBITER_PORT(Field.ARBITER_PORT, Integer.class, ConfigVxNode::getArbiterPort, ReadWriteEnum.R),
        CONFIG_SERVER_ALIASES(Field.CONFIG_SERVER_ALIASES, ImmutableList.class, ConfigVxNode::getConfigServerAliases, ReadWriteEnum.R),
        CONFIG_SERVER_INDICES(Field.CONFIG_SERVER_INDICES, ImmutableList.class, ConfigVxNode::getConfigServerIndices, ReadWriteEnum.R),
        CONFIG_SERVER_PORTS(Field.CONFIG_SERVER_PORTS, ImmutableList.class, ConfigVxNode::getConfigServerPorts, ReadWriteEnum.R),
        HOST(Field.HOST, String.class, ConfigVxNode::getHost, ReadWriteEnum.R),
        IS_ARBITER(Field.IS_ARBITER, Boolean.class, ConfigVxNode::isIsArbiter, ReadWriteEnum.R),
        MONGOD_ALIAS(Field.MONGOD_ALIAS, String.class, ConfigVxNode::getMongodAlias, ReadWriteEnum.R),
        MONGOD_AVAILABLE(Field.MONGOD_AVAILABLE, Boolean.class, ConfigVxNode::isMongodAvailable, ReadWriteEnum.R),
        MONGOD_ID(Field.MONGOD_ID, Integer.class, ConfigVxNode::getMongodId, ReadWriteEnum.R),
        MONGOD_PORT(Field.MONGOD_PORT, Integer.class, ConfigVxNode::getMongodPort, ReadWriteEnum.R),
        MONGOS_AVAILABLE(Field.MONGOS_AVAILABLE, Boolean.class, ConfigVxNode::isMongosAvailable, ReadWriteEnum.R),
        MONGOS_PORT(Field.MONGOS_PORT, Integer.class, ConfigVxNode::getMongosPort, ReadWriteEnum.R),
        REPLICA_SET_NAME(Field.REPLICA_SET_NAME, String.class, ConfigVxNode::getReplicaSetName, ReadWriteEnum.R),
        STATUS(Field.STATUS, VxConfigStatusEnum.class, ConfigVxNode::getStatus, ReadWriteEnum.R),
        TYPE(Field.TYPE, VxNodeTypeEnum.class, ConfigVxNode::getType, ReadWriteEnum.R);

        /**
         * These fields are assigned only in the enum constructor and never changed afterwards,
         * although they are not declared final.
         */
        private String name;
        private Class<?> type;
        private Function<ConfigVxNode, Object> accessor;
        private ReadWriteEnum rw;
        FieldEnum(String name, Class<?> type, Function<ConfigVxNode, Object> accessor, ReadWriteEnum rw) {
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

        /**
         * The accessor returns whatever the getter returns, so for most fields the Object is an
         * Optional rather than the bare value. For example, MONGOD_PORT.getAccessor().apply(node)
         * on a node built with mongodPort(4000) gives Optional.of(4000). Only HOST and STATUS
         * yield a String and a VxConfigStatusEnum directly.
         */
        public Function<ConfigVxNode, Object> getAccessor() {
            return accessor;
        }

        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Jackson calls this constructor with the value of each named JSON key, and any key missing
     * from the input arrives as null. Links go through LinksDeserializer before they reach this
     * point. Because host and status are checked below, deserializing JSON that lacks either key
     * fails and produces no object.
     */
    @JsonCreator
    public ConfigVxNode(@JsonProperty("_type") ResourceTypeEnum resourceType
            , @JsonProperty("_last_modified") DateTime lastModified
            , @JsonProperty("_system_id") String systemId
            , @JsonDeserialize(using = LinksDeserializer.class)  @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links
            , @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded
            , @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits
            , @JsonProperty("_trash") Boolean trash
            , @JsonProperty("arbiter_alias") String arbiterAlias
            , @JsonProperty("arbiter_port") Integer arbiterPort
            , @JsonProperty("config_server_aliases") ImmutableList<String> configServerAliases
            , @JsonProperty("config_server_indices") ImmutableList<Integer> configServerIndices
            , @JsonProperty("config_server_ports") ImmutableList<Integer> configServerPorts
            , @JsonProperty("host") String host
            , @JsonProperty("is_arbiter") Boolean isArbiter
            , @JsonProperty("mongod_alias") String mongodAlias
            , @JsonProperty("mongod_available") Boolean mongodAvailable
            , @JsonProperty("mongod_id") Integer mongodId
            , @JsonProperty("mongod_port") Integer mongodPort
            , @JsonProperty("mongos_available") Boolean mongosAvailable
            , @JsonProperty("mongos_port") Integer mongosPort
            , @JsonProperty("replica_set_name") String replicaSetName
            , @JsonProperty("status") VxConfigStatusEnum status
            , @JsonProperty("type") VxNodeTypeEnum type
    ) {
        // Java requires the superclass call to come first, so the shared metadata is stored before
        // any of this class's fields are checked or assigned.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.arbiterAlias = arbiterAlias;
        this.arbiterPort = arbiterPort;
        // The lists are kept by reference without copying; since they are ImmutableList instances,
        // no holder of the same reference can change their contents.
        this.configServerAliases = configServerAliases;
        this.configServerIndices = configServerIndices;
        this.configServerPorts = configServerPorts;
        // host is required: a null value makes checkNotNull throw NullPointerException with this
        // message, and no object is built.
        this.host = Preconditions.checkNotNull(host, "host (String) is a required field");
        this.isArbiter = isArbiter;
        this.mongodAlias = mongodAlias;
        this.mongodAvailable = mongodAvailable;
        this.mongodId = mongodId;
        this.mongodPort = mongodPort;
        this.mongosAvailable = mongosAvailable;
        this.mongosPort = mongosPort;
        this.replicaSetName = replicaSetName;
        // status is the second required field and fails the same way when null. type, on the next
        // line, may stay null.
        this.status = Preconditions.checkNotNull(status, "status (VxConfigStatusEnum) is a required field");
        this.type = type;
    }

    /**
     * Include.NON_EMPTY leaves the key out of serialized JSON when the Optional is empty, so an
     * absent value is not written back as an explicit null.
     */
    @JsonProperty(Field.ARBITER_ALIAS)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<String> getArbiterAlias() {
        return Optional.ofNullable(arbiterAlias);
    }

    @JsonProperty(Field.ARBITER_PORT)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<Integer> getArbiterPort() {
        return Optional.ofNullable(arbiterPort);
    }

    @JsonProperty(Field.CONFIG_SERVER_ALIASES)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<ImmutableList<String>> getConfigServerAliases() {
        return Optional.ofNullable(configServerAliases);
    }

    @JsonProperty(Field.CONFIG_SERVER_INDICES)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<ImmutableList<Integer>> getConfigServerIndices() {
        return Optional.ofNullable(configServerIndices);
    }

    @JsonProperty(Field.CONFIG_SERVER_PORTS)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<ImmutableList<Integer>> getConfigServerPorts() {
        return Optional.ofNullable(configServerPorts);
    }

    /**
     * Without Optional or NON_EMPTY this key is written on every serialization; the constructor's
     * null check guarantees there is a value to write.
     */
    @JsonProperty(Field.HOST)
    public String getHost() {
        return host;
    }

    /**
     * An empty Optional means no value was given, which callers must keep apart from
     * Optional.of(false).
     */
    @JsonProperty(Field.IS_ARBITER)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<Boolean> isIsArbiter() {
        return Optional.ofNullable(isArbiter);
    }

    @JsonProperty(Field.MONGOD_ALIAS)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<String> getMongodAlias() {
        return Optional.ofNullable(mongodAlias);
    }

    @JsonProperty(Field.MONGOD_AVAILABLE)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<Boolean> isMongodAvailable() {
        return Optional.ofNullable(mongodAvailable);
    }

    @JsonProperty(Field.MONGOD_ID)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<Integer> getMongodId() {
        return Optional.ofNullable(mongodId);
    }

    @JsonProperty(Field.MONGOD_PORT)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<Integer> getMongodPort() {
        return Optional.ofNullable(mongodPort);
    }

    @JsonProperty(Field.MONGOS_AVAILABLE)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<Boolean> isMongosAvailable() {
        return Optional.ofNullable(mongosAvailable);
    }

    @JsonProperty(Field.MONGOS_PORT)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<Integer> getMongosPort() {
        return Optional.ofNullable(mongosPort);
    }

    @JsonProperty(Field.REPLICA_SET_NAME)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<String> getReplicaSetName() {
        return Optional.ofNullable(replicaSetName);
    }

    /**
     * This value is never null, because the constructor rejects null status, so callers can use it
     * without a presence check.
     */
    @JsonProperty(Field.STATUS)
    public VxConfigStatusEnum getStatus() {
        return status;
    }

    /**
     * Unlike status, the node type is optional, so callers must handle an empty result.
     */
    @JsonProperty(Field.TYPE)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<VxNodeTypeEnum> getType() {
        return Optional.ofNullable(type);
    }

    /**
     * Builder collects values in mutable fields and hands them to the constructor only in build(),
     * so host and status may be set in any order or left null until that call.
     */
    public static class Builder {

        /**
         * The default resource type means a new Builder produces a correctly typed resource
         * without any extra call; the protected setter keeps other callers from changing it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.CONFIG_VX_NODE;
        private DateTime lastModified;
        private String systemId;
        /**
         * The three maps start empty rather than null, so the add, remove and clear methods work
         * on a fresh Builder straight away.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String arbiterAlias;
        private Integer arbiterPort;
        private ImmutableList<String> configServerAliases;
        private ImmutableList<Integer> configServerIndices;
        private ImmutableList<Integer> configServerPorts;
        private String host;
        private Boolean isArbiter;
        private String mongodAlias;
        private Boolean mongodAvailable;
        private Integer mongodId;
        private Integer mongodPort;
        private Boolean mongosAvailable;
        private Integer mongosPort;
        private String replicaSetName;
        private VxConfigStatusEnum status;
        private VxNodeTypeEnum type;

        public Builder() {
        }

        /**
         * The copy constructor unwraps each Optional back to null, so building from an unchanged
         * copy gives the same field values as the original. Links, embedded resources and limits
         * are added entry by entry into this Builder's own HashMaps, so later add or remove calls
         * on the Builder leave the original's maps untouched.
         */
        public Builder(ConfigVxNode original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.arbiterAlias = original.getArbiterAlias().orElse(null);
            this.arbiterPort = original.getArbiterPort().orElse(null);
            this.configServerAliases = original.getConfigServerAliases().orElse(null);
            this.configServerIndices = original.getConfigServerIndices().orElse(null);
            this.configServerPorts = original.getConfigServerPorts().orElse(null);
            this.host = original.getHost();
            this.isArbiter = original.isIsArbiter().orElse(null);
            this.mongodAlias = original.getMongodAlias().orElse(null);
            this.mongodAvailable = original.isMongodAvailable().orElse(null);
            this.mongodId = original.getMongodId().orElse(null);
            this.mongodPort = original.getMongodPort().orElse(null);
            this.mongosAvailable = original.isMongosAvailable().orElse(null);
            this.mongosPort = original.getMongosPort().orElse(null);
            this.replicaSetName = original.getReplicaSetName().orElse(null);
            this.status = original.getStatus();
            this.type = original.getType().orElse(null);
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

        /**
         * HashMap.put replaces any earlier URI stored under the same relation, so calling this
         * twice with one key keeps only the second URI.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * Entries from the given map overwrite existing entries that have the same key. A null map
         * makes HashMap.putAll throw NullPointerException.
         */
        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        /**
         * Removing a relation that is not present leaves the map unchanged and raises no error.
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

        /**
         * The same overwrite rule as addLinks applies: a relation already present takes the value
         * from the given map.
         */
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

        /**
         * Limits are keyed by plain strings rather than by relation enum, but they follow the same
         * overwrite rule.
         */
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

        public Builder arbiterAlias(String arbiterAlias) {
            this.arbiterAlias = arbiterAlias;
            return this;
        }

        public Builder arbiterPort(Integer arbiterPort) {
            this.arbiterPort = arbiterPort;
            return this;
        }

        public Builder configServerAliases(ImmutableList<String> configServerAliases) {
            this.configServerAliases = configServerAliases;
            return this;
        }

        public Builder configServerIndices(ImmutableList<Integer> configServerIndices) {
            this.configServerIndices = configServerIndices;
            return this;
        }

        public Builder configServerPorts(ImmutableList<Integer> configServerPorts) {
            this.configServerPorts = configServerPorts;
            return this;
        }

        /**
         * No null check happens here. A missing host is reported only when build() calls the
         * constructor.
         */
        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder isArbiter(Boolean isArbiter) {
            this.isArbiter = isArbiter;
            return this;
        }

        public Builder mongodAlias(String mongodAlias) {
            this.mongodAlias = mongodAlias;
            return this;
        }

        public Builder mongodAvailable(Boolean mongodAvailable) {
            this.mongodAvailable = mongodAvailable;
            return this;
        }

        public Builder mongodId(Integer mongodId) {
            this.mongodId = mongodId;
            return this;
        }

        public Builder mongodPort(Integer mongodPort) {
            this.mongodPort = mongodPort;
            return this;
        }

        public Builder mongosAvailable(Boolean mongosAvailable) {
            this.mongosAvailable = mongosAvailable;
            return this;
        }

        public Builder mongosPort(Integer mongosPort) {
            this.mongosPort = mongosPort;
            return this;
        }

        public Builder replicaSetName(String replicaSetName) {
            this.replicaSetName = replicaSetName;
            return this;
        }

        /**
         * status is not checked here either; build() fails with NullPointerException if it is
         * still null.
         */
        public Builder status(VxConfigStatusEnum status) {
            this.status = status;
            return this;
        }

        public Builder type(VxNodeTypeEnum type) {
            this.type = type;
            return this;
        }

        /**
         * Replaces every existing link with the given collection. The null check runs before
         * clear(), so passing null throws and leaves the current links in place. If two
         * SerenityLink objects share a relation, the later one in iteration order wins: links
         * A(self, /x) then B(self, /y) leave self mapped to /y.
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
         * build() can be called more than once. Each call copies links and limits into new
         * ImmutableMaps, so later Builder changes do not reach objects built earlier.
         * ImmutableMap.copyOf throws NullPointerException if any key or value in those maps is
         * null. The constructor throws the same exception when host or status is still null.
         */
        public ConfigVxNode build() {
            return new ConfigVxNode(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash
                    , arbiterAlias
                    , arbiterPort
                    , configServerAliases
                    , configServerIndices
                    , configServerPorts
                    , host
                    , isArbiter
                    , mongodAlias
                    , mongodAvailable
                    , mongodId
                    , mongodPort
                    , mongosAvailable
                    , mongosPort
                    , replicaSetName
                    , status
                    , type
            );
        }
    }

    /**
     * The instanceof test also accepts subclasses. super.equals compares the inherited metadata
     * first, and the && chain stops at the first mismatch. Objects.equal treats two nulls as
     * equal, so two nodes that both lack a mongod port still compare equal on that field.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ConfigVxNode)) {
            return false;
        }

        ConfigVxNode that = (ConfigVxNode) other;
        return super.equals(that)
                && Objects.equal(arbiterAlias, that.arbiterAlias)
                && Objects.equal(arbiterPort, that.arbiterPort)
                && Objects.equal(configServerAliases, that.configServerAliases)
                && Objects.equal(configServerIndices, that.configServerIndices)
                && Objects.equal(configServerPorts, that.configServerPorts)
                && Objects.equal(host, that.host)
                && Objects.equal(isArbiter, that.isArbiter)
                && Objects.equal(mongodAlias, that.mongodAlias)
                && Objects.equal(mongodAvailable, that.mongodAvailable)
                && Objects.equal(mongodId, that.mongodId)
                && Objects.equal(mongodPort, that.mongodPort)
                && Objects.equal(mongosAvailable, that.mongosAvailable)
                && Objects.equal(mongosPort, that.mongosPort)
                && Objects.equal(replicaSetName, that.replicaSetName)
                && Objects.equal(status, that.status)
                && Objects.equal(type, that.type);
    }

    /**
     * The hash covers the superclass hash and all sixteen fields that equals compares, so objects
     * that are equal always get the same hash.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode()
                , arbiterAlias
                , arbiterPort
                , configServerAliases
                , configServerIndices
                , configServerPorts
                , host
                , isArbiter
                , mongodAlias
                , mongodAvailable
                , mongodId
                , mongodPort
                , mongosAvailable
                , mongosPort
                , replicaSetName
                , status
                , type
        );
    }

    /**
     * omitNullValues drops unset fields from the output. The superclass string is added last under
     * the name "super", so the inherited metadata appears after this class's fields.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ConfigVxNode.class)
                .add("arbiterAlias", arbiterAlias)
                .add("arbiterPort", arbiterPort)
                .add("configServerAliases", configServerAliases)
                .add("configServerIndices", configServerIndices)
                .add("configServerPorts", configServerPorts)
                .add("host", host)
                .add("isArbiter", isArbiter)
                .add("mongodAlias", mongodAlias)
                .add("mongodAvailable", mongodAvailable)
                .add("mongodId", mongodId)
                .add("mongodPort", mongodPort)
                .add("mongosAvailable", mongosAvailable)
                .add("mongosPort", mongosPort)
                .add("replicaSetName", replicaSetName)
                .add("status", status)
                .add("type", type)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    /**
     * Returns an empty Builder whose resource type is already CONFIG_VX_NODE and whose maps are
     * empty.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts from every value of the given node, so a caller can change a few fields and build a
     * modified copy while the given node stays as it was.
     */
    public static Builder builder(ConfigVxNode copy) {
        return new Builder(copy);
    }
}
