package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.serenity.types.MgTranscastEnum;
import com.meldavik.vms.serenity.types.VxConfigStatusEnum;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.network.Ip;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

/**
 * The configuration of the cluster of servers this system belongs to; there is at most one row.
 */
@Entity
@Table(name = "cluster")
@BatchSize(size = 555)
public class ClusterInfo extends EntityBase {

    @Id
    @SequenceGenerator(name = "cluster_cluster_id_seq", sequenceName = "cluster_cluster_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "cluster_cluster_id_seq")
    @Column(name = "cluster_id")
    private Long clusterId;

    @Column(name = "status")
    @Convert(converter = Converters.VxConfigStatusEnumConverter.class)
    private VxConfigStatusEnum status;

    /**
     * How many days of events gathered from the other nodes are kept.
     */
    @Column(name = "aggregated_event_limit")
    private Integer aggregatedEventLimitInDays;

    /**
     * How many days of this node's own events are kept.
     */
    @Column(name = "local_event_limit")
    private Integer localEventLimitInDays;

    /**
     * The virtual address of the cluster's core service.
     */
    @Column(name = "core_vip")
    private Ip coreVip;

    /**
     * The virtual address of the cluster's media gateway.
     */
    @Column(name = "mg_vip")
    private Ip mgVip;

    @Column(name = "mg_transcast")
    @Convert(converter = Converters.MgTranscastEnumConverter.class)
    private MgTranscastEnum mgTranscast;

    /**
     * Whether exports are written to the shared export path instead of locally.
     */
    @Column(name = "export_path_enabled")
    private Boolean exportPathEnabled;

    @Column(name = "export_path")
    private String exportPath;

    @Column(name = "export_path_domain")
    private String exportPathDomain;

    @Column(name = "export_path_username")
    private String exportPathUsername;

    /**
     * Encrypted (CryptoUtil) password for the export path.
     */
    @Column(name = "export_path_password")
    private String exportPathPassword;

    /**
     * Whether the recorders' streams are proxied through the cluster.
     */
    @Column(name = "vxs_stream_proxy_enabled")
    private Boolean vxsStreamProxyEnabled;

    /**
     * The servers (devices) that make up the cluster.
     */
    @BatchSize(size = 555)
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "cluster")
    private Set<DeviceInfo> nodes;

    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    public enum Field implements DbField<ClusterInfo> {
        CLUSTER_ID("clusterId", Long.class, true, false, ClusterInfo::getClusterId, ClusterInfo::setClusterId),
        STATUS("status", VxConfigStatusEnum.class, false, false, ClusterInfo::getStatus, ClusterInfo::setStatus),
        AGGREGATED_EVENT_LIMIT_IN_DAYS("aggregatedEventLimitInDays", Integer.class, false, false, ClusterInfo::getAggregatedEventLimitInDays, ClusterInfo::setAggregatedEventLimitInDays),
        LOCAL_EVENT_LIMIT_IN_DAYS("localEventLimitInDays", Integer.class, false, false, ClusterInfo::getLocalEventLimitInDays, ClusterInfo::setLocalEventLimitInDays),
        CORE_VIP("coreVip", Ip.class, true, false, ClusterInfo::getCoreVip, ClusterInfo::setCoreVip),
        MG_VIP("mgVip", Ip.class, true, false, ClusterInfo::getMgVip, ClusterInfo::setMgVip),
        MG_TRANSCAST("mgTranscast", MgTranscastEnum.class, true, false, ClusterInfo::getMgTranscast, ClusterInfo::setMgTranscast),
        EXPORT_PATH_ENABLED("exportPathEnabled", Boolean.class, false, false, ClusterInfo::isExportPathEnabled, ClusterInfo::setExportPathEnabled),
        EXPORT_PATH("exportPath", String.class, true, false, ClusterInfo::getExportPath, ClusterInfo::setExportPath),
        EXPORT_PATH_DOMAIN("exportPathDomain", String.class, true, false, ClusterInfo::getExportPathDomain, ClusterInfo::setExportPathDomain),
        EXPORT_PATH_USERNAME("exportPathUsername", String.class, true, false, ClusterInfo::getExportPathUsername, ClusterInfo::setExportPathUsername),
        EXPORT_PATH_PASSWORD("exportPathPassword", String.class, true, false, ClusterInfo::getExportPathPassword, ClusterInfo::setExportPathPassword),
        VXS_STREAM_PROXY_ENABLED("vxsStreamProxyEnabled", Boolean.class, false, false, ClusterInfo::isVxsStreamProxyEnabled, ClusterInfo::setVxsStreamProxyEnabled),
        NODES("nodes", Set.class, false, true, ClusterInfo::getNodes, null, DeviceInfo.class, DeviceInfo.Field.CLUSTER),
        LAST_MODIFIED("lastModified", DateTime.class, false, false, ClusterInfo::getLastModified, ClusterInfo::setLastModified);

        private final String name;
        private final Class<?> type;
        private final Function<ClusterInfo, Object> accessor;
        private final BiConsumer<ClusterInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;
        private Class<EntityBase> joinType;
        private DbField<EntityBase> backRef;

        /**
         * Fields without a setter (the collections, changed through the add/remove/set methods) pass null.
         * The setter cast is unchecked: a value of another type fails when the setter runs.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<ClusterInfo, Object> accessor, BiConsumer<ClusterInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<ClusterInfo, Object>) setter;
        }

        /**
         * For a collection that another entity's field owns: joinType is that entity and backRef its field, so
         * the field can be used in semi-joins and anti-joins.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<ClusterInfo, Object> accessor, BiConsumer<ClusterInfo, V> setter,
                Class<? extends EntityBase> joinType, DbField<? extends EntityBase> backRef) {
            this(name, type, optional, isJoin, accessor, setter);
            this.joinType = (Class<EntityBase>) joinType;
            this.backRef = (DbField<EntityBase>) backRef;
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
        public boolean isOptional() {
            return optional;
        }

        @Override
        public boolean isJoin() {
            return isJoin;
        }

        @Override
        public Class<ClusterInfo> getEntityClass() {
            return ClusterInfo.class;
        }

        @Override
        public Function<ClusterInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<ClusterInfo, Object> getSetter() {
            return setter;
        }

        @Override
        public Optional<Class<EntityBase>> getJoinType() {
            return Optional.ofNullable(joinType);
        }

        @Override
        public Optional<DbField<EntityBase>> getBackRef() {
            return Optional.ofNullable(backRef);
        }
    }

    /**
     * For the persistence provider and shadow(): every field starts null.
     */
    protected ClusterInfo() {
    }

    /**
     * Every argument but the optional ones (clusterId, coreVip, mgVip, mgTranscast, exportPath, exportPathDomain, exportPathUsername, exportPathPassword) must be non-null, or a NullPointerException names it.
     * Collections are kept as passed, not copied.
     */
    public ClusterInfo(Long clusterId, VxConfigStatusEnum status, Integer aggregatedEventLimitInDays, Integer localEventLimitInDays, Ip coreVip, Ip mgVip, MgTranscastEnum mgTranscast, Boolean exportPathEnabled, String exportPath, String exportPathDomain, String exportPathUsername, String exportPathPassword, Boolean vxsStreamProxyEnabled, Set<DeviceInfo> nodes, DateTime lastModified) {
        this.clusterId = clusterId;
        Preconditions.checkNotNull(status, "status (VxConfigStatusEnum) is a required field");
        this.status = status;
        Preconditions.checkNotNull(aggregatedEventLimitInDays, "aggregatedEventLimitInDays (Integer) is a required field");
        this.aggregatedEventLimitInDays = aggregatedEventLimitInDays;
        Preconditions.checkNotNull(localEventLimitInDays, "localEventLimitInDays (Integer) is a required field");
        this.localEventLimitInDays = localEventLimitInDays;
        this.coreVip = coreVip;
        this.mgVip = mgVip;
        this.mgTranscast = mgTranscast;
        Preconditions.checkNotNull(exportPathEnabled, "exportPathEnabled (Boolean) is a required field");
        this.exportPathEnabled = exportPathEnabled;
        this.exportPath = exportPath;
        this.exportPathDomain = exportPathDomain;
        this.exportPathUsername = exportPathUsername;
        this.exportPathPassword = exportPathPassword;
        Preconditions.checkNotNull(vxsStreamProxyEnabled, "vxsStreamProxyEnabled (Boolean) is a required field");
        this.vxsStreamProxyEnabled = vxsStreamProxyEnabled;
        Preconditions.checkNotNull(nodes, "nodes (Set<DeviceInfo>) is a required field");
        this.nodes = nodes;
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
    }

    public Optional<Long> getClusterId() {
        return Optional.ofNullable(clusterId);
    }

    public VxConfigStatusEnum getStatus() {
        return status;
    }

    public Integer getAggregatedEventLimitInDays() {
        return aggregatedEventLimitInDays;
    }

    public Integer getLocalEventLimitInDays() {
        return localEventLimitInDays;
    }

    public Optional<Ip> getCoreVip() {
        return Optional.ofNullable(coreVip);
    }

    public Optional<Ip> getMgVip() {
        return Optional.ofNullable(mgVip);
    }

    public Optional<MgTranscastEnum> getMgTranscast() {
        return Optional.ofNullable(mgTranscast);
    }

    public Boolean isExportPathEnabled() {
        return exportPathEnabled;
    }

    public Optional<String> getExportPath() {
        return Optional.ofNullable(exportPath);
    }

    public Optional<String> getExportPathDomain() {
        return Optional.ofNullable(exportPathDomain);
    }

    public Optional<String> getExportPathUsername() {
        return Optional.ofNullable(exportPathUsername);
    }

    public Optional<String> getExportPathPassword() {
        return Optional.ofNullable(exportPathPassword);
    }

    public Boolean isVxsStreamProxyEnabled() {
        return vxsStreamProxyEnabled;
    }

    /**
     * Read-only view of the live collection; changes go through the add/remove/clear/set methods.
     */
    public Set<DeviceInfo> getNodes() {
        return Collections.unmodifiableSet(nodes);
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    public ClusterInfo setClusterId(Long clusterId) {
        modified(this.clusterId, clusterId, Field.CLUSTER_ID);
        this.clusterId = clusterId;
        return this;
    }

    public ClusterInfo setStatus(VxConfigStatusEnum status) {
        modified(this.status, status, Field.STATUS);
        this.status = status;
        return this;
    }

    public ClusterInfo setAggregatedEventLimitInDays(Integer aggregatedEventLimitInDays) {
        modified(this.aggregatedEventLimitInDays, aggregatedEventLimitInDays, Field.AGGREGATED_EVENT_LIMIT_IN_DAYS);
        this.aggregatedEventLimitInDays = aggregatedEventLimitInDays;
        return this;
    }

    public ClusterInfo setLocalEventLimitInDays(Integer localEventLimitInDays) {
        modified(this.localEventLimitInDays, localEventLimitInDays, Field.LOCAL_EVENT_LIMIT_IN_DAYS);
        this.localEventLimitInDays = localEventLimitInDays;
        return this;
    }

    public ClusterInfo setCoreVip(Ip coreVip) {
        modified(this.coreVip, coreVip, Field.CORE_VIP);
        this.coreVip = coreVip;
        return this;
    }

    public ClusterInfo setMgVip(Ip mgVip) {
        modified(this.mgVip, mgVip, Field.MG_VIP);
        this.mgVip = mgVip;
        return this;
    }

    public ClusterInfo setMgTranscast(MgTranscastEnum mgTranscast) {
        modified(this.mgTranscast, mgTranscast, Field.MG_TRANSCAST);
        this.mgTranscast = mgTranscast;
        return this;
    }

    public ClusterInfo setExportPathEnabled(Boolean exportPathEnabled) {
        modified(this.exportPathEnabled, exportPathEnabled, Field.EXPORT_PATH_ENABLED);
        this.exportPathEnabled = exportPathEnabled;
        return this;
    }

    public ClusterInfo setExportPath(String exportPath) {
        modified(this.exportPath, exportPath, Field.EXPORT_PATH);
        this.exportPath = exportPath;
        return this;
    }

    public ClusterInfo setExportPathDomain(String exportPathDomain) {
        modified(this.exportPathDomain, exportPathDomain, Field.EXPORT_PATH_DOMAIN);
        this.exportPathDomain = exportPathDomain;
        return this;
    }

    public ClusterInfo setExportPathUsername(String exportPathUsername) {
        modified(this.exportPathUsername, exportPathUsername, Field.EXPORT_PATH_USERNAME);
        this.exportPathUsername = exportPathUsername;
        return this;
    }

    public ClusterInfo setExportPathPassword(String exportPathPassword) {
        modified(this.exportPathPassword, exportPathPassword, Field.EXPORT_PATH_PASSWORD);
        this.exportPathPassword = exportPathPassword;
        return this;
    }

    public ClusterInfo setVxsStreamProxyEnabled(Boolean vxsStreamProxyEnabled) {
        modified(this.vxsStreamProxyEnabled, vxsStreamProxyEnabled, Field.VXS_STREAM_PROXY_ENABLED);
        this.vxsStreamProxyEnabled = vxsStreamProxyEnabled;
        return this;
    }

    public ClusterInfo addNodes(DeviceInfo nodes) {
        modified(Field.NODES);
        this.nodes.add(nodes);
        return this;
    }

    public ClusterInfo addNodes(Collection<DeviceInfo> nodes) {
        modified(Field.NODES);
        this.nodes.addAll(nodes);
        return this;
    }

    public ClusterInfo removeNodes(DeviceInfo nodes) {
        modified(Field.NODES);
        this.nodes.remove(nodes);
        return this;
    }

    public ClusterInfo clearNodes() {
        modified(Field.NODES);
        nodes.clear();
        return this;
    }

    public ClusterInfo setNodes(Set<DeviceInfo> nodes) {
        modified(this.nodes, nodes, Field.NODES);
        this.nodes = nodes;
        return this;
    }

    @Override
    public ClusterInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    public static class Builder {
        private Long clusterId;
        private VxConfigStatusEnum status = VxConfigStatusEnum.UNCONFIGURED;
        private Integer aggregatedEventLimitInDays = 10;
        private Integer localEventLimitInDays = 10;
        private Ip coreVip;
        private Ip mgVip;
        private MgTranscastEnum mgTranscast;
        private Boolean exportPathEnabled = false;
        private String exportPath;
        private String exportPathDomain;
        private String exportPathUsername;
        private String exportPathPassword;
        private Boolean vxsStreamProxyEnabled = false;
        private Set<DeviceInfo> nodes = new HashSet<>();
        private DateTime lastModified = DateTime.now();

        public Builder() {
        }

        /**
         * Copies the original's values; its collections are copied element by element into this builder's own.
         */
        public Builder(ClusterInfo original) {
            clusterId = original.getClusterId().orElse(null);
            status = original.status;
            aggregatedEventLimitInDays = original.aggregatedEventLimitInDays;
            localEventLimitInDays = original.localEventLimitInDays;
            coreVip = original.getCoreVip().orElse(null);
            mgVip = original.getMgVip().orElse(null);
            mgTranscast = original.getMgTranscast().orElse(null);
            exportPathEnabled = original.exportPathEnabled;
            exportPath = original.getExportPath().orElse(null);
            exportPathDomain = original.getExportPathDomain().orElse(null);
            exportPathUsername = original.getExportPathUsername().orElse(null);
            exportPathPassword = original.getExportPathPassword().orElse(null);
            vxsStreamProxyEnabled = original.vxsStreamProxyEnabled;
            addNodes(original.getNodes());
            lastModified = original.lastModified;
        }

        public Builder clusterId(Long clusterId) {
            this.clusterId = clusterId;
            return this;
        }

        public Builder status(VxConfigStatusEnum status) {
            this.status = status;
            return this;
        }

        public Builder aggregatedEventLimitInDays(Integer aggregatedEventLimitInDays) {
            this.aggregatedEventLimitInDays = aggregatedEventLimitInDays;
            return this;
        }

        public Builder localEventLimitInDays(Integer localEventLimitInDays) {
            this.localEventLimitInDays = localEventLimitInDays;
            return this;
        }

        public Builder coreVip(Ip coreVip) {
            this.coreVip = coreVip;
            return this;
        }

        public Builder mgVip(Ip mgVip) {
            this.mgVip = mgVip;
            return this;
        }

        public Builder mgTranscast(MgTranscastEnum mgTranscast) {
            this.mgTranscast = mgTranscast;
            return this;
        }

        public Builder exportPathEnabled(Boolean exportPathEnabled) {
            this.exportPathEnabled = exportPathEnabled;
            return this;
        }

        public Builder exportPath(String exportPath) {
            this.exportPath = exportPath;
            return this;
        }

        public Builder exportPathDomain(String exportPathDomain) {
            this.exportPathDomain = exportPathDomain;
            return this;
        }

        public Builder exportPathUsername(String exportPathUsername) {
            this.exportPathUsername = exportPathUsername;
            return this;
        }

        public Builder exportPathPassword(String exportPathPassword) {
            this.exportPathPassword = exportPathPassword;
            return this;
        }

        public Builder vxsStreamProxyEnabled(Boolean vxsStreamProxyEnabled) {
            this.vxsStreamProxyEnabled = vxsStreamProxyEnabled;
            return this;
        }

        public Builder addNodes(DeviceInfo nodes) {
            this.nodes.add(nodes);
            return this;
        }

        public Builder addNodes(Collection<DeviceInfo> nodes) {
            this.nodes.addAll(nodes);
            return this;
        }

        public Builder removeNodes(DeviceInfo nodes) {
            this.nodes.remove(nodes);
            return this;
        }

        public Builder clearNodes() {
            nodes.clear();
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * The builder's collections are handed to the entity. Throws NullPointerException when a required field is
         * missing.
         */
        public ClusterInfo build() {
            return new ClusterInfo(clusterId, status, aggregatedEventLimitInDays, localEventLimitInDays, coreVip, mgVip, mgTranscast, exportPathEnabled, exportPath, exportPathDomain, exportPathUsername, exportPathPassword, vxsStreamProxyEnabled, nodes, lastModified);
        }
    }

    /**
     * Compares the key and the column values; relations and collections are left out, so comparing never loads them.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ClusterInfo)) {
            return false;
        }
        ClusterInfo that = (ClusterInfo) other;
        return Objects.equal(clusterId, that.clusterId)
                && Objects.equal(status, that.status)
                && Objects.equal(aggregatedEventLimitInDays, that.aggregatedEventLimitInDays)
                && Objects.equal(localEventLimitInDays, that.localEventLimitInDays)
                && Objects.equal(coreVip, that.coreVip)
                && Objects.equal(mgVip, that.mgVip)
                && Objects.equal(mgTranscast, that.mgTranscast)
                && Objects.equal(exportPathEnabled, that.exportPathEnabled)
                && Objects.equal(exportPath, that.exportPath)
                && Objects.equal(exportPathDomain, that.exportPathDomain)
                && Objects.equal(exportPathUsername, that.exportPathUsername)
                && Objects.equal(exportPathPassword, that.exportPathPassword)
                && Objects.equal(vxsStreamProxyEnabled, that.vxsStreamProxyEnabled)
                && Objects.equal(lastModified, that.lastModified);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(clusterId, status, aggregatedEventLimitInDays, localEventLimitInDays, coreVip, mgVip, mgTranscast, exportPathEnabled, exportPath, exportPathDomain, exportPathUsername, exportPathPassword, vxsStreamProxyEnabled, lastModified);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ClusterInfo.class)
                .add("clusterId", clusterId)
                .add("status", status)
                .add("aggregatedEventLimitInDays", aggregatedEventLimitInDays)
                .add("localEventLimitInDays", localEventLimitInDays)
                .add("coreVip", coreVip)
                .add("mgVip", mgVip)
                .add("mgTranscast", mgTranscast)
                .add("exportPathEnabled", exportPathEnabled)
                .add("exportPath", exportPath)
                .add("exportPathDomain", exportPathDomain)
                .add("exportPathUsername", exportPathUsername)
                .add("vxsStreamProxyEnabled", vxsStreamProxyEnabled)
                .add("lastModified", lastModified)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ClusterInfo copy) {
        return new Builder(copy);
    }

    /**
     * Identity is the database key.
     */
    @Override
    public Operation<ClusterInfo> identity() {
        return Field.CLUSTER_ID.isEqualTo(clusterId);
    }

    /**
     * A detached copy of the key, the column values and the references to related entities, taken before
     * changes. The collections are left null: the shadow is read, never changed.
     */
    @Override
    public ClusterInfo shadow() {
        ClusterInfo shadow = new ClusterInfo();
        shadow.clusterId = clusterId;
        shadow.status = status;
        shadow.aggregatedEventLimitInDays = aggregatedEventLimitInDays;
        shadow.localEventLimitInDays = localEventLimitInDays;
        shadow.coreVip = coreVip;
        shadow.mgVip = mgVip;
        shadow.mgTranscast = mgTranscast;
        shadow.exportPathEnabled = exportPathEnabled;
        shadow.exportPath = exportPath;
        shadow.exportPathDomain = exportPathDomain;
        shadow.exportPathUsername = exportPathUsername;
        shadow.exportPathPassword = exportPathPassword;
        shadow.vxsStreamProxyEnabled = vxsStreamProxyEnabled;
        shadow.lastModified = lastModified;
        return shadow;
    }

    @Override
    public ClusterInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof ClusterInfo);
        return merge((ClusterInfo) that);
    }

    public ClusterInfo merge(ClusterInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the listed fields of that entity through the setters, so the changed ones count as modified. The key
     * and the collections are never copied.
     */
    public ClusterInfo merge(ClusterInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.STATUS)) {
            setStatus(that.status);
        }
        if (fieldsToMerge.contains(Field.AGGREGATED_EVENT_LIMIT_IN_DAYS)) {
            setAggregatedEventLimitInDays(that.aggregatedEventLimitInDays);
        }
        if (fieldsToMerge.contains(Field.LOCAL_EVENT_LIMIT_IN_DAYS)) {
            setLocalEventLimitInDays(that.localEventLimitInDays);
        }
        if (fieldsToMerge.contains(Field.CORE_VIP)) {
            setCoreVip(that.coreVip);
        }
        if (fieldsToMerge.contains(Field.MG_VIP)) {
            setMgVip(that.mgVip);
        }
        if (fieldsToMerge.contains(Field.MG_TRANSCAST)) {
            setMgTranscast(that.mgTranscast);
        }
        if (fieldsToMerge.contains(Field.EXPORT_PATH_ENABLED)) {
            setExportPathEnabled(that.exportPathEnabled);
        }
        if (fieldsToMerge.contains(Field.EXPORT_PATH)) {
            setExportPath(that.exportPath);
        }
        if (fieldsToMerge.contains(Field.EXPORT_PATH_DOMAIN)) {
            setExportPathDomain(that.exportPathDomain);
        }
        if (fieldsToMerge.contains(Field.EXPORT_PATH_USERNAME)) {
            setExportPathUsername(that.exportPathUsername);
        }
        if (fieldsToMerge.contains(Field.EXPORT_PATH_PASSWORD)) {
            setExportPathPassword(that.exportPathPassword);
        }
        if (fieldsToMerge.contains(Field.VXS_STREAM_PROXY_ENABLED)) {
            setVxsStreamProxyEnabled(that.vxsStreamProxyEnabled);
        }
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            setLastModified(that.lastModified);
        }
        return this;
    }
}
