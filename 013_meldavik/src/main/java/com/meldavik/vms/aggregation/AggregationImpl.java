package com.meldavik.vms.aggregation;

import com.google.inject.Inject;
import com.meldavik.vms.aggregation.api.Aggregation;
import com.meldavik.vms.configuration.api.ConfigStore;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.domain.experts.DataInterfaceExpert;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientException;
import com.meldavik.vms.serenity.client.jaxrs2.SerenityClientBuilderProvider;
import com.meldavik.vms.serenity.handler.aggregation.AggregationConfig;
import com.meldavik.vms.serenity.types.Bookmark;
import com.meldavik.vms.serenity.types.BookmarkLock;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.Devices;
import com.meldavik.vms.serenity.types.Event;
import com.meldavik.vms.serenity.types.Events;
import com.meldavik.vms.serenity.types.Export;
import com.meldavik.vms.serenity.types.MemberStateEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityError;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.StreamFormatEnum;
import com.meldavik.vms.serenity.types.StreamProtocolEnum;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.serenity.types.Versions;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.AggregatedInfo;
import com.meldavik.vms.vxs.db.types.AggregationInfo;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataInterfaceInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.ExportInfo;
import com.meldavik.vms.vxs.db.types.MemberInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.UriBuilder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregation of member systems on a cluster (VxPro): talks to each member's serenity REST API
 * with the member's stored host, port and credentials, within the connect and read timeouts of
 * {@link AggregationConfig}.
 * <p>
 * A member's refresh reads its system resource and keeps the member's state (online, unauthorized,
 * unavailable, with the error the member gave) and its system's name and links in step, and copies
 * the member's devices and data sources, and its events changed since its cursor, into local
 * records of its system; refreshes run one at a time on a background thread, for a member when it
 * is added, when asked for, and for every member at start. A member flagged for deletion is
 * removed together with its system on its next refresh. Local copies of member resources are read
 * again from their self link on the member.
 */
@Component
@Condition(
        target = ConditionUtil.class,
        method = "hasFeature",
        args = "cluster")
public class AggregationImpl implements Aggregation {

    private static final Logger LOG = LoggerFactory.getLogger(AggregationImpl.class);

    private static final String SYSTEM_PATH = "/system";
    private static final String VERSIONS_PATH = "/system/versions";

    private final DataStore dataStore;
    private final SerenityClientBuilderProvider clientBuilderProvider;
    private final ConfigStore configStore;

    private AggregationConfig config;
    private ExecutorService refresher;
    private DbHook<MemberInfo> memberDbHook;

    @Inject
    public AggregationImpl(DataStore dataStore, SerenityClientBuilderProvider clientBuilderProvider,
            ConfigStore configStore) {
        this.dataStore = dataStore;
        this.clientBuilderProvider = clientBuilderProvider;
        this.configStore = configStore;
    }

    @Activate
    public void start() {
        config = configStore.getConfig(AggregationConfig.class.getName(), AggregationConfig.builder().build());
        refresher = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "aggregation-refresh");
            thread.setDaemon(true);
            return thread;
        });
        // A new member is read as soon as it is stored; a member flagged for deletion is removed.
        memberDbHook = new DbHook<MemberInfo>() {
            @Override
            public void postInsert(MemberInfo entity) {
                requestMemberRefresh(entity);
            }

            @Override
            public void postUpdate(MemberInfo original, MemberInfo modified) {
                if (Boolean.TRUE.equals(modified.isDeleteInProgress()) && !Boolean.TRUE.equals(original.isDeleteInProgress())) {
                    requestMemberRefresh(modified);
                }
            }
        };
        dataStore.registerDbHook(MemberInfo.class, memberDbHook);
        for (MemberInfo member : dataStore.readAll(MemberInfo.class)) {
            requestMemberRefresh(member);
        }
    }

    @Deactivate
    public void stop() {
        dataStore.unregisterDbHook(MemberInfo.class, memberDbHook);
        refresher.shutdownNow();
    }

    @Override
    public void requestMemberRefresh(MemberInfo newMember) {
        Optional<Long> memberId = newMember.getMemberId();
        if (!memberId.isPresent()) {
            LOG.warn("Refresh asked for a member that is not stored: {}", newMember.getHostName());
            return;
        }
        refresher.execute(() -> {
            try {
                refreshMember(memberId.get());
            } catch (RuntimeException ex) {
                LOG.warn("Refresh of member {} failed", memberId.get(), ex);
            }
        });
    }

    @Override
    public String verifyConnectionToRemoteSite(MemberInfo newMember) {
        RemoteSite site = readRemoteSite(newMember);
        // The member and its system are stored with what the member says of itself.
        newMember.setSerenityVersion(site.version);
        newMember.getSystem().setName(site.system.getName().orElse(null));
        newMember.getSystem().setLinks(toLinkMap(site.system));
        return site.system.getId();
    }

    @Override
    public void syncRemoteSiteResourceWithLocalDb(AggregatedInfo localAggregatedInfo) {
        SystemInfo system = localAggregatedInfo.getSystem()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Not the copy of a member's resource: " + localAggregatedInfo.getId()));
        String selfLink = localAggregatedInfo.getLinks()
                .map(links -> links.get(SerenityRelationEnum.SELF.toString()))
                .orElseThrow(() -> new IllegalArgumentException(
                        "No member link for " + localAggregatedInfo.getId()));
        MemberInfo member = findMember(system.getId());

        Class<? extends SerenityResource> remoteType = remoteTypeOf(localAggregatedInfo);
        SerenityResource remote;
        try {
            remote = withClient(member, client -> client.requestUri(selfLink).get(remoteType));
        } catch (SerenityClientException | ProcessingException ex) {
            // The change was made on the member; its local copy stays as it was until read again.
            LOG.warn("Could not read {} {} from member {}", remoteType.getSimpleName(), localAggregatedInfo.getId(),
                    system.getId(), ex);
            return;
        }

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            if (localAggregatedInfo instanceof BookmarkInfo) {
                dataStore.getById(BookmarkInfo.class, localAggregatedInfo.getId())
                        .ifPresent(local -> copyBookmark((Bookmark) remote, local));
            } else if (localAggregatedInfo instanceof ExportInfo) {
                dataStore.getById(ExportInfo.class, localAggregatedInfo.getId())
                        .ifPresent(local -> copyExport((Export) remote, local));
            } else if (localAggregatedInfo instanceof EventInfo) {
                dataStore.getById(EventInfo.class, localAggregatedInfo.getId())
                        .ifPresent(local -> copyEvent((Event) remote, local));
            } else if (localAggregatedInfo instanceof DeviceInfo) {
                dataStore.getById(DeviceInfo.class, localAggregatedInfo.getId())
                        .ifPresent(local -> copyDevice((Device) remote, local));
            } else if (localAggregatedInfo instanceof DataSourceInfo) {
                dataStore.getById(DataSourceInfo.class, localAggregatedInfo.getId())
                        .ifPresent(local -> copyDataSource((DataSource) remote, local));
            }
            tx.commitAndClose();
        }
    }

    @Override
    public void syncRemoteSiteNewResourceWithLocalDb(String remoteSystemId, SerenityResource remoteSerenityResource) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            SystemInfo system = dataStore.readOne(SystemInfo.class, SystemInfo.Field.ID.isEqualTo(remoteSystemId))
                    .orElseThrow(() -> new IllegalArgumentException("No member system " + remoteSystemId));
            if (remoteSerenityResource instanceof Bookmark) {
                Bookmark bookmark = (Bookmark) remoteSerenityResource;
                // A bookmark's copy belongs to the copy of its data source.
                Optional<DataSourceInfo> dataSource = bookmark.getDataSourceId()
                        .flatMap(id -> dataStore.getById(DataSourceInfo.class, id));
                if (!dataSource.isPresent()) {
                    LOG.warn("Bookmark {} of member {} not copied: its data source {} has no local copy",
                            bookmark.getId(), remoteSystemId, bookmark.getDataSourceId().orElse(null));
                    return;
                }
                BookmarkInfo local = BookmarkInfo.builder()
                        .id(bookmark.getId())
                        .dataSource(dataSource.get())
                        .time(bookmark.getTime())
                        .startTime(bookmark.getTime())
                        .endTime(bookmark.getTime())
                        .system(system)
                        .build();
                copyBookmark(bookmark, local);
                dataStore.insert(local);
            } else if (remoteSerenityResource instanceof Export) {
                Export export = (Export) remoteSerenityResource;
                ExportInfo local = ExportInfo.builder()
                        .id(export.getId())
                        .initiated(export.getInitiated())
                        .ownerName(export.getOwner().orElse(null))
                        .numberOfClips(export.getExportClips().size())
                        .system(system)
                        .build();
                copyExport(export, local);
                dataStore.insert(local);
            } else {
                throw new IllegalArgumentException("No local copy kept of " + remoteSerenityResource.getClass().getSimpleName());
            }
            tx.commitAndClose();
        }
    }

    /**
     * Reads the member, then its system resource, and stores the outcome; a member flagged for
     * deletion is removed instead.
     */
    private void refreshMember(long memberId) {
        MemberInfo member;
        DateTime eventsSince;
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            member = dataStore.readOne(MemberInfo.class, MemberInfo.Field.MEMBER_ID.isEqualTo(memberId)).orElse(null);
            eventsSince = dataStore.readOne(AggregationInfo.class, eventCursorOf(memberId))
                    .flatMap(AggregationInfo::getLastResourceTime).orElse(null);
        }
        if (member == null) {
            return;
        }
        if (Boolean.TRUE.equals(member.isDeleteInProgress())) {
            removeMember(memberId);
            return;
        }

        RemoteSite site = null;
        SerenityClientException refused = null;
        String unreachable = null;
        try {
            site = readRemoteSite(member);
        } catch (SerenityClientException ex) {
            refused = ex;
        } catch (ProcessingException ex) {
            unreachable = ex.getMessage();
        }
        // A failed read of the devices, data sources or events leaves their copies as they are.
        List<Device> devices = null;
        List<DataSource> dataSources = null;
        List<Event> events = null;
        if (site != null) {
            SystemRepresentation system = site.system;
            try {
                devices = withClient(member, client -> readAllPages(client,
                        system.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DEVICES),
                        Devices.class, Devices::getDevices, Devices::getCollectionHeader));
                dataSources = withClient(member, client -> readAllPages(client,
                        system.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES),
                        DataSources.class, DataSources::getDataSources, DataSources::getCollectionHeader));
            } catch (SerenityClientException | ProcessingException ex) {
                LOG.warn("Could not read the devices and data sources of member {}", memberId, ex);
                dataSources = null;
            }
            try {
                events = withClient(member, client -> readAllPages(client,
                        system.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_EVENTS).map(uri -> eventsSince == null ? uri
                                : UriBuilder.fromUri(uri).queryParam("modified_since", eventsSince.withZone(DateTimeZone.UTC)).build()),
                        Events.class, Events::getEvents, Events::getCollectionHeader));
            } catch (SerenityClientException | ProcessingException ex) {
                LOG.warn("Could not read the events of member {}", memberId, ex);
            }
        }

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            MemberInfo stored = dataStore.readOne(MemberInfo.class, MemberInfo.Field.MEMBER_ID.isEqualTo(memberId))
                    .orElse(null);
            if (stored == null || Boolean.TRUE.equals(stored.isDeleteInProgress())) {
                return;
            }
            if (site != null) {
                stored.setMemberStateEnum(MemberStateEnum.ONLINE);
                stored.setSerenityVersion(site.version);
                stored.setHttpStatusCode(null);
                stored.setErrorCode(null);
                stored.setErrorField(null);
                stored.setErrorMessage(null);
                stored.getSystem().setName(site.system.getName().orElse(null));
                stored.getSystem().setLinks(toLinkMap(site.system));
                stored.getSystem().setLastModified(DateTime.now());
                if (dataSources != null) {
                    copyDevicesAndDataSources(stored.getSystem(), devices, dataSources);
                }
                if (events != null) {
                    copyEvents(stored, events);
                }
            } else if (refused != null) {
                Optional<SerenityError> error = refused.getError();
                stored.setMemberStateEnum(isAuthFailure(refused, error)
                        ? MemberStateEnum.UNAUTHORIZED : MemberStateEnum.UNAVAILABLE);
                stored.setHttpStatusCode(refused.getResponseCode());
                stored.setErrorCode(error.map(e -> e.getCode().toString()).orElse(null));
                stored.setErrorField(error.flatMap(SerenityError::getField).orElse(null));
                stored.setErrorMessage(error.flatMap(SerenityError::getMessage).orElse(refused.getResponseData()));
            } else {
                stored.setMemberStateEnum(MemberStateEnum.UNAVAILABLE);
                stored.setHttpStatusCode(null);
                stored.setErrorCode(SerenityCode.REMOTE_SYSTEM_UNREACHABLE.toString());
                stored.setErrorField(null);
                stored.setErrorMessage(unreachable);
            }
            stored.setLastModified(DateTime.now());
            tx.commitAndClose();
        }
    }

    /**
     * Keeps a copy of each of the member's devices and data sources under its system, with the
     * member's ids (the remote handlers find them by id), updates the copies kept and removes those
     * the member no longer has. A data source belongs to the copy of the device its device link
     * names.
     */
    private void copyDevicesAndDataSources(SystemInfo system, List<Device> devices, List<DataSource> dataSources) {
        Map<String, DeviceInfo> deviceCopies = new HashMap<>();
        dataStore.readAll(DeviceInfo.class, DeviceInfo.Field.SYSTEM.join(SystemInfo.Field.ID.isEqualTo(system.getId())))
                .forEach(copy -> deviceCopies.put(copy.getId(), copy));
        Map<String, DataSourceInfo> dataSourceCopies = new HashMap<>();
        dataStore.readAll(DataSourceInfo.class, DataSourceInfo.Field.SYSTEM.join(SystemInfo.Field.ID.isEqualTo(system.getId())))
                .forEach(copy -> dataSourceCopies.put(copy.getId(), copy));

        Map<URI, DeviceInfo> devicesByLink = new HashMap<>();
        for (Device remote : devices) {
            DeviceInfo local = deviceCopies.remove(remote.getId());
            if (local == null) {
                if (dataStore.exists(DeviceInfo.class, remote.getId())) {
                    LOG.warn("Device {} of member {} not copied: a device here has its id", remote.getId(), system.getId());
                    continue;
                }
                local = DeviceInfo.builder().id(remote.getId()).ip(remote.getIp()).type(remote.getType())
                        .state(remote.getState()).hostname(remote.getHostname().orElse(null))
                        .model(remote.getModel().orElse("unknown")).vendor(remote.getVendor().orElse("unknown"))
                        .version(remote.getVersion().orElse("unknown")).system(system).build();
                copyDevice(remote, local);
                dataStore.insert(local);
            } else {
                copyDevice(remote, local);
            }
            Optional<URI> self = remote.getLinkUri(SerenityRelationEnum.SELF);
            if (self.isPresent()) {
                devicesByLink.put(self.get(), local);
            }
        }
        for (DataSource remote : dataSources) {
            DeviceInfo parent = remote.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DEVICE).map(devicesByLink::get).orElse(null);
            if (parent == null) {
                LOG.warn("Data source {} of member {} not copied: its device has no copy", remote.getId(), system.getId());
                continue;
            }
            DataSourceInfo local = dataSourceCopies.remove(remote.getId());
            if (local == null) {
                if (dataStore.exists(DataSourceInfo.class, remote.getId())) {
                    LOG.warn("Data source {} of member {} not copied: a data source here has its id", remote.getId(),
                            system.getId());
                    continue;
                }
                local = DataSourceInfo.builder().id(remote.getId()).parent(parent).streamType(remote.getType())
                        .system(system).build();
                copyDataSource(remote, local);
                dataStore.insert(local);
            } else {
                local.setParent(parent);
                copyDataSource(remote, local);
            }
            copyMjpegPullInterface(remote, local);
        }
        // What is left the member no longer has; bookmark copies of a data source go before it.
        for (DataSourceInfo gone : dataSourceCopies.values()) {
            dataStore.readAll(BookmarkInfo.class, BookmarkInfo.Field.DATA_SOURCE.join(gone.identity()))
                    .forEach(dataStore::remove);
            dataStore.remove(gone);
        }
        deviceCopies.values().forEach(dataStore::remove);
    }

    /**
     * Keeps a copy of each of the member's events read since its cursor under its system, with the
     * member's ids (the remote events handler finds them by id), updates the copies kept, and moves
     * the cursor to the latest change read.
     */
    private void copyEvents(MemberInfo member, List<Event> events) {
        AggregationInfo cursor = dataStore.readOne(AggregationInfo.class, eventCursorOf(member.getMemberId().get()))
                .orElseGet(() -> dataStore.insert(AggregationInfo.builder()
                        .resourceType(ResourceTypeEnum.EVENT.toString()).member(member).build()));
        for (Event remote : events) {
            EventInfo local = dataStore.getById(EventInfo.class, remote.getId()).orElse(null);
            if (local == null) {
                local = EventInfo.builder().id(remote.getId()).ackTime(remote.getAckTime()).eventTime(remote.getTime())
                        .audibleNotify(remote.isAudibleNotify()).situationType(remote.getSituationType())
                        .severity(remote.getSeverity()).sourceId(remote.getSourceDeviceId())
                        .eventProperties(new HashMap<>(remote.getProperties())).initial(remote.isInitial().orElse(true))
                        .system(member.getSystem()).build();
                copyEvent(remote, local);
                dataStore.insert(local);
            } else if (local.getSystem().isPresent()) {
                copyEvent(remote, local);
            } else {
                LOG.warn("Event {} of member {} not copied: an event here has its id", remote.getId(), member.getSystem().getId());
            }
        }
        events.stream().map(Event::getLastModified).flatMap(Optional::stream).max(Comparator.naturalOrder())
                .ifPresent(cursor::setLastResourceTime);
    }

    private static Query<AggregationInfo> eventCursorOf(long memberId) {
        return Query.and(AggregationInfo.Field.RESOURCE_TYPE.isEqualTo(ResourceTypeEnum.EVENT.toString()),
                AggregationInfo.Field.MEMBER.join(MemberInfo.Field.MEMBER_ID.isEqualTo(memberId)));
    }

    /**
     * All items of a member's collection, following its next links page by page; none when the
     * member gives no link to the collection.
     */
    private static <C extends SerenityResource, T> List<T> readAllPages(SerenityClient client, Optional<URI> first,
            Class<C> collectionType, java.util.function.Function<C, List<T>> items,
            java.util.function.Function<C, Optional<CollectionHeader>> header) {
        List<T> all = new ArrayList<>();
        URI next = first.orElse(null);
        while (next != null) {
            C page = client.requestUri(next).get(collectionType);
            all.addAll(items.apply(page));
            next = header.apply(page).flatMap(ch -> ch.getLinkUri(SerenityRelationEnum.NEXT)).orElse(null);
        }
        return all;
    }

    private static boolean isAuthFailure(SerenityClientException ex, Optional<SerenityError> error) {
        if (ex.getResponseCode() == 401 || ex.getResponseCode() == 403) {
            return true;
        }
        return error.map(SerenityError::getCode)
                .map(code -> code == SerenityCode.UNAUTHORIZED || code == SerenityCode.UNAUTHENTICATED
                        || code == SerenityCode.AUTH_EXPIRED)
                .orElse(false);
    }

    /**
     * Removes the member and its system; copies of its resources refer to the system, and its read
     * cursors to the member, so they go before it.
     */
    private void removeMember(long memberId) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            MemberInfo member = dataStore.readOne(MemberInfo.class, MemberInfo.Field.MEMBER_ID.isEqualTo(memberId))
                    .orElse(null);
            if (member == null) {
                return;
            }
            String systemId = member.getSystem().getId();
            // Removals can't filter on a join, so the copies are read and removed one by one.
            dataStore.readAll(BookmarkInfo.class, BookmarkInfo.Field.SYSTEM.join(SystemInfo.Field.ID.isEqualTo(systemId)))
                    .forEach(dataStore::remove);
            dataStore.readAll(ExportInfo.class, ExportInfo.Field.SYSTEM.join(SystemInfo.Field.ID.isEqualTo(systemId)))
                    .forEach(dataStore::remove);
            dataStore.readAll(EventInfo.class, EventInfo.Field.SYSTEM.join(SystemInfo.Field.ID.isEqualTo(systemId)))
                    .forEach(dataStore::remove);
            dataStore.readAll(DataSourceInfo.class, DataSourceInfo.Field.SYSTEM.join(SystemInfo.Field.ID.isEqualTo(systemId)))
                    .forEach(dataStore::remove);
            dataStore.readAll(DeviceInfo.class, DeviceInfo.Field.SYSTEM.join(SystemInfo.Field.ID.isEqualTo(systemId)))
                    .forEach(dataStore::remove);
            dataStore.readAll(AggregationInfo.class, AggregationInfo.Field.MEMBER.join(MemberInfo.Field.MEMBER_ID.isEqualTo(memberId)))
                    .forEach(dataStore::remove);
            SystemInfo system = member.getSystem();
            dataStore.remove(member);
            dataStore.remove(system);
            tx.commitAndClose();
            LOG.info("Removed member {} ({})", memberId, systemId);
        }
    }

    /**
     * The member's system resource and the serenity version it speaks.
     */
    private RemoteSite readRemoteSite(MemberInfo member) {
        return withClient(member, client -> new RemoteSite(
                client.requestUri(SYSTEM_PATH).get(SystemRepresentation.class),
                client.requestUri(VERSIONS_PATH).get(Versions.class).getCurrentVersion()));
    }

    private static final class RemoteSite {
        private final SystemRepresentation system;
        private final String version;

        private RemoteSite(SystemRepresentation system, String version) {
            this.system = system;
            this.version = version;
        }
    }

    private <R> R withClient(MemberInfo member, java.util.function.Function<SerenityClient, R> request) {
        SerenityClient client = clientBuilderProvider.get()
                .target(member.getHostName().toString(), member.getPort(), true)
                .credentials(member.getUsername(), CryptoUtil.decryptString(member.getPassword()), null)
                .timeout(config.getConnectTimeoutMillis(), config.getReadTimeoutMillis(), TimeUnit.MILLISECONDS)
                .build();
        try (SerenityClient c = client) {
            return request.apply(c);
        }
    }

    private MemberInfo findMember(String systemId) {
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            return dataStore.readOne(MemberInfo.class,
                    MemberInfo.Field.SYSTEM.join(SystemInfo.Field.ID.isEqualTo(systemId)))
                    .orElseThrow(() -> new IllegalArgumentException("No member for system " + systemId));
        }
    }

    private static Class<? extends SerenityResource> remoteTypeOf(AggregatedInfo local) {
        if (local instanceof BookmarkInfo) {
            return Bookmark.class;
        } else if (local instanceof ExportInfo) {
            return Export.class;
        } else if (local instanceof EventInfo) {
            return Event.class;
        } else if (local instanceof DeviceInfo) {
            return Device.class;
        } else if (local instanceof DataSourceInfo) {
            return DataSource.class;
        }
        throw new IllegalArgumentException("No local copy kept of " + local.getClass().getSimpleName());
    }

    private static Map<String, String> toLinkMap(SerenityResource resource) {
        Map<String, String> links = new HashMap<>();
        resource.getLinks().forEach((rel, uri) -> links.put(rel.toString(), uri.toString()));
        return links;
    }

    private static void copyBookmark(Bookmark remote, BookmarkInfo local) {
        local.setName(remote.getName().orElse(null));
        local.setDescription(remote.getDescription().orElse(null));
        local.setGroupId(remote.getGroupId().orElse(null));
        local.setTime(remote.getTime());
        Optional<BookmarkLock> lock = remote.getLock();
        local.setLock(lock.map(BookmarkLock::isEnabled).orElse(false));
        lock.filter(BookmarkLock::isEnabled).ifPresent(l -> {
            local.setStartTime(l.getStartTime());
            local.setEndTime(l.getEndTime());
        });
        local.setLinks(toLinkMap(remote));
        local.setLastModified(DateTime.now());
    }

    private static void copyExport(Export remote, ExportInfo local) {
        local.setName(remote.getName().orElse(null));
        local.setStatus(remote.getStatus());
        local.setReason(remote.getStatusReason().orElse(null));
        local.setPercentComplete(remote.getPercentComplete());
        local.setRemaining(remote.getRemaining().orElse(0));
        local.setCompleted(remote.getCompleted().orElse(null));
        local.setSize(remote.getSize().map(Integer::longValue).orElse(null));
        local.setLinks(toLinkMap(remote));
        local.setLastModified(DateTime.now());
    }

    private static void copyEvent(Event remote, EventInfo local) {
        local.setAckState(remote.getAckState());
        local.setAckTime(remote.getAckTime());
        local.setAckUserName(remote.getAckUser().orElse(null));
        local.setAckClientId(remote.getAckClientId().orElse(null));
        local.setAckClientName(remote.getAckClientName().orElse(null));
        local.setWakeup(remote.getWakeup().orElse(null));
        local.setLinks(toLinkMap(remote));
        local.setLastModified(DateTime.now());
    }

    private static void copyDevice(Device remote, DeviceInfo local) {
        local.setName(remote.getName().orElse(null));
        local.setState(remote.getState());
        local.setCommissionedRemotely(remote.isCommissioned());
        local.setLinks(toLinkMap(remote));
        local.setLastModified(DateTime.now());
    }

    /**
     * The member's MJPEG pull interface, through which the remote MJPEG handler opens sessions on the
     * member.
     */
    private void copyMjpegPullInterface(DataSource remote, DataSourceInfo local) {
        Optional<URI> endpoint = remote.getDataInterfaces().stream()
                .filter(di -> di.getProtocol() == StreamProtocolEnum.MJPEG_PULL)
                .map(di -> di.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ENDPOINT))
                .filter(Optional::isPresent).map(Optional::get).findFirst();
        if (endpoint.isPresent() && local.getDataInterfaces().stream().noneMatch(DataInterfaceExpert::isMjpegPull)) {
            local.addDataInterfaces(dataStore.insert(DataInterfaceInfo.builder().parent(local).number(0)
                    .transcoded(false).bitRate(0).codec(StreamFormatEnum.JPEG).unicastUri(endpoint.get()).build()));
        }
    }

    private static void copyDataSource(DataSource remote, DataSourceInfo local) {
        local.setName(remote.getName().orElse(null));
        remote.isEnabled().ifPresent(local::setEnabled);
        local.setState(remote.getState());
        local.setLinks(toLinkMap(remote));
        local.setLastModified(DateTime.now());
    }
}
