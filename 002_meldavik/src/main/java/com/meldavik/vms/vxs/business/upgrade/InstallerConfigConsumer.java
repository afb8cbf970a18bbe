/*
 * Applies a one-shot installer settings file at startup. runTask looks for installerConfig.json
 * two directories above java.home and parses it with Jackson into InstallerConfig. It writes the
 * exports path, NAS user and NAS password as named properties inside one read-write transaction.
 * It then asks the ExportsManager service to refresh and hands any HTTP, HTTPS and RTSP ports to
 * the ServersManager service. The file is deleted only after all those steps return, so a parse or
 * database failure leaves it in place for the next startup.
 */
package com.meldavik.vms.vxs.business.upgrade;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldavik.vms.business.api.PortConfigurationException;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.ServersManager;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.exports.api.ExportsManager;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.osgi.ServiceTracker;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;
import com.meldavik.vms.vxs.db.types.PropertyInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

public class InstallerConfigConsumer implements RunOnce {

    /**
     * Wait in seconds passed to each ServiceTracker.doIfPresent call; the two service lookups
     * below run one after the other, each with this same wait.
     */
    private static final int serviceBindWaitTimeoutSecs = 5;
    private static final ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();

        @Override
        public void runTask(ProductInformation productInformation, DataStore dataStore) throws Exception {

            // The two getParent calls climb from java.home, so a java.home of A/B/C resolves to
            // A/installerConfig.json.
            Path path = Paths.get(System.getProperty("java.home")).getParent().getParent().resolve("installerConfig.json");
            AlwaysLogger.log("Checking for the existance of '{}'", path);
            if (path.toFile().exists()) {
                AlwaysLogger.log("Found installer configuration file, preparing to parse");
                InstallerConfig installerConfig = mapper.readValue(path.toFile(), InstallerConfig.class);
                AlwaysLogger.log("Installer config file contains {}", installerConfig);
                try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                    // The NAS user and password are written only together with an exports path; if
                    // the file gives a path but no password, the stored password becomes the empty
                    // string and replaces any earlier value.
                    if (installerConfig.getExportsPath().isPresent()) {
                        upsert(dataStore, "exports_path", installerConfig.getExportsPath().get());
                        upsert(dataStore, "exports_nas_password", installerConfig.getExportsNasPassword().orElse(""));
                        upsert(dataStore, "exports_nas_user", installerConfig.getExportsNasUser().orElse(""));
                    }
                    tx.commit();
                }
                // Runs only after the commit above, so the refresh is requested once the exports
                // properties have been committed.
                try (final ServiceTracker<ExportsManager> managerTracker = new ServiceTracker<>(ExportsManager.class, this)) {
                    managerTracker.doIfPresent(em -> em.refreshConfig(), serviceBindWaitTimeoutSecs, TimeUnit.SECONDS);
                }

                try (final ServiceTracker<ServersManager> tracker = new ServiceTracker<>(ServersManager.class, this)) {
                    // updatePorts logs rather than rethrows its failures, so port problems do not
                    // stop the file deletion below.
                    tracker.doIfPresent(mgr -> updatePorts(mgr, installerConfig), serviceBindWaitTimeoutSecs, TimeUnit.SECONDS);
                }

                Files.deleteIfExists(path);

            }

        }

        /**
         * Tries each configured port on its own: a PortConfigurationException for one port is
         * logged and the next port is still attempted, and applyPendingUpdates runs afterwards
         * even if some updates failed. Any other exception, including one from
         * applyPendingUpdates, is logged with its message and swallowed.
         */
        private void updatePorts(ServersManager serversMgr, InstallerConfig config) {
            try {
                config.getHttpPort().ifPresent(port -> {
                    try {
                        serversMgr.updateHttpPort(port);
                        AlwaysLogger.log("Updated HTTP server port to '{}'", port);
                    } catch (PortConfigurationException ex) {
                        AlwaysLogger.log("Failed to update HTTP port, reason: {}", ex.getMessage());
                    }
                });
                config.getHttpsPort().ifPresent(port -> {
                    try {
                        serversMgr.updateHttpsPort(port);
                        AlwaysLogger.log("Updated HTTPS server port to '{}'", port);
                    } catch (PortConfigurationException ex) {
                        AlwaysLogger.log("Failed to update HTTPS port, reason: {}", ex.getMessage());
                    }
                });
                config.getRtspPort().ifPresent(port -> {
                    try {
                        serversMgr.updateRtspPort(port);
                        AlwaysLogger.log("Updated RTSP server port to '{}'", port);
                    } catch (PortConfigurationException ex) {
                        AlwaysLogger.log("Failed to update RTSP port, reason: {}", ex.getMessage());
                    }
                });
                serversMgr.applyPendingUpdates();
            } catch (Exception e) {
                AlwaysLogger.log(String.format("Failed to configure ports from installerConfig.json, reason: %s", e.getMessage()));
            }
        }

        /**
         * Sets the value on the property of that name if one is read back, otherwise inserts a new
         * one; it opens no transaction of its own, so callers wrap it in one as runTask does.
         */
        private void upsert(DataStore dataStore, String name, String value) {
            final Optional<PropertyInfo> prop = dataStore.readOne(PropertyInfo.class,
                    PropertyInfo.Field.NAME.isEqualTo(name));
            if (prop.isPresent()) {
                prop.get().setValue(value);
            } else {
                dataStore.insert(new PropertyInfo(name, value));
            }
        }

        @Override
        public String getActionName() {
            // UpgradeService stores this task's completion record under RO_ plus this name, here
            // RO_InstallerConfigConsumer.
            return "InstallerConfigConsumer";
        }

        @Override
        public HowOften howOftenToRun() {
            // Because of this the task runs on every startup, so the file is picked up whenever it
            // appears again.
            return HowOften.ONCE_PER_STARTUP;
        }
}
