/*
 * Pushes locally stored analytic configuration, sessions and behaviors to a remote analytic server
 * over its REST API, and relays that server's zone events back into the local event manager. sync
 * reads the remote state first (the system entry document, every page of sessions with embedded
 * behaviors, and the analytic config), before any database transaction opens. It then opens a
 * read-write transaction and applies any online/offline transition found while contacting the
 * server. If the device is online, commissioned and not deleted, it picks a full or incremental
 * sync and, running as a dedicated local user, sends config patches and then session and behavior
 * creates, patches and deletes. Finally it opens or closes the per-device event websocket, whose
 * clients live in a concurrent map shared across calls until cleanupState or a socket error
 * removes them.
 */
package com.meldavik.vms.server.manager.analyticserver;

import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.google.common.base.Throwables;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.http.client.HttpClientBuilder;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.EmbedParamBuilder;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.client.api.SerenityWebSocketClient;
import com.meldavik.vms.serenity.client.jaxrs2.ClientBuilderImpl;
import com.meldavik.vms.serenity.handler.datasources.DataInterfaceAdapter;
import com.meldavik.vms.serenity.translator.AnalyticBehaviorTranslator;
import com.meldavik.vms.serenity.translator.AnalyticSessionTranslator;
import com.meldavik.vms.serenity.types.AnalyticBehavior;
import com.meldavik.vms.serenity.types.AnalyticBehaviors;
import com.meldavik.vms.serenity.types.AnalyticSession;
import com.meldavik.vms.serenity.types.AnalyticSessions;
import com.meldavik.vms.serenity.types.Config;
import com.meldavik.vms.serenity.types.ConfigAnalytic;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.Event;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.Events;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewAnalyticBehavior;
import com.meldavik.vms.serenity.types.NewAnalyticSession;
import com.meldavik.vms.serenity.types.NotificationRequest;
import com.meldavik.vms.serenity.types.SerenityPatch;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.StreamProtocolEnum;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.server.api.DeviceRefreshService;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.expressions.AndExpression;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.network.NetworkUtil;
import com.meldavik.vms.vxs.db.types.AnalyticBehaviorInfo;
import com.meldavik.vms.vxs.db.types.AnalyticConfigInfo;
import com.meldavik.vms.vxs.db.types.AnalyticSessionInfo;
import com.meldavik.vms.vxs.db.types.ClusterInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.UriBuilder;

import org.apache.http.conn.ConnectTimeoutException;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds injected services and two pieces of state shared by every sync call. The first is one
 * JAX-RS client that each per-device REST client wraps. The second is the map of open event
 * websockets keyed by analytic device id.
 */
@Component
class AnalyticServerSynchronizer {

    private static final Logger LOG = LoggerFactory.getLogger(AnalyticServerSynchronizer.class);
    private DataStore datastore;
    private AnalyticSessionTranslator sessionTranslator;
    private AnalyticBehaviorTranslator behaviorTranslator;
    private EventManager eventManager;
    private DataInterfaceAdapter dataInterfaceAdapter;
    private ProductInformation prodInfo;
    /**
     * A key is added only after a websocket client is built, and is removed on socket error, on
     * disconnect, on a sync that finds the device unfit to relay events, and by cleanupState.
     * While a key is present, connectWebSocketIfNeeded opens no second socket for that device.
     */
    private Map<String, SerenityWebSocketClient> deviceIdToWsClient;
    /**
     * Built once in the constructor; buildClient wraps this same instance for every device.
     */
    private Client jaxRsClient;
    private Authorization auth;
    private DeviceRefreshService refreshService;

    /**
     * Per-call snapshot of remote state, gathered by buildServerData before the transaction
     * starts. If the /system call fails, system, remoteSessions and config stay null.
     * remoteSessions and config can also be null on their own when only their fetch fails, and the
     * later steps skip work on null.
     */
    private static class AnalyticServerSyncData {
        List<AnalyticSessions> remoteSessions;
        ConfigAnalytic config;
        SystemRepresentation system;
        SerenityClientBuilder serenityClientBuilder;
        SerenityClient serenityClient;
        /**
         * Empty means the stored device state is left as it is; otherwise it is the transition to
         * apply inside the transaction.
         */
        Optional<DeviceStateEnum> newDeviceState = Optional.empty();
        /**
         * Set only for the VXPRO product type: the address of the local interface picked to talk
         * to the server's host, handed to the data-interface builder.
         */
        String bestCallbackForPro;
    }

    @Inject
    AnalyticServerSynchronizer(DataStore datastore, EventManager eventManager, AnalyticSessionTranslator sessionTranslator,
                               AnalyticBehaviorTranslator behaviorTranslator, DataInterfaceAdapter dataInterfaceAdapter,
                               Cluster cluster, ProductInformation prodInfo, Authorization auth, DeviceRefreshService refreshService) {
        this.datastore = datastore;
        this.sessionTranslator = sessionTranslator;
        this.behaviorTranslator = behaviorTranslator;
        this.eventManager = eventManager;
        this.dataInterfaceAdapter = dataInterfaceAdapter;
        this.prodInfo = prodInfo;
        // Thread-safe client with SSL and Jackson XML support, so concurrent syncs for different
        // devices can share it.
        this.jaxRsClient = new HttpClientBuilder().withSslSupport().threadSafe().withXmlSupport(new JacksonXmlModule()).build();
        // Entries are added by sync and removed from websocket error and disconnect callbacks,
        // which may run on other threads, so a concurrent map is used.
        this.deviceIdToWsClient = new ConcurrentHashMap<>();
        this.auth = auth;
        this.refreshService = refreshService;
    }

    /**
     * Returns a new SyncTaskData only when the device qualified and both sync steps returned
     * normally. It returns empty when the device is offline, deleted or uncommissioned, and also
     * when any exception escapes; that exception is logged and not rethrown.
     */
    Optional<SyncTaskData> sync(String analyticDeviceId, SyncTaskData syncTaskData) {

        Optional<SyncTaskData> newSyncTaskData = Optional.empty();

        try {

            // Remote calls run here, before the transaction opens, so the transaction does not
            // span those network round trips.
            AnalyticServerSyncData data = buildServerData(analyticDeviceId);
            // Captured before the local queries run, and stored as the next last-completed time.
            // Because the incremental queries use greater-than-or-equal, rows modified while this
            // sync runs are picked up again next time.
            DateTime thisSyncStartTime = DateTime.now();
            boolean shouldRelayEvents = false;

            try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                DeviceInfo serverDevice = datastore.getById(DeviceInfo.class, analyticDeviceId).orElse(null);
                // The transition is applied before the state check below. A device just marked
                // OFFLINE skips syncing, and one just marked ONLINE syncs in this same pass.
                data.newDeviceState.ifPresent(state -> {
                    LOG.warn("Setting analytic server device {} to {}", analyticDeviceId, state);
                    serverDevice.setState(state);
                });

                if (serverDevice.getState() == DeviceStateEnum.ONLINE &&
                    !serverDevice.isDeleted() && serverDevice.isCommissioned()) {

                    shouldRelayEvents = true;

                    // Full when the scheduled full-sync time has passed or, on VXCORE, when
                    // cluster info changed since the last sync.
                    boolean isFullSync = shouldDoFullSync(syncTaskData, thisSyncStartTime);

                    LOG.info("Starting sync with analytic server {}. Full sync: {}. Next full sync time: {}",
                             new Object[] {analyticDeviceId, isFullSync, syncTaskData.getNextScheduledFullSyncTime()});

                    // If the user row is absent this passes null to runAs.
                    UserInfo streamingUser = getStreamingUser().orElse(null);

                    // The identity switch lasts until the try-with-resources block closes the
                    // returned resource, so both sync steps run as that user.
                    try (Resource toClose = auth.runAs(streamingUser)) {

                        // A full sync queries from the epoch, so every row's LAST_MODIFIED
                        // qualifies and all local sessions and config are considered. An
                        // incremental sync only sees rows changed at or after the last completed
                        // sync.
                        DateTime lastModifiedTimeForQueries = isFullSync? new DateTime(0) : syncTaskData.getLastCompletedSyncTime();

                        // Config is patched first, then sessions and behaviors; both read the
                        // remote snapshot taken before the transaction.
                        syncConfigAnalytic(data, serverDevice, lastModifiedTimeForQueries);
                        syncSessionsAndBehaviors(data, serverDevice, lastModifiedTimeForQueries);
                    }

                    // Example: a full sync finishing at 10:00 schedules the next full sync for
                    // 10:05, while an incremental sync keeps the existing schedule. In both cases
                    // the stored last-completed time is this sync's start time.
                    newSyncTaskData = Optional.of(new SyncTaskData(thisSyncStartTime, isFullSync ? DateTime.now().plusMinutes(5) : syncTaskData.getNextScheduledFullSyncTime()));
                }
                // Commits even when the device did not qualify, so an online/offline transition
                // still persists.
                tx.commit();
                LOG.info("Finished sync with analytic server {}", analyticDeviceId);
            }

            // Only a device that passed the state check keeps a websocket; for any other device an
            // existing socket is closed and dropped.
            if (shouldRelayEvents) {
                connectWebSocketIfNeeded(data, analyticDeviceId);
            } else {
                closeAndRemoveWebSocket(analyticDeviceId);
            }
        } catch (Exception e) {
            LOG.error("Problem during sync with server {}", analyticDeviceId, e);
        }

        return newSyncTaskData;
    }

    /**
     * Marks an OFFLINE device ONLINE once /system answers, and an ONLINE device OFFLINE when this
     * block throws; other states are left untouched. getAllSessionsEmbedBehaviors and getConfig
     * catch their own exceptions, so their failures only leave fields null and change no state
     * here.
     */
    private AnalyticServerSyncData buildServerData(String analyticDeviceId) {
        DeviceInfo serverDevice = datastore.getById(DeviceInfo.class, analyticDeviceId).orElse(null);

        AnalyticServerSyncData data = new AnalyticServerSyncData();
        // The builder is kept as well as the client, because the websocket is later built from the
        // same builder.
        data.serenityClientBuilder = buildClient(serverDevice);
        data.serenityClient = data.serenityClientBuilder.build();

        try {
            // The system document is the entry point whose links lead to the sessions, the
            // configuration and the event websocket.
            data.system = data.serenityClient.requestUri("/system").get(SystemRepresentation.class);

            if (serverDevice.getState() == DeviceStateEnum.OFFLINE) {
                data.newDeviceState = Optional.of(DeviceStateEnum.ONLINE);
            }

            data.remoteSessions = getAllSessionsEmbedBehaviors(data.serenityClient, data.system).orElse(null);
            data.config = getConfig(data.serenityClient, data.system).orElse(null);

        } catch (Exception e) {
            // ProcessingExceptions get thrown when remote server is not contactable
            // Mark the remote server device as offline
            if (e instanceof ProcessingException && e.getCause().getClass() == ConnectTimeoutException.class) {
                LOG.warn("Analytic server {} appears to be down, or otherwise not contactable: {}", serverDevice.getId(), e.getMessage());
            } else {
                LOG.error("Exception during attempt to contact analytic server {}", serverDevice.getId(), e);
            }
            if (serverDevice.getState() == DeviceStateEnum.ONLINE) {
                data.newDeviceState = Optional.of(DeviceStateEnum.OFFLINE);
            }
        }

        // Runs whether or not the server answered, since it depends only on the stored host and
        // the local interfaces.
        if (prodInfo.getProductType() == ProductInformation.ProductType.VXPRO) {
            data.bestCallbackForPro = NetworkUtil.pickBestLocalAddressToCommunicateWith(serverDevice.getHost().toAddress(), NetworkUtil.INTERFACE_SUPPLIER.get()).getHostAddress();
        }
        return data;
    }

    /**
     * The scheduled time must be strictly before this sync's start. Example: next full sync at
     * 10:05 and this sync at 10:04 gives an incremental sync, unless the VXCORE cluster check
     * below forces a full one.
     */
    private boolean shouldDoFullSync(SyncTaskData syncTaskData, DateTime thisSyncTime) {
        boolean isFullSync = syncTaskData.getNextScheduledFullSyncTime().isBefore(thisSyncTime);
        if (!isFullSync && prodInfo.getProductType() == ProductInformation.ProductType.VXCORE) {
            // on vxcore, anytime the MG TranscastPorts change, we should do a full sync
            boolean mgTranscastPotentiallyModified = datastore.readOne(ClusterInfo.class, ClusterInfo.Field.LAST_MODIFIED.greaterThanOrEqual(syncTaskData.getLastCompletedSyncTime())).map(ifExists -> true).orElse(false);
            if (mgTranscastPotentiallyModified) {
                isFullSync = true;
            }
        }

        return isFullSync;
    }

    /**
     * Reads the LOCAL-domain user named "_analyticserver"; it is empty when no such row exists.
     */
    private Optional<UserInfo> getStreamingUser() {

        return datastore.readOne(UserInfo.class, Query.and(UserInfo.Field.NAME.isEqualTo("_analyticserver"),
                                                           UserInfo.Field.DOMAIN.isEqualTo("LOCAL")));
    }

    /**
     * Subscribes to the two object-in-zone situation types, with user notification off. The server
     * answers the subscription POST with the websocket address in its Location header. The client
     * is stored only after it is built, so a failed connect leaves no key and the next qualifying
     * sync tries again.
     */
    private void connectWebSocketIfNeeded(AnalyticServerSyncData data, String deviceId) {
        if (deviceIdToWsClient.containsKey(deviceId)) {
            return;
        }

        final NotificationRequest notificationRequest =  NotificationRequest.builder()
                .addSituationTypes(InternalSituationTypeEnum.ANALYTIC_OBJECT_IN_ZONE.toString())
                .addSituationTypes(InternalSituationTypeEnum.ANALYTIC_NO_OBJECT_IN_ZONE.toString())
                .userNotification(false)
                .build();

        try {
            URI eventUri = data.system.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_EVENT_WSS).orElse(null);
            URI wssUri = URI.create(data.serenityClient.requestUri(eventUri).post(notificationRequest).getLocation());
            SerenityWebSocketClient webSocketClient = data.serenityClientBuilder.buildWebSocketClient(wssUri, new SerenityWebSocketClient.MessageListener() {


                // Each event with a known situation type becomes a local event on the
                // INTERNAL_SERENITY topic, with the analytic server's device id as its source
                // device. Unknown types are logged and skipped without stopping the batch.
                @Override
                public void onEvents(Events events) {
                    for (Event event : events.getEvents()) {
                        InternalSituationTypeEnum situationType = InternalSituationTypeEnum.fromString(event.getSituationType()).orElse(null);
                        if (situationType == null) {
                            LOG.warn("Unexpectedly received event with situation {} from analytic server {}, ignoring",
                                     event.getSituationType(), deviceId);
                            continue;
                        }

                        Map<EventPropertyKey, Object> props = mapped(event.getProperties());

                        SerenityEvent managerSideEvent = SerenityEvent.builder()
                                .situation(situationType)
                                .time(event.getTime())
                                .sourceDeviceId(deviceId)
                                .addProperties(props)
                                .build();

                        eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, managerSideEvent);
                    }
                }

                // Keeps only properties whose names map to an EventPropertyKey, with values passed
                // through as they are. Example: two properties where only one name is a known key
                // gives a one-entry map.
                private Map<EventPropertyKey, Object> mapped(Map<String, Object> properties) {
                    Map<EventPropertyKey, Object> result = new HashMap<>();

                    for (Map.Entry<String, Object> prop : properties.entrySet()) {
                        EventPropertyKey.fromString(prop.getKey()).ifPresent(pk -> result.put(pk, prop.getValue()));
                    }
                    return result;
                }

                @Override
                public void onError(Throwable t) {
                    // Removing the key here lets the next qualifying sync open a fresh socket.
                    closeAndRemoveWebSocket(deviceId);
                }

                @Override
                public void onDisconnect() {
                    closeAndRemoveWebSocket(deviceId);
                }
            });

            deviceIdToWsClient.put(deviceId, webSocketClient);
        } catch (Exception e) {
            LOG.error("Error during websocket connect for events to analytic server, {}", data.system, e);
        }
    }

    /**
     * Local sessions changed since the query time, directly or through their behaviors, data
     * source or source device, are matched by id against remote sessions from every page. Matches
     * are patched, unmatched ones are created, and remote sessions with no live local counterpart
     * are deleted. A remote fetch failure leaves remoteSessions null, so nothing is touched.
     */
    private void syncSessionsAndBehaviors(AnalyticServerSyncData data, DeviceInfo analyticDevice, DateTime lastModifiedTimeForQueries) {
        if (data.remoteSessions == null) {
            return;
        }

        Map<String, AnalyticSessionInfo> localModifiedSessions = getLocalSessions(lastModifiedTimeForQueries, analyticDevice);

        LOG.debug("Found {} modified sessions since {} for analytic server device {}",
                  localModifiedSessions.size(), lastModifiedTimeForQueries, analyticDevice);

        List<AnalyticSessionInfo> toCreate = new ArrayList<>();
        Map<AnalyticSessionInfo, AnalyticSession> toModify = new HashMap<>();
        Set<URI> toDelete = new HashSet<>();

        fillDeltas(toCreate, toModify, toDelete, localModifiedSessions, data.remoteSessions);

        LOG.debug("Will create {}, modify {}, and delete {} sessions on analytic server device {}",
                  toCreate.size(), toModify.size(), toDelete.size(), analyticDevice);

        // Read from the first page only; the list holds at least that page whenever it is
        // non-null.
        URI createLink = data.remoteSessions.get(0).getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ADD_ANALYTIC_SESSION).orElse(null);

        if (createLink == null) {
            // With no create link nothing is created, modified or deleted in this pass, although
            // the deltas were already computed.
            faultEvent("Cannot create sessions! No link to add analytic sessions!");
            return;
        }

        createNewSessions(analyticDevice.getId(), toCreate, createLink, data);
        modifySessions(analyticDevice.getId(), lastModifiedTimeForQueries, toModify, data);
        deleteAll(data.serenityClient, toDelete);

        // The refresh depends on queued work, not on whether the individual remote calls
        // succeeded.
        if (!toCreate.isEmpty() || !toModify.isEmpty() || !toDelete.isEmpty()) {
            refreshService.refreshDevice(analyticDevice);
        }
    }

    /**
     * Acts only when this device's local config row was modified at or after the query time. It
     * then sends a patch that carries only the x resolution, and only when that differs from the
     * remote value. If the remote config could not be read, it raises a fault event instead.
     */
    private void syncConfigAnalytic(AnalyticServerSyncData data, DeviceInfo analyticDevice, DateTime lastModifiedTimeForQueries) {
        AnalyticConfigInfo localConfig =
                datastore.readOne(AnalyticConfigInfo.class,
                                  new AndExpression<>(AnalyticConfigInfo.Field.ANALYTIC_DEVICE.isEqualTo(analyticDevice),
                                                    AnalyticConfigInfo.Field.LAST_MODIFIED.greaterThanOrEqual(lastModifiedTimeForQueries)))
                        .orElse(null);

        if (localConfig != null) {
            if (data.config == null) {
                LOG.error("Cannot obtain analytic Config. Cannot update analytic config settings for device {}",
                          analyticDevice);
                String msg = "Cannot obtain analytic config from analytic server " + analyticDevice;
                faultEvent(msg, msg);
            }
            else if (!localConfig.getXResolution().equals(data.config.getXResolution())) {
                ConfigAnalytic.Patch patch = ConfigAnalytic.Patch.builder().xResolution(localConfig.getXResolution().orElse(null)).build();
                URI editUri = data.config.getLinkUri(SerenityRelationEnum.EDIT).orElse(null);
                patch(data.serenityClient, editUri, patch);
            }
        }
    }

    /**
     * Removes from the candidate map each id that still exists locally under a data source whose
     * parent device is not deleted; everything left gets a delete link. Example: remote ids A, B
     * and C, with A already matched and removed. B exists locally but was not modified, so it is
     * kept; C has no local row, so it is deleted. This check is what stops an incremental sync
     * from deleting unmodified sessions.
     */
    private Set<URI> getLinksForDeletedSessions(Map<String, AnalyticSession> potentiallyDeleted) {
        // Anything in the map that exists locally, remove -- it's still a real session
        List<AnalyticSessionInfo> localEntities
                = datastore.readAll(AnalyticSessionInfo.class,
                                    Query.and(AnalyticSessionInfo.Field.ID.isIn(potentiallyDeleted.keySet()),
                                    AnalyticSessionInfo.Field.DATA_SOURCE.join(
                                            DataSourceInfo.Field.PARENT.join(DeviceInfo.Field.DELETED.isEqualTo(false)))));

        Set<URI> deleteLinks = getDeleteLinksForItemsMissingLocally(potentiallyDeleted, localEntities);
        return deleteLinks;
    }

    /**
     * Any local behavior row with the same id keeps the remote behavior; unlike sessions, the
     * parent device's deleted flag is not checked.
     */
    private Set<URI> getLinksForDeletedBehaviors(Map<String, AnalyticBehavior> potentiallyDeleted) {
        // Anything in the map that exists locally, remove -- it's still a real behavior
        List<AnalyticBehaviorInfo> localEntities
                = datastore.readAll(AnalyticBehaviorInfo.class,
                                    AnalyticBehaviorInfo.Field.ID.isIn(potentiallyDeleted.keySet()));

        Set<URI> deleteLinks = getDeleteLinksForItemsMissingLocally(potentiallyDeleted, localEntities);
        return deleteLinks;
    }

    /**
     * Mutates the map passed in. Resources without a delete link are logged and left out, and the
     * returned set collapses duplicate links.
     */
    private Set<URI> getDeleteLinksForItemsMissingLocally(Map<String, ? extends SerenityResource> potentiallyDeleted, List<? extends EntityWithId> localEntities) {
        localEntities.stream().forEach(entity -> potentiallyDeleted.remove(entity.getId()));

        Set<URI> deleteLinks = potentiallyDeleted.values().stream()
                .map(r -> {
                    URI link = r.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DELETE).orElse(null);
                    if (link == null) {
                        LOG.error("Delete link was missing from resource: {}", r);
                    }
                    return link;
                })
                .filter(li -> li != null)
                .collect(Collectors.toSet());
        return deleteLinks;
    }

    /**
     * For each matched pair, a session patch is sent only if the session or its source device
     * changed strictly after lastSyncTime. The behaviors are then compared regardless of that
     * check: stale remote ones are deleted, missing ones are created and matched ones are patched.
     * A session with no resolvable source is skipped entirely.
     */
    private void modifySessions(String analyticDeviceId, DateTime lastSyncTime,
                                Map<AnalyticSessionInfo, AnalyticSession> toModify, AnalyticServerSyncData data) {

        for (Map.Entry<AnalyticSessionInfo, AnalyticSession> toMod : toModify.entrySet()) {
            AnalyticSessionInfo localSession = toMod.getKey();
            AnalyticSession remoteSession = toMod.getValue();

            URI thisSource = buildSource(analyticDeviceId, localSession, data).orElse(null);

            if (thisSource == null) {
                continue;
            }

            URI sessionEditLink = remoteSession.getLinkUri(SerenityRelationEnum.EDIT).orElse(null);
            DeviceInfo sourceDevice = localSession.getDataSource().map(d -> d.getParent()).orElse(null);

            // The query used greater-than-or-equal, so a session modified exactly at lastSyncTime,
            // or one pulled in only by a data source or behavior change, reaches here but sends no
            // session patch.
            if (localSession.getLastModified().isAfter(lastSyncTime) || sourceDevice.getLastModified().isAfter(lastSyncTime)) {
                AnalyticSession.Patch sessionPatch = sessionTranslator.translateForPatch(localSession, remoteSession, thisSource).orElse(null);
                LOG.debug("Session {} (or its concomitants) was modified, sending patch: {}", localSession.getId(), sessionPatch);
                patch(data.serenityClient, sessionEditLink, sessionPatch);
            }

            // These should be enabled if their DeviceInfo/DataSourceInfo have enabled set to true
            Set<AnalyticBehaviorInfo> localBehaviors = localSession.getAnalyticBehaviors();

            // Present when the embed query parameter worked; otherwise the behaviors are fetched
            // through the session's own link below.
            AnalyticBehaviors remoteBehaviors = (AnalyticBehaviors) remoteSession.getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_ANALYTIC_BEHAVIORS);

            if (remoteBehaviors == null) {
                LOG.debug("Embedding of behaviors into sessions during call to analytic server {} didn't work, " + 
                                  "making separate call for session {}", analyticDeviceId, localSession.getId());

                URI behaviorsLink = remoteSession.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ANALYTIC_BEHAVIORS).orElse(null);
                remoteBehaviors = get(data.serenityClient, behaviorsLink).orElse(null);

                if (remoteBehaviors == null) {
                    LOG.error("Cannot sync behaviors! {}", remoteSession);
                    continue;
                }
            }

            Set<AnalyticBehaviorInfo> toAdd = new HashSet<>();
            Map<AnalyticBehaviorInfo, AnalyticBehavior> toModifyBehaviors = new HashMap<>();
            Set<URI> toDelete = new HashSet<>();

            // Has no time filter: every local behavior of the session is either created or handed
            // to translateForPatch, and a patch that comes back empty is skipped by patch.
            fillDeltas(localBehaviors, remoteBehaviors, lastSyncTime, toAdd, toModifyBehaviors, toDelete);

            LOG.debug("Adding {}, Editing {}, Deleting {} behaviors", toAdd.size(), toModifyBehaviors.size(), toDelete.size());

            // Deletes are sent before adds for each session.
            for (URI toDel : toDelete) {
                LOG.debug("Deleting behavior {}", toDel);
                delete(data.serenityClient, toDel);
            }

            URI addLink = remoteBehaviors.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ADD_ANALYTIC_BEHAVIOR).orElse(null);
            // A behavior is enabled remotely only when its own flag is set, its data source is
            // enabled and the source device is commissioned.
            boolean enabledByMaster = isDeviceAndDataSourceAllowBehavior(localSession);

            for (AnalyticBehaviorInfo b : toAdd) {
                NewAnalyticBehavior create = behaviorTranslator.translateForCreation(b, enabledByMaster && b.isEnabled());
                LOG.debug("Creating behavior on session {}: {}", localSession.getId(), create);
                post(data.serenityClient, addLink, create);
            }

            for (Map.Entry<AnalyticBehaviorInfo, AnalyticBehavior> toEdit : toModifyBehaviors.entrySet()) {
                AnalyticBehaviorInfo localBehavior = toEdit.getKey();
                AnalyticBehavior remoteBehavior = toEdit.getValue();
                AnalyticBehavior.Patch patch = behaviorTranslator.translateForPatch(localBehavior, remoteBehavior, enabledByMaster && localBehavior.isEnabled()).orElse(null);
                LOG.debug("Behavior {} edited, patching: {}", localBehavior.getId(), patch);
                URI behaviorEditLink = remoteBehavior.getLinkUri(SerenityRelationEnum.EDIT).orElse(null);
                patch(data.serenityClient, behaviorEditLink, patch);
            }
        }
    }

    /**
     * Prefers the session's stored source URI and falls back to one derived from its data source.
     * orElse evaluates its argument first, so the data interfaces are built even when a stored
     * source exists. An empty result means the session is skipped by its caller.
     */
    private Optional<URI> buildSource(String analyticDeviceId, AnalyticSessionInfo localSession, AnalyticServerSyncData data) {
        URI thisSource = null;
        DataSourceInfo dataSource = localSession.getDataSource().orElse(null);

        if (dataSource == null) {
            // This is actually an internal error -- core/pro should never have a missing datasource for an analytic session)
            LOG.error("Core/pro should never have a missing datasource for an analytic session {}", localSession);
        } else {
            thisSource = localSession.getSource().orElse(buildSource(analyticDeviceId, localSession, dataSource, data).orElse(null));
            if (thisSource == null) {
                LOG.error("Can't find an RTSP source URI for session {}", localSession);
            }
        }
        return Optional.ofNullable(thisSource);
    }

    /**
     * Picks the first RTSP_RTP data interface that has an endpoint link. When the session names a
     * data encoding, the interface must also match it. Example: with no encoding id, the first
     * RTSP_RTP interface with an endpoint wins.
     */
    private Optional<URI> buildSource(String analyticDeviceId, AnalyticSessionInfo localSession, DataSourceInfo dataSource, AnalyticServerSyncData data) {

        if (dataSource == null) {
            return Optional.empty();
        }

        return getDataInterfaces(analyticDeviceId, dataSource, data.bestCallbackForPro).stream()
                .filter( d -> !localSession.getDataEncodingId().isPresent() || d.getDataEncodingId().equals(localSession.getDataEncodingId()))
                .filter( d -> d.getProtocol() == StreamProtocolEnum.RTSP_RTP)
                .map( d -> d.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ENDPOINT).orElse(null))
                .filter( li -> li != null)
                .findFirst();
    }

    /**
     * Only VXPRO passes the chosen local callback address to the adapter; other product types use
     * the adapter's default form.
     */
    private Collection<DataInterface> getDataInterfaces(String analyticDeviceId, DataSourceInfo dataSource, String bestCallback) {
        if (prodInfo.getProductType() == ProductInformation.ProductType.VXPRO) {
            return dataInterfaceAdapter.buildDataInterfaces(dataSource, bestCallback);
        }
        return dataInterfaceAdapter.buildDataInterfaces(dataSource);
    }

    /**
     * For each session with a resolvable source, it POSTs the session and then GETs the created
     * resource to obtain its add-behavior link. It then creates every local behavior of that
     * session under it. A RuntimeException becomes a fault event and the loop moves on to the next
     * session.
     */
    private void createNewSessions(String analyticDeviceId, List<AnalyticSessionInfo> toCreate, URI createLink, AnalyticServerSyncData data) {

        for (AnalyticSessionInfo session : toCreate) {

            URI thisSource = buildSource(analyticDeviceId, session, data).orElse(null);

            if (thisSource == null) {
                continue;
            }

            NewAnalyticSession newSession = sessionTranslator.translateForCreation(session, thisSource);

            try {
                LOG.debug("Creating session on analytic device {} : {}", analyticDeviceId, newSession);
                AnalyticSession createdSession = postThenGetSession(data.serenityClient, createLink, newSession).orElse(null);

                if (createdSession == null) {
                    continue;
                }

                boolean enabledByMaster = isDeviceAndDataSourceAllowBehavior(session);

                if (!session.getAnalyticBehaviors().isEmpty()) {
                    LOG.debug("Creating {} behaviors of session {}", session.getAnalyticBehaviors().size(), createdSession.getId());
                }

                for (AnalyticBehaviorInfo behaviorToCreate : session.getAnalyticBehaviors()) {
                    boolean shouldBeEnabled = enabledByMaster && behaviorToCreate.isEnabled();
                    NewAnalyticBehavior newBehavior = behaviorTranslator.translateForCreation(behaviorToCreate, shouldBeEnabled);
                    LOG.debug("Creating new behavior on analytic device {}: {}", analyticDeviceId, newBehavior);
                    post(data.serenityClient, createdSession.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ADD_ANALYTIC_BEHAVIOR).orElse(null), newBehavior);
                }

            } catch (RuntimeException e) {
                faultEvent(e);
            }
        }
    }

    /**
     * False when the session has no data source; otherwise it requires the data source to be
     * enabled and its parent device to be commissioned.
     */
    private boolean isDeviceAndDataSourceAllowBehavior(AnalyticSessionInfo sess) {
        boolean dataSourceIsEnabled = sess.getDataSource().map(d -> d.isEnabled() && d.getParent().isCommissioned()).orElse(false);
        return dataSourceIsEnabled;
    }

    /**
     * A failure on one link raises a fault event and the remaining links are still tried.
     */
    private void deleteAll(SerenityClient serenityClient, Set<URI> deleteLinks) {
        for (URI deleteLink : deleteLinks) {
            try {
                LOG.debug("Deleting session {}", deleteLink);
                delete(serenityClient, deleteLink);
            } catch (RuntimeException e) {
                faultEvent(e);
            }
        }
    }

    /**
     * Indexes remote behaviors by id and removes each one a local behavior matches, filling the
     * modify or create side. Whatever remains becomes a delete candidate, filtered by local
     * existence.
     */
    private void fillDeltas(Set<AnalyticBehaviorInfo> localBehaviors, AnalyticBehaviors remoteBehaviors, DateTime lastSyncTime,
                            Set<AnalyticBehaviorInfo> created, Map<AnalyticBehaviorInfo, AnalyticBehavior> modified, Set<URI> toDelete) {

        Map<String, AnalyticBehavior> remoteBehaviorsById = new HashMap<>();

        for (AnalyticBehavior beh : remoteBehaviors.getAnalyticBehaviors()) {
            remoteBehaviorsById.put(beh.getId(), beh);
        }

        for (AnalyticBehaviorInfo localBehavior : localBehaviors) {

            AnalyticBehavior matchingRemoteBehavior = remoteBehaviorsById.remove(localBehavior.getId());
            if (matchingRemoteBehavior != null) {
                modified.put(localBehavior, matchingRemoteBehavior);
            } else {
                created.add(localBehavior);
            }
        }

        toDelete.addAll(getLinksForDeletedBehaviors(remoteBehaviorsById));
    }

    private void faultEvent(String message) {
        faultEvent(message, message);
    }

    /**
     * Raises a SYSTEM_FAULT event with a fixed fault code and software id. The source device is
     * this product's own device id, not the analytic server. data carries the detail (a stack
     * trace when built from an exception), and message is prefixed for display.
     */
    private void faultEvent(String data, String message) {
        Map<EventPropertyKey, Object> props = new HashMap<>();
        props.put(EventPropertyKey.FAULT_CODE, "19.874.A7");
        props.put(EventPropertyKey.FAULT_DATA, data);
        props.put(EventPropertyKey.FAULT_MESSAGE, "Error syncing with analytic server: " + message);
        props.put(EventPropertyKey.SOFTWARE_ID, "com.meldavik.vx.procore");

        com.meldavik.vms.eventing.api.Event event = SerenityEvent.builder().time(DateTime.now())
                .situation(InternalSituationTypeEnum.SYSTEM_FAULT)
                .source("analytic server synchronizer")
                .sourceDeviceId(prodInfo.getDeviceId())
                .addProperties(props)
                .build();
        eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, event);
    }

    private void faultEvent(Exception e) {
        faultEvent(Throwables.getStackTraceAsString(e), e.getMessage());
    }

    private void fillDeltas(List<AnalyticSessionInfo> created, Map<AnalyticSessionInfo, AnalyticSession> modified, Set<URI> toDelete,
                            Map<String, AnalyticSessionInfo> localSessions, List<AnalyticSessions> remoteSessionsPages) {
        Map<String, AnalyticSession> remoteSessionsById = new HashMap<>();

        for (AnalyticSessions page : remoteSessionsPages) {
            for (AnalyticSession session : page.getAnalyticSessions()) {
                remoteSessionsById.put(session.getId(), session);
            }
        }

        for (AnalyticSessionInfo localSession : localSessions.values()) {

            // A session with no data source is treated as deleted, as is one whose data source
            // parent or analytic device is deleted.
            boolean isDeleted = localSession.getAnalyticDevice().isDeleted() || localSession.getDataSource().map(d -> d.getParent().isDeleted()).orElse(true);

            if (isDeleted) {
                continue;
            }

            AnalyticSession matchingRemoteSession = remoteSessionsById.remove(localSession.getId());
            if (matchingRemoteSession != null) {
                modified.put(localSession, matchingRemoteSession);
            } else {
                created.add(localSession);
            }
        }

        // local deleted internal resources will be skipped in the above loop, and thus
        // not removed from remoteSessionsById. so when we process the removal links
        // anything missing local entity will effectively be treated as deleted
        toDelete.addAll(getLinksForDeletedSessions(remoteSessionsById));
    }

    /**
     * Selects this server's sessions where the session, any of its behaviors, its data source or
     * the data source's parent device has LAST_MODIFIED at or after lastSyncTime. Collectors.toMap
     * throws IllegalStateException if two rows share an id.
     */
    private Map<String, AnalyticSessionInfo> getLocalSessions(DateTime lastSyncTime, DeviceInfo analyticServer) {
        List<AnalyticSessionInfo> sessions =
                datastore.readAll(AnalyticSessionInfo.class,
                                  Query.and(AnalyticSessionInfo.Field.ANALYTIC_DEVICE.isEqualTo(analyticServer),
                                  Query.or(AnalyticSessionInfo.Field.LAST_MODIFIED.greaterThanOrEqual(lastSyncTime),
                                          AnalyticSessionInfo.Field.ANALYTIC_BEHAVIORS.semiJoin(
                                                  AnalyticBehaviorInfo.Field.LAST_MODIFIED.greaterThanOrEqual(lastSyncTime)),
                                          AnalyticSessionInfo.Field.DATA_SOURCE.join(
                                                  Query.or(DataSourceInfo.Field.LAST_MODIFIED.greaterThanOrEqual(lastSyncTime),
                                                           DataSourceInfo.Field.PARENT.join(
                                                                   DeviceInfo.Field.LAST_MODIFIED.greaterThanOrEqual(lastSyncTime))
                                                  )
                                          ))));
        Map<String, AnalyticSessionInfo> localModifiedSessions = sessions.stream().collect(Collectors.toMap(s->s.getId(), Function.identity()));
        return localModifiedSessions;
    }

    /**
     * Falls back to port 9093 when none is stored, and uses TLS when the port modulo 1000 is 443.
     * For example, 443 and 8443 use TLS, while 9093 (remainder 93) does not. The stored password
     * is decrypted, missing credentials become null, and connect and read timeouts are three
     * seconds.
     */
    private SerenityClientBuilder buildClient(DeviceInfo device) {
        String host = device.getHost().toString();
        int port = device.getPort().orElse(9093);
        String username = device.getUsername().orElse(null);
        String password = device.getPassword().map((enc) -> CryptoUtil.decryptString(enc)).orElse(null);
        return new ClientBuilderImpl(jaxRsClient).credentials(username, password, "LOCAL").target(host, port, port % 1000 == 443).timeout(3, 3, TimeUnit.SECONDS);
    }

    /**
     * Only 201 counts as success; other codes and exceptions are logged and never reach the
     * caller.
     */
    private void post(SerenityClient serenityClient, URI link, SerenityResource resource) {
        try {
            SerenityResponse response = serenityClient.requestUri(link).post(resource);
            if (response.getResponseCode() != 201) {
                LOG.error("Couldn't POST! {}, {}, {}", link, resource, loggable(response));
            }
        } catch (Exception e) {
            LOG.error("Error on POST! {}, {}", link, resource, e);
        }
    }

    private Object loggable(SerenityResponse response) {
        return response.getResponseCode() + " : " + response.getResponseHeaders() + " : " + response.getResponseData();
    }

    /**
     * A null patch means the translator found nothing to change, so no request is sent. Only 204
     * counts as success.
     */
    private void patch(SerenityClient serenityClient, URI link, SerenityPatch patch) {
        if (patch == null) {
            return;
        }
        try {
            SerenityResponse response = serenityClient.requestUri(link).patch(patch);
            if (response.getResponseCode() != 204) {
                LOG.error("Couldn't PATCH! {}, {}, {}", link, patch, loggable(response));
            }
        } catch (Exception e) {
            LOG.error("Error on PATCH! {}, {}", link, patch, e);
        }
    }

    /**
     * Returns empty for either a null body or an exception, both logged.
     */
    private Optional<AnalyticBehaviors> get(SerenityClient serenityClient, URI behaviorsLink) {
        try {
            AnalyticBehaviors behaviors = serenityClient.requestUri(behaviorsLink).get(AnalyticBehaviors.class);
            if (behaviors == null) {
                LOG.error("Error on GET of behaviors! {}", behaviorsLink);
            }
            return Optional.ofNullable(behaviors);
        } catch (Exception e) {
            LOG.error("Error on GET of behaviors! {}", behaviorsLink, e);
        }
        return Optional.empty();
    }

    /**
     * Only 204 counts as success; other codes and exceptions are logged, not rethrown.
     */
    void delete(SerenityClient serenityClient, URI link) {
        try {
            SerenityResponse response = serenityClient.requestUri(link).delete();
            if (response.getResponseCode() != 204) {
                LOG.error("Couldn't DELETE! {}, {}", link, loggable(response));
            }
        } catch (Exception e) {
            LOG.error("Error on DELETE! {}, {}", link, e);
        }
    }

    /**
     * Gets all the sessions an embed all child behaviors
     * @param serenityClient client in situ
     * @param system     a SystemRepresentation of the remote server
     * @return optionally, the iterable set of sessions
     */
    private Optional<List<AnalyticSessions>> getAllSessionsEmbedBehaviors(SerenityClient serenityClient, SystemRepresentation system) {
        try {

            URI sessLink = system.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ANALYTIC_SESSIONS).orElse(null);
            String embed = new EmbedParamBuilder().embed(SerenityRelationEnum.MELDAVIK_REL_ANALYTIC_BEHAVIORS).build();
            // The embed value goes through a URI template, so UriBuilder encodes it as a query
            // parameter.
            sessLink = UriBuilder.fromUri(sessLink).queryParam("embed", "{embed}").build(embed);
            List<AnalyticSessions> sessionsPages = new ArrayList<>();
            AnalyticSessions sessions = serenityClient.requestUri(sessLink).get(AnalyticSessions.class);
            sessionsPages.add(sessions);
            URI nextLink = sessions.getCollectionHeader().flatMap(h -> h.getLinkUri(SerenityRelationEnum.NEXT)).orElse(null);

            while (sessions.getAnalyticSessions().size() > 0 && nextLink != null) {
                sessions = serenityClient.requestUri(nextLink).get(AnalyticSessions.class);
                sessionsPages.add(sessions);
                nextLink = sessions.getCollectionHeader().flatMap(h -> h.getLinkUri(SerenityRelationEnum.NEXT)).orElse(null);
            }

            return Optional.of(sessionsPages);

        } catch (Exception e) {
            LOG.error("Couldn't retrieve all sessions, paged, with embedded behaviors", e);
        }
        return Optional.empty();
    }

    /**
     * Follows the system's configuration link and then that document's analytic link. A failure
     * logs, raises a fault event and returns empty.
     */
    private Optional<ConfigAnalytic> getConfig(SerenityClient serenityClient, SystemRepresentation system) {
        try {
            URI confLink = system.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_CONFIGURATION).orElse(null);
            Config config = serenityClient.requestUri(confLink).get(Config.class);
            URI analyticLink = config.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ANALYTIC).orElse(null);
            ConfigAnalytic configAnalytic = serenityClient.requestUri(analyticLink).get(ConfigAnalytic.class);
            return Optional.of(configAnalytic);
        } catch (Exception e) {
            LOG.error("Error getting config analytic!", e);
            faultEvent(e);
        }
        return Optional.empty();
    }

    /**
     * A 201 reply is followed by a GET on its Location header to obtain the created session with
     * its links. Any other code returns empty, and an exception also raises a fault event.
     */
    Optional<AnalyticSession> postThenGetSession(SerenityClient serenityClient, URI createLink, NewAnalyticSession newSession) {
        try {
            SerenityResponse response = serenityClient.requestUri(createLink).post(newSession);

            if (response.getResponseCode() != 201) {
                LOG.error("Couldn't CREATE! {}, {}", newSession, loggable(response));
            } else {
                String location = response.getLocation();
                return Optional.of(serenityClient.requestUri(location).get(AnalyticSession.class));
            }
        } catch (Exception e) {
            LOG.error("Error during post-then-get", e);
            faultEvent(e);
        }

        return Optional.empty();
    }

    /**
     * The websocket client is the only per-device state this class keeps, so closing it releases
     * everything held for the device.
     */
    void cleanupState(String analyticDeviceId) {
        closeAndRemoveWebSocket(analyticDeviceId);
    }

    /**
     * Removes the key before closing, so the map drops the client even if close throws
     * IOException.
     */
    private void closeAndRemoveWebSocket(String analyticDeviceId) {
        try {
            SerenityWebSocketClient wsClient = deviceIdToWsClient.remove(analyticDeviceId);
            if (wsClient != null) {
                wsClient.close();
            }
        } catch (IOException e) {
            LOG.error("Exception when closing websocket client to analytic server {}", analyticDeviceId, e);
        }
    }

}
