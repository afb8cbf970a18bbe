package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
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
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.util.network.Ip;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Configuration of the cluster: its state, nodes and licence limit, event retention, virtual IPs,
 * the export path and media gateway settings. The export path password is accepted but never returned.
 */
public class ConfigVxCluster extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String AGGREGATED_EVENT_LIMIT = "aggregated_event_limit";
        public static final String ENABLE_VXS_STREAM_PROXY = "enable_vxs_stream_proxy";
        public static final String EXPORT_PATH = "export_path";
        public static final String EXPORT_PATH_ENABLED = "export_path_enabled";
        public static final String EXPORT_PATH_PASSWORD = "export_path_password";
        public static final String EXPORT_PATH_USERNAME = "export_path_username";
        public static final String LOCAL_EVENT_LIMIT = "local_event_limit";
        public static final String MG_TRANSCAST = "mg_transcast";
        public static final String NODE_LICENSE_LIMIT = "node_license_limit";
        public static final String NODES = "nodes";
        public static final String REPLICA_SETS = "replica_sets";
        public static final String STATUS = "status";
        public static final String VXCORE_VIP = "vxcore_vip";
        public static final String VXMG_VIP = "vxmg_vip";
    }

    public enum FieldEnum implements SerenityField<ConfigVxCluster> {

        AGGREGATED_EVENT_LIMIT(Field.AGGREGATED_EVENT_LIMIT, Integer.class, ConfigVxCluster::getAggregatedEventLimit, ReadWriteEnum.RW),

        ENABLE_VXS_STREAM_PROXY(Field.ENABLE_VXS_STREAM_PROXY, Boolean.class, ConfigVxCluster::isEnableVxsStreamProxy, ReadWriteEnum.RW),

        EXPORT_PATH(Field.EXPORT_PATH, String.class, ConfigVxCluster::getExportPath, ReadWriteEnum.RW),

        EXPORT_PATH_ENABLED(Field.EXPORT_PATH_ENABLED, Boolean.class, ConfigVxCluster::isExportPathEnabled, ReadWriteEnum.RW),

        EXPORT_PATH_PASSWORD(Field.EXPORT_PATH_PASSWORD, String.class, ConfigVxCluster::getExportPathPassword, ReadWriteEnum.W),

        EXPORT_PATH_USERNAME(Field.EXPORT_PATH_USERNAME, String.class, ConfigVxCluster::getExportPathUsername, ReadWriteEnum.RW),

        LOCAL_EVENT_LIMIT(Field.LOCAL_EVENT_LIMIT, Integer.class, ConfigVxCluster::getLocalEventLimit, ReadWriteEnum.RW),

        MG_TRANSCAST(Field.MG_TRANSCAST, MgTranscastEnum.class, ConfigVxCluster::getMgTranscast, ReadWriteEnum.RW),

        NODE_LICENSE_LIMIT(Field.NODE_LICENSE_LIMIT, Integer.class, ConfigVxCluster::getNodeLicenseLimit, ReadWriteEnum.R),

        NODES(Field.NODES, ImmutableList.class, ConfigVxCluster::getNodes, ReadWriteEnum.R),

        REPLICA_SETS(Field.REPLICA_SETS, Integer.class, ConfigVxCluster::getReplicaSets, ReadWriteEnum.R),

        STATUS(Field.STATUS, VxConfigStatusEnum.class, ConfigVxCluster::getStatus, ReadWriteEnum.R),

        VXCORE_VIP(Field.VXCORE_VIP, Ip.class, ConfigVxCluster::getVxcoreVip, ReadWriteEnum.RW),

        VXMG_VIP(Field.VXMG_VIP, Ip.class, ConfigVxCluster::getVxmgVip, ReadWriteEnum.RW),

        ;

        private final String name;

        private final Class<?> type;

        private final Function<ConfigVxCluster, Object> accessor;

        private final ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<ConfigVxCluster, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Class<?> getType() {
            return type;
        }

        @Override
        public Function<ConfigVxCluster, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Partial update of the writable fields. The patch key set records which fields were supplied,
     * so a field explicitly set to null differs from a field that was left out.
     */
    public static class Patch extends SerenityPatch {

        private Integer aggregatedEventLimit;

        private Boolean enableVxsStreamProxy;

        private String exportPath;

        private Boolean exportPathEnabled;

        private String exportPathPassword;

        private String exportPathUsername;

        private Integer localEventLimit;

        private MgTranscastEnum mgTranscast;

        private Ip vxcoreVip;

        private Ip vxmgVip;

        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        public Patch(Set<String> patchKeys, Integer aggregatedEventLimit, Boolean enableVxsStreamProxy, String exportPath, Boolean exportPathEnabled, String exportPathPassword, String exportPathUsername, Integer localEventLimit, MgTranscastEnum mgTranscast, Ip vxcoreVip, Ip vxmgVip) {
            super(patchKeys);
            this.aggregatedEventLimit = aggregatedEventLimit;
            this.enableVxsStreamProxy = enableVxsStreamProxy;
            this.exportPath = exportPath;
            this.exportPathEnabled = exportPathEnabled;
            this.exportPathPassword = exportPathPassword;
            this.exportPathUsername = exportPathUsername;
            this.localEventLimit = localEventLimit;
            this.mgTranscast = mgTranscast;
            this.vxcoreVip = vxcoreVip;
            this.vxmgVip = vxmgVip;
        }

        @JsonProperty(Field.AGGREGATED_EVENT_LIMIT)
        public Patch setAggregatedEventLimit(Integer aggregatedEventLimit) {
            addKey(Field.AGGREGATED_EVENT_LIMIT);
            this.aggregatedEventLimit = aggregatedEventLimit;
            return this;
        }

        @JsonProperty(Field.ENABLE_VXS_STREAM_PROXY)
        public Patch setEnableVxsStreamProxy(Boolean enableVxsStreamProxy) {
            addKey(Field.ENABLE_VXS_STREAM_PROXY);
            this.enableVxsStreamProxy = enableVxsStreamProxy;
            return this;
        }

        @JsonProperty(Field.EXPORT_PATH)
        public Patch setExportPath(String exportPath) {
            addKey(Field.EXPORT_PATH);
            this.exportPath = exportPath;
            return this;
        }

        @JsonProperty(Field.EXPORT_PATH_ENABLED)
        public Patch setExportPathEnabled(Boolean exportPathEnabled) {
            addKey(Field.EXPORT_PATH_ENABLED);
            this.exportPathEnabled = exportPathEnabled;
            return this;
        }

        @JsonProperty(Field.EXPORT_PATH_PASSWORD)
        public Patch setExportPathPassword(String exportPathPassword) {
            addKey(Field.EXPORT_PATH_PASSWORD);
            this.exportPathPassword = exportPathPassword;
            return this;
        }

        @JsonProperty(Field.EXPORT_PATH_USERNAME)
        public Patch setExportPathUsername(String exportPathUsername) {
            addKey(Field.EXPORT_PATH_USERNAME);
            this.exportPathUsername = exportPathUsername;
            return this;
        }

        @JsonProperty(Field.LOCAL_EVENT_LIMIT)
        public Patch setLocalEventLimit(Integer localEventLimit) {
            addKey(Field.LOCAL_EVENT_LIMIT);
            this.localEventLimit = localEventLimit;
            return this;
        }

        @JsonProperty(Field.MG_TRANSCAST)
        public Patch setMgTranscast(MgTranscastEnum mgTranscast) {
            addKey(Field.MG_TRANSCAST);
            this.mgTranscast = mgTranscast;
            return this;
        }

        @JsonProperty(Field.VXCORE_VIP)
        public Patch setVxcoreVip(Ip vxcoreVip) {
            addKey(Field.VXCORE_VIP);
            this.vxcoreVip = vxcoreVip;
            return this;
        }

        @JsonProperty(Field.VXMG_VIP)
        public Patch setVxmgVip(Ip vxmgVip) {
            addKey(Field.VXMG_VIP);
            this.vxmgVip = vxmgVip;
            return this;
        }

        public boolean isAggregatedEventLimitSet() {
            return isSet(Field.AGGREGATED_EVENT_LIMIT);
        }

        public OptionallySet<Integer> getAggregatedEventLimit() {
            return OptionallySet.of(aggregatedEventLimit, isSet(Field.AGGREGATED_EVENT_LIMIT));
        }

        public boolean isEnableVxsStreamProxySet() {
            return isSet(Field.ENABLE_VXS_STREAM_PROXY);
        }

        public OptionallySet<Boolean> isEnableVxsStreamProxy() {
            return OptionallySet.of(enableVxsStreamProxy, isSet(Field.ENABLE_VXS_STREAM_PROXY));
        }

        public boolean isExportPathSet() {
            return isSet(Field.EXPORT_PATH);
        }

        public OptionallySet<String> getExportPath() {
            return OptionallySet.of(exportPath, isSet(Field.EXPORT_PATH));
        }

        public boolean isExportPathEnabledSet() {
            return isSet(Field.EXPORT_PATH_ENABLED);
        }

        public OptionallySet<Boolean> isExportPathEnabled() {
            return OptionallySet.of(exportPathEnabled, isSet(Field.EXPORT_PATH_ENABLED));
        }

        public boolean isExportPathPasswordSet() {
            return isSet(Field.EXPORT_PATH_PASSWORD);
        }

        public OptionallySet<String> getExportPathPassword() {
            return OptionallySet.of(exportPathPassword, isSet(Field.EXPORT_PATH_PASSWORD));
        }

        public boolean isExportPathUsernameSet() {
            return isSet(Field.EXPORT_PATH_USERNAME);
        }

        public OptionallySet<String> getExportPathUsername() {
            return OptionallySet.of(exportPathUsername, isSet(Field.EXPORT_PATH_USERNAME));
        }

        public boolean isLocalEventLimitSet() {
            return isSet(Field.LOCAL_EVENT_LIMIT);
        }

        public OptionallySet<Integer> getLocalEventLimit() {
            return OptionallySet.of(localEventLimit, isSet(Field.LOCAL_EVENT_LIMIT));
        }

        public boolean isMgTranscastSet() {
            return isSet(Field.MG_TRANSCAST);
        }

        public OptionallySet<MgTranscastEnum> getMgTranscast() {
            return OptionallySet.of(mgTranscast, isSet(Field.MG_TRANSCAST));
        }

        public boolean isVxcoreVipSet() {
            return isSet(Field.VXCORE_VIP);
        }

        public OptionallySet<Ip> getVxcoreVip() {
            return OptionallySet.of(vxcoreVip, isSet(Field.VXCORE_VIP));
        }

        public boolean isVxmgVipSet() {
            return isSet(Field.VXMG_VIP);
        }

        public OptionallySet<Ip> getVxmgVip() {
            return OptionallySet.of(vxmgVip, isSet(Field.VXMG_VIP));
        }

        public static class Builder {

            private Set<String> patchKeys = new HashSet<>();

            private Integer aggregatedEventLimit;

            private Boolean enableVxsStreamProxy;

            private String exportPath;

            private Boolean exportPathEnabled;

            private String exportPathPassword;

            private String exportPathUsername;

            private Integer localEventLimit;

            private MgTranscastEnum mgTranscast;

            private Ip vxcoreVip;

            private Ip vxmgVip;

            public Builder() {
                // Nothing
            }

            public Builder(Patch original) {
                this.patchKeys.addAll(original.getPatchKeys());
                this.aggregatedEventLimit = original.getAggregatedEventLimit().orElse(null);
                this.enableVxsStreamProxy = original.isEnableVxsStreamProxy().orElse(null);
                this.exportPath = original.getExportPath().orElse(null);
                this.exportPathEnabled = original.isExportPathEnabled().orElse(null);
                this.exportPathPassword = original.getExportPathPassword().orElse(null);
                this.exportPathUsername = original.getExportPathUsername().orElse(null);
                this.localEventLimit = original.getLocalEventLimit().orElse(null);
                this.mgTranscast = original.getMgTranscast().orElse(null);
                this.vxcoreVip = original.getVxcoreVip().orElse(null);
                this.vxmgVip = original.getVxmgVip().orElse(null);
            }

            public Builder aggregatedEventLimit(Integer aggregatedEventLimit) {
                this.patchKeys.add(Field.AGGREGATED_EVENT_LIMIT);
                this.aggregatedEventLimit = aggregatedEventLimit;
                return this;
            }

            public Builder enableVxsStreamProxy(Boolean enableVxsStreamProxy) {
                this.patchKeys.add(Field.ENABLE_VXS_STREAM_PROXY);
                this.enableVxsStreamProxy = enableVxsStreamProxy;
                return this;
            }

            public Builder exportPath(String exportPath) {
                this.patchKeys.add(Field.EXPORT_PATH);
                this.exportPath = exportPath;
                return this;
            }

            public Builder exportPathEnabled(Boolean exportPathEnabled) {
                this.patchKeys.add(Field.EXPORT_PATH_ENABLED);
                this.exportPathEnabled = exportPathEnabled;
                return this;
            }

            public Builder exportPathPassword(String exportPathPassword) {
                this.patchKeys.add(Field.EXPORT_PATH_PASSWORD);
                this.exportPathPassword = exportPathPassword;
                return this;
            }

            public Builder exportPathUsername(String exportPathUsername) {
                this.patchKeys.add(Field.EXPORT_PATH_USERNAME);
                this.exportPathUsername = exportPathUsername;
                return this;
            }

            public Builder localEventLimit(Integer localEventLimit) {
                this.patchKeys.add(Field.LOCAL_EVENT_LIMIT);
                this.localEventLimit = localEventLimit;
                return this;
            }

            public Builder mgTranscast(MgTranscastEnum mgTranscast) {
                this.patchKeys.add(Field.MG_TRANSCAST);
                this.mgTranscast = mgTranscast;
                return this;
            }

            public Builder vxcoreVip(Ip vxcoreVip) {
                this.patchKeys.add(Field.VXCORE_VIP);
                this.vxcoreVip = vxcoreVip;
                return this;
            }

            public Builder vxmgVip(Ip vxmgVip) {
                this.patchKeys.add(Field.VXMG_VIP);
                this.vxmgVip = vxmgVip;
                return this;
            }

            public Patch build() {
                return new Patch(patchKeys, aggregatedEventLimit, enableVxsStreamProxy, exportPath, exportPathEnabled, exportPathPassword, exportPathUsername, localEventLimit, mgTranscast, vxcoreVip, vxmgVip);
            }
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Patch)) {
                return false;
            }
            Patch that = (Patch) other;
            return super.equals(that)
                    && Objects.equal(this.aggregatedEventLimit, that.aggregatedEventLimit)
                    && Objects.equal(this.enableVxsStreamProxy, that.enableVxsStreamProxy)
                    && Objects.equal(this.exportPath, that.exportPath)
                    && Objects.equal(this.exportPathEnabled, that.exportPathEnabled)
                    && Objects.equal(this.exportPathPassword, that.exportPathPassword)
                    && Objects.equal(this.exportPathUsername, that.exportPathUsername)
                    && Objects.equal(this.localEventLimit, that.localEventLimit)
                    && Objects.equal(this.mgTranscast, that.mgTranscast)
                    && Objects.equal(this.vxcoreVip, that.vxcoreVip)
                    && Objects.equal(this.vxmgVip, that.vxmgVip);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), aggregatedEventLimit, enableVxsStreamProxy, exportPath, exportPathEnabled, exportPathPassword, exportPathUsername, localEventLimit, mgTranscast, vxcoreVip, vxmgVip);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(Patch.class)
                    .add("aggregatedEventLimit", aggregatedEventLimit)
                    .add("enableVxsStreamProxy", enableVxsStreamProxy)
                    .add("exportPath", exportPath)
                    .add("exportPathEnabled", exportPathEnabled)
                    .add("exportPathPassword", exportPathPassword == null ? null : "****")
                    .add("exportPathUsername", exportPathUsername)
                    .add("localEventLimit", localEventLimit)
                    .add("mgTranscast", mgTranscast)
                    .add("vxcoreVip", vxcoreVip)
                    .add("vxmgVip", vxmgVip)
                    .add("super", super.toString())
                    .omitNullValues()
                    .toString();
        }

        public static Builder builder() {
            return new Builder();
        }

        public static Builder builder(Patch copy) {
            return new Builder(copy);
        }

        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            out.accept(Field.AGGREGATED_EVENT_LIMIT, this.aggregatedEventLimit);
            out.accept(Field.ENABLE_VXS_STREAM_PROXY, this.enableVxsStreamProxy);
            out.accept(Field.EXPORT_PATH, this.exportPath);
            out.accept(Field.EXPORT_PATH_ENABLED, this.exportPathEnabled);
            out.accept(Field.EXPORT_PATH_PASSWORD, this.exportPathPassword);
            out.accept(Field.EXPORT_PATH_USERNAME, this.exportPathUsername);
            out.accept(Field.LOCAL_EVENT_LIMIT, this.localEventLimit);
            out.accept(Field.MG_TRANSCAST, this.mgTranscast);
            out.accept(Field.VXCORE_VIP, this.vxcoreVip);
            out.accept(Field.VXMG_VIP, this.vxmgVip);
        }

        /**
         * An unknown property is recorded as a patch key, so patch validation can refuse it; its
         * value is dropped.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            addKey(key);
        }
    }

    private final Integer aggregatedEventLimit;
    private final Boolean enableVxsStreamProxy;
    private final String exportPath;
    private final Boolean exportPathEnabled;
    private final String exportPathPassword;
    private final String exportPathUsername;
    private final Integer localEventLimit;
    private final MgTranscastEnum mgTranscast;
    private final Integer nodeLicenseLimit;
    private final ImmutableList<ConfigVxNode> nodes;
    private final Integer replicaSets;
    private final VxConfigStatusEnum status;
    private final Ip vxcoreVip;
    private final Ip vxmgVip;

    @JsonCreator
    public ConfigVxCluster(@JsonProperty("_type") ResourceTypeEnum resourceType,
                           @JsonProperty("_last_modified") DateTime lastModified,
                           @JsonProperty("_system_id") String systemId,
                           @JsonProperty("_tenant_id") String tenantId,
                           @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                           @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                           @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                           @JsonProperty("_trash") Boolean trash,
                           @JsonProperty(Field.AGGREGATED_EVENT_LIMIT) Integer aggregatedEventLimit,
                           @JsonProperty(Field.ENABLE_VXS_STREAM_PROXY) Boolean enableVxsStreamProxy,
                           @JsonProperty(Field.EXPORT_PATH) String exportPath,
                           @JsonProperty(Field.EXPORT_PATH_ENABLED) Boolean exportPathEnabled,
                           @JsonProperty(Field.EXPORT_PATH_PASSWORD) String exportPathPassword,
                           @JsonProperty(Field.EXPORT_PATH_USERNAME) String exportPathUsername,
                           @JsonProperty(Field.LOCAL_EVENT_LIMIT) Integer localEventLimit,
                           @JsonProperty(Field.MG_TRANSCAST) MgTranscastEnum mgTranscast,
                           @JsonProperty(Field.NODE_LICENSE_LIMIT) Integer nodeLicenseLimit,
                           @JsonProperty(Field.NODES) ImmutableList<ConfigVxNode> nodes,
                           @JsonProperty(Field.REPLICA_SETS) Integer replicaSets,
                           @JsonProperty(Field.STATUS) VxConfigStatusEnum status,
                           @JsonProperty(Field.VXCORE_VIP) Ip vxcoreVip,
                           @JsonProperty(Field.VXMG_VIP) Ip vxmgVip) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.aggregatedEventLimit = aggregatedEventLimit;
        this.enableVxsStreamProxy = enableVxsStreamProxy;
        this.exportPath = exportPath;
        this.exportPathEnabled = exportPathEnabled;
        this.exportPathPassword = exportPathPassword;
        this.exportPathUsername = exportPathUsername;
        this.localEventLimit = localEventLimit;
        this.mgTranscast = mgTranscast;
        this.nodeLicenseLimit = nodeLicenseLimit;
        this.nodes = nodes;
        this.replicaSets = replicaSets;
        this.status = Preconditions.checkNotNull(status, "status (VxConfigStatusEnum) is a required field");
        this.vxcoreVip = vxcoreVip;
        this.vxmgVip = vxmgVip;
    }

    /**
     * Days aggregated events are kept.
     */
    @JsonProperty(Field.AGGREGATED_EVENT_LIMIT)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getAggregatedEventLimit() {
        return Optional.ofNullable(aggregatedEventLimit);
    }

    /**
     * Whether streams of storage servers are proxied.
     */
    @JsonProperty(Field.ENABLE_VXS_STREAM_PROXY)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isEnableVxsStreamProxy() {
        return Optional.ofNullable(enableVxsStreamProxy);
    }

    /**
     * Network share exports are written to.
     */
    @JsonProperty(Field.EXPORT_PATH)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getExportPath() {
        return Optional.ofNullable(exportPath);
    }

    @JsonProperty(Field.EXPORT_PATH_ENABLED)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isExportPathEnabled() {
        return Optional.ofNullable(exportPathEnabled);
    }

    @JsonProperty(value = Field.EXPORT_PATH_PASSWORD, access = JsonProperty.Access.WRITE_ONLY)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getExportPathPassword() {
        return Optional.ofNullable(exportPathPassword);
    }

    /**
     * User of the export share, as user@domain.
     */
    @JsonProperty(Field.EXPORT_PATH_USERNAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getExportPathUsername() {
        return Optional.ofNullable(exportPathUsername);
    }

    /**
     * Days local events are kept.
     */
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

    /**
     * Number of cores the licence allows in the cluster.
     */
    @JsonProperty(Field.NODE_LICENSE_LIMIT)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getNodeLicenseLimit() {
        return Optional.ofNullable(nodeLicenseLimit);
    }

    @JsonProperty(Field.NODES)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<ConfigVxNode>> getNodes() {
        return Optional.ofNullable(nodes);
    }

    @JsonProperty(Field.REPLICA_SETS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getReplicaSets() {
        return Optional.ofNullable(replicaSets);
    }

    @JsonProperty(Field.STATUS)
    public VxConfigStatusEnum getStatus() {
        return status;
    }

    /**
     * Virtual IP of the cores.
     */
    @JsonProperty(Field.VXCORE_VIP)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Ip> getVxcoreVip() {
        return Optional.ofNullable(vxcoreVip);
    }

    /**
     * Virtual IP of the media gateways.
     */
    @JsonProperty(Field.VXMG_VIP)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Ip> getVxmgVip() {
        return Optional.ofNullable(vxmgVip);
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.CONFIG_VX_CLUSTER;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Integer aggregatedEventLimit;
        private Boolean enableVxsStreamProxy;
        private String exportPath;
        private Boolean exportPathEnabled;
        private String exportPathPassword;
        private String exportPathUsername;
        private Integer localEventLimit;
        private MgTranscastEnum mgTranscast;
        private Integer nodeLicenseLimit;
        private List<ConfigVxNode> nodes;
        private Integer replicaSets;
        private VxConfigStatusEnum status;
        private Ip vxcoreVip;
        private Ip vxmgVip;

        public Builder() {
            // Nothing
        }

        public Builder(ConfigVxCluster original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.aggregatedEventLimit = original.getAggregatedEventLimit().orElse(null);
            this.enableVxsStreamProxy = original.isEnableVxsStreamProxy().orElse(null);
            this.exportPath = original.getExportPath().orElse(null);
            this.exportPathEnabled = original.isExportPathEnabled().orElse(null);
            this.exportPathPassword = original.getExportPathPassword().orElse(null);
            this.exportPathUsername = original.getExportPathUsername().orElse(null);
            this.localEventLimit = original.getLocalEventLimit().orElse(null);
            this.mgTranscast = original.getMgTranscast().orElse(null);
            this.nodeLicenseLimit = original.getNodeLicenseLimit().orElse(null);
            this.nodes = original.getNodes().map(ArrayList::new).orElse(null);
            this.replicaSets = original.getReplicaSets().orElse(null);
            this.status = original.getStatus();
            this.vxcoreVip = original.getVxcoreVip().orElse(null);
            this.vxmgVip = original.getVxmgVip().orElse(null);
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

        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Builder addLinks(SerenityRelationEnum key, URI value) {
            this.links.put(key, value);
            return this;
        }

        public Builder addLinks(Map<? extends SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks(SerenityRelationEnum key) {
            this.links.remove(key);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        /**
         * Replaces every existing link. With two links of the same rel, the later one wins.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum key, SerenityResource value) {
            this.embedded.put(key, value);
            return this;
        }

        public Builder addEmbedded(Map<? extends SerenityRelationEnum, ? extends SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder clearEmbedded() {
            this.embedded.clear();
            return this;
        }

        public Builder addLimits(String key, SerenityResource value) {
            this.limits.put(key, value);
            return this;
        }

        public Builder addLimits(Map<String, ? extends SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }

        public Builder aggregatedEventLimit(Integer aggregatedEventLimit) {
            this.aggregatedEventLimit = aggregatedEventLimit;
            return this;
        }

        public Builder enableVxsStreamProxy(Boolean enableVxsStreamProxy) {
            this.enableVxsStreamProxy = enableVxsStreamProxy;
            return this;
        }

        public Builder exportPath(String exportPath) {
            this.exportPath = exportPath;
            return this;
        }

        public Builder exportPathEnabled(Boolean exportPathEnabled) {
            this.exportPathEnabled = exportPathEnabled;
            return this;
        }

        public Builder exportPathPassword(String exportPathPassword) {
            this.exportPathPassword = exportPathPassword;
            return this;
        }

        public Builder exportPathUsername(String exportPathUsername) {
            this.exportPathUsername = exportPathUsername;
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

        public Builder nodeLicenseLimit(Integer nodeLicenseLimit) {
            this.nodeLicenseLimit = nodeLicenseLimit;
            return this;
        }

        public Builder addNodes(ConfigVxNode nodes) {
            if (this.nodes == null) {
                this.nodes = new ArrayList<>();
            }
            this.nodes.add(nodes);
            return this;
        }

        public Builder addNodes(Collection<ConfigVxNode> nodes) {
            if (this.nodes == null) {
                this.nodes = new ArrayList<>();
            }
            this.nodes.addAll(nodes);
            return this;
        }

        public Builder nodes(Collection<? extends ConfigVxNode> nodes) {
            this.nodes = nodes == null ? null : new ArrayList<>(nodes);
            return this;
        }

        public Builder clearNodes() {
            this.nodes = null;
            return this;
        }

        public Builder replicaSets(Integer replicaSets) {
            this.replicaSets = replicaSets;
            return this;
        }

        public Builder status(VxConfigStatusEnum status) {
            this.status = status;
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

        public ConfigVxCluster build() {
            return new ConfigVxCluster(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    aggregatedEventLimit,
                    enableVxsStreamProxy,
                    exportPath,
                    exportPathEnabled,
                    exportPathPassword,
                    exportPathUsername,
                    localEventLimit,
                    mgTranscast,
                    nodeLicenseLimit,
                    nodes == null ? null : ImmutableList.copyOf(nodes),
                    replicaSets,
                    status,
                    vxcoreVip,
                    vxmgVip);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ConfigVxCluster)) {
            return false;
        }
        ConfigVxCluster that = (ConfigVxCluster) other;
        return super.equals(that)
                && Objects.equal(this.aggregatedEventLimit, that.aggregatedEventLimit)
                && Objects.equal(this.enableVxsStreamProxy, that.enableVxsStreamProxy)
                && Objects.equal(this.exportPath, that.exportPath)
                && Objects.equal(this.exportPathEnabled, that.exportPathEnabled)
                && Objects.equal(this.exportPathPassword, that.exportPathPassword)
                && Objects.equal(this.exportPathUsername, that.exportPathUsername)
                && Objects.equal(this.localEventLimit, that.localEventLimit)
                && Objects.equal(this.mgTranscast, that.mgTranscast)
                && Objects.equal(this.nodeLicenseLimit, that.nodeLicenseLimit)
                && Objects.equal(this.nodes, that.nodes)
                && Objects.equal(this.replicaSets, that.replicaSets)
                && Objects.equal(this.status, that.status)
                && Objects.equal(this.vxcoreVip, that.vxcoreVip)
                && Objects.equal(this.vxmgVip, that.vxmgVip);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), aggregatedEventLimit, enableVxsStreamProxy, exportPath, exportPathEnabled, exportPathPassword, exportPathUsername, localEventLimit, mgTranscast, nodeLicenseLimit, nodes, replicaSets, status, vxcoreVip, vxmgVip);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ConfigVxCluster.class)
                .add("aggregatedEventLimit", aggregatedEventLimit)
                .add("enableVxsStreamProxy", enableVxsStreamProxy)
                .add("exportPath", exportPath)
                .add("exportPathEnabled", exportPathEnabled)
                .add("exportPathPassword", exportPathPassword == null ? null : "****")
                .add("exportPathUsername", exportPathUsername)
                .add("localEventLimit", localEventLimit)
                .add("mgTranscast", mgTranscast)
                .add("nodeLicenseLimit", nodeLicenseLimit)
                .add("nodes", nodes)
                .add("replicaSets", replicaSets)
                .add("status", status)
                .add("vxcoreVip", vxcoreVip)
                .add("vxmgVip", vxmgVip)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ConfigVxCluster copy) {
        return new Builder(copy);
    }
}
