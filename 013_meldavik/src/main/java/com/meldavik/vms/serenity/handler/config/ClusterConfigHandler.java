/*
 * Serves the cluster configuration at /system/{version}/cluster. It returns the stored cluster
 * record with its links and field limits, applies partial updates, runs the one-time initial setup
 * from a list of hosts, adds nodes to a configured cluster, removes a single node, and checks a
 * network share path. Reads run in read-only blocks and writes in read-write transactions, and
 * license commissioning runs only after the transaction commits. When the optional configurator is
 * present, it receives the new devices and the cluster is left CONFIGURING. Otherwise nodes are
 * only recorded. The shared systemConfigured cache is set at activation and after setup.
 */
package com.meldavik.vms.serenity.handler.config;

import static com.meldavik.vms.serenity.validation.ErrorResponse.buildErrorResponse;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.check;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkAuthorization;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkCondition;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkNotNull;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkValid;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.serenityErrorThrower;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.CommissionResponseEnum;
import com.meldavik.vms.business.api.InterfaceConfig;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.SystemConfiguredCache;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.devices.DevicesHandler;
import com.meldavik.vms.serenity.translator.LinkFilterer;
import com.meldavik.vms.serenity.translator.TranslatorBase;
import com.meldavik.vms.serenity.types.ConfigNewVxCluster;
import com.meldavik.vms.serenity.types.ConfigNewVxNodes;
import com.meldavik.vms.serenity.types.ConfigVxCluster;
import com.meldavik.vms.serenity.types.ConfigVxNode;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.LimitInteger;
import com.meldavik.vms.serenity.types.LimitString;
import com.meldavik.vms.serenity.types.MgTranscastEnum;
import com.meldavik.vms.serenity.types.NetworkStorageInfo;
import com.meldavik.vms.serenity.types.ResourceBoolean;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.Upn;
import com.meldavik.vms.serenity.types.VxConfigStatusEnum;
import com.meldavik.vms.serenity.types.VxNodeTypeEnum;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.NetworkUtil;
import com.meldavik.vms.vxs.db.types.ClusterInfo;
import com.meldavik.vms.vxs.db.types.DataInterfaceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class is registered only when ConditionUtil.hasFeature reports the "cluster" feature. Its
 * system link stays visible while the system is unconfigured, because the set-config link offered
 * by getConfig in that state is served here.
 */
@Component
@Condition(target = ConditionUtil.class, method = "hasFeature", args = "cluster")
@Path(ClusterConfigHandler.PATH)
@Authorized(ResourceTypeEnum.CONFIG_VX_CLUSTER)
@SystemLink(value = SerenityRelationEnum.MELDAVIK_REL_CLUSTER, hideWhenSystemUnconfigured = false)
@Produces("application/vnd.meldavik.resource+json")
@Consumes("application/vnd.meldavik.resource+json")
public class ClusterConfigHandler implements RestSingleton {
    /**
     * The {version} placeholder is filled from RequestContext.getVersion() as the first build
     * argument in every URI built from this template.
     */
    static final String PATH = "/system/{version}/cluster";
    private static final String VALIDATE_NAS_PATH = "/validate_nas";
    private static final String ADD_NODES_PATH = "/add_nodes";
    /**
     * Event limits are in days and use a closed range, so both ends are allowed: 1 and 90 pass, 0
     * and 91 fail. The default of 10 is used when a patch sets a limit to null or setConfig omits
     * it.
     */
    private static final int EVENT_LIMIT_MAX_DAYS = 90;
    private static final int EVENT_LIMIT_MIN_DAYS = 1;
    private static final int EVENT_LIMIT_DEFAULT = 10;
    private static final Range<Integer> EVENT_LIMIT_RANGE = Range.closed(EVENT_LIMIT_MIN_DAYS, EVENT_LIMIT_MAX_DAYS);
    private static final Logger LOG = LoggerFactory.getLogger(ClusterConfigHandler.class);
    /**
     * Appended to PATH, this gives /system/{version}/cluster/node/{id}. Building it takes the
     * version first and then the device id.
     */
    private static final String NODE_PATH = "/node/{id}";
    private Authorization auth;
    private LinkFilterer linkFilterer;
    private DataStore dataStore;
    private ProductInformation productInfo;
    private InterfaceConfig interfaceConfig;
    /**
     * When empty, setup, node addition and node removal only change the data store, with no
     * configurator call.
     */
    private Optional<ClusterConfigurator> clusterConfigurator;
    /**
     * Only setConfig uses this lock. It calls tryLock, so a second concurrent setup fails at once
     * instead of waiting.
     */
    private Lock configLock = new ReentrantLock();
    private Licensing licensing;
    private SystemConfiguredCache systemConfigured;
    /**
     * Used only by deleteNode: after the device leaves the cluster, its record is deleted through
     * this handler and that handler's Response is returned.
     */
    private DevicesHandler deviceDeleter;

    @Inject
    public ClusterConfigHandler(Authorization auth, DataStore dataStore, ProductInformation productInfo,
            InterfaceConfig interfaceConfig,
            Optional<ClusterConfigurator> clusterConfigurator,
            Licensing licensing,
            SystemConfiguredCache systemConfigured,
            DevicesHandler deviceDeleter) {
        this.auth = auth;
        this.dataStore = dataStore;
        this.clusterConfigurator = clusterConfigurator;
        this.productInfo = productInfo;
        this.interfaceConfig = interfaceConfig;
        this.licensing = licensing;
        this.systemConfigured = systemConfigured;
        this.deviceDeleter = deviceDeleter;
        // Built here rather than injected, tied to the cluster resource type and the same
        // Authorization instance.
        this.linkFilterer = new LinkFilterer(ResourceTypeEnum.CONFIG_VX_CLUSTER, auth);
    }

    @Activate
    public void start() {
        // Only a record whose status is CONFIGURED counts. A cluster left CONFIGURING, or no
        // record at all, seeds the cache as unconfigured at activation.
        Optional<ClusterInfo> clusterConfig = dataStore.readOne(ClusterInfo.class,
                ClusterInfo.Field.STATUS.isEqualTo(VxConfigStatusEnum.CONFIGURED));
        boolean clusterConfigured = clusterConfig.isPresent();
        if (!clusterConfigured) {
            LOG.warn("Unconfigured system");
        }
        systemConfigured.setSystemConfigured(clusterConfigured);
    }

    @GET
    public ConfigVxCluster getConfig() {
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            // With no cluster record, an empty ClusterInfo is used so the response is still built.
            // Its status then decides which links follow.
            ClusterInfo cluster = dataStore.readOne(ClusterInfo.class, ClusterInfo.Field.CLUSTER_ID.exists())
                    .orElse(ClusterInfo.builder().build());

            TranslatorBase.LinkBuilder linkBuilder = linkFilterer.newBuilder(cluster, PATH, Optional.empty());
            // replicaSets is always reported as 1. The node limit comes from licensing, whatever
            // the cluster status.
            ConfigVxCluster.Builder builder = ConfigVxCluster.builder()
                    .status(cluster.getStatus())
                    .replicaSets(1)
                    .nodeLicenseLimit(licensing.getClusterMaxSize());

            URI selfUri = UriBuilder.fromPath(PATH).build(RequestContext.getVersion());
            linkBuilder.addOwnLink(SerenityRelationEnum.SELF, selfUri);

            // Only a CONFIGURED cluster exposes the edit, LDAP, time, validate-share and add-nodes
            // links, the stored values and the field limits. Any other status gets only the
            // set-config link on the same URI.
            if (cluster.getStatus() == VxConfigStatusEnum.CONFIGURED) {
                linkBuilder
                        .addOwnLink(SerenityRelationEnum.EDIT, selfUri)
                        .addChildLink(ResourceTypeEnum.CONFIG_LDAP, SerenityRelationEnum.MELDAVIK_REL_LDAP,
                                ConfigLdapHandler.createUriForLdapConfig())
                        .addChildLink(ResourceTypeEnum.CONFIG_TIME, SerenityRelationEnum.MELDAVIK_REL_TIME,
                                ConfigTimeHandler.createUriForTimeConfig());
                URI validateUri = UriBuilder.fromPath(PATH).path(VALIDATE_NAS_PATH).build(RequestContext.getVersion());
                linkBuilder.addOwnLink(SerenityRelationEnum.MELDAVIK_REL_VALIDATE_PATH, validateUri);
                URI addNodesUri = UriBuilder.fromPath(PATH).path(ADD_NODES_PATH).build(RequestContext.getVersion());
                linkBuilder.addOwnLink(SerenityRelationEnum.MELDAVIK_REL_ADD_NODES, addNodesUri);

                builder.aggregatedEventLimit(cluster.getAggregatedEventLimitInDays())
                        .localEventLimit(cluster.getLocalEventLimitInDays())
                        .vxcoreVip(cluster.getCoreVip().orElse(null))
                        .vxmgVip(cluster.getMgVip().orElse(null));

                cluster.getExportPath().ifPresent(builder::exportPath);
                // The stored user and domain are joined back into one UPN string. The domain may
                // be null when none was stored.
                cluster.getExportPathUsername().ifPresent(user -> builder.exportPathUsername(
                        new Upn(user, cluster.getExportPathDomain().orElse(null)).toString()));
                builder.exportPathEnabled(cluster.isExportPathEnabled());

                cluster.getMgTranscast().ifPresent(builder::mgTranscast);

                builder.enableVxsStreamProxy(cluster.isVxsStreamProxyEnabled());

                // Deleted devices are skipped. Requests older than V5_3 also omit database nodes.
                // For example, a V5_2 request on a cluster with one core and one database node
                // lists only the core.
                cluster.getNodes()
                        .stream()
                        .filter(dev -> !dev.isDeleted())
                        .filter(dev -> !RequestContext.isVersionLessThan(SerenityVersion.V5_3)
                                || dev.getType() != DeviceTypeEnum.VX_DATABASE)
                        .forEach(dev -> builder.addNodes(
                                translateToConfigVxNode(dev)));

                // The integer limits mirror EVENT_LIMIT_RANGE (1 to 90). The string limits carry
                // only their field names.
                builder.addLimits("aggregated_event_limit",
                        LimitInteger.builder().min(EVENT_LIMIT_MIN_DAYS).max(EVENT_LIMIT_MAX_DAYS)
                                .fieldName("aggregated_event_limit").build())
                        .addLimits("local_event_limit",
                                LimitInteger.builder().min(EVENT_LIMIT_MIN_DAYS).max(EVENT_LIMIT_MAX_DAYS)
                                        .fieldName("local_event_limit").build())
                        .addLimits("export_path", LimitString.builder()
                                .fieldName("export_path").build())
                        .addLimits("export_path_password", LimitString.builder()
                                .fieldName("export_path_password").build())
                        .addLimits("export_path_username", LimitString.builder()
                                .fieldName("export_path_username").build())
                        .addLimits("vxcore_vip",
                                LimitString.builder().fieldName("vxcore_vip").build())
                        .addLimits("vxmg_vip",
                                LimitString.builder().fieldName("vxmg_vip").build())
                        .addLimits("mg_transcast",
                                LimitString.builder().fieldName("mg_transcast").build());
            } else {
                // An unconfigured cluster offers only this link, which points to the PUT handler
                // on the same path.
                linkBuilder.addOwnLink(SerenityRelationEnum.MELDAVIK_REL_SET_CONFIG, selfUri);
            }

            return builder.addLinks(linkBuilder.build()).build();
        }
    }

    /**
     * A node reported here always has status CONFIGURED and isArbiter false, whatever the device's
     * state. VX_DATABASE maps to DATABASE and every other device type to CORE.
     */
    private ConfigVxNode translateToConfigVxNode(DeviceInfo dev) {
        return ConfigVxNode.builder().host(dev.getHost().toString())
                .status(VxConfigStatusEnum.CONFIGURED)
                .type(dev.getType() == DeviceTypeEnum.VX_DATABASE ? VxNodeTypeEnum.DATABASE : VxNodeTypeEnum.CORE)
                .addLinks(SerenityRelationEnum.SELF, buildNodeSelfUri(dev.getId()))
                .isArbiter(false)
                .build();
    }

    private static URI buildNodeSelfUri(String deviceId) {
        // For version V and device id D, this builds /system/V/cluster/node/D, the path served by
        // getNode and deleteNode.
        return UriBuilder.fromPath(PATH).path(NODE_PATH).build(RequestContext.getVersion(), deviceId);
    }

    @GET
    @Path(NODE_PATH)
    public ConfigVxNode getNode(@PathParam("id") String deviceId) {
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            // Returns NotFound both for an unknown device id and for a device that exists but has
            // no cluster set.
            DeviceInfo device = checkIsPresent(dataStore.getById(DeviceInfo.class, deviceId),
                    SerenityPreconditions.NotFound);
            checkIsPresent(device.getCluster(), SerenityPreconditions.NotFound);
            return translateToConfigVxNode(device);
        }
    }

    @DELETE
    @Path(NODE_PATH)
    public Response deleteNode(@PathParam("id") String deviceId) {
        // The lookup and the request log run before the cluster and authorization checks, so
        // refused attempts are logged too.
        DeviceInfo device = checkIsPresent(dataStore.getById(DeviceInfo.class, deviceId),
                SerenityPreconditions.NotFound);
        AlwaysLogger.log("Requested to delete Core {} {} ({})", device.getName().orElse(""), device.getHost(), deviceId);
        checkIsPresent(device.getCluster(), SerenityPreconditions.NotFound);
        checkAuthorization(auth.isPermissible(ResourceTypeEnum.CONFIG_VX_NODE, CrudOperationEnum.DELETE));
        // The device this handler runs on, identified by productInfo, can never be removed through
        // its own API.
        checkCondition(!deviceId.equals(productInfo.getDeviceId()),
                serenityErrorThrower(SerenityCode.NOT_READY),
                "Cannot delete online Core");

        // With a configurator, that component decides, and a false result becomes NOT_READY.
        // Without one, the cluster reference is cleared and the license node count is lowered in
        // one transaction.
        if (clusterConfigurator.isPresent()) {
            boolean success = clusterConfigurator.get().removeNodeIfOffline(device);
            checkCondition(success, serenityErrorThrower(SerenityCode.NOT_READY),
                    "Cannot delete Core device at this time");
        } else {
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                dataStore.update(DeviceInfo.class, device.identity(), DeviceInfo.Field.CLUSTER.set(null));
                licensing.removedNode();
                tx.commit();
            }
        }
        AlwaysLogger.log("Removed Core {} {} from cluster", device.getName().orElse(""), device.getHost());
        // Only after the device has left the cluster is its record deleted. The deleting handler's
        // response is returned unchanged.
        return deviceDeleter.deleteDevice(deviceId);
    }

    @PATCH
    @Consumes("application/vnd.meldavik.patch+json")
    public void patchConfig(@PatchReader.Validate(ConfigVxCluster.FieldEnum.class) ConfigVxCluster.Patch patch) {
        checkAuthorization(auth.isPermissible(ResourceTypeEnum.CONFIG_VX_CLUSTER, CrudOperationEnum.UPDATE));
        LOG.info("Updating cluster configuration {}", patch);
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // A cluster record must already exist, because the readOne result is unwrapped
            // directly.
            ClusterInfo cluster = dataStore.readOne(ClusterInfo.class, ClusterInfo.Field.CLUSTER_ID.exists())
                    .get();
            // Sending the field as null resets it to 10. An explicit value is range-checked, so a
            // patch setting 120 fails with aggregated_event_limit.
            if (patch.isAggregatedEventLimitSet()) {
                Integer limit = patch.getAggregatedEventLimit().orElse(EVENT_LIMIT_DEFAULT);
                checkValid(EVENT_LIMIT_RANGE.contains(limit), "aggregated_event_limit");
                cluster.setAggregatedEventLimitInDays(limit);
            }
            if (patch.isLocalEventLimitSet()) {
                Integer limit = patch.getLocalEventLimit().orElse(EVENT_LIMIT_DEFAULT);
                checkValid(EVENT_LIMIT_RANGE.contains(limit), "local_event_limit");
                cluster.setLocalEventLimitInDays(limit);
            }
            // Applied only when the patch carries a value. The __INVALID constant, which an
            // unrecognized input value would map to, is rejected.
            patch.getMgTranscast().asOptional().ifPresent(transcast -> {
                checkValid(transcast != MgTranscastEnum.__INVALID, "mg_transcast");
                cluster.setMgTranscast(transcast);
            });
            patch.getExportPath().asOptional().ifPresent(cluster::setExportPath);
            // The password is stored only in encrypted form. validateExportNas decrypts it when it
            // reuses it.
            patch.getExportPathPassword().asOptional().map(CryptoUtil::encryptString)
                    .ifPresent(cluster::setExportPathPassword);
            // The username is split into user and domain. A UPN without a domain clears the stored
            // domain.
            patch.getExportPathUsername().asOptional().map(Upn::parseUpn).ifPresent(upn ->
                    cluster.setExportPathUsername(upn.getUserName())
                            .setExportPathDomain(upn.getDomain().orElse(null)));
            // Setting the field to null turns the share export off.
            if (patch.isExportPathEnabledSet()) {
                cluster.setExportPathEnabled(patch.isExportPathEnabled().orElse(false));
            }
            // Setting a VIP to null clears it. The same holds for the MG VIP below.
            if (patch.isVxcoreVipSet()) {
                cluster.setCoreVip(patch.getVxcoreVip().orElse(null));
            }
            if (patch.isVxmgVipSet()) {
                cluster.setMgVip(patch.getVxmgVip().orElse(null));
            }
            // Data interfaces with a storage assignment are removed only when the proxy is
            // switched off and the flag actually changed. Stored true with patch false removes
            // them. Stored false with patch false leaves them.
            patch.isEnableVxsStreamProxy().asOptional().ifPresent(vxsProxy -> {
                cluster.setVxsStreamProxyEnabled(vxsProxy);
                if (!vxsProxy && cluster.hasModifiedFields(ClusterInfo.Field.VXS_STREAM_PROXY_ENABLED)) {
                    dataStore.removeAll(DataInterfaceInfo.class, DataInterfaceInfo.Field.STORAGE_ASSIGNMENT.exists());
                }
            });
            // The checks above throw before this commit, so a rejected field skips the commit.
            tx.commit(); // commit the cluster data
        }
    }

    @PUT
    public void setConfig(ConfigNewVxCluster newConfig) {
        checkAuthorization(auth.isPermissible(ResourceTypeEnum.CONFIG_VX_CLUSTER, CrudOperationEnum.UPDATE));
        LOG.info("Setting cluster configuration {}", newConfig);

        List<Host> remoteHosts = new ArrayList<>();
        // Each non-local host is added to remoteHosts, and the single local host is returned. The
        // configurator learns the local host before the license and lock checks run.
        Host localHost = validateClusterConfig(newConfig, remoteHosts);
        clusterConfigurator.ifPresent(c -> c.updateLocalClusterMember(localHost));
        Integer aggregatedEventLimit = newConfig.getAggregatedEventLimit().orElse(EVENT_LIMIT_DEFAULT);
        checkValid(EVENT_LIMIT_RANGE.contains(aggregatedEventLimit), "aggregated_event_limit");

        // Only the core host list is counted, including the local host; database hosts are not
        // counted. With a limit of 3, four hosts give LICENSE_REQUIRED. Any other limit that is
        // exceeded gives LICENSE_COUNT_EXCEEDED.
        int clusterMaxSize = licensing.getClusterMaxSize();
        checkCondition(newConfig.getHosts().size() <= clusterMaxSize,
                serenityErrorThrower(clusterMaxSize == 3 ? SerenityCode.LICENSE_REQUIRED
                        : SerenityCode.LICENSE_COUNT_EXCEEDED),
                "Running 4+ Cores requires an additional license, please contact Northwind support");

        // The throw happens before the try block below, so its finally never unlocks a lock this
        // call did not take.
        if (!this.configLock.tryLock()) {
            checkCondition(false, SerenityPreconditions.MethodNotAllowed, "Configuration already in progress");
        }
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // The local device record must already exist.
            DeviceInfo localDevice = dataStore.getById(DeviceInfo.class, productInfo.getDeviceId()).get();
            ClusterInfo cluster = dataStore.readOne(ClusterInfo.class, ClusterInfo.Field.CLUSTER_ID.exists())
                    .orElse(null);
            // An existing record is reused only when it is neither CONFIGURED nor CONFIGURING. Its
            // other nodes are removed and that removal is committed, and the same transaction then
            // continues with the rest.
            if (cluster != null) {
                checkCondition(cluster.getStatus() != VxConfigStatusEnum.CONFIGURED,
                        SerenityPreconditions.MethodNotAllowed, "Config already set");
                checkCondition(cluster.getStatus() != VxConfigStatusEnum.CONFIGURING,
                        SerenityPreconditions.MethodNotAllowed, "Configuration already in progress");
                cluster.getNodes().stream()
                        .filter(node -> !node.equals(localDevice)).forEach(node -> dataStore.remove(node));
                tx.commit();
            } else {
                // With no record yet, a new cluster is inserted before its fields are set.
                cluster = ClusterInfo.builder().build();
                dataStore.insert(cluster);
            }
            // This status stays only when there is no configurator. Below, it is replaced by
            // CONFIGURING.
            cluster.setStatus(VxConfigStatusEnum.CONFIGURED);
            cluster.setAggregatedEventLimitInDays(aggregatedEventLimit);

            newConfig.getMgTranscast().ifPresent(cluster::setMgTranscast);
            newConfig.getVxcoreVip().ifPresent(cluster::setCoreVip);
            newConfig.getVxmgVip().ifPresent(cluster::setMgVip);

            // Each remote core gets a fresh random id and the local device's model and vendor. The
            // hostname is null when the host has none.
            Set<DeviceInfo> remoteNodes = new HashSet<>();
            for (Host remoteHost : remoteHosts) {
                DeviceInfo node = DeviceInfo.builder()
                        .id(UUID.randomUUID().toString())
                        .ip(remoteHost.toIp())
                        .hostname(remoteHost.toHostname(false).orElse(null))
                        .type(DeviceTypeEnum.CORE_SERVER)
                        .model(localDevice.getModel())
                        .vendor(localDevice.getVendor())
                        .cluster(cluster)
                        .build();
                remoteNodes.add(node);
            }
            Set<DeviceInfo> remoteVxdb = new HashSet<>();
            // An absent database list counts as empty. Database hosts are not checked for
            // duplicates or for being local.
            for (Host vxdbHost : newConfig.getDatabaseHosts().orElseGet(ImmutableList::of)) {
                DeviceInfo node = DeviceInfo.builder()
                        .id(UUID.randomUUID().toString())
                        .ip(vxdbHost.toIp())
                        .hostname(vxdbHost.toHostname(false).orElse(null))
                        .type(DeviceTypeEnum.VX_DATABASE)
                        .model("VideoXpert Database")
                        .vendor(localDevice.getVendor())
                        .cluster(cluster)
                        .build();
                remoteVxdb.add(node);
            }

            if (clusterConfigurator.isPresent()) {
                // The configurator gets the local device and the separate core and database sets
                // before they are merged.
                cluster.setStatus(VxConfigStatusEnum.CONFIGURING);
                // start the cluster configuration
                clusterConfigurator.get().startConfiguration(localDevice, remoteNodes, remoteVxdb);
            }
            // if there is no ClusterConfigurator the nodes are still added.
            remoteNodes.addAll(remoteVxdb);

            // The local device is linked directly, not through addNewNodeToCluster, so it does not
            // change the license node count.
            cluster.addNodes(localDevice);
            localDevice.setCluster(cluster);
            // Every remote core and database node may reuse an earlier device record and checks
            // the license count. A failure throws before commitAndClose.
            for (DeviceInfo remoteNode : remoteNodes) {
                addNewNodeToCluster(cluster, remoteNode);
            }
            // Committed before the cache update and commissioning, so neither runs for a setup
            // that failed to save.
            tx.commitAndClose();
            // make sure the system cache is now 'configured' once the tx is committed to DB
            this.systemConfigured.setSystemConfigured(cluster.getStatus() == VxConfigStatusEnum.CONFIGURED);
            // remoteNodes now also holds the database nodes, so those are commissioned too.
            for (DeviceInfo remoteNode : remoteNodes) {
                LOG.info("Licensing remote node {} {}", remoteNode.getHost(), remoteNode.getId());
                licensing.commission(remoteNode.getId());
            }
        } catch (Exception ex) {
            // Check failures keep their own codes. Any other exception is logged and reported as
            // INVALID_VALUE on hosts.
            Throwables.throwIfInstanceOf(ex, WebApplicationException.class);
            LOG.warn("Failed to configure cluster", ex);
            throw new WebApplicationException(buildErrorResponse(SerenityCode.INVALID_VALUE,
                    "Failure", "hosts"));
        } finally {
            // Reached only after tryLock succeeded, so the lock is always released, even on
            // failure.
            this.configLock.unlock();
        }
    }

    private void addNewNodeToCluster(ClusterInfo cluster, DeviceInfo remoteNode) {
        // Matches on the same id, or on the same IP together with the same type. A database device
        // at a core's IP therefore does not match the core.
        Optional<DeviceInfo> existing = dataStore.readOne(DeviceInfo.class, Query.or(
                DeviceInfo.Field.ID.isEqualTo(remoteNode.getId()),
                Query.and(DeviceInfo.Field.IP.isEqualTo(remoteNode.getIp()),
                        DeviceInfo.Field.TYPE.isEqualTo(remoteNode.getType()))));
        if (existing.isPresent()) {
            // This node was previously in the cluster and was removed
            DeviceInfo previousDeviceInfo = existing.get().setDeleted(false);
            previousDeviceInfo
                    .merge(remoteNode, EnumSet.of(DeviceInfo.Field.IP, DeviceInfo.Field.MODEL,
                            DeviceInfo.Field.VENDOR, DeviceInfo.Field.VERSION, DeviceInfo.Field.ID));
            previousDeviceInfo.setCluster(cluster);
            cluster.addNodes(previousDeviceInfo);
        } else {
            dataStore.insert(remoteNode.setCluster(cluster));
            cluster.addNodes(remoteNode);
        }
        // Each added node asks licensing for one more slot. FAIL_NO_LICENSE maps to
        // LICENSE_REQUIRED, and any other non-OK result maps to LICENSE_COUNT_EXCEEDED.
        CommissionResponseEnum result = licensing.addedNode();
        checkCondition(result == CommissionResponseEnum.OK,
                serenityErrorThrower(result == CommissionResponseEnum.FAIL_NO_LICENSE
                        ? SerenityCode.LICENSE_REQUIRED
                        : SerenityCode.LICENSE_COUNT_EXCEEDED),
                "Running 4+ Cores requires an additional license, please contact Northwind support");
    }

    /**
     * Both VIPs must resolve. Hosts are compared by resolved address, so a hostname and its own IP
     * listed together count as duplicates. Exactly one host must be local, and remoteHosts
     * receives the rest in request order.
     */
    private Host validateClusterConfig(ConfigNewVxCluster configNewVxCluster, List<Host> remoteHosts) {
        configNewVxCluster.getVxcoreVip().map(Host::new).ifPresent(ClusterConfigHandler::validateIpAddress);
        configNewVxCluster.getVxmgVip().map(Host::new).ifPresent(ClusterConfigHandler::validateIpAddress);
        Set<InetAddress> nodeAddressSet = new HashSet<>();
        Host localHost = null;
        for (Host host : configNewVxCluster.getHosts()) {
            InetAddress nodeAddress = validateIpAddress(host);
            // Set.add returns false for an address already seen.
            check(nodeAddressSet.add(nodeAddress), SerenityCode.INVALID_VALUE, "Duplicate node: " + host, "hosts");
            if (isLocalAddress(host, nodeAddress)) {
                // A second host resolving to a local address is rejected.
                check(localHost == null, SerenityCode.INVALID_VALUE,
                        "Two IPs for the same local host", "hosts");
                LOG.info("{} is the local address", nodeAddress);
                localHost = host;
            } else {
                LOG.info("Checking remote server {}", host);
                remoteHosts.add(host);
            }
        }
        LOG.info("done looking at addresses, checking to make sure there is a local address");
        check(localHost != null, SerenityCode.INVALID_VALUE, "Cluster must contain the local server", "hosts");

        return localHost;
    }

    /**
     * A configured local address is compared as text with the host's text form. A hostname
     * therefore does not match a configured IP, even when it resolves to that IP. Any exception
     * becomes INVALID_VALUE on hosts.
     */
    private boolean isLocalAddress(Host host, InetAddress nodeAddress)  {
        try {
            // a configured local address takes precedence over the network interfaces
            if (interfaceConfig.getConfiguredLocalAddress().isPresent()) {
                return host.toString().equals(interfaceConfig.getConfiguredLocalAddress().get());
            } else { // otherwise check the local network interfaces
                return NetworkUtil.isAddressOfNetworkInterface(nodeAddress);
            }
        } catch (Exception ex) {
            throw new WebApplicationException(buildErrorResponse(SerenityCode.INVALID_VALUE,
                    "Could not check if IP is local: " + nodeAddress, "hosts"));
        }
    }

    private static InetAddress validateIpAddress(Host host) {
        try {
            // getByName accepts literal IPs and resolves hostnames. A name that cannot be resolved
            // becomes INVALID_VALUE on hosts.
            return InetAddress.getByName(host.toString());
        } catch (UnknownHostException e) {
            LOG.warn("Failed to configure system", e);
            throw new WebApplicationException(buildErrorResponse(SerenityCode.INVALID_VALUE,
                    "Failed to resolve hostname: " + host, "hosts"));
        }
    }

    @POST
    @Path(VALIDATE_NAS_PATH)
    public ResourceBoolean validateExportNas(NetworkStorageInfo nasInfo) {
        // When a username comes without a password and the caller may update the cluster, the
        // stored password is decrypted and used, but only if the username equals the stored one.
        // Otherwise the request is checked as sent.
        if (nasInfo.getUsername().isPresent() && nasInfo.getPassword().isEmpty()
                && auth.isPermissible(ResourceTypeEnum.CONFIG_VX_CLUSTER, CrudOperationEnum.UPDATE)) {
            ClusterInfo cluster = dataStore.readOne(ClusterInfo.class, ClusterInfo.Field.CLUSTER_ID.exists()).get();
            if (nasInfo.getUsername().equals(cluster.getExportPathUsername())) {
                nasInfo = NetworkStorageInfo.builder(nasInfo).password(cluster.getExportPathPassword()
                        .map(CryptoUtil::decryptString).orElse(null)).build();
            }
        }
        return ConfigUtil.validatePath(nasInfo, true);
    }

    @POST
    @Path(ADD_NODES_PATH)
    public void addNodesToCluster(ConfigNewVxNodes newNodes) throws Exception {
        // Either core hosts or a non-empty database list must be given. An empty host list with no
        // database list gives BadRequest.
        checkNotNull(newNodes, SerenityPreconditions.BadRequest, "Must provide ConfigNewVxNodes");
        checkCondition(!newNodes.getHosts().isEmpty() || !newNodes.getDatabaseHosts().map(Collection::isEmpty).orElse(true),
                SerenityPreconditions.BadRequest, "ConfigNewVxNodes.hosts must not be empty");
        checkAuthorization(auth.isPermissible(ResourceTypeEnum.CONFIG_VX_CLUSTER, CrudOperationEnum.UPDATE));
        int clusterMaxSize = licensing.getClusterMaxSize();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceInfo localDevice = dataStore.getById(DeviceInfo.class, productInfo.getDeviceId()).get();
            ClusterInfo cluster = dataStore.readOne(ClusterInfo.class, ClusterInfo.Field.CLUSTER_ID.exists())
                    .orElse(null);
            // The cluster must exist, be CONFIGURED and have every current node ONLINE before any
            // host is looked at.
            checkCondition(cluster != null, serenityErrorThrower(SerenityCode.NOT_READY),
                    "Cluster must be configured first");
            checkCondition(cluster.getStatus() == VxConfigStatusEnum.CONFIGURED,
                    SerenityPreconditions.ServiceUnavailable, "Cluster is configuring");
            checkCondition(cluster.getNodes().stream().allMatch(dev -> dev.getState() == DeviceStateEnum.ONLINE),
                    serenityErrorThrower(SerenityCode.NOT_READY), "All current nodes must be online before adding new nodes");

            // Seeded with the resolved IPs of the current core servers only; database nodes are
            // left out.
            Set<InetAddress> existingNodeIps = cluster.getNodes().stream()
                    .filter(dev -> dev.getType() == DeviceTypeEnum.CORE_SERVER)
                    .map(dev -> dev.getHost().toAddress()).collect(Collectors.toSet());
            Set<DeviceInfo> remoteNodes = new HashSet<>();
            for (Host host : newNodes.getHosts()) {
                InetAddress newHostAddr = validateIpAddress(host);
                checkValid(!isLocalAddress(host, newHostAddr), "hosts"); // can't re-add local node
                // Set.add fails both for a host already in the cluster and for one listed twice in
                // this request.
                checkValid(existingNodeIps.add(newHostAddr), "hosts"); // throws duplicates or existing in system

                DeviceInfo node = DeviceInfo.builder()
                        .id(UUID.randomUUID().toString())
                        .ip(host.toIp())
                        .hostname(host.toHostname(false).orElse(null))
                        .type(DeviceTypeEnum.CORE_SERVER)
                        .model(localDevice.getModel())
                        .vendor(localDevice.getVendor())
                        .cluster(cluster)
                        .build();
                remoteNodes.add(node);
            }
            Set<DeviceInfo> remoteVxdb = new HashSet<>();
            // Database hosts are neither resolved nor checked for duplicates here.
            for (Host vxdbHost : newNodes.getDatabaseHosts().orElseGet(ImmutableList::of)) {
                DeviceInfo node = DeviceInfo.builder()
                        .id(UUID.randomUUID().toString())
                        .ip(vxdbHost.toIp())
                        .hostname(vxdbHost.toHostname(false).orElse(null))
                        .type(DeviceTypeEnum.VX_DATABASE)
                        .model("VideoXpert Database")
                        .vendor(localDevice.getVendor())
                        .cluster(cluster)
                        .build();
                remoteVxdb.add(node);
            }

            // The set now holds existing plus new cores. With a limit of 3, two existing and two
            // new cores give 4 and fail with LICENSE_REQUIRED.
            checkCondition(
                    existingNodeIps.size() <= clusterMaxSize,
                    serenityErrorThrower(
                            clusterMaxSize == 3 ? SerenityCode.LICENSE_REQUIRED : SerenityCode.LICENSE_COUNT_EXCEEDED),
                    "Running 4+ Cores requires an additional license, please contact Northwind support");
            Runnable eventAdder = null;
            if (clusterConfigurator.isPresent()) {
                // The configurator returns a task that is held back and run only after the commit
                // below.
                eventAdder = clusterConfigurator.get().addNewNodes(cluster.getNodes(), remoteNodes, remoteVxdb);
            }

            // Database nodes are linked before cores. Each call updates the license count and may
            // throw before commit.
            remoteVxdb.forEach(remoteNode -> addNewNodeToCluster(cluster, remoteNode));
            remoteNodes.forEach(remoteNode -> addNewNodeToCluster(cluster, remoteNode));

            tx.commitAndClose();
            // run the event adder once the transaction is committed
            if (eventAdder != null) {
                eventAdder.run();
            }
            // Only core nodes are commissioned here, because remoteNodes holds no database nodes
            // in this method.
            remoteNodes.forEach(remoteNode -> this.licensing.commission(remoteNode.getId()));
        } catch (Exception ex) {
            // Logged before the type check, so check failures are logged too. They are rethrown
            // unchanged, while other exceptions become INVALID_VALUE on hosts.
            LOG.warn("Failed to add nodes to cluster", ex);
            Throwables.throwIfInstanceOf(ex, WebApplicationException.class);
            throw new WebApplicationException(buildErrorResponse(SerenityCode.INVALID_VALUE,
                    "Failure", "hosts"));
        }
    }

    /**
     * Gives other handlers the same node URI that getNode and deleteNode serve.
     */
    public static URI createDeleteCoreLink(String id) {
        return buildNodeSelfUri(id);
    }
}
