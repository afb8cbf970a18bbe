/*
 * Runs the PostgreSQL database provider as an OSGi component that only activates once its
 * configuration exists, and supplies backup tool settings through DbToolsConfig. On activation it
 * reads PgsqlDbConfig, builds a PGDatabaseProvider and schedules three tasks on one TaskScheduler:
 * a start task that retries until the provider starts, an hourly corruption check and a daily
 * backup. The started flag links these paths. startInternal sets it and registers the
 * DatabaseProvider service, stopInternal clears it and unregisters, and the backup task reads it
 * through isActive. stopTemporarily and the Resource it returns reuse the same two methods.
 */
package com.meldavik.vms.db.pgsql;

import com.meldavik.vms.db.api.DatabaseProvider;
import com.meldavik.vms.db.api.SchemaProvider;
import com.meldavik.vms.eventing.api.FaultUtil;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.osgi.CommandHandlerUtil;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.osgi.ServiceController;
import com.meldavik.vms.util.tasks.AbstractTask;
import com.meldavik.vms.util.tasks.TaskScheduler;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.SystemUtils;
import org.apache.felix.service.command.Descriptor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        property = "child=DatabaseProvider",
        immediate = true,
        service = {ServiceController.class, DbToolsConfig.class},
        configurationPid = PGServiceController.CONFIG_NAME,
        configurationPolicy = ConfigurationPolicy.REQUIRE
)
public class PGServiceController implements ServiceController<DatabaseProvider>, DbToolsConfig {
    // Used both as the component's configurationPid and as the key for ConfigUtil.readConfig, so
    // both read the same configuration.
    static final String CONFIG_NAME = "com.meldavik.vms.db.pgsql.PGDatabaseProvider";
    private static final Path DEFAULT_WINDOWS_BACKUP_PATH = Paths.get("D:/DatabaseBackup");
    private static final Logger LOG = LoggerFactory.getLogger(PGServiceController.class);

 // Set just before pgs.start is attempted and cleared again if that throws, so it is true from a
 // start attempt until stopInternal runs.
 private AtomicBoolean started = new AtomicBoolean(false);
 private PGDatabaseProvider pgs;
 private ServiceRegistration<DatabaseProvider> schemaProviderReg;
 private PgsqlDbConfig conf;
 private BundleContext context;

 private TaskScheduler executor;
 // Kept so stopTemporarily can cancel the current retry task before it schedules a replacement.
 private StartTask restartFuture;
 private ScheduledBackup backupTask;
 private Resource backupHandler;

 // Relative, so it resolves against the working directory; start may replace it with a configured
 // path or the Windows default.
 private Path backupPath = Paths.get("DatabaseBackup");
 // Stays empty unless start finds a sibling pgsql directory on Windows; otherwise it ends with
 // "/".
 private String binPath = "";

 private SchemaProvider schema;

 // Runs at a fixed rate and cancels itself on the first successful start; a failed attempt leaves
 // it scheduled for the next interval.
 private class StartTask extends AbstractTask {
  @Override
  protected void runTask() throws Exception {
   if (startInternal()) {
    cancel();
   }
  }
 }

 // Scheduled every 60 minutes after a 5 minute delay.
 private class CorruptionNoticeTask extends AbstractTask {
  @Override
  protected void runTask() {
   if (pgs.isCorrupted()) {
    sendDatabaseCorruptionEvent();
   }
  }
 }

 @Override
 public Optional<DatabaseProvider> getService() {
  // Optional.of throws NullPointerException if pgs is still null, that is before start has run.
  return Optional.of(pgs);
 }

 // A static mandatory reference is bound before activation, so schema is set by the time start
 // passes it to PGDatabaseProvider.
 @Reference(target = "(type=pgsql)")
 public void bindSchemaProvider(SchemaProvider s) {
  schema = s;
 }

 private void sendDatabaseCorruptionEvent() {
  LOG.warn("Database corrupted!!");
  FaultUtil.reportFault(this, "DatabaseCorruption", "Database appears to be corrupted");
 }

 @Activate
 public void start(BundleContext context) {
  // Reads the configuration stored under CONFIG_NAME as a PgsqlDbConfig, passing an instance built
  // from the Builder defaults.
  conf = ConfigUtil.readConfig(CONFIG_NAME, PgsqlDbConfig.class, PgsqlDbConfig.builder().build());

  this.context = context;

  executor = new TaskScheduler(1, "PGServiceController Master");
  pgs = new PGDatabaseProvider(this::sendDatabaseCorruptionEvent, schema);
  // Initial delay 0, so the first start attempt runs at once and then repeats every
  // serviceStartRetryInterval seconds (60 by default). The cast keeps the StartTask handle for
  // stopTemporarily.
  restartFuture = (StartTask) executor.scheduleTaskAtFixedRate(new StartTask(), 0, conf.getServiceStartRetryInterval(), TimeUnit.SECONDS);
  executor.scheduleTaskAtFixedRate(new CorruptionNoticeTask(), 5, 60, TimeUnit.MINUTES);
  // First backup after 1 hour, then every 24 hours. isActive lets runs skip while the database is
  // not started, and this serves as the DbToolsConfig.
  backupTask = (ScheduledBackup) executor.scheduleTaskAtFixedRate(new ScheduledBackup(this::isActive, this), 1, 24, TimeUnit.HOURS);

  // Exposes runBackup as a shell command in the "meldavik" scope; stop closes the handle.
  backupHandler = CommandHandlerUtil.registerHandler(this, "meldavik", new String[]{"runBackup"});

  // Precedence is the configured backupPath, then on Windows D:/DatabaseBackup if it exists or can
  // be created, then the relative DatabaseBackup default.
  String dbPath = conf.getBackupPath().orElse(null);
  if (dbPath != null) {
   backupPath = Paths.get(dbPath);
   backupPath.toFile().mkdirs();
  } else if (SystemUtils.IS_OS_WINDOWS &&
          (DEFAULT_WINDOWS_BACKUP_PATH.toFile().exists() || DEFAULT_WINDOWS_BACKUP_PATH.toFile().mkdirs())) {

   backupPath = DEFAULT_WINDOWS_BACKUP_PATH;
  }
  // This check is the only place the relative default gets created; if creation fails, it is only
  // logged.
  if (!backupPath.toFile().exists() && !backupPath.toFile().mkdirs()) {
   LOG.warn("Failed to create backup path {}", backupPath);
  }

  if (SystemUtils.IS_OS_WINDOWS) {
   // The pgsql directory is looked up beside the working directory: user.dir C:/app/server gives
   // C:/app/pgsql and binPath C:/app/pgsql/bin/.
   Path psqlDir = Paths.get(System.getProperty("user.dir")).resolveSibling("pgsql");
   if (psqlDir.toFile().exists()) {
    binPath = psqlDir.resolve("bin").toString() + "/";
    LOG.info("Resolved bin path to {}", binPath);
   }
  }
 }

 @Descriptor("Schedules a backup to run immediately if the database is healthy")
 public void runBackup() {
  backupTask.runImmediately();
 }

 // Synchronized with stopInternal so start and stop cannot interleave. After a success, later
 // calls just return true without starting again. On an exception the flag is reset so the next
 // StartTask run retries.
 private synchronized boolean startInternal() {
  if (!started.getAndSet(true)) {
   LOG.info("Starting");
   try {
    pgs.start(conf);
    schemaProviderReg = context.registerService(DatabaseProvider.class, pgs, null);
   } catch (Exception e) {
    LOG.warn("Caught exception:", e);
    started.set(false);
    return false;
   }
  }
  return true;
 }

 @Deactivate
 public void stop() {
  // The scheduler is shut down first so no StartTask can start the provider again after
  // stopInternal.
  executor.shutdownNow();
  stopInternal();

  backupHandler.close();
 }

 private synchronized void stopInternal() {
  if (started.getAndSet(false)) {
   LOG.info("Stopping");
   Suppressor.start()
           .doSuppressed(schemaProviderReg::unregister)
           .finish();
  }
 }

 @Override
 public Resource stopTemporarily(int time, TimeUnit unit) {
  LOG.info("Temporarily stopping");
  stopInternal();
  restartFuture.cancel();
  restartFuture = (StartTask) executor.scheduleTaskAtFixedRate(new StartTask(), time, time, unit);
  return this::startInternal;
 }

    // Passed to ScheduledBackup as its shouldRun supplier.
    public boolean isActive() {
        return started.get();
     }

 @Override
 public Path getBackupPath() {
  return backupPath;
 }

 @Override
 public String getBinPath() {
  return binPath;
 }

 // These getters delegate to conf, which start assigns, so they only return values after
 // activation.
 @Override
 public String getUser() {
  return conf.getUser();
 }

 @Override
 public String getPassword() {
  return conf.getPassword();
 }

 @Override
 public String getDatabase() {
  return conf.getDatabase();
 }

 @Override
 public int getPort() {
  return conf.getPort();
 }

 @Override
 public int getNumBackupsToKeep() {
  return conf.getNumBackupsToKeep();
 }
}
