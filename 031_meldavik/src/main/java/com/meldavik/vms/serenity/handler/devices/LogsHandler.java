/*
 * Serves a REST resource for creating, listing, fetching, downloading and deleting zip archives of
 * the server's log files. start picks a file prefix, finds the logs and archive directories, and
 * rebuilds the in-memory log map from the archives already on disk. generateLog registers an entry
 * at once and hands the zipping to a single background thread; once that work finishes, the entry
 * is updated with completion details. The other endpoints read logMap and locate an archive by
 * recomputing each file's id from its path.
 */
package com.meldavik.vms.serenity.handler.devices;

import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkCondition;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;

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
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.Log;
import com.meldavik.vms.serenity.types.Logs;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.collections.Comparators;
import com.meldavik.vms.util.log.LogUtil;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.util.smb.RemoteIOException;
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
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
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
@Path(value = "/system/{version}/logs")
@Authorized(value = ResourceTypeEnum.LOG)
@Consumes("application/vnd.meldavik.resource+json")
@Produces("application/vnd.meldavik.resource+json")
public class LogsHandler implements RestSingleton {

    public static final String PATH = "/system/{version}/logs";

    private static final Logger LOG = LoggerFactory.getLogger(LogsHandler.class);

    private static final String ARCHIVE_DIRECTORY = "archive";

    private static final String LOG_ID = "log_id";

    private static final String LOG_PATH = "/{" + LOG_ID + "}";

    private static final String LOG_DATA_PATH = "/{" + LOG_ID + "}/data";

    /**
     * At most this many database backups, newest first, are added to an archive.
     */
    private static final int MAX_DB_BACKUPS_IN_ARCHIVE = 1;

    /**
     * Pruning starts only when the archive directory holds more than this many archives.
     */
    private static final int MAX_LOG_ARCHIVES = 1;

    private String logFilenamePrefix;

    private ExecutorService executor;

    /**
     * Starts as an already finished future, so the first doUnlessBusy call sees it done and
     * submits work.
     */
    private Future<?> operation = Futures.immediateFuture(1);

    private Optional<DBToolsOperator> dbToolsOperator;

    private EventReporting eventReporting;

    private ProductInformation productInfo;

    /**
     * These defaults only hold until start replaces them from the logs.dir property.
     */
    private java.nio.file.Path archiveDir = Paths.get(ARCHIVE_DIRECTORY);

    private java.nio.file.Path logsDir = Paths.get("logs");

    /**
     * Maps an id derived from an archive's absolute path to its Log entry; HTTP threads and the
     * background worker both write it, hence the concurrent map.
     */
    private Map<String, Log> logMap = new ConcurrentHashMap<>();

    private DataStore dataStore;

    @Inject
    public LogsHandler(Optional<DBToolsOperator> dbToolsOperator, EventReporting eventReporting,
                       ProductInformation productInfo, DataStore dataStore) {
        this.dbToolsOperator = dbToolsOperator;
        this.eventReporting = eventReporting;
        this.productInfo = productInfo;
        this.dataStore = dataStore;
    }

    @Activate
    public void start() throws IOException {
        // Sets the prefix of generated archive names, such as CoreLogs-<millis>.zip for VXCORE;
        // unlisted product types get VxLogs.
        switch (productInfo.getProductType()) {
            case VXPRO:
                logFilenamePrefix = "ProServerLogs";
                break;
            case VXCORE:
                logFilenamePrefix = "CoreLogs";
                break;
            case VXS:
                logFilenamePrefix = "VxStorageLogs";
                break;
            default:
                logFilenamePrefix = "VxLogs";
        }
        try {
            // Paths.get throws on a string that is not a valid path, so a bad logs.dir value falls
            // back to the relative logs directory.
            logsDir = Paths.get(System.getProperty("logs.dir", "logs"));
        } catch (Exception e) {
            LOG.warn("System property for logs contains invalid path {}", System.getProperty("logs.dir"));
            logsDir = Paths.get("logs");
        }
        archiveDir = LogUtil.verifyArchiveDirectory(logsDir.resolve(ARCHIVE_DIRECTORY));

        // With a single worker thread, two archive jobs never run at once.
        executor = Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder().setNameFormat("LogOperationsDaemon").build());

        LOG.info("Attempting to pull in any existing log archives");
        final List<java.nio.file.Path> currentArchivePaths = LogUtil.getLogArchives(archiveDir);
        // Re-registering existing archives lets ids issued before a restart keep working, because
        // ids are derived from file paths.
        currentArchivePaths.stream().forEach(path -> buildLogFromPathOnStartup(path));
    }

    @Deactivate
    public void stop() {
        // shutdownNow interrupts an archive job that is still compressing.
        executor.shutdownNow();
    }

    @SuppressWarnings("CQRules:S5247") // suppress xss warning
    @POST
    @Consumes("application/vnd.meldavik.resource+json")
    public Response generateLog() throws IOException {

        DateTime currentTime = DateTime.now();
        // Epoch millis in the file name make each archive name distinct unless two requests land
        // in the same millisecond.
        String archiveTime = String.valueOf(currentTime.getMillis());
        ImmutableList.Builder<Pair<LocalOrRemoteFile, String>> logsToZipBuilder = ImmutableList.builder();

        final java.nio.file.Path outputFilePath = archiveDir.resolve(logFilenamePrefix + "-" + archiveTime + ".zip");
        final String outputFile = outputFilePath.toString();
        final String tmpFile = outputFile + ".tmp";
        final String logDirInArchive = "logs";
        final String dbDirInArchive = "db";

        // The id comes from the final .zip path, so it equals the id later recomputed from the
        // archive listing by getLogPathById and the pruning step.
        String logId = idFromLogPath(outputFilePath);
        URI logUri = getLogUri(logId);
        // The entry starts with no completed time and no DATA link; updateLogEntryOnCompletion
        // adds those when the background job ends.
        logMap.put(logId, Log.builder()
                .initiated(currentTime)
                .lastModified(currentTime)
                .id(logId)
                .addLinks(SerenityRelationEnum.SELF, logUri)
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_DELETE, logUri)
                .build());

        if (dbToolsOperator.isPresent()) {
            List<DbBackupInfo> backups = dataStore.readAll(DbBackupInfo.class);
            // Sorts by initiated, newest first, keeps backups that resolve to a location, and
            // takes only the first; for example, backups from day 1 and day 3 with locations yield
            // only the day 3 one.
            backups.stream()
                    .sorted(Comparators.reversed(Comparators.forField(DbBackupInfo::getInitiated)))
                    .map(dbToolsOperator.get()::getBackupLocation)
                    .filter(Optional::isPresent)
                    .limit(MAX_DB_BACKUPS_IN_ARCHIVE)
                    .forEach(backup -> {
                        try {
                            // exists can throw RemoteIOException; that backup is logged and left
                            // out while the archive still gets built.
                            if (backup.get().exists()) {
                                logsToZipBuilder.add(Pair.of(backup.get(), dbDirInArchive));
                            }
                        } catch (RemoteIOException e) {
                            LOG.warn("Failed to gather database backup data. Caught exception:", e);
                        }
                    });
        }

        // Get all of the current log files.
        Files.list(logsDir)
                .filter(p -> p.toFile().isFile())
            .forEach(logFile -> {
                logsToZipBuilder.add(Pair.of(new LocalOrRemoteFile(logFile.toAbsolutePath().toString()),
                        logDirInArchive));
            });

        // The file list is gathered on the request thread, but compression runs on the worker; if
        // a job is already running, this one is not submitted.
        doUnlessBusy(() -> {
            // In the case of an exception, we don't care about the outputfile because something has gone seriously wrong
            // and partial data is useless anyway.
            try {
                // Writing to a .tmp file and then moving it atomically means the .zip name appears
                // only once the archive is complete; if the file system cannot move atomically,
                // the move throws and the entry is marked as failed.
                LogUtil.compressLogs(logsToZipBuilder.build(), tmpFile);
                Files.move(Paths.get(tmpFile), outputFilePath, StandardCopyOption.ATOMIC_MOVE);
                // Now we remove older logs.
                final List<java.nio.file.Path> existingLogs = LogUtil.getLogArchives(archiveDir);
                // Keep the last archive in the list and remove the rest.
                if (existingLogs.size() > MAX_LOG_ARCHIVES) {
                    // Only the last entry of the listing is spared. With three archives, two are
                    // deleted and their map entries dropped; the constant only decides when
                    // pruning starts.
                    existingLogs.remove(existingLogs.size() - 1);
                    for (java.nio.file.Path logToRemove : existingLogs) {
                        File fileToBeRemoved = logToRemove.toFile();
                        if (fileToBeRemoved.exists()) {
                            fileToBeRemoved.delete();
                            LOG.debug("Removed log file {}", fileToBeRemoved);
                            logMap.remove(idFromLogPath(logToRemove));
                        }
                    }
                }
                updateLogEntryOnCompletion(logId, true);
            } catch (Exception e) {
                LOG.warn("Threw while generating logs", e);
                updateLogEntryOnCompletion(logId, false);
            }
        });
        // The event and the 201 response with the entry URI are sent without waiting for the
        // background job.
        eventReporting.report(InternalSituationTypeEnum.ADMIN_LOG_ADDED, EventPropertyKey.LOG_ID, logId);
        return Response.created(logUri).build();
    }

    @DELETE
    @Path(LOG_PATH)
    public void deleteLog(@PathParam(LOG_ID) String logId) throws IOException {
        // Passes NotFound checks for the id in logMap, then for a matching archive file, then for
        // the file existing, before deleting the file and the map entry.
        checkCondition(logMap.containsKey(logId), NotFound, "Unable to retrieve Log for delete");
        java.nio.file.Path logArchiveFile = checkIsPresent(getLogPathById(logId), NotFound);
        File fileToBeRemoved = logArchiveFile.toFile();
        checkCondition(fileToBeRemoved.exists(), NotFound, "File not found");
        fileToBeRemoved.delete();
        logMap.remove(logId);
        eventReporting.report(InternalSituationTypeEnum.ADMIN_LOG_REMOVED, EventPropertyKey.LOG_ID, logId);
    }

    @GET
    @Path(LOG_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public Log getLog(@PathParam(LOG_ID) String logId) throws IOException {
        // Returns the stored entry; whether it has a completed time and DATA link shows whether
        // generation has finished and succeeded.
        checkCondition(logMap.containsKey(logId), NotFound, "Unable to retrieve Log");
        return logMap.get(logId);
    }

    @SuppressWarnings("CQRules:S5145") // suppress log warning
    @GET
    @Path(LOG_DATA_PATH)
    @Produces("application/octet-stream")
    public Response getLogData(@PathParam(LOG_ID) String logId) throws IOException {
        checkCondition(logMap.containsKey(logId), NotFound, "Unable to retrieve Log for download");
        // The archive is found by scanning the directory and comparing each file's derived id with
        // logId.
        java.nio.file.Path logArchiveFile = checkIsPresent(getLogPathById(logId), NotFound);
        File fileData = logArchiveFile.toFile();
        checkCondition(fileData.exists(), NotFound, "File not found");
        eventReporting.report(InternalSituationTypeEnum.ADMIN_LOG_DOWNLOADED, EventPropertyKey.LOG_ID, logId);
        // The raw zip is returned as the response body, with its on-disk file name as the download
        // file name.
        return Response.ok(fileData, MediaType.APPLICATION_OCTET_STREAM)
                .header("Content-Disposition", "attachment; filename=" + logArchiveFile.getFileName()).build();
    }

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public Logs getLogs() throws IOException {
        ImmutableList.Builder<Log> logsBuilder = ImmutableList.builder();
        // Copies the current values into an immutable list; entries that are still in progress are
        // included too.
        logMap.values().stream().forEach(log -> {
            logsBuilder.add(log);
        });
        // The ADD_LOG link is the collection path with only the version filled in.
        return Logs.builder()
                .addLogs(logsBuilder.build())
                .addLinks(Logs.Rel.ADD_LOG,
                UriBuilder.fromPath(PATH).build(RequestContext.getVersion())
        ).build();
    }

    /**
     * Synchronized so the check of operation and its replacement happen as one step across
     * concurrent requests.
     */
    private synchronized void doUnlessBusy(RunnableWithCatch run) {
        if (!operation.isDone()) {
            return;
        }
        operation = executor.submit(run);
    }

    private Optional<java.nio.file.Path> getLogPathById(String logId) throws IOException {
        // Throws IOException from listing the archive directory; returns empty when no archive has
        // this id.
        return LogUtil.getLogArchives(archiveDir).stream()
                .filter(p -> idFromLogPath(p).equals(logId)).findAny();
    }

    private String idFromLogPath(java.nio.file.Path path) {
        // A name-based UUID from the absolute path's bytes is deterministic: the same file path
        // always gives the same id, including after a restart.
        return UUID.nameUUIDFromBytes(path.toAbsolutePath().toString().getBytes()).toString();
    }

    /**
     * Called only from start; a file whose attributes cannot be read is logged and skipped, so one
     * bad file does not stop startup.
     */
    private void buildLogFromPathOnStartup(java.nio.file.Path logArchiveFile) {
        BasicFileAttributes attr = null;
        try {
            attr = Files.readAttributes(logArchiveFile, BasicFileAttributes.class);
        } catch (IOException e) {
            LOG.warn("Caught exception while attemping to re-populate log map on restart:", e);
            return;
        }

        String logId = idFromLogPath(logArchiveFile);
        // Completed is taken from the file's last-modified time and initiated from its creation
        // time; an existing archive always gets a DATA link.
        final Log.Builder logBuilder = Log.builder()
            .completed(new DateTime(attr.lastModifiedTime().toMillis()))
            .initiated(new DateTime(attr.creationTime().toMillis()))
            .id(logId)
            .addLinks(SerenityRelationEnum.SELF, getLogUri(logId))
            .addLinks(SerenityRelationEnum.MELDAVIK_REL_DELETE, getLogUri(logId))
            .addLinks(Log.Rel.DATA, getLogDataUri(logId));

        logMap.put(logId, logBuilder.build());
    }

    public static URI createUriForLogs(String deviceId) {
        // Fills {version} in the collection path and appends device_id as a query parameter.
        return UriBuilder.fromUri(PATH).queryParam("device_id", deviceId)
                .build(RequestContext.getVersion());
    }


    private void updateLogEntryOnCompletion(String logId, Boolean success) {
        DateTime currentTime = DateTime.now();

        // Rebuilds from the stored entry, setting lastModified and completed to now and re-adding
        // the SELF and DELETE links.
        Log logBuilder = logMap.get(logId);
        Log.Builder log = Log.builder(logBuilder).lastModified(currentTime).completed(currentTime)
            .addLinks(SerenityRelationEnum.SELF, getLogUri(logId))
            .addLinks(SerenityRelationEnum.MELDAVIK_REL_DELETE, getLogUri(logId));

        // The DATA link marks success; a failed job leaves an entry with a completed time but
        // nothing to download.
        if (success) {
            log.addLinks(Log.Rel.DATA, getLogDataUri(logId));
        }

        logMap.put(logId, log.build());
    }

    private static URI getLogUri(String id) {
        // Appends the id to the collection path, then fills the single {version} variable.
        return UriBuilder.fromUri(PATH).path(id).build(RequestContext.getVersion());
    }

    private static URI getLogDataUri(String id) {
        // The data path brings its own {log_id} variable, so build fills version first and then
        // the id, giving /system/v/logs/<id>/data.
        return UriBuilder.fromUri(PATH).path(LOG_DATA_PATH).build(RequestContext.getVersion(), id);
    }
}
