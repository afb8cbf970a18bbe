/*
 * Serves a REST resource under /system/logs that builds, lists, downloads and deletes zip archives
 * of the application log file and the newest database backup. On activation it reads the log file
 * path from the pax logging configuration, derives an "archive" directory beside it, and starts a
 * single-thread executor. A POST gathers (source file, folder in zip) pairs and submits one
 * background job that writes a .tmp zip, atomically renames it to .zip and prunes older archives.
 * Archives carry no stored id: every lookup rescans the archive directory and recomputes a
 * name-based UUID from each absolute path. While a job is still running, a further POST submits
 * nothing.
 */
package com.meldavik.vms.serenity.handler.devices;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DBBackupFile;
import com.meldavik.vms.db.api.DBToolsOperator;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.Log;
import com.meldavik.vms.serenity.types.Logs;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.collections.Comparators;
import com.meldavik.vms.util.osgi.ServiceTracker;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.api.config.JudiConfiguration;
import com.meldavik.vms.vxs.api.config.OperatingMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every endpoint in the class requires LOG authorization, and the component is activated
 * immediately rather than on first use.
 */
@Path(LogsHandler.PATH)
@Authorized(ResourceTypeEnum.LOG)
@Consumes("application/vnd.meldavik.resource+json")
@Produces("application/vnd.meldavik.resource+json")
@Component(immediate = true)
public class LogsHandler implements RestSingleton {
    private static final Logger LOG = LoggerFactory.getLogger(LogsHandler.class);

    /**
     * Base path for all links this class builds, including the add-log link that clients POST to.
     */
    public static final String PATH = "/system/logs";

    /**
     * Compares two files by last modified time.
     */
    private static final Comparator<java.nio.file.Path> COMPARE_MODIFIED =
        (java.nio.file.Path lhs, java.nio.file.Path rhs) -> Long.compare(
                    lhs.toFile().lastModified(),
                    rhs.toFile().lastModified()
                );

    /**
     * Configuration PID read through ConfigurationAdmin to find where the logger writes its file.
     */
    private static final String PAX_PID = "org.ops4j.pax.logging";
    /**
     * Property in that configuration whose value is the log file path.
     */
    private static final String LOGGING_FILE_PROPERTY = "log4j.appender.file.File";

    private static final String ARCHIVE_DIRECTORY = "archive";

    private static final String LOG_ID = "log_id";
    /**
     * Template whose {log_id} placeholder is filled by a JAX-RS path parameter and by
     * getLogDataUri.
     */
    private static final String LOG_PATH = "/{log_id}";
    private static final String LOG_DATA_PATH = "/{log_id}/data";

    /**
     * Rotated copies named file.1 through file.10 are added beside each existing source file.
     */
    private static final int MAX_LOG_BACKUPS_TO_INCLUDE = 10;
    /**
     * Only the first backup after sorting by getFrom in reverse order goes into a new archive.
     */
    private static final int MAX_DB_BACKUPS_IN_ARCHIVE = 1;
    /**
     * Archives left in the directory after each generation job; older ones are deleted.
     */
    private static final int MAX_LOG_ARCHIVES = 1;

    /**
     * Start of each archive file name; start replaces it when the operating mode is VXPRO.
     */
    private String logFilenamePrefix = "VxStorageLogs";
    private ConfigurationAdmin configAdmin;
    private ExecutorService executor;
    /**
     * Starts as an already completed future so that the first doUnlessBusy call submits its job.
     */
    private Future<?> operation = Futures.immediateFuture(1);
    private DBToolsOperator dbToolsOperator;
    /**
     * Both stay empty when start finds no log file path in the logging configuration.
     */
    private String archiveDir = "";
    private String logFile = "";
    /**
     * doIfPresent runs the report only while an EventReporting service is available; stop closes
     * the tracker.
     */
    private ServiceTracker<EventReporting> eventReporting = new ServiceTracker<>(EventReporting.class, this);
    private JudiConfiguration judiConfig;

    public static URI createUriForLogs(String deviceId) {
        return UriBuilder.fromUri(PATH).build();
    }

    /**
     * Appends the id as one path segment, giving /system/logs/<id>.
     */
    private static URI getLogUri(String id) {
        return UriBuilder.fromUri(PATH)
                .path(id)
                .build();
    }

    /**
     * Expands the {log_id} placeholder with the id, giving /system/logs/<id>/data.
     */
    private static URI getLogDataUri(String id) {
        return UriBuilder.fromUri(PATH)
                .path(LOG_DATA_PATH)
                .build(id);
    }

    /**
     * Declarative Services binds these references before start runs, which relies on judiConfig
     * and configAdmin.
     */
    @Reference
    public void bindConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    @Reference
    public void bindDbToolsOperator(DBToolsOperator dbToolsOperator) {
        this.dbToolsOperator = dbToolsOperator;
    }

    @Reference
    public void bindJudiConfiguration(JudiConfiguration judiConfig) {
        this.judiConfig = judiConfig;
    }

    @Activate
    public void start(BundleContext ctx) throws IOException {
        if (judiConfig.getOperatingMode() == OperatingMode.VXPRO) {
            logFilenamePrefix = "ProServerLogs";
        }
        Optional<String> logFileOpt = getLogFilePath();
        if (logFileOpt.isPresent()) {
            logFile = logFileOpt.get();
            // For a log at /var/log/app.log the archive directory is /var/log/archive; a path with
            // no parent uses the relative "archive/". It is created here if missing.
            archiveDir = verifyArchiveDirectory(Paths.get(logFile).
                getParent() != null ? 
                        Paths.get(logFile).
                            getParent().
                                resolve(ARCHIVE_DIRECTORY).
                                    toString() :
                                        ARCHIVE_DIRECTORY + "/");
        }
        // One worker thread, so at most one compress job can run at a time.
        executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
            .setNameFormat("LogOperationsDaemon")
            .build());
    }

    @Deactivate
    public void stop() {
        // shutdownNow interrupts a job still in progress before the tracker is closed.
        executor.shutdownNow();
        eventReporting.close();
    }

    @POST
    @Consumes("application/vnd.meldavik.resource+json")
    public Response generateLog() throws IOException {
        // Millisecond timestamp that makes each archive name distinct, e.g.
        // VxStorageLogs-<millis>.zip.
        String archiveTime = String.valueOf(System.currentTimeMillis());

        ImmutableList.Builder<Pair<String, String>> logsToZipBuilder = ImmutableList.builder();

        java.nio.file.Path outputFilePath = Paths.get(archiveDir).resolve(logFilenamePrefix + "-" + archiveTime + ".zip");
        String outputFile = outputFilePath.toString();
        // The zip is written under a .tmp name first: its extension is "tmp", so getLogArchives
        // never lists a half-written archive.
        String tmpFile = outputFile + ".tmp";
        String logDirInArchive = "logs";
        String dbDirInArchive = "db";

        List<DBBackupFile> backupFileList = dbToolsOperator.getAvailableDatabaseBackups();

        // Skips backups without a file, sorts by getFrom in reverse order and keeps the first
        // MAX_DB_BACKUPS_IN_ARCHIVE, each placed under "db" in the zip.
        backupFileList.stream()
            .filter(backup -> backup.getFile().isPresent())
            .sorted(Comparators.reversed(Comparators.forOptionalField(DBBackupFile::getFrom)))
            .limit(MAX_DB_BACKUPS_IN_ARCHIVE)
            .forEach(backup -> logsToZipBuilder.add(Pair.of(backup.getFile().get(), dbDirInArchive)));

        // The log file goes under "logs"; compressLogs adds its rotated copies as well.
        logsToZipBuilder.add(Pair.of(logFile, logDirInArchive));

        // The list is built on the request thread and handed to the job; if a previous job is
        // still running this job is dropped, yet the response and the event below are still
        // produced.
        doUnlessBusy(() -> {
            compressLogs(logsToZipBuilder.build(), tmpFile);

            // Both files sit in the same directory, so the rename can be atomic and readers see
            // either no archive or a complete one.
            Files.move(
                    Paths.get(tmpFile),
                    outputFilePath,
                    StandardCopyOption.ATOMIC_MOVE);

            // The list is sorted oldest first by modification time, so this loop deletes all but
            // the last MAX_LOG_ARCHIVES; with three archives it deletes entries 0 and 1 and keeps
            // the newest.
            List<java.nio.file.Path> existingLogs = getLogArchives(archiveDir);

            for (int i = 0; i < existingLogs.size() - MAX_LOG_ARCHIVES; i++) {
                java.nio.file.Path logToRemove = existingLogs.get(i);
                File fileToBeRemoved = logToRemove.toFile();
                if (fileToBeRemoved.exists()) {
                    fileToBeRemoved.delete();
                }
            }
        });

        // Reported right after submission, before the job finishes; the id comes from the target
        // path, so it matches the id the archive will have once renamed.
        eventReporting.doIfPresent(er -> er.report(
                    InternalSituationTypeEnum.ADMIN_LOG_ADDED,
                    EventPropertyKey.LOG_ID, idFromLogPath(outputFilePath)
                ));

        // Answers 204 with no body; the new archive is found afterwards through getLogs.
        return Response.noContent().build();
    }

    @DELETE
    @Path(LOG_PATH)
    public void deleteLog(@PathParam(LOG_ID) String logId) throws IOException {
        // Fails with Preconditions.NotFound when no archive in the directory hashes to this id.
        java.nio.file.Path logArchiveFile = Preconditions.checkIsPresent(getLogById(logId), Preconditions.NotFound);
        File fileToBeRemoved = logArchiveFile.toFile();
        // Checked again because the file may be removed between the directory scan and this point.
        Preconditions.checkCondition(fileToBeRemoved.exists(), Preconditions.NotFound, "File not found");
        fileToBeRemoved.delete();

        eventReporting.doIfPresent(er -> er.report(
                InternalSituationTypeEnum.ADMIN_LOG_REMOVED,
                EventPropertyKey.LOG_ID, logId
            ));
    }

    @GET
    @Path(LOG_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public Log getLog(@PathParam(LOG_ID) String logId) throws IOException {
        java.nio.file.Path logArchiveFile = Preconditions.checkIsPresent(getLogById(logId), Preconditions.NotFound);
        Log log = translateLog(logArchiveFile);
        return log;
    }

    @GET
    @Path(LOG_DATA_PATH)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getLogData(@PathParam(LOG_ID) String logId) throws IOException {
        // Lookup and existence check match deleteLog, so an unknown id and a vanished file both
        // yield NotFound.
        java.nio.file.Path logArchiveFile = Preconditions.checkIsPresent(getLogById(logId), Preconditions.NotFound);

        File fileData = logArchiveFile.toFile();
        Preconditions.checkCondition(fileData.exists(), Preconditions.NotFound, "File not found");

        eventReporting.doIfPresent(er -> er.report(
                    InternalSituationTypeEnum.ADMIN_LOG_DOWNLOADED,
                    EventPropertyKey.LOG_ID, logId
                ));

        // The file is sent as the entity, and Content-Disposition names the archive file so
        // clients save it under that name.
        return Response.ok(fileData, MediaType.APPLICATION_OCTET_STREAM)
            .header("Content-Disposition", "attachment; filename=" +
                    logArchiveFile.getFileName())
            .build();

    }

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public Logs getLogs() throws IOException {
        ImmutableList.Builder<Log> logsBuilder = ImmutableList.builder();

        // Order is oldest first, following getLogArchives.
        List<java.nio.file.Path> existingLogs = getLogArchives(archiveDir);

        for (int i = 0; i < existingLogs.size(); i++) {
            logsBuilder.add(translateLog(existingLogs.get(i)));
        }

        return Logs.builder()
                .addLogs(logsBuilder.build())
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_LOG, URI.create(PATH))
                .build();
    }

    /**
     * A source file that does not exist is skipped together with its rotated copies. Missing
     * numbers do not stop the search: app.log, app.log.1 and app.log.3 all become entries under
     * the pair's folder.
     */
    private void compressLogs(List<Pair<String,String>> inputFiles,
            String zipFile) throws IOException {
        try (FileOutputStream zipFileStream = new FileOutputStream(zipFile);
                ZipOutputStream outputStream = new ZipOutputStream(zipFileStream)) {
            LOG.debug("Creating compress log file : " + zipFile);

            for (Pair<String,String> fileToZip : inputFiles) {
                String fileName = fileToZip.getLeft();
                String dirInArchive = fileToZip.getRight();
                if ((new File(fileName)).exists()) {
                    addFileToArchive(outputStream, fileName, dirInArchive);
                    for (int i = 1; i <= MAX_LOG_BACKUPS_TO_INCLUDE; i++) {
                        String backupFile = fileName + "." + i;
                        if ((new File(backupFile)).exists()) {
                            addFileToArchive(outputStream, backupFile, dirInArchive);
                        }
                    }
                }
            }

            // Closes the entry opened last by addFileToArchive; closing the stream then writes the
            // zip's central directory.
            outputStream.closeEntry();
        }
    }

    /**
     * Synchronized so that the isDone check and the replacement of operation happen as one step
     * when requests overlap.
     */
    private synchronized void doUnlessBusy(RunnableWithCatch run) {
        if (!operation.isDone()) {
            return;
        }
        operation = executor.submit(run);
    }

    /**
     * Linear scan that recomputes each archive's id, because ids are derived and not stored.
     */
    private Optional<java.nio.file.Path> getLogById(String logId) throws IOException {
        return getLogArchives(archiveDir).stream()
                .filter(p -> idFromLogPath(p).equals(logId)).findAny();
    }

    public List<java.nio.file.Path> getLogArchives(String archivePath) throws IOException {
        // Creates the directory if it is missing, so Files.list does not fail on a first call.
        verifyArchiveDirectory(archivePath);

        try (Stream<java.nio.file.Path> files = Files.list(Paths.get(archivePath))) {
            // Sorted by modification time, oldest first, and limited to .zip files; paths are made
            // absolute so their ids match idFromLogPath everywhere.
            return files
            .sorted(COMPARE_MODIFIED)
            .filter(f -> FilenameUtils.getExtension(f.getFileName().toString()).equals("zip"))
            .map(p -> p.toAbsolutePath())
            .collect(Collectors.toList());
        }
    }

    /**
     * Returns empty when the configuration, its properties or the file property is absent; start
     * then leaves logFile and archiveDir unset.
     */
    private Optional<String> getLogFilePath() throws IOException {

        Configuration configuration = configAdmin.getConfiguration(PAX_PID, null);
        if (configuration == null) {
            LOG.warn("Failed to get logging configuration");
            return Optional.empty();
        }

        @SuppressWarnings("unchecked")
        Dictionary<String, Object> properties = configuration.getProperties();

        if (properties == null) {
            LOG.warn("Failed to get logging configuration");
            return Optional.empty();
        }

        return Optional.ofNullable((String)properties.get(LOGGING_FILE_PROPERTY));
    }

    private String idFromLogPath(java.nio.file.Path path) {
        // Name-based UUID built from the absolute path bytes: the same path always gives the same
        // id, and moving or renaming an archive changes it.
        return UUID.nameUUIDFromBytes(path.toAbsolutePath().toString().getBytes()).toString();
    }

    private Log translateLog(java.nio.file.Path logArchiveFile) throws IOException {
        // Lets a file removed after listing surface as NotFound rather than as an exception from
        // readAttributes.
        Preconditions.checkCondition(logArchiveFile.toFile().exists(), Preconditions.NotFound, "File not found");

        BasicFileAttributes attributes = Files.readAttributes(logArchiveFile, BasicFileAttributes.class);
        String logId = idFromLogPath(logArchiveFile);

        Log log = Log.builder()
                .completed(new DateTime(attributes.lastModifiedTime().toMillis()))
                .initiated(new DateTime(attributes.creationTime().toMillis()))
                .id(logId)
                .systemId(SystemIdProvider.getSystemId())
                .addLinks(SerenityRelationEnum.SELF, getLogUri(logId))
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_DELETE, getLogUri(logId))
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_DATA, getLogDataUri(logId))
                .build();

        return log;
    }

    /**
     * Returns its argument so that start can assign the checked path directly; throws IOException
     * when the path exists but is a regular file.
     */
    private String verifyArchiveDirectory(String archivePath) throws IOException {
        File archiveDirectory = new File(archivePath);
        if (!archiveDirectory.exists()) {
            archiveDirectory.mkdirs();
        } else if (!archiveDirectory.isDirectory()) {
            LOG.warn("Log archive path exists but is not a directory: " +
                    archiveDirectory.getPath());
            throw new IOException();
        }
        return archivePath;
    }

    private void addFileToArchive(ZipOutputStream outputStream,
            String file, String directory) throws IOException, FileNotFoundException {
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[1024];

            LOG.debug("Adding file to zip : " + file);

            // The entry name is the folder plus the bare file name, so /var/log/app.log.2 becomes
            // logs/app.log.2 and source directories are not kept.
            ZipEntry zipEntry = new ZipEntry(
                    Paths.get(directory).resolve(Paths.get(file).getFileName().toString()).toString());
            outputStream.putNextEntry(zipEntry);
            int len;
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            while ((len = input.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
        }
    }
}
