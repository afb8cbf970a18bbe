/*
 * Manages video exports: it stores each requested export in the data store, schedules a retrying
 * background task per export that builds a zip archive through ExportCreator and writes it to a
 * local or network directory, and serves queries, renames, trash and delete requests. The
 * activation method start must call refreshConfig before getOrInitCertAndKey, because the keystore
 * location depends on whether network storage was configured. Both must run before any export is
 * restarted, since each task copies the current certificate, key and storage flag when it is
 * built. pendingExports is the shared state: while an export's task is registered there, lookups
 * report live progress from the task instead of the stored row. Tasks report back through
 * reportExportStatusChange and writeExport, which update the export record and raise success or
 * failure events.
 */
package com.meldavik.vms.exports.pro;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Range;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RtspConfig;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.eventing.api.EventConsumer;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.exports.ExportCreator;
import com.meldavik.vms.exports.api.ExportsManager;
import com.meldavik.vms.exports.viewmodel.ExportFinalizationException;
import com.meldavik.vms.exports.viewmodel.ExportNetworkStorageException;
import com.meldavik.vms.recorder.api.Recorder;
import com.meldavik.vms.recorder.api.RecorderException;
import com.meldavik.vms.recorder.api.types.RecClip;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.Export;
import com.meldavik.vms.serenity.types.ExportClip;
import com.meldavik.vms.serenity.types.ExportFormatEnum;
import com.meldavik.vms.serenity.types.ExportStatusEnum;
import com.meldavik.vms.serenity.types.ExportStatusReasonEnum;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewExport;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.util.crypto.CertificateAndKey;
import com.meldavik.vms.util.crypto.PublicKeyInfrastructureUtil;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.tasks.AbstractTask;
import com.meldavik.vms.util.tasks.TaskScheduler;
import com.meldavik.vms.util.threading.ParallelUtil;
import com.meldavik.vms.vxs.db.types.DataSourceAssociationInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.ExportClipInfo;
import com.meldavik.vms.vxs.db.types.ExportInfo;
import com.meldavik.vms.vxs.db.types.PropertyInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jcifs.Config;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static references are bound through the setters below before the OSGi runtime calls start;
 * settings are read from PropertyInfo rows in the data store rather than from this configuration
 * pid.
 */
@Component(configurationPid = "com.meldavik.vms.exports.cfg")
public class ExportManagerImpl implements ExportsManager {

    /**
     * Protects the key entry inside the keystore; the keystore itself is opened with the separate
     * password held in the exports_keystore_password property.
     */
    private static final String KEY_PASSWORD = "password";
    /**
     * Alias of the single export certificate and private key; when it is absent from the keystore
     * a new pair is generated.
     */
    private static final String KEY_ALIAS = "export_keys";

    private static final Logger LOG = LoggerFactory.getLogger(ExportManagerImpl.class);

    private DataStore dataStore;

    /**
     * Maps an export id to its running task. startExport adds entries; they are removed when a
     * task finishes or the export is deleted. Scheduler threads remove entries while request
     * threads read them, hence the concurrent map.
     */
    private Map<String, ExportTask> pendingExports = new ConcurrentHashMap<>();

    private TaskScheduler scheduler;

    /**
     * Encoded first certificate of the chain and its private key, both set by getOrInitCertAndKey
     * and handed to every ExportViewImpl.
     */
    private byte[] cert;
    private PrivateKey pkey;
    /**
     * Set to true by refreshConfig when the configured export directory is not local.
     */
    private boolean networkStorageEnabled;
    private LocalOrRemoteFile exportDir;
    /**
     * Same string as exportDir's path, but held as a local Path; it is used only to place the
     * default keystore.
     */
    private Path exportPath;

    private EventConsumer eventReporting;

    private RtspConfig rtspConfig;

    private Recorder recorder;

    @Reference
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Reference
    public void bindSerenityEventReporting(EventManager serenityEventReporting) {
        this.eventReporting = serenityEventReporting;
    }

    @Reference
    public void bindRtspConfig(RtspConfig rtspConfig) {
        this.rtspConfig = rtspConfig;
    }

    @Reference
    public void bindRecorder(Recorder recorder) {
        this.recorder = recorder;
    }

    /**
     * One task per pending export. The scheduler reruns it every 60 seconds until it succeeds, the
     * stored row is gone, the thread is interrupted, or more than five runs have passed.
     */
    private class ExportTask extends AbstractTask {
        ExportViewImpl export;
        int runs = 0;
        private ExportInfo exportInfo;

        /**
         * Maps each video source id to its associated audio source, keeping the first one if a
         * video has several associations. The two lambdas let ExportViewImpl hand the finished
         * archive to writeExport and report status through reportExportStatusChange.
         */
        ExportTask(ExportInfo export, List<DataSourceAssociationInfo> associations) {
            Map<String, DataSourceInfo> associatedSource = associations.stream()
                    .collect(Collectors.toMap(a -> a.getVideo().getId(), a -> a.getAudio(), (a, b) -> a));

            List<ClipsViewImpl> clips = export.getClips().stream()
                    .map(c -> buildClipView(rtspConfig.getRtspPort(), associatedSource, c))
                    .collect(Collectors.toList());
            this.export = new ExportViewImpl(export, clips, cert, pkey, networkStorageEnabled,
                    rtspConfig.getRtspPort(),
                    (is, len) -> writeExport(export, is, len), (s, r) -> reportExportStatusChange(export, s, r));
            this.exportInfo = export;
        }

        /**
         * Audio is attached only when the recorder has an audio clip whose closed range contains
         * the export clip's start. For example, audio from 10:00 to 10:05 covers a clip starting
         * at 10:02, but audio from 10:07 to 10:10 does not cover a clip spanning 10:06 to 10:15. A
         * recorder error is logged and the clip is exported without audio.
         */
        private ClipsViewImpl buildClipView(int rtspPort, Map<String, DataSourceInfo> associatedSources,
                ExportClipInfo c) {
            boolean hasAudio = false;
            DataSourceInfo audioSource = associatedSources.get(c.getDataSource().getId());
            if (audioSource != null) {
                try {
                    List<RecClip> audioClips = recorder
                            .getClips(audioSource.getId(), Optional.of(c.getStartTime()), Optional.of(c.getEndTime()),
                                    true)
                            .getAll();
                    hasAudio = audioClips.stream().anyMatch(rc ->
                    Range.closed(rc.getStartTime(), rc.getEndTime()).contains(c.getStartTime()));
                } catch (RecorderException e) {
                    LOG.warn("Caught exception:", e);
                }
            }
            return new ClipsViewImpl(c, hasAudio ? audioSource : null, rtspPort);
        }

        /**
         * The entry is removed from pendingExports before cancelling, so later lookups fall back
         * to the stored row.
         */
        @Override
        public void runTask() {
            runs++;
            if (doExport()) {
                pendingExports.remove(exportInfo.getId());
                cancel();
            }
        }

        /**
         * Returns true when the task should stop. Only reportExportStatusChange changes
         * exportInfo's status after startExport, so the check below sees whatever the export view
         * reported through the status callback during this run.
         */
        private boolean doExport() {
            reportExportStatusChange(exportInfo, ExportStatusEnum.EXPORTING, null);
            new ExportCreator(export, 1).run();
            // An interrupted thread, as after stop calls shutdownNow, ends the task without
            // touching the stored status, so the next start restarts the export.
            if (exportInfo.getStatus() == ExportStatusEnum.SUCCESSFUL || Thread.currentThread().isInterrupted()) {
                return true;
            }
            // Copies the run's status and reason into the stored row. From the sixth run onward
            // (runs > 5) the status becomes FAILED; runs one to five leave the task scheduled for
            // another attempt 60 seconds later. A deleted row ends the task.
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                ExportInfo info = dataStore.readOne(ExportInfo.class, exportInfo.identity()).orElse(null);
                if (info == null) {
                    return true;
                }
                info
                        .setStatus(runs > 5 ? ExportStatusEnum.FAILED : exportInfo.getStatus())
                        .setReason(exportInfo.getReason().orElse(null));
                tx.commit();
            }
            // A failure event is raised only once the retry limit has been passed, not on every
            // failed attempt.
            if (runs > 5) {
                reportExportStatusChange(exportInfo, ExportStatusEnum.FAILED, exportInfo.getReason().orElse(null));
            }
            return runs > 5;
        }
    }

    /**
     * Each stored export is handled by status. A successful export with a path has its row removed
     * if the file is gone, and a failed export is left alone. Any other status is restarted after
     * a 15 second delay. A storage error while checking a file is only logged, and the row is
     * kept.
     */
    @Activate
    public void start() throws Exception {
        refreshConfig();
        getOrInitCertAndKey();

        scheduler = new TaskScheduler(2, "ExportsManager");

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.readAll(ExportInfo.class).forEach(ex -> {
                if (ex.getStatus() == ExportStatusEnum.SUCCESSFUL && ex.getPath().isPresent()) {
                    LocalOrRemoteFile exportFile = exportDir.newInstance(ex.getPath().get());
                    try {
                        if (!exportFile.exists()) {
                            LOG.info("Export {} no longer exists", ex.getName().orElse(ex.getId()));
                            dataStore.remove(ex);
                        }
                    } catch (ExportNetworkStorageException | IOException e) {
                        LOG.warn("Caught exception trying to check on export {}:", ex, e);
                    }
                } else if (ex.getStatus() != ExportStatusEnum.FAILED) {
                    startExport(ex, 15);
                }
            });

            tx.commit();
        }

        // The licence check is handed to ParallelUtil.doAsynchronous after the exports have been
        // restarted.
        ParallelUtil.doAsynchronous(() -> {
            LicensingGuard.checkWithExtremePrejudice(ProductInformation.ProductType.VXPRO);
        });
    }

    /**
     * Reads the export directory and optional network credentials, seeding missing properties with
     * defaults; empty credential strings become null. For network storage it turns off jcifs DFS
     * handling and makes jcifs resolve names through DNS. A directory that cannot be checked or
     * created is only logged, so exports fail later when they try to write.
     */
    synchronized public void refreshConfig() {
        String exportPathString = getOrInitProperty("exports_path", "exports");
        exportPath = Paths.get(exportPathString);
        exportDir = new LocalOrRemoteFile(exportPathString,
                Strings.emptyToNull(getOrInitProperty("exports_nas_domain", "")),
                Strings.emptyToNull(getOrInitProperty("exports_nas_user", "")),
                Strings.emptyToNull(getOrInitProperty("exports_nas_password", "")));

        if (!exportDir.isLocal()) {
            LOG.info("Configured for network storage!");
            networkStorageEnabled = true;
            Config.setProperty("jcifs.smb.client.dfs.disabled", Boolean.TRUE.toString());
            Config.setProperty("jcifs.resolveOrder", "DNS");
        }

        try {
            if (!exportDir.exists() && !exportDir.mkdirs()) {
                LOG.warn("Export dir {} does not exist and cannot be created", exportDir.getPath());
            }
        } catch (ExportNetworkStorageException | IOException e) {
            LOG.warn("Caught exception testing export directory", e);
        }
    }

    /**
     * Returns the stored value, or inserts the given default and returns it. The first default
     * therefore persists, which keeps the random keystore password in getOrInitCertAndKey the same
     * across restarts so the keystore can be reopened.
     */
    private String getOrInitProperty(String key, String value) {
        PropertyInfo prop = dataStore.readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(key)).orElse(null);
        if (prop == null) {
            dataStore.insert(new PropertyInfo(key, value));
            return value;
        } else {
            return prop.getValue();
        }
    }

    // Loads the export key pair from the keystore, generating a new one if it is missing.
    private void getOrInitCertAndKey() throws Exception {
        // With network storage the default is a bare relative file name; otherwise the keystore
        // sits inside the local export directory as an absolute path. A stored
        // exports_keystore_path overrides both.
        String path = "exports_keystore.jks";
        if (!networkStorageEnabled) {
            path = exportPath.resolve("keystore.jks").toAbsolutePath().toString();
        }
        path = getOrInitProperty("exports_keystore_path", path);
        String password = getOrInitProperty("exports_keystore_password", UUID.randomUUID().toString());
        Path keystorePath = Paths.get(path);
        // Parent directories are created ahead of time so writeKeyStore can create the file; the
        // result of mkdirs is ignored.
        Optional.ofNullable(keystorePath.getParent()).ifPresent(p -> p.toFile().mkdirs());

        // Two attempts are made: if loading or reading fails, the catch deletes the file and the
        // second pass starts from an empty keystore and generates a new pair. If both attempts
        // fail, the method returns normally and cert and pkey keep their previous values.
        for (int i = 0; i < 2; ++i) {
            try {
                File keystoreFile = keystorePath.toFile();
                KeyStore keyStore = keystoreFile.exists()
                        ? PublicKeyInfrastructureUtil.loadKeyStore(keystoreFile, password)
                        : PublicKeyInfrastructureUtil.newEmptyKeyStore();
                if (!keyStore.containsAlias(KEY_ALIAS)) {
                    CertificateAndKey certAndKey = PublicKeyInfrastructureUtil
                            .generateCert("vxservers", "Acme Engineering", "Acme");
                    PublicKeyInfrastructureUtil.addCertificateAndKey(keyStore, certAndKey, KEY_ALIAS, KEY_PASSWORD);
                    PublicKeyInfrastructureUtil.writeKeyStore(keystoreFile, keyStore, password, true);
                    cert = certAndKey.getCertificateChain()[0].getEncoded();
                    pkey = (PrivateKey) certAndKey.getKey();
                    LOG.info("Generated new key pair for exports");
                } else {
                    cert = keyStore.getCertificate(KEY_ALIAS).getEncoded();
                    pkey = (PrivateKey) keyStore.getKey(KEY_ALIAS, KEY_PASSWORD.toCharArray());
                    LOG.info("Using existing key pair for exports");
                }
                break;
            } catch (Exception ex) {
                // Failed to generate or read; delete the keystore and try again.
                LOG.warn("Failed to read cert and pkey from {}, deleting and regenerating", path, ex);
                Files.deleteIfExists(keystorePath);
            }
        }
    }

    /**
     * Stored statuses are not changed here; exports that were still running are picked up again by
     * the next start.
     */
    @Deactivate
    public void stop() {
        scheduler.shutdownNow();
    }

    /**
     * Loads the audio associations for every video source used by the clips, then sets PENDING and
     * clears the reason on the given object. The task first runs after initialDelay seconds and
     * then every 60 seconds. The task the scheduler returns is cast back to ExportTask and
     * registered by export id.
     */
    private void startExport(ExportInfo info, int initialDelay) {
        List<DataSourceAssociationInfo> associations = dataStore.readAll(DataSourceAssociationInfo.class,
                DataSourceAssociationInfo.Field.VIDEO.isIn(
                        info.getClips().stream().map(ExportClipInfo::getDataSource)
                                .collect(Collectors.toSet())));
        info.setStatus(ExportStatusEnum.PENDING).setReason(null);
        ExportTask ex = (ExportTask) scheduler
                .scheduleTaskWithFixedDelay(new ExportTask(info, associations), initialDelay, 60, TimeUnit.SECONDS);
        LOG.info("Starting export {}", info.getName().orElse(info.getId()));
        pendingExports.put(info.getId(), ex);
    }

    /**
     * Updates the in-memory status and reason and logs the change; it does not write to the data
     * store. Only FAILED and SUCCESSFUL raise an event, with the export id and, if set, its name.
     * Any other status returns before an event is built.
     */
    private void reportExportStatusChange(ExportInfo ex, ExportStatusEnum status, ExportStatusReasonEnum reason) {
        LOG.info("Export {} is now {} {}", ex.getName().orElse(ex.getId()), status, reason == null ? "" : reason);
        ex.setStatus(status).setReason(reason);
        SerenityEvent.Builder builder = SerenityEvent.builder().addProperties(EventPropertyKey.EXPORT_ID, ex.getId());
        if (ex.getName().isPresent()) {
            builder.addProperties(EventPropertyKey.EXPORT_NAME, ex.getName().get());
        }
        InternalSituationTypeEnum situation;
        switch (status) {
        case FAILED:
            situation = InternalSituationTypeEnum.SYSTEM_EXPORT_FAILURE;
            break;
        case SUCCESSFUL:
            situation = InternalSituationTypeEnum.SYSTEM_EXPORT_SUCCESS;
            break;
        default:
            return;
        }
        eventReporting.addEvent(EventTopicEnum.INTERNAL_SERENITY,
                builder.situation(situation)
                        .build());
    }

    /**
     * Free space is checked against the approximate length before anything is written. After the
     * file is written the row is marked SUCCESSFUL with its completion time, path and size. If the
     * row has been deleted or the update fails, the new file is deleted and the exception
     * rethrown.
     */
    private void writeExport(ExportInfo ex, InputStream is, long approximateLength)
        throws IOException, ExportFinalizationException, ExportNetworkStorageException {
        LOG.info("Writing export {}", ex.getName().orElse(ex.getId()));
        exportDir.checkFreeSpace(approximateLength);
        LocalOrRemoteFile exportFile = exportDir.newRelativeInstance(makeFileName(ex));
        // The file must be on the same kind of storage, local or network, as the export directory.
        Preconditions.checkState(exportFile.isLocal() == exportDir.isLocal());
        exportFile.writeInputStreamToFile(is);
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            ExportInfo info = dataStore.readOne(ExportInfo.class, ex.identity())
                    .orElseThrow(() -> new ExportFinalizationException("Export no longer exists"));
            DateTime now = DateTime.now();
            info.setStatus(ExportStatusEnum.SUCCESSFUL)
                    .setReason(null)
                    .setCompleted(now)
                    .setLastModified(now)
                    .setPath(exportFile.getPath())
                    .setSize(exportFile.length());
            tx.commit();
        } catch (Exception e) {
            exportFile.delete();
            throw e;
        }
    }

    /**
     * With a run-as user the owner entity is left empty and ownerName is that user's name;
     * otherwise the owner and its UPN are stored. Every clip must name an existing data source, or
     * an IllegalArgumentException is thrown before the insert. The export starts without delay
     * once the row is committed.
     */
    @Override
    public Export createNewExport(NewExport export, Optional<UserInfo> owner, Optional<String> runAsUserOpt) {
        ExportInfo info;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            info = ExportInfo.builder()
                    .id(UUID.randomUUID().toString())
                    .owner(runAsUserOpt.isPresent() ? null : owner.orElse(null))
                    .ownerName(OptionalUtil.or(runAsUserOpt, owner.map(UserUtil::makeUpn)).orElse(null))
                    .initiated(DateTime.now())
                    .password(export.getProtect().orElse(null))
                    .name(export.getName().orElse(null))
                    .build();
            export.getExportClips().get().forEach(c -> {
                Optional<DataSourceInfo> dsOpt = dataStore.getById(DataSourceInfo.class, c.getDataSourceId());
                Preconditions.checkArgument(dsOpt.isPresent(), "Specified data source does not exist");
                info.addClips(ExportClipInfo.builder()
                        .id(UUID.randomUUID().toString())
                        .export(info)
                        .dataSource(dsOpt.get())
                        .startTime(c.getStartTime())
                        .endTime(c.getEndTime())
                        .build());
            });
            dataStore.insert(info);
            tx.commit();
        }
        startExport(info, 0);
        return translate(info);
    }

    @Override
    public Optional<InputStream> getExportData(String id) throws IOException {
        Optional<ExportInfo> export = dataStore.getById(ExportInfo.class, id);
        if (export.isPresent()
                && export.get().getStatus() == ExportStatusEnum.SUCCESSFUL
                    && export.get().getPath().isPresent()) {
            LocalOrRemoteFile exportFile = exportDir.newInstance(export.get().getPath().get());
            try {
                return Optional.of(exportFile.getInputStream());
            } catch (ExportNetworkStorageException e) {
                throw new IOException(e);
            }
        } else {
            return Optional.empty();
        }
    }

    @Override
    public Optional<Export> getExport(String id) {
        ExportTask ex = pendingExports.get(id);
        if (ex == null) {
            return dataStore.getById(ExportInfo.class, id).map(this::translate);
        } else {
            return Optional.of(translate(ex));
        }
    }

    @Override
    public Stream<Export> getExports(Query<ExportInfo> q) {
        return dataStore.readAll(ExportInfo.class, q)
                .stream()
                .map(this::translate);
    }

    /**
     * Size is reported in KiB using integer division, so 5000 bytes become 4. The path is exposed
     * only for files on network storage. Exports that are not pending always show 100 percent and
     * 0 seconds remaining, whatever their status.
     */
    private Export translate(ExportInfo ex) {
        if (pendingExports.containsKey(ex.getId())) {
            return translate(pendingExports.get(ex.getId()));
        }
        final boolean isRemote;
        if (ex.getPath().isPresent()) {
            LocalOrRemoteFile exportFile = exportDir.newInstance(ex.getPath().get());
            isRemote = !exportFile.isLocal();
        } else {
            isRemote = false;
        }
        return translatePartial(ex)
                .remaining(0)
                .percentComplete(100)
                .exportPath(isRemote ? ex.getPath().get() : null)
                .size((int) (ex.getSize().orElse(0L) / 1024))
                .trash(ex.isTrashed())
                .build();
    }

    /**
     * Holds the fields common to stored and running exports. The format is always MkvZip, and only
     * the presence of a password is exposed, through protectd.
     */
    private Export.Builder translatePartial(ExportInfo ex) {
        Export.Builder builder = Export.builder()
                .id(ex.getId())
                .name(ex.getName().orElse(null))
                .owner(ex.getOwnerName().orElse(null))
                .protectd(ex.getPassword().isPresent())
                .status(ex.getStatus())
                .statusReason(ex.getReason().orElse(null))
                .completed(ex.getCompleted().orElse(null))
                .format(ExportFormatEnum.MkvZip)
                .initiated(ex.getInitiated())
                .lastModified(ex.getLastModified());
        ex.getClips().stream().map(this::translateClip).forEach(builder::addExportClips);
        return builder;
    }

    private ExportClip translateClip(ExportClipInfo clip) {
        return ExportClip.builder()
                .dataSourceId(clip.getDataSource().getId())
                .startTime(clip.getStartTime())
                .endTime(clip.getEndTime())
                .id(clip.getId())
                .build();
    }

    /**
     * The remaining time is 0 while the export view has no estimate.
     */
    private Export translate(ExportTask ex) {
        return translatePartial(ex.exportInfo)
                .percentComplete(ex.export.getPercentage())
                .remaining(ex.export.getEstimatedSecondsRemaining().orElse(0))
                .build();
    }

    /**
     * The task is cancelled first so it is not rescheduled. The stored path is treated as a local
     * file, and deleteQuietly ignores any failure to delete it. The method returns false when no
     * row exists, even if a task was cancelled.
     */
    @Override
    public boolean deleteExport(String id) {
        ExportTask task = pendingExports.remove(id);
        if (task != null) {
            task.cancel();
        }
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            ExportInfo export = dataStore.getById(ExportInfo.class, id).orElse(null);
            if (export == null) {
                return false;
            }
            Path pathToExportFile =  export.getPath()
                    .map(pathString -> Paths.get(pathString))
                    .orElse(null);
            if (pathToExportFile != null) {
                FileUtils.deleteQuietly(pathToExportFile.toFile());
            }
            dataStore.remove(export);
            tx.commit();
        }
        return true;
    }

    /**
     * A given name and id always give the same file name, which lets updateExport compare old and
     * new paths to decide whether a rename is needed.
     */
    private String makeFileName(ExportInfo ex) {
        // Characters that are not valid in file names are stripped. For example, the name "a/b:c"
        // becomes "abc-<id>.zip". The id keeps exports with the same name in separate files.
        String base = ex.getName().map(n -> n + "-" + ex.getId()).orElse(ex.getId())
                .replaceAll("[/\\\\:?<>\\*|\"]", "");
        return base + ".zip";
    }

    /**
     * Only the name can be patched; a patch without a name returns true and changes nothing. A
     * running task's copy is also renamed so live views agree. For an export that has a file, the
     * new path is committed before the rename; renaming "a" to "b" moves a-<id>.zip to b-<id>.zip.
     * Clearing the name gives <id>.zip.
     */
    @Override
    public boolean updateExport(String id, Export.Patch patch) {
        if (!patch.isNameSet()) {
            return true;
        }
        ExportTask task = pendingExports.get(id);
        DateTime now = DateTime.now();
        if (task != null) {
            task.exportInfo.setName(patch.getName().orElseNull()).setLastModified(now);
        }
        LocalOrRemoteFile existing, newFile;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Optional<ExportInfo> exportOpt = dataStore.getById(ExportInfo.class, id);
            if (!exportOpt.isPresent()) {
                return false;
            }
            ExportInfo export = exportOpt.get();
            export.setName(patch.getName().orElseNull()).setLastModified(now);
            if (!export.getPath().isPresent()) {
                tx.commit();
                return true;
            }
            existing = exportDir.newInstance(export.getPath().get());
            newFile = exportDir.newRelativeInstance(makeFileName(export));
            export.setPath(newFile.getPath());
            tx.commit();
        }

        // The file is renamed only when its name actually changes. If the rename fails, the stored
        // path is set back to the old file.
        if (!newFile.getPath().equals(existing.getPath())) {
            try {
                existing.renameTo(newFile);
            } catch (ExportNetworkStorageException | IOException e) {
                LOG.warn("Caught exception trying to rename export file", e);
                dataStore.update(ExportInfo.class, ExportInfo.Field.ID.isEqualTo(id),
                        ExportInfo.Field.PATH.set(existing.getPath()));
            }
        }

        return true;
    }

    @Override
    public boolean trashExport(String id) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Optional<ExportInfo> exportOpt = dataStore.getById(ExportInfo.class, id);
            exportOpt.ifPresent(ex -> ex.setTrashed(true));
            tx.commit();
            return exportOpt.isPresent();
        }
    }

    @Override
    public boolean restoreExport(String id) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Optional<ExportInfo> exportOpt = dataStore.getById(ExportInfo.class, id);
            exportOpt.ifPresent(ex -> ex.setTrashed(false));
            tx.commit();
            return exportOpt.isPresent();
        }
    }

    @Override
    public Optional<String> getExportPassword(String id) {
        return dataStore.getById(ExportInfo.class, id).flatMap(ExportInfo::getPassword);
    }
}
