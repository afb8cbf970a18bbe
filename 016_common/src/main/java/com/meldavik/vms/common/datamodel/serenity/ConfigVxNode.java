package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

/**
 * A class to store the object representation of a config vx node
 * 
 * 
 */
public class ConfigVxNode extends SerenityResource {

    /**
     * Json fields for this class
     */
    public static final class Field {
        public static final String HOST = "host";
        public static final String MONGOS_PORT = "mongos_port";
        public static final String MONGOD_AVAILABLE = "mongod_available";

        public static final String REPLICA_SET_NAME = "replica_set_name";
        public static final String MONGOD_ALIAS = "mongod_alias";
        public static final String MONGOD_PORT = "mongod_port";
        public static final String MONGOD_ID = "mongod_id";

        public static final String CONFIG_SERVER_INDECES = "config_server_indices";
        public static final String CONFIG_SERVER_PORTS = "config_server_ports";
        public static final String CONFIG_SERVER_ALIASES = "config_server_aliases";

        public static final String STATUS = "status";
    }

    private final String address;
    private final int mongoSPort;
    private final boolean hasMongoD;
    
    private final Optional<String> replicaSetName;
    private final Optional<String> mongoDAlias;
    private final Optional<Integer> mongoDPort;
    private final Optional<Integer> idInReplicaSet;

    private final ImmutableList<Integer> configServerIndeces;
    private final ImmutableList<Integer> configServerPorts;
    private final ImmutableList<String> configServerAliases;

    private final ClusterConfigStatusEnum nodeConfigStatusEnum;

    /**
     * Json constructor for Config Vx Node
     * 
     * @param strict strict checking flag for mandatory arguments
     * @param address
     * @param mongoSPort
     * @param hasMongoD true if this config Vx Node also hosts a mongoD
     * @param replicaSetName
     * @param mongoDAlias
     * @param mongoDPort
     * @param idInReplicaSet the id of this mongoD in the given replica set
     * @param configServerIndeces
     * @param configServerPorts
     * @param configServerAliases
     * @param nodeConfigStatusEnum a status flag for this config vx node
     * @throws NullPointerException if strict checking is requested and the
     *             status is null
     */
    @JsonCreator
    private ConfigVxNode(@JsonProperty("strictCheck") boolean strict, @JsonProperty(Field.HOST) String address,
            @JsonProperty(Field.MONGOS_PORT) int mongoSPort, @JsonProperty(Field.MONGOD_AVAILABLE) boolean hasMongoD,
            @JsonProperty(Field.REPLICA_SET_NAME) String replicaSetName, @JsonProperty(Field.MONGOD_ALIAS) String mongoDAlias,
            @JsonProperty(Field.MONGOD_PORT) Integer mongoDPort, @JsonProperty(Field.MONGOD_ID) Integer idInReplicaSet,
            @JsonProperty(Field.CONFIG_SERVER_INDECES) ImmutableList<Integer> configServerIndeces,
            @JsonProperty(Field.CONFIG_SERVER_PORTS) ImmutableList<Integer> configServerPorts,
            @JsonProperty(Field.CONFIG_SERVER_ALIASES) ImmutableList<String> configServerAliases,
            @JsonProperty(Field.STATUS) ClusterConfigStatusEnum nodeConfigStatusEnum) {

        // Instances start with NULL_ETAG, so this type never carries an etag of its own, whether
        // built from JSON or from the builder.
        super(ResourceTypeEnum.CONFIG_VX_NODE, NULL_ETAG);

        // Only the status is mandatory, and only under strict checking. JSON input without
        // "strictCheck" gets false and may leave every field null, including the status.
        if (strict) {
            doStrictChecks(nodeConfigStatusEnum);
        }

        // Host and the three config server lists are stored as given, so each may be null. Callers
        // must check them before use; only the four Optional fields below guard against absence.
        this.address = address;
        this.mongoSPort = mongoSPort;
        this.hasMongoD = hasMongoD;
        // A missing or null JSON value becomes Optional.absent(), so these getters never return
        // null.
        this.replicaSetName = Optional.fromNullable(replicaSetName);
        this.mongoDAlias = Optional.fromNullable(mongoDAlias);
        this.mongoDPort = Optional.fromNullable(mongoDPort);
        this.idInReplicaSet = Optional.fromNullable(idInReplicaSet);
        // The three config server lists are stored side by side. Nothing here checks that their
        // lengths match or that their entries line up by position.
        this.configServerIndeces = configServerIndeces;
        this.configServerPorts = configServerPorts;
        this.configServerAliases = configServerAliases;
        this.nodeConfigStatusEnum = nodeConfigStatusEnum;
    }

    /**
     * Checks are in a separate method so the strict rules stay together. The only rule now is a
     * non-null status; a null status throws NullPointerException before any field is set.
     */
    private static void doStrictChecks(ClusterConfigStatusEnum clusterConfigStatusEnum) {
        Preconditions.checkNotNull(clusterConfigStatusEnum);
    }

    @JsonProperty(Field.STATUS)
    public ClusterConfigStatusEnum getNodeConfigStatusEnum() {
        return nodeConfigStatusEnum;
    }

    @JsonProperty(Field.HOST)
    public String getHost() {
        return address;
    }

    @JsonProperty(Field.MONGOS_PORT)
    public int getMongoSPort() {
        return mongoSPort;
    }

    /**
     * Jackson strips the "is" prefix only for naming. The explicit property keeps the JSON key as
     * mongod_available rather than hasMongoD.
     */
    @JsonProperty(Field.MONGOD_AVAILABLE)
    public boolean isHasMongoD() {
        return hasMongoD;
    }

    /**
     * Absent values are written through the Optional type, so JSON output depends on Guava
     * Optional support being registered with the mapper.
     */
    @JsonProperty(Field.REPLICA_SET_NAME)
    public Optional<String> getReplicaSetName() {
        return replicaSetName;
    }

    @JsonProperty(Field.MONGOD_ALIAS)
    public Optional<String> getMongoDAlias() {
        return mongoDAlias;
    }

    @JsonProperty(Field.MONGOD_PORT)
    public Optional<Integer> getMongoDPort() {
        return mongoDPort;
    }

    @JsonProperty(Field.MONGOD_ID)
    public Optional<Integer> getIdInReplicaSet() {
        return idInReplicaSet;
    }

    @JsonProperty(Field.CONFIG_SERVER_INDECES)
    public ImmutableList<Integer> getConfigServerIndeces() {
        return configServerIndeces;
    }

    @JsonProperty(Field.CONFIG_SERVER_PORTS)
    public ImmutableList<Integer> getConfigServerPorts() {
        return configServerPorts;
    }

    @JsonProperty(Field.CONFIG_SERVER_ALIASES)
    public ImmutableList<String> getConfigServerAliases() {
        return configServerAliases;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ConfigVxNode)) {
            return false;
        }
        ConfigVxNode that = (ConfigVxNode) other;

        // The superclass check compares the resource type and etag. Optionals compare by content,
        // so two absent values are equal.
        return super.equals(other) && 
                Objects.equal(this.address, that.address) && 
                Objects.equal(this.mongoSPort, that.mongoSPort) &&
                Objects.equal(this.hasMongoD, that.hasMongoD) && 
                Objects.equal(this.replicaSetName, that.replicaSetName) && 
                Objects.equal(this.mongoDAlias, that.mongoDAlias) &&
                Objects.equal(this.mongoDPort, that.mongoDPort) && 
                Objects.equal(this.idInReplicaSet, that.idInReplicaSet) && 
                Objects.equal(this.configServerIndeces, that.configServerIndeces) &&
                Objects.equal(this.configServerPorts, that.configServerPorts) && 
                Objects.equal(this.configServerAliases, that.configServerAliases) &&
                Objects.equal(this.nodeConfigStatusEnum, that.nodeConfigStatusEnum);
    }

    @Override
    public int hashCode() {
        // The superclass hash is added rather than combined with a multiplier. It stays consistent
        // with equals because every field compared there is also hashed here.
        return super.hashCode() + Objects.hashCode(
                address, 
                mongoSPort, 
                hasMongoD, 
                replicaSetName, 
                mongoDAlias, 
                mongoDPort,
                idInReplicaSet, 
                configServerIndeces, 
                configServerPorts, 
                configServerAliases,
                nodeConfigStatusEnum);
    }

    @Override
    public String toString() {
        // Keys match the JSON field names, so log output can be matched against wire payloads.
        return super.toStringHelper()
                .add(Field.HOST, address)
                .add(Field.MONGOS_PORT, mongoSPort)
                .add(Field.MONGOD_AVAILABLE, hasMongoD)
                .add(Field.REPLICA_SET_NAME, replicaSetName)
                .add(Field.MONGOD_ALIAS, mongoDAlias)
                .add(Field.MONGOD_PORT, mongoDPort)
                .add(Field.MONGOD_ID, idInReplicaSet)
                .add(Field.CONFIG_SERVER_INDECES, configServerIndeces)
                .add(Field.CONFIG_SERVER_PORTS, configServerPorts)
                .add(Field.CONFIG_SERVER_ALIASES, configServerAliases)
                .add(Field.STATUS, nodeConfigStatusEnum)
                .toString();
    }

    /**
     * Return a new instance of the config Vx Node builder
     * 
     * @return a new instance of the vx node builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder used to construct instances of ConfigVxNodes instead of using
     * JSON to construct the object
     * 
     */
    public static class Builder {

        private String address;
        private int mongoSPort;
        private boolean hasMongoD;
        private String replicaSetName;
        private String mongoDAlias;
        /**
         * The port and replica set id are ints here. A built node therefore always has both
         * Optionals present, holding 0 when the setter was never called.
         */
        private int mongoDPort;
        private int idInReplicaSet;
        private ImmutableList<Integer> configServerIndeces;
        private ImmutableList<Integer> configServerPorts;
        private ImmutableList<String> configServerAliases;
        private ClusterConfigStatusEnum nodeConfigStatusEnum;

        private Builder() {
        }

        /**
         * Takes the current builder and updates all the the fields to match the
         * supplied config vx node
         * 
         * @param rhs the old config vx node that has all of the data used to
         *            update the builder
         * @return an updated builder with all the fields of the old config vx
         *         node
         */
        public Builder copy(ConfigVxNode rhs) {
            // List references are shared with the source node, not copied. String Optionals are
            // unwrapped back to nullable values, and absent Integer Optionals become 0.
            this.address = rhs.address;
            this.mongoSPort = rhs.mongoSPort;
            this.hasMongoD = rhs.hasMongoD;
            this.replicaSetName = rhs.replicaSetName.orNull();
            this.mongoDAlias = rhs.mongoDAlias.orNull();
            this.mongoDPort = rhs.mongoDPort.or(0);
            this.idInReplicaSet = rhs.idInReplicaSet.or(0);
            this.configServerIndeces = rhs.configServerIndeces;
            this.configServerPorts = rhs.configServerPorts;
            this.configServerAliases = rhs.configServerAliases;
            this.nodeConfigStatusEnum = rhs.nodeConfigStatusEnum;
            return this;
        }
        
        /**
         * Sets the address for the v x node builder
         * 
         * @param host
         * @return this builder
         */
        public Builder host(String host) {
            this.address = host;
            return this;
        }
        
        public Builder mongoSPort(int port) {
            this.mongoSPort = port;
            return this;
        }
        
        public Builder hasMongoD(boolean hasMongoD) {
            this.hasMongoD = hasMongoD;
            return this;
        }
        
        public Builder replicaSetName(String replicaSetName) {
            this.replicaSetName = replicaSetName;
            return this;
        }
        
        public Builder mongoDAlias(String mongoDAlias) {
            this.mongoDAlias = mongoDAlias;
            return this;
        }
        
        public Builder mongoDPort(int mongoDPort) {
            this.mongoDPort = mongoDPort;
            return this;
        }
        
        public Builder idInReplicaSet(int id) {
            this.idInReplicaSet = id;
            return this;
        }
        
        public Builder configServerIndeces(ImmutableList<Integer> indeces) {
            this.configServerIndeces = indeces;
            return this;
        }
        
        public Builder configServerPorts(ImmutableList<Integer> ports) {
            this.configServerPorts = ports;
            return this;
        }
        
        public Builder configServerAliases(ImmutableList<String> aliases) {
            this.configServerAliases = aliases;
            return this;
        }
        
        public Builder nodeConfigStatusEnum(ClusterConfigStatusEnum configStatusEnum) {
            this.nodeConfigStatusEnum = configStatusEnum;
            return this;
        }

        /**
         * Return an instance of the config Vx Node constructed with the fields
         * that currently reside in this builder
         * 
         * @return a new instance of config vx node
         */
        public ConfigVxNode build() {
            // The true argument turns on the strict status check, unlike the JSON path where it
            // depends on the input.
            return new ConfigVxNode(true, address, mongoSPort, hasMongoD, replicaSetName, mongoDAlias, mongoDPort,
                    idInReplicaSet, configServerIndeces, configServerPorts, configServerAliases, nodeConfigStatusEnum);
        }
    }
}
