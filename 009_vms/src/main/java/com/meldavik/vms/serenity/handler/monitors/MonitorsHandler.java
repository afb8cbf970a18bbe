/*
 * Serves the monitor REST resource under /system/monitors: it lists monitors with paging and an
 * optional host-device filter, creates monitors together with their cells, reads and deletes a
 * monitor, patches monitors and single cells, and builds URIs for these resources. Collaborators
 * arrive through the injected bind methods, and start() must run after them, because it builds the
 * reverse-patch builders and the paging factory from the bound translators, data store and paging
 * handler. Each write follows one order: validate input, open a read-write transaction, load the
 * entity, check authorization and license, mutate, commit, and only then report an admin event.
 * Cells are addressed by a 1-based index inside their parent monitor.
 */
package com.meldavik.vms.serenity.handler.monitors;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.ReversePatchBuilder;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.AdvancedPagingSessionFactory;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.MonitorQueryEnum;
import com.meldavik.vms.serenity.types.CellLayoutEnum;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.Monitor;
import com.meldavik.vms.serenity.types.MonitorCell;
import com.meldavik.vms.serenity.types.Monitors;
import com.meldavik.vms.serenity.types.NewMonitor;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.MonitorCellInfo;
import com.meldavik.vms.vxs.db.types.MonitorInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.IntStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.meldavik.vms.business.api.ProductInformation.ProductType.VXPRO;
import static com.meldavik.vms.serenity.handler.common.Preconditions.BadRequest;
import static com.meldavik.vms.serenity.handler.common.Preconditions.NotFound;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkAuthorization;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkIsPresent;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkLength;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkLicense;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkNotNull;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkValid;
import static com.meldavik.vms.serenity.types.CellLayoutEnum.ONE_BY_ONE;
import static com.meldavik.vms.serenity.types.EventPropertyKey.MOD_CHANGES;
import static com.meldavik.vms.serenity.types.EventPropertyKey.MOD_ORIGINAL;
import static com.meldavik.vms.serenity.types.EventPropertyKey.MONITOR_CELL_INDEX;
import static com.meldavik.vms.serenity.types.EventPropertyKey.MONITOR_ID;
import static com.meldavik.vms.serenity.types.EventPropertyKey.MONITOR_NAME;
import static com.meldavik.vms.serenity.types.EventPropertyKey.NEW_DATA_SOURCE_ID;
import static com.meldavik.vms.serenity.types.EventPropertyKey.NEW_LAYOUT;
import static com.meldavik.vms.serenity.types.EventPropertyKey.NEW_NAME;
import static com.meldavik.vms.serenity.types.EventPropertyKey.NEW_NUMBER;
import static com.meldavik.vms.serenity.types.EventPropertyKey.NEW_SPEED;
import static com.meldavik.vms.serenity.types.EventPropertyKey.NEW_TIME;
import static com.meldavik.vms.serenity.types.InternalSituationTypeEnum.ADMIN_MONITOR_ADDED;
import static com.meldavik.vms.serenity.types.InternalSituationTypeEnum.ADMIN_MONITOR_CELL_MODIFIED;
import static com.meldavik.vms.serenity.types.InternalSituationTypeEnum.ADMIN_MONITOR_MODIFIED;
import static com.meldavik.vms.serenity.types.InternalSituationTypeEnum.ADMIN_MONITOR_REMOVED;
import static com.meldavik.vms.serenity.types.SerenityCode.UNAUTHORIZED;
import static com.meldavik.vms.vxs.db.types.MonitorCellInfo.Field.CELL_INDEX;
import static com.meldavik.vms.vxs.db.types.MonitorCellInfo.Field.PARENT;
import static com.meldavik.vms.vxs.db.types.MonitorInfo.Field.ID;

/**
 * Registered as a singleton REST handler; the system link to this collection is advertised only in
 * the VXPRO product mode, and every endpoint consumes and produces the vendor resource JSON type
 * unless a method overrides it.
 */
@Path("/system/monitors")
@Authorized(value = ResourceTypeEnum.MONITOR)
@SystemLink(value = SerenityRelationEnum.MELDAVIK_REL_MONITORS,
            modes = { ProductInformation.ProductType.VXPRO })
@Produces("application/vnd.meldavik.resource+json")
@Consumes("application/vnd.meldavik.resource+json")
@Component
public class MonitorsHandler implements RestSingleton {

    // Package-visible base path, equal to the class-level @Path value; every URI builder below
    // starts from it.
    static final String PATH = "/system/monitors";
    private static final Logger LOG = LoggerFactory.getLogger(MonitorsHandler.class);
    // Path templates relative to PATH; CELL_PATH binds the monitor id first and the cell index
    // second, and buildCellLink passes its arguments in that same order.
    private static final String MONITOR_PATH = "/monitor/{monitor_id}";
    private static final String CELL_PATH = "/cell/{monitor_id}/{id}";
    private static final String LOCK_PATH = "/lock/{monitor_id}";

    private DataStore dataStore;
    private MonitorCellTranslator cellTranslator;
    private MonitorTranslator monitorTranslator;
    // Created at field initialization, so it is ready before start(); it turns request query
    // parameters into MonitorInfo queries using the monitor field and query enums.
    private UltraFilter<Monitor, MonitorInfo> filterFactory
            = UltraFilter.create(Monitor.FieldEnum.class, MonitorQueryEnum.class);
    private Authorization auth;
    private EventReporting eventReporting;
    // Both reverse-patch builders stay null until start() runs; the cell builder is created
    // without an authorization check.
    private ReversePatchBuilder<MonitorInfo, Monitor> monitorUnpatchBuilder;
    private ReversePatchBuilder<MonitorCellInfo, MonitorCell> monitorCellUnpatchBuilder;
    private PagingHandler pagingHandler;
    // Pages are keyed on MONITOR_ID, and each page is wrapped by finalizeCollection; getMonitors
    // fails with a null reference if it is called before start().
    private AdvancedPagingSessionFactory<Monitor, MonitorInfo> pagingFactory;

    @Inject
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Inject
    public void bindCellTranslator(MonitorCellTranslator cellTranslator) {
        this.cellTranslator = cellTranslator;
    }

    @Inject
    public void bindMonitorTranslator(MonitorTranslator monitorTranslator) {
        this.monitorTranslator = monitorTranslator;
    }

    @Inject
    public void bindAuth(Authorization auth) {
        this.auth = auth;
    }

    @Inject
    public void bindEventReporting(EventReporting eventReporting) {
        this.eventReporting = eventReporting;
    }

    @Inject
    public void bindPagingHandler(PagingHandler pagingHandler) {
        this.pagingHandler = pagingHandler;
    }

    // Runs on activation after all bind methods, since the method references and builders below
    // capture the translators, data store and paging handler that those methods set.
    @Activate
    public void start() {
        this.monitorUnpatchBuilder
                = ReversePatchBuilder.create(Monitor.FieldEnum.class,
                                             monitorTranslator::translate);
        this.monitorCellUnpatchBuilder
                = ReversePatchBuilder.createWithNoAuthCheck(MonitorCell.FieldEnum.class,
                                                            cellTranslator::translate);

        // Each MonitorInfo read from the store is translated per request into a Monitor before the
        // finalizer wraps the page.
        this.pagingFactory = AdvancedPagingSessionFactory
                .<Monitor, MonitorInfo>builder(MonitorInfo.Field.MONITOR_ID, monitorTranslator::translate)
                .withDataStore(dataStore, MonitorInfo.class)
                .withSessionManager(pagingHandler)
                .withFinalizer(this::finalizeCollection)
                .build();
    }

    // Wraps one page of monitors with its header; the add-monitor link is attached only when the
    // context user may create monitors in general, independent of any device.
    private Monitors finalizeCollection(List<Monitor> monitors, CollectionHeader header) {
        Monitors.Builder builder = Monitors.builder()
                .addMonitors(monitors).collectionHeader(header);
        if (auth.isPermissible(ResourceTypeEnum.MONITOR, CrudOperationEnum.CREATE)) {
            builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_MONITOR,
                             buildMonitorsLink());
        }
        return builder.build();
    }

    /**
     * @return {@link Monitors}
     */
    @GET
    public SerenityResource getMonitors(@Context UriInfo uri,
                                        @QueryParam("device_id") String hostDeviceId) {

        // The filter combines the request's query parameters with the context user, so listing
        // results depend on who asks.
        UltraFilter<Monitor, MonitorInfo>.Instance filter = filterFactory.newInstance(uri, auth.getContextUser());
        // A null or empty device_id adds no restriction; otherwise only monitors whose parent
        // device has that id are matched.
        if (!Strings.isNullOrEmpty(hostDeviceId)) {
            filter.getQuery().addOperation(
                    MonitorInfo.Field.PARENT.join(
                            DeviceInfo.Field.ID.isEqualTo(hostDeviceId)));
        }
        // Only the first page is returned here; the paging handler serves later pages through its
        // sessions.
        return pagingFactory.getFirstPage(filter);
    }

    @POST
    public Response addMonitor(NewMonitor newMonitor) {

        //Input validation
        checkNotNull(newMonitor, BadRequest, "Must provide a NewMonitor");

        // Creation permission is checked against the host device from the body, before any
        // database access.
        String hostDeviceId = newMonitor.getDeviceId();
        checkAuthorization(auth.isPermissible(ResourceTypeEnum.MONITOR, hostDeviceId,
                                              CrudOperationEnum.CREATE));
        // The optional name is limited to 64 characters.
        checkLength(newMonitor.getName().orElse(null), 64, "name");

        // The license check runs after authorization and input checks, so an unlicensed product
        // still rejects bad input first.
        checkLicense(LicensingGuard.check(VXPRO));
        //End input validation
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {

            // A missing host device yields BadRequest rather than NotFound, because the id came
            // from the request body, not the path.
            DeviceInfo hostDevice = checkIsPresent(dataStore.getById(DeviceInfo.class, hostDeviceId),
                                                   BadRequest);
            // The id is a fresh random UUID; layout defaults to ONE_BY_ONE while number and name
            // may stay null.
            MonitorInfo monitorInfo = dataStore.insert(MonitorInfo.builder()
                                                               .id(UUID.randomUUID().toString())
                                                               .layout(newMonitor.getLayout()
                                                                               .orElse(ONE_BY_ONE))
                                                               .number(newMonitor.getNumber().orElse(null))
                                                               .name(newMonitor.getName().orElse(null))
                                                               .parent(hostDevice)
                                                               .build());
            LOG.debug("Adding monitor {} with layout {} ",
                      monitorInfo.getName().orElse(monitorInfo.getId()),
                      monitorInfo.getLayout());
            // One cell is inserted per layout cell with 1-based indices, so a layout of four cells
            // yields cells 1, 2, 3 and 4 attached to the monitor; the same ONE_BY_ONE default
            // keeps the count in step with the stored layout.
            IntStream.range(0, newMonitor.getLayout().orElse(ONE_BY_ONE).getNumberOfCells())
                    .forEach(i -> monitorInfo.addCells(dataStore.insert(MonitorCellInfo.builder()
                                                               .index(i + 1)
                                                               .parent(monitorInfo)
                                                               .build())));

            // Committing before reporting means the ADMIN_MONITOR_ADDED event is sent only once
            // the insert is durable.
            tx.commitAndClose();

            eventReporting.report(ADMIN_MONITOR_ADDED,
                                  buildMonitorProperties(monitorInfo));

            // Responds 201 Created with a Location header such as /system/monitors/monitor/{new
            // id}.
            return Response.created(buildMonitorLink(monitorInfo.getId())).build();
        }
    }

    // Builds the base event properties: the monitor id always, the name only when it is present.
    private Map<EventPropertyKey, Object> buildMonitorProperties(MonitorInfo monitorInfo) {
        Map<EventPropertyKey, Object> props = new HashMap<>();
        props.put(MONITOR_ID, monitorInfo.getId());

        if (monitorInfo.getName().isPresent()) {
            props.put(MONITOR_NAME, monitorInfo.getName().get());
        }
        return props;
    }


    @GET
    @Path(MONITOR_PATH)
    public Monitor getMonitor(@Context UriInfo uri,
                              @PathParam("monitor_id") String id) {
        // A read-only block is enough here since nothing is written.
        try (Resource tx = dataStore.beginReadOnlyBlock()) {
            MonitorInfo monitor = checkIsPresent(dataStore.getById(MonitorInfo.class, id), NotFound);
            // An empty result from the translator is turned into an UNAUTHORIZED error, while a
            // missing monitor was already reported as NotFound.
            return checkIsPresent(monitorTranslator.translate(uri, monitor),
                                  Preconditions.serenityErrorThrower(UNAUTHORIZED));
        }
    }

    @DELETE
    @Path(MONITOR_PATH)
    public void deleteMonitor(@PathParam("monitor_id") String id) {

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            MonitorInfo monitor = checkIsPresent(dataStore.getById(MonitorInfo.class, id),
                                                 NotFound);
            // Authorization needs the loaded entity and its parent device id, so it can only run
            // after the lookup; an unknown id therefore gives NotFound before any permission
            // check.
            checkAuthorization(auth.isPermissible(ResourceTypeEnum.MONITOR, monitor, monitor.getId(),
                                                  monitor.getParent().getId(),
                                                  CrudOperationEnum.DELETE));

            dataStore.remove(monitor);

            tx.commitAndClose();

            // Properties are read from the removed entity after commit, so the event still carries
            // its id and name.
            eventReporting.report(ADMIN_MONITOR_REMOVED, buildMonitorProperties(monitor));
        }
    }

    @PATCH
    @Path(MONITOR_PATH)
    @Consumes("application/vnd.meldavik.patch+json")
    public void patchMonitor(@PathParam("monitor_id") String id,
                             @PatchReader.Validate(value = Monitor.FieldEnum.class) Monitor.Patch patch) {

        // A null patch is rejected before any transaction is opened.
        checkNotNull(patch, BadRequest, "Must provide a patch");

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            MonitorInfo monitor = checkIsPresent(dataStore.getById(MonitorInfo.class, id), NotFound);
            checkAuthorization(auth.isPermissible(ResourceTypeEnum.MONITOR, monitor, monitor.getId(),
                                                  monitor.getParent().getId(),
                                                  CrudOperationEnum.UPDATE));
            checkLicense(LicensingGuard.check(VXPRO));

            // Captured before any change, so MONITOR_NAME in the event holds the name before the
            // patch.
            Map<EventPropertyKey, Object> props = buildMonitorProperties(monitor);
            // The reverse patch must be built before mutation so it records the original values of
            // the patched fields.
            Map<String, Object> modOriginal = monitorUnpatchBuilder.buildReversePatch(monitor, patch);

            // isNameSet distinguishes an explicit null from an absent field, so a patch can clear
            // the name; layout uses isPresent instead, so a null layout is ignored.
            if (patch.isNameSet()) {
                String name = patch.getName().orElseNull();
                checkLength(name, 64, "name");
                monitor.setName(name);
                props.put(NEW_NAME, name);
            }
            if (patch.getLayout().isPresent()) {
                CellLayoutEnum newLayout = patch.getLayout().get();
                CellLayoutEnum oldLayout = monitor.getLayout();
                monitor.setLayout(newLayout);
                props.put(NEW_LAYOUT, newLayout);
                // Growing appends cells after the old count: from one cell to four, the range
                // gives i = 1, 2, 3, so cells 2, 3 and 4 are created.
                if (newLayout.getNumberOfCells() > oldLayout.getNumberOfCells()) {
                    //need to add additional cell entries
                    IntStream.range(oldLayout.getNumberOfCells(),
                                    newLayout.getNumberOfCells())
                            .forEach(i -> monitor.addCells(dataStore.insert(MonitorCellInfo.builder()
                                                                   .parent(monitor)
                                                                   .index(i + 1)
                                                                   .build())));
                } else {
                    // Removal candidates are collected first so the cell collection is not changed
                    // while it is being iterated; when the count is equal, nothing matches and
                    // nothing is removed.
                    List<MonitorCellInfo> cellsToRemove = new ArrayList<>();
                    Iterator
                            <MonitorCellInfo> iterator = monitor.getCells().iterator();
                    while (iterator.hasNext()) {
                        MonitorCellInfo monitorCellInfo = iterator.next();
                        // Shrinking keeps indices up to the new count: from four cells to one,
                        // cells 2, 3 and 4 are selected.
                        if (monitorCellInfo.getIndex() > newLayout.getNumberOfCells()) {
                            cellsToRemove.add(monitorCellInfo);
                        }
                    }
                    // Each cell is detached from the monitor first and then deleted from the
                    // store.
                    cellsToRemove.forEach(monitor::removeCells);
                    cellsToRemove.forEach(dataStore::remove);
                }
            }
            // The number may be cleared to null the same way as the name.
            if (patch.isNumberSet()) {
                monitor.setNumber(patch.getNumber().orElseNull());
                props.put(NEW_NUMBER, patch.getNumber().orElseNull());
            }
            // The modification time is updated on every patch, even one that sets no field.
            monitor.setLastModified(DateTime.now());
            tx.commitAndClose();
            // Reverse patch and change map are added only after commit, alongside the NEW_* values
            // gathered above.
            props.put(MOD_ORIGINAL, modOriginal);
            props.put(MOD_CHANGES, patch.toMap());
            eventReporting.report(ADMIN_MONITOR_MODIFIED, props);
        }
    }


    @GET
    @Path(CELL_PATH)
    public MonitorCell getMonitorCell(@PathParam("monitor_id") String id,
                                      @PathParam("id") Integer cellIndex) {
        try (Resource tx = dataStore.beginReadOnlyBlock()) {
            // A cell is found by its index together with its parent monitor's id, because indices
            // repeat across monitors.
            Query<MonitorCellInfo> query = Query.and(CELL_INDEX.isEqualTo(cellIndex),
                                                     PARENT.join(ID.isEqualTo(id)));
            MonitorCellInfo cell = checkIsPresent(dataStore.readOne(MonitorCellInfo.class, query),
                                                  NotFound);
            // As with getMonitor, an empty translation is reported as UNAUTHORIZED.
            return checkIsPresent(cellTranslator.translateCell(cell),
                                  Preconditions.serenityErrorThrower(UNAUTHORIZED));
        }
    }


    @PATCH
    @Path(CELL_PATH)
    @Consumes("application/vnd.meldavik.patch+json")
    public void patchMonitorCell(@PathParam("monitor_id") String id,
                                 @PathParam("id") Integer cellIndex,
                                 @PatchReader.Validate(value = MonitorCell.FieldEnum.class) MonitorCell.Patch patch) {

        checkNotNull(patch, BadRequest, "Must provide a patch");
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // Same lookup as getMonitorCell, here inside a read-write transaction so the loaded
            // cell can be changed.
            Query<MonitorCellInfo> query = Query.and(CELL_INDEX.isEqualTo(cellIndex),
                                                     MonitorCellInfo.Field.PARENT.join(
                                                             ID.isEqualTo(id)));
            MonitorCellInfo cell = checkIsPresent(dataStore.readOne(MonitorCellInfo.class, query),
                                                  NotFound);

            // Permission is checked on the parent monitor, since cells carry no authorization of
            // their own in this handler.
            MonitorInfo monitor = cell.getParent();
            checkAuthorization(auth.isPermissible(ResourceTypeEnum.MONITOR, monitor, monitor.getId(),
                                                  monitor.getParent().getId(),
                                                  CrudOperationEnum.UPDATE));
            checkLicense(LicensingGuard.check(VXPRO));

            Map<EventPropertyKey, Object> props = buildMonitorProperties(monitor);
            // Built before changes to capture original cell values.
            Map<String, Object> modOriginal = monitorCellUnpatchBuilder.buildReversePatch(cell, patch);

            if (patch.isSpeedSet()) {
                cell.setSpeed(patch.getSpeed().orElseNull());
                props.put(NEW_SPEED, patch.getSpeed().orElseNull());
            }
            // Setting the time also restarts the time anchor at now, even when the time is cleared
            // to null.
            if (patch.isTimeSet()) {
                cell.setTime(patch.getTime().orElseNull());
                cell.setTimeAnchor(DateTime.now());
                props.put(NEW_TIME, patch.getTime().orElseNull());
            }
            // An absent id clears the data source; a given id must name an existing data source,
            // or the request fails validation on data_source_id.
            if (patch.isDataSourceIdSet()) {
                Optional<String> dataSourceIdOpt = patch.getDataSourceId().asOptional();
                props.put(NEW_DATA_SOURCE_ID, dataSourceIdOpt.orElse(null));

                if (dataSourceIdOpt.isPresent()) {
                    DataSourceInfo dataSource
                            = dataStore.getById(DataSourceInfo.class, dataSourceIdOpt.get()).orElse(null);
                    checkValid(dataSource != null, "data_source_id");
                    cell.setDataSource(dataSource);
                } else {
                    cell.setDataSource(null);
                }
            }
            cell.setLastModified(DateTime.now());
            tx.commitAndClose();
            props.put(MOD_CHANGES, patch.toMap());
            props.put(MOD_ORIGINAL, modOriginal);
            // The cell index is added so the event identifies which cell of the monitor changed.
            props.put(MONITOR_CELL_INDEX, cellIndex);

            eventReporting.report(ADMIN_MONITOR_CELL_MODIFIED, props);
        }
    }



                /* ********************
                   *  URI builders    *
                   ******************** */

    static URI buildLockLink(String id) {
        // Expands the lock template, for example id m1 gives /system/monitors/lock/m1.
        return UriBuilder.fromPath(PATH)
                .path(LOCK_PATH)
                .build(id);
    }

    // Arguments are passed parent first, then index, to fill monitor_id and id in order: parent m1
    // and index 2 give /system/monitors/cell/m1/2.
    static URI buildCellLink(Integer index, String parentId) {
        return UriBuilder.fromPath(PATH)
                .path(CELL_PATH)
                .build(parentId, index);
    }

    // For example id m1 gives /system/monitors/monitor/m1, the URI used as the Location after
    // creation.
    static URI buildMonitorLink(String id) {
        return UriBuilder.fromPath(PATH)
                .path(MONITOR_PATH)
                .build(id);
    }

    // The collection URI, used as the add-monitor link target.
    static URI buildMonitorsLink() {
        return URI.create(PATH);
    }

    // Adds the device_id query parameter that getMonitors reads to restrict results to one host
    // device.
    public static URI buildMonitorsForDeviceLink(String hostDevice) {
        return UriBuilder.fromPath(PATH)
                .queryParam("device_id", hostDevice)
                .build();
    }

}
