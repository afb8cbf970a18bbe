/*
 * Takes export IDs off a cluster-wide FIFO queue and starts each one on an executor. Each run
 * first asks ResourceChecker whether this server is the best one. If it is not, and every server
 * is full, it fails every queued pending export with a storage-full reason. Before the first
 * export it claims, it loads or creates a signing certificate and key, kept in a keystore stored
 * in the database under a cluster lock. It then claims one export inside a read-write transaction,
 * builds the clip and export view models, commits, and runs an ExportCreator on the executor while
 * holding one consumer slot.
 */
package com.meldavik.vms.server.exports;

import com.google.common.base.Preconditions;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.cluster.api.FifoStore;
import com.meldavik.vms.cluster.api.KeyedSemaphore;
import com.meldavik.vms.cluster.api.MemberPropertyStore;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.eventing.api.EventConsumer;
import com.meldavik.vms.exports.ExportCreator;
import com.meldavik.vms.serenity.types.ExportStatusEnum;
import com.meldavik.vms.serenity.types.ExportStatusReasonEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.crypto.CertificateAndKey;
import com.meldavik.vms.util.crypto.PublicKeyInfrastructureUtil;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.util.tasks.AbstractTask;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.BinaryResourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.ExportClipInfo;
import com.meldavik.vms.vxs.db.types.ExportInfo;
import com.meldavik.vms.vxs.db.types.PropertyInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background task responsible for pulling export info off queue and initiating
 * the export process
 */
public class ExportConsumeTask extends AbstractTask {

    private static final Logger LOG = LoggerFactory.getLogger(ExportConsumeTask.class);

    /**
     * The password and alias of the key entry inside the keystore, used both when the entry is
     * written and when it is read back; the keystore file itself is protected by the separately
     * stored password.
     */
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_ALIAS = "export_keys";

    private final DataStore dataStore;
    private final FifoStore<String> pendingExports;
    private final ResourceChecker resourceChecker;
    /**
     * Used twice: as the permit count of the cluster semaphore and as the parallelism passed to
     * ExportCreator. Field initializers run before the constructor body, so the value is already 4
     * when the semaphore is built.
     */
    private int parallelClipDownloads = 4;
    private Executor executor;

    private DeviceInfo localDevice;
    private EventConsumer eventReporting;
    private AtomicReference<LocalOrRemoteFile> exportDirRef;
    private Cluster cluster;

    private byte [] cert;
    private PrivateKey pkey;
    /**
     * Cleared only after getOrInitCertAndKey returns normally, so a failed attempt is retried on
     * the next run.
     */
    private boolean needToInitCertAndKey = true;

    private KeyedSemaphore keyedSemaphore;

    public ExportConsumeTask(
            DataStore dataStore,
            Cluster cluster,
            EventConsumer eventReporting,
            Path exportDirIfLocal,
            AtomicReference<LocalOrRemoteFile> exportDirRef,
            String localDeviceId,
            FifoStore<String> pendingExports,
            MemberPropertyStore<ExportResources> exportResourcesStore,
            Executor executor) {
        this.cluster = cluster;
        // The semaphore is named, so every member that builds it with this name uses the same
        // per-host permits that ClipsViewImpl acquires.
        this.keyedSemaphore = cluster.buildKeyedSemaphore("Exports-DownloadPermits", parallelClipDownloads);
        this.eventReporting = eventReporting;
        this.exportDirRef = exportDirRef;
        this.dataStore = Preconditions.checkNotNull(dataStore);
        // Construction fails with IllegalStateException if the local device id is not in the data
        // store.
        this.localDevice = dataStore.getById(DeviceInfo.class, localDeviceId).orElseThrow(IllegalStateException::new);
        this.pendingExports = pendingExports;
        this.resourceChecker = new ResourceChecker(
                cluster.getLocalClusterId(),
                exportDirIfLocal, exportDirRef, exportResourcesStore);
        this.executor = Preconditions.checkNotNull(executor);
    }

    /**
     * Returns the stored value of the named property. On first use it inserts the default and
     * returns that; afterwards the stored value wins and the default argument is discarded.
     */
    private String getOrInitProperty(String key, String defaultValue) {
        String val;
        PropertyInfo prop = dataStore.readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(key)).orElse(null);
        if (prop == null) {
            // init with defaults
            dataStore.insert(new PropertyInfo(key, defaultValue));
            val = defaultValue;
        } else {
            val = prop.getValue();
        }
        return val;
    }

    private void getOrInitCertAndKey() throws Exception {
        // Holding the cluster lock keeps the read-or-create of the password and keystore from
        // interleaving across members, so two members cannot each generate a different key pair.
        try (Resource lock = cluster.tryLock("Exports-init", 5, TimeUnit.MINUTES)) {
            final String binaryResourceFilename = "exports_keystore.jks";

            // A random UUID becomes the keystore password only the first time; later runs read
            // back the persisted value, which the stored keystore needs to load.
            String password = getOrInitProperty("exports_keystore_password", UUID.randomUUID().toString());

            BinaryResourceInfo bar = dataStore.readOne(BinaryResourceInfo.class,
                    BinaryResourceInfo.Field.FILENAME.isEqualTo(binaryResourceFilename)).orElse(null);

            CertificateAndKey certAndKey;
            // No stored keystore: generate a self-signed certificate, put it in a new keystore
            // encrypted with the stored password, and insert the serialized bytes as a binary
            // resource.
            if (bar == null) {
                // init keystore
                String systemId = dataStore.readOne(SystemInfo.class, SystemInfo.Field.LOCAL.isEqualTo(true)).get().getId();
                String companyName = dataStore
                        .readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo("company_name"))
                        .map(p -> p.getValue()).orElse("ExampleCustomers");
                certAndKey = PublicKeyInfrastructureUtil.generateSelfSignedCertForSigningFiles(
                        systemId + " Exports", "VideoXpert VMS", companyName);

                KeyStore keyStore = PublicKeyInfrastructureUtil.newEmptyKeyStore();
                PublicKeyInfrastructureUtil.addCertificateAndKey(keyStore, certAndKey, KEY_ALIAS, KEY_PASSWORD);

                ByteArrayOutputStream store = new ByteArrayOutputStream();
                keyStore.store(store, password.toCharArray());

                bar = BinaryResourceInfo.builder()
                        .data(store.toByteArray())
                        .contentType("application/jks")
                        .filename(binaryResourceFilename)
                        .build();
                dataStore.insert(bar);

                LOG.info("Generated new key pair for exports");
            } else {
                // Loading fails if the stored password does not match the stored keystore; a
                // missing key entry ends in IllegalStateException.
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(new ByteArrayInputStream(bar.getData()), password.toCharArray());

                LOG.info("Using existing key pair for exports");
                certAndKey = PublicKeyInfrastructureUtil.getCertificateAndKey(keyStore, KEY_ALIAS, KEY_PASSWORD)
                        .orElseThrow(IllegalStateException::new);
            }

            // Only the first certificate of the chain is kept, in encoded form, together with the
            // private key.
            this.cert = certAndKey.getCertificateChain()[0].getEncoded();
            this.pkey = (PrivateKey) certAndKey.getKey();
        }
    }

    @Override
    protected void runTask() throws Exception {
        // An empty queue ends the run before any resource checks.
        if (pendingExports.isEmpty()) {
            LOG.debug("No exports to process");
            return;
        }

        // A server that is not the best one returns without popping, leaving the queued exports
        // for another member, and drains the queue only when all servers are full.
        if (!resourceChecker.isThisBestServer()) {
            if (resourceChecker.areAllServersFull()) {
                LOG.warn("All servers are full, marking all pending exports as failed");
                while(!pendingExports.isEmpty()) {
                    String exportID = pendingExports.pop();
                    // The filter matches only exports still PENDING and without a core device, so
                    // exports already claimed elsewhere keep their status.
                    dataStore.update(ExportInfo.class, Query.and(new Operation[] {
                            ExportInfo.Field.ID.isEqualTo(exportID),
                            ExportInfo.Field.STATUS.isEqualTo(ExportStatusEnum.PENDING),
                            ExportInfo.Field.CORE_DEVICE.doesNotExist()}),
                            ExportInfo.Field.STATUS.set(ExportStatusEnum.FAILED),
                            ExportInfo.Field.REASON.set(ExportStatusReasonEnum.STORAGE_FULL));
                }
            }
            return;
        }

        // Certificate setup waits until this server is actually going to process an export.
        if (needToInitCertAndKey) {
            getOrInitCertAndKey();
            needToInitCertAndKey = false;
        }

        // A null pop means the queue became empty after the isEmpty check, so there is nothing to
        // do.
        String exportID = pendingExports.pop();
        if (exportID == null) {
            return;
        }
        LOG.info("Taking export [{}] from queue. Queue size is now [{}].", exportID, pendingExports.size());

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            ExportInfo export = dataStore.getById(ExportInfo.class, exportID).orElse(null);
            if (export == null) {
                return;
            }
            // A present core device means another server has already claimed this export.
            if (export.getCoreDevice().isPresent()) {
                // already being handled by someone else
                return;
            }

            // Setting the core device is the claim, and the commit below stores it.
            export.setStatus(ExportStatusEnum.EXPORTING).setCoreDevice(localDevice);

            // Sorting by index fixes the download order regardless of the stored order, and every
            // clip shares the same keyed semaphore.
            List<ClipsViewImpl> clips = export.getClips().stream()
                    .sorted(Comparator.comparing(ExportClipInfo::getIndex))
                    .map(clip -> new ClipsViewImpl(clip, keyedSemaphore))
                    .collect(Collectors.toList());
            ExportViewImpl exportViewModel = new ExportViewImpl(
                    export,
                    clips,
                    cert,
                    pkey,
                    !exportDirRef.get().isLocal(),
                    new ExportWriter(export, dataStore, exportDirRef),
                    new ExportUpdater(export, pendingExports, dataStore, eventReporting));

            ExportCreator exporter = new ExportCreator(exportViewModel, parallelClipDownloads);
            // The claim is committed before the work is scheduled, so it is stored before any
            // download starts.
            tx.commitAndClose();
            // The slot taken here is given back in the finally block of the scheduled runnable.
            resourceChecker.decrementAvailableExportConsumers();
            executor.execute((RunnableWithCatch) () -> {
                try {
                    // Status is set again through the view model, which the ExportUpdater passed
                    // to ExportViewImpl can then report.
                    exportViewModel.setStatus(ExportStatusEnum.EXPORTING);
                    exporter.run();
                } finally {
                    // Returned even if the exporter throws, so every run gives back its consumer
                    // slot.
                    resourceChecker.incrementAvailableExportConsumers();
                }
            });
        }
    }

}
