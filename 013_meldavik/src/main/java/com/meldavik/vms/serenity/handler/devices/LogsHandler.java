/*
 * Exposes REST endpoints to generate, list, fetch, download and delete zip archives of this
 * server's log files, optionally bundling the newest database backup. Generation gathers the file
 * list on the request thread, then hands compression, the atomic rename and pruning of older
 * archives to one background thread; doUnlessBusy allows at most one such job in flight. No id
 * table is kept: each id is derived from an archive's absolute path, so every lookup rescans the
 * archive directory and matches ids. start must run before any request, as it sets the file name
 * prefix, the directories and the executor.
 */
package com.meldavik.vms.serenity.handler.devices;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DBToolsOperator;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.Log;
import com.meldavik.vms.serenity.types.Logs;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.collections.Comparators;
import com.meldavik.vms.util.log.LogUtil;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.DbBackupInfo;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path(LogsHandler.PATH)
@Authorized(ResourceTypeEnum.LOG)
@Consumes("application/vnd.meldavik.resource+json")
@Produces("application/vnd.meldavik.resource+json")
public class LogsHandler implements RestSingleton {

    public static final String  PATH             = "/system/{version}/logs";
    private static final Logger LOG              = LoggerFactory.getLogger(LogsHandler.class);
    private static final String ARCHIVE_DIRECTORY = "archive";
    /**
     * LOG_PATH is a template on {log_id}, and LOG_DATA_PATH adds /data under it for the raw zip
     * bytes.
     */
    private static final String LOG_ID           = "log_id";
    private static final String LOG_PATH         = "/{" + LOG_ID + "}";
    private static final String LOG_DATA_PATH    = LOG_PATH + "/data";
    /**
     * Only the single most recently initiated backup with a known location goes into each archive.
     */
    private static final int MAX_DB_BACKUPS_IN_ARCHIVE = 1;
    private static final int MAX_LOG_ARCHIVES = 1;

    private String                    logFilenamePrefix;
    private ExecutorService           executor;
    /**
     * Starts as an already completed future so the first doUnlessBusy call always submits;
     * afterwards it holds the last submitted job.
     */
    private Future<?>                 operation                =
                                                            Futures.immediateFuture(1);
    /**
     * Empty when no DBToolsOperator is bound, in which case archives hold log files only.
     */
    private Optional<DBToolsOperator> dbToolsOperator;
    private java.nio.file.Path archiveDir = Paths.get(ARCHIVE_DIRECTORY);
    private java.nio.file.Path logsDir = Paths.get("logs");

    private EventReporting    eventReporting;
    private ProductInformation productInfo;
    private DataStore          dataStore;

    @Inject
    public LogsHandler(Optional<DBToolsOperator> dbToolsOperator, EventReporting eventReporting,
                       ProductInformation productInfo, DataStore dataStore) {
        this.dbToolsOperator = dbToolsOperator;
        this.eventReporting = eventReporting;
        this.productInfo = productInfo;
        this.dataStore = dataStore;
    }

    /**
     * Adds a device_id query parameter to the collection URI; device descriptions use it to link
     * here.
     */
    public static URI createUriForLogs(String deviceId) {
        return UriBuilder.fromUri(PATH).queryParam("device_id", deviceId)
                .build(RequestContext.getVersion());
    }

    private static URI getLogUri(String id) {
        return UriBuilder.fromUri(PATH).path(id).build(RequestContext.getVersion());
    }

    private static URI getLogDataUri(String id) {
        // build fills template variables in order of appearance, so the version goes into
        // {version} and id into {log_id}.
        return UriBuilder.fromUri(PATH).path(LOG_DATA_PATH).build(RequestContext.getVersion(), id);
    }

    @Activate
    public void start() throws IOException {
        switch (productInfo.getProductType()) {
            case VXPRO:
                this.logFilenamePrefix = "ProServerLogs";
                break;
            case VXCORE:
                this.logFilenamePrefix = "CoreLogs";
                break;
            case VXS:
                this.logFilenamePrefix = "VxStorageLogs";
                break;
            default:
                this.logFilenamePrefix = "VxLogs";
                break;
        }
        
        try {
            // Paths.get throws InvalidPathException for a path it cannot parse; the catch then
            // falls back to the relative logs directory.
            logsDir = Paths.get(System.getProperty("logs.dir", "logs"));
        } catch (Exception e) {
            LOG.warn("System property for logs contains invalid path {}",
                     System.getProperty("logs.dir"));
            logsDir = Paths.get("logs");
        }
        
        // Archives live in a subdirectory of the logs directory, and the isFile filter in
        // generateLog keeps that directory, like any other, out of the archive.
        this.archiveDir = LogUtil.verifyArchiveDirectory(logsDir.resolve(ARCHIVE_DIRECTORY));
        // One thread runs log jobs one at a time; stop interrupts a running job through
        // shutdownNow.
        this.executor = Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder().setNameFormat("LogOperationsDaemon").build());

    }

    @Deactivate
    public void stop() {
        this.executor.shutdownNow();
    }

    @POST
    @Consumes("application/vnd.meldavik.resource+json")
    public Response generateLog() throws IOException {

        String archiveTime = String.valueOf(System.currentTimeMillis());

        final ImmutableList.Builder<Pair<LocalOrRemoteFile, String>> logsToZipBuilder =
                ImmutableList.builder();

        java.nio.file.Path outputFilePath = this.archiveDir
                .resolve(this.logFilenamePrefix + "-" + archiveTime + ".zip");
        String outputFile = outputFilePath.toString();
        // Compression writes to the .tmp name, so the .zip name appears only once the archive is
        // complete.
        String tmpFile = outputFile + ".tmp";
        
        String logDirInArchive = "logs";
        String dbDirInArchive = "db";
        
        if (this.dbToolsOperator.isPresent()) {

            List<DbBackupInfo> backups = this.dataStore.readAll(DbBackupInfo.class);
            
            // Sorted newest initiated first, and backups without a location are dropped before the
            // limit, so an older backup is used when the newest one has no location.
            backups.stream()
                   .sorted(Comparators.reversed(Comparators.forField(DbBackupInfo::getInitiated)))
                   .map(dbToolsOperator.get()::getBackupLocation)
                   .filter(Optional::isPresent)
                   .limit(MAX_DB_BACKUPS_IN_ARCHIVE)
                   .forEach(b -> logsToZipBuilder.add(Pair.of(b.get(), dbDirInArchive)));
                   
        }

        // Only regular files directly in the logs directory are added, not subdirectories. The
        // list is a snapshot taken on the request thread, and try-with-resources closes the
        // directory stream.
        try (java.util.stream.Stream<java.nio.file.Path> logFiles = Files.list(logsDir)) {
            logFiles.filter(p -> p.toFile().isFile())
                    .forEach(logFile -> logsToZipBuilder.add(Pair.of(new LocalOrRemoteFile(logFile.toAbsolutePath().toString()), logDirInArchive)));
        }

        // If a previous job is still running this job is dropped without notice, yet the event
        // below is still reported and 202 Accepted returned.
        doUnlessBusy(() -> {
            LogUtil.compressLogs(logsToZipBuilder.build(), tmpFile);

            // ATOMIC_MOVE needs source and target on the same file store; both names sit in the
            // archive directory.
            Files.move(Paths.get(tmpFile), outputFilePath,  StandardCopyOption.ATOMIC_MOVE);

            List<java.nio.file.Path> existingLogs = LogUtil.getLogArchives(this.archiveDir);

            // With more than MAX_LOG_ARCHIVES archives, the last entry of the list from
            // getLogArchives is taken out of the list and kept, and every other listed file is
            // deleted; which archive survives depends on that list's order.
            if (existingLogs.size() > MAX_LOG_ARCHIVES) {
                existingLogs.remove(existingLogs.size() - 1);
                
                for (java.nio.file.Path logToRemove : existingLogs) {
                    File fileToBeRemoved = logToRemove.toFile();
                    if (fileToBeRemoved.exists()) {
                        fileToBeRemoved.delete();
                    }
                }
            }
        });

        // The id is computed from the output path now, although the file is written later on the
        // executor.
        String logId = idFromLogPath(outputFilePath);
        eventReporting.report(InternalSituationTypeEnum.ADMIN_LOG_ADDED, EventPropertyKey.LOG_ID,
                logId);

        return Response.accepted().build();
    }

    @DELETE
    @Path(LOG_PATH)
    public void deleteLog(@PathParam(LOG_ID) String logId) throws IOException {

        // Resolving the id rescans the archive directory, and an unknown id is NotFound.
        java.nio.file.Path logArchiveFile = SerenityPreconditions.checkIsPresent(getLogById(logId),
                SerenityPreconditions.NotFound);
        File fileToBeRemoved = logArchiveFile.toFile();
        SerenityPreconditions.checkCondition(fileToBeRemoved.exists(), SerenityPreconditions.NotFound,
                "File not found");
        fileToBeRemoved.delete();
        eventReporting.report(InternalSituationTypeEnum.ADMIN_LOG_REMOVED, EventPropertyKey.LOG_ID,
                logId);
    }

    @GET
    @Path(LOG_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public Log getLog(@PathParam(LOG_ID) String logId) throws IOException {

        java.nio.file.Path logArchiveFile = SerenityPreconditions.checkIsPresent(getLogById(logId),
                SerenityPreconditions.NotFound);
        Log logBuilder = translateLog(logArchiveFile);

        return logBuilder;
    }

    @GET
    @Path(LOG_DATA_PATH)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getLogData(@PathParam(LOG_ID) String logId) throws IOException {

        java.nio.file.Path logArchiveFile = SerenityPreconditions.checkIsPresent(getLogById(logId),
                SerenityPreconditions.NotFound);
        File fileData = logArchiveFile.toFile();
        SerenityPreconditions.checkCondition(fileData.exists(), SerenityPreconditions.NotFound, "File not found");

        eventReporting.report(InternalSituationTypeEnum.ADMIN_LOG_DOWNLOADED,
                EventPropertyKey.LOG_ID, logId);
        // The file is sent as an attachment under its archive file name, the prefix-timestamp .zip
        // name built in generateLog.
        return Response.ok(fileData, MediaType.APPLICATION_OCTET_STREAM)
                .header("Content-Disposition", "attachment; filename=" + logArchiveFile.getFileName())
                .build();
    }

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public Logs getLogs() throws IOException {
        ImmutableList.Builder<Log> logsBuilder = ImmutableList.builder();

        List<java.nio.file.Path> existingLogs = LogUtil.getLogArchives(this.archiveDir);

        // If an archive disappears between listing and translateLog, translateLog fails with
        // NotFound for the whole list.
        for (int i = 0; i < existingLogs.size(); i++) {
            logsBuilder.add(translateLog(existingLogs.get(i)));
        }

        // The add-log link points at the collection itself, where a POST starts generateLog.
        return Logs.builder()
                   .addLogs(logsBuilder.build())
                   .addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_LOG,
                             UriBuilder.fromPath(PATH).build(RequestContext.getVersion()))
                   .build();
    }

    // Ignores the request while a previous log operation is still running
    private synchronized void doUnlessBusy(RunnableWithCatch run) {
        if (!this.operation.isDone()) {
            return;
        }
        // The busy check and this submit both run under the object's lock, so two concurrent
        // requests cannot both start a job.
        this.operation = executor.submit(run);
    }

    private Optional<java.nio.file.Path> getLogById(String logId) throws IOException {
        return LogUtil.getLogArchives(this.archiveDir).stream()
                .filter(p -> idFromLogPath(p).equals(logId)).findAny();
    }

    private String idFromLogPath(java.nio.file.Path path) {
        // nameUUIDFromBytes gives a name-based type 3 UUID, so the same absolute path always
        // yields the same id, and moving the archive directory changes every id. getBytes uses the
        // platform default charset.
        return UUID.nameUUIDFromBytes(path.toAbsolutePath().toString().getBytes()).toString();
    }

    private Log translateLog(java.nio.file.Path logArchiveFile) throws IOException {

        SerenityPreconditions.checkCondition(logArchiveFile.toFile().exists(), SerenityPreconditions.NotFound,
                "File not found");
        // initiated comes from the file's creation time and completed from its last-modified time.
        BasicFileAttributes attr = Files.readAttributes(logArchiveFile, BasicFileAttributes.class);
        String logId = idFromLogPath(logArchiveFile);

        // SELF and DELETE share one URI; the HTTP method tells them apart.
        Log logBuilder = Log.builder()
                            .completed(new DateTime(attr.lastModifiedTime().toMillis()))
                            .initiated(new DateTime(attr.creationTime().toMillis()))
                            .id(logId)
                            .systemId(SystemIdProvider.getSystemId())
                            .addLinks(SerenityRelationEnum.SELF, getLogUri(logId))
                            .addLinks(SerenityRelationEnum.MELDAVIK_REL_DELETE, getLogUri(logId))
                            .addLinks(SerenityRelationEnum.MELDAVIK_REL_DATA, getLogDataUri(logId))
                            .build();
        
        return logBuilder;
    }

}
