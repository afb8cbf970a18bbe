/*
 * Exposes REST endpoints under /system/db_config for listing database backups and for starting
 * rebuild, backup, restore and delete operations. Read requests call the DBToolsOperator directly
 * and turn each DBBackupFile into a DbBackup with self, restore and delete links. The list result
 * goes through the query filter and then the paging factory, which wraps it in a DbBackups
 * collection carrying a trigger link. Mutating requests go through doUnlessBusy, which hands them
 * to a single-thread executor and silently drops a request while the previous one is unfinished.
 * start must run before any mutating request, because it creates the executor and the
 * FileRecoverer tracker.
 */
package com.meldavik.vms.serenity.handler.config;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.vms.db.api.DBBackupFile;
import com.meldavik.vms.db.api.DBToolsOperator;
import com.meldavik.vms.db.api.DBToolsOperatorException;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.recorder.api.FileRecoverer;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.handler.paging.SimplePagingSessionFactory;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.DbBackupQueryEnum;
import com.meldavik.vms.serenity.types.BackupStatusEnum;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.DbBackup;
import com.meldavik.vms.serenity.types.DbBackups;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.osgi.ServiceTracker;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.joda.time.base.AbstractDateTime;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(DbOpsHandler.PATH)
@Component(immediate = true)
public class DbOpsHandler implements RestSingleton {

    /**
     * Base path for the class; every URI built below is relative to it.
     */
    public static final String PATH = "/system/db_config";
    private static final Logger LOG = LoggerFactory.getLogger(DbOpsHandler.class);

    private static final String REBUILD_PATH = "/rebuild";
    private static final String TRIGGER_PATH = "/trigger_backup";
    private static final String BACKUP_ID = "backup_id";
    private static final String BACKUP_PATH = "/{" + BACKUP_ID + "}";
    private static final String RESTORE_PATH = BACKUP_PATH + "/restore";
    private static final String DELETE_PATH = BACKUP_PATH + "/delete";

    private DBToolsOperator dbToolsOperator;

    private ServiceTracker<FileRecoverer> fileRecoverer;
    private ServiceTracker<EventReporting> reporter = new ServiceTracker<>(EventReporting.class, this);

    private ExecutorService executor;
    /**
     * Starts as an already completed future, so the first doUnlessBusy call finds it done and
     * submits its task.
     */
    private Future<?> operation = Futures.immediateFuture(1);

    private UltraFilter<DbBackup, ?> filterFactory = UltraFilter.create(DbBackup.FieldEnum.class, DbBackupQueryEnum.class);
    private SimplePagingSessionFactory<DbBackup> pagingFactory;

    public static URI getRebuildUri() {
        return URI.create(PATH + REBUILD_PATH);
    }

    public static URI getBackupsUri() {
        return URI.create(PATH);
    }

    /**
     * UriBuilder appends the template and build(id) fills the placeholder, e.g. id "abc" gives
     * /system/db_config/abc/restore.
     */
    private static URI getRestoreUri(String id) {
        return UriBuilder.fromUri(PATH)
                .path(RESTORE_PATH)
                .build(id);
    }

    private static URI getTriggerUri() {
        return UriBuilder.fromUri(PATH)
                .path(TRIGGER_PATH)
                .build();
    }

    private static URI getDeleteUri(String id) {
        return UriBuilder.fromUri(PATH)
                .path(DELETE_PATH)
                .build(id);
    }

    private static URI getSingleBackupUri(String id) {
        return UriBuilder.fromPath(PATH)
                .path(BACKUP_PATH)
                .build(id);
    }

    /**
     * Every listed backup is reported as SUCCESSFUL; initiated is null when the file has no from
     * time, and all three links are derived from the file id.
     */
    private static DbBackup translate(DBBackupFile dbf) {
        return DbBackup.builder().initiated(dbf.getFrom().orElse(null))
                .status(BackupStatusEnum.SUCCESSFUL)
                .systemId(SystemIdProvider.getSystemId())
                .addLinks(SerenityRelationEnum.SELF, getSingleBackupUri(dbf.getId()))
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_RESTORE, getRestoreUri(dbf.getId()))
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_DELETE, getDeleteUri(dbf.getId()))
                .build();
    }

    @Reference
    public void bindDbToolsOperator(DBToolsOperator db) {
        dbToolsOperator = db;
    }

    @Reference
    public void bindPagingHandler(PagingHandler ph) {
        // getBackups relies on pagingFactory, which exists only once this binding has run;
        // finalizeCollection is the callback that shapes each page.
        pagingFactory = SimplePagingSessionFactory.<DbBackup>builder(this::finalizeCollection)
                .withSessionManager(ph)
                .build();
    }

    private DbBackups finalizeCollection(List<DbBackup> backups, CollectionHeader header) {
        final DbBackups.Builder builder = DbBackups.builder()
                .addBackups(backups)
                .collectionHeader(header);
        // The trigger link sits on the collection rather than on any single backup, since a new
        // backup is not tied to an existing one.
        builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_TRIGGER, DbOpsHandler.getTriggerUri());
        return builder.build();
    }

    @Activate
    public void start(BundleContext ctx) {
        // The tracker needs the bundle context, so it can only be created here; stop closes it.
        fileRecoverer = new ServiceTracker<>(ctx, FileRecoverer.class);
        // One worker thread means operations run one at a time, and doUnlessBusy keeps at most one
        // submitted at once.
        executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("DatabaseOperationsDaemon").build());
    }

    @Deactivate
    public void stop() {
        // shutdownNow interrupts a running operation before the tracker it may be waiting on is
        // closed.
        executor.shutdownNow();
        fileRecoverer.close();
    }

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getBackups(@Context UriInfo info) {
        final ImmutableList.Builder<DbBackup> builder = ImmutableList.builder();
        // The filter is built from the request's query parameters.
        final UltraFilter<DbBackup, ?>.Instance filter = filterFactory.newInstance(info, Optional.empty());
        try {
            // An IOException from listing is only logged, so the caller then receives an empty
            // first page rather than an error.
            filter.process(dbToolsOperator.getAvailableDatabaseBackups().stream().map(DbOpsHandler::translate)).forEach(builder::add);
        } catch (IOException ex) {
            LOG.warn("Caught exception getting backup information", ex);
        }
        // The total comes from the filter's count, not from the size of the list passed in.
        return pagingFactory.getFirstPage(filter.getCount(), builder.build());
    }

    // Requests arriving while a previous operation is still running are ignored.
    private synchronized void doUnlessBusy(RunnableWithCatch run) {
        // synchronized makes the check and the submit one step, so two concurrent requests cannot
        // both see a finished operation and both submit.
        if (!operation.isDone()) {
            return;
        }
        // Keeping the new future makes later calls see the handler as busy until this task
        // completes.
        operation = executor.submit(run);
    }

    private Optional<FileRecoverer> getFileRecoverer() throws InterruptedException {
        // Waits up to five seconds for the service; an empty Optional means the callers skip file
        // recovery.
        return fileRecoverer.get(5, TimeUnit.SECONDS);
    }

    @POST
    @Path(REBUILD_PATH)
    public void rebuildDatabase() throws DBToolsOperatorException {
        // The endpoint returns as soon as the work is queued or dropped, so the caller learns
        // neither the outcome nor whether it was ignored.
        AlwaysLogger.log("Received request to rebuild database");
        doUnlessBusy(() -> {
            // The report is issued before the rebuild starts.
            reporter.doIfPresent(er -> er.report(InternalSituationTypeEnum.ADMIN_VXS_DB_REBUILD));

            // The resource returned by the rebuild stays open while orphaned files are recovered
            // and is closed afterwards, even if recovery throws.
            try (Resource res = dbToolsOperator.rebuildDatabase()) {
                Optional<FileRecoverer> recOpt = getFileRecoverer();
                if (recOpt.isPresent()) {
                    // No time is passed here, whereas restore passes the backup's time.
                    recOpt.get().recoverOrphanedFiles(Optional.empty());
                }
            }
        });
    }

    @POST
    @Path(TRIGGER_PATH)
    public void triggerDatabaseBackup() throws DBToolsOperatorException {
        AlwaysLogger.log("Received request to do database backup");
        doUnlessBusy(() -> {
            // The new backup is created before old ones are cleaned, so cleanup runs with it
            // already present.
            dbToolsOperator.createBackup();
            dbToolsOperator.cleanOldDatabaseBackups();
        });
    }

    @POST
    @Path(RESTORE_PATH)
    public void restoreDatabase(@PathParam(BACKUP_ID) String backupId) {
        doUnlessBusy(() -> {
            reporter.doIfPresent(er -> er.report(InternalSituationTypeEnum.ADMIN_VXS_DB_RESTORE));
            // The file is looked up before the restore so its time is still known for logging and
            // recovery.
            DBBackupFile backupFile = dbToolsOperator.getBackupFile(backupId);
            // "Empty" and an empty string stand in when the file name or time is absent.
            AlwaysLogger.log("Restoring to database backup: {} @ {}", backupFile.getFile().orElse("Empty"), backupFile.getFrom().map(AbstractDateTime::toString).orElse(""));

            try (Resource res = dbToolsOperator.restoreBackup(backupId)) {
                Optional<FileRecoverer> recOpt = getFileRecoverer();
                if (recOpt.isPresent()) {
                    // Passes the backup's from time, which may itself be empty.
                    recOpt.get().recoverOrphanedFiles(backupFile.getFrom());
                }
            }
        });
    }

    @DELETE
    @Path(DELETE_PATH)
    public void deleteDatabaseBackup(@PathParam(BACKUP_ID) String backupId) {
        // Deletion is also serialized, so it is skipped without notice while another operation
        // runs.
        doUnlessBusy(() -> dbToolsOperator.deleteDatabaseBackup(backupId));
    }

    @GET
    @Path(BACKUP_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public DbBackup getSingleBackup(@PathParam(BACKUP_ID) String backupId) throws IOException {
        // Reads directly rather than through the executor, so it still answers while an operation
        // is running.
        return translate(dbToolsOperator.getBackupFile(backupId));
    }
}
