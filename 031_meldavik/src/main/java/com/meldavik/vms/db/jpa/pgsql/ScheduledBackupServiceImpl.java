/*
 * Backs up the database on a schedule. A periodic check reads the single backup configuration and
 * the newest backup record, and works out when the next backup is due. When that time has passed,
 * it creates a backup and prunes older ones. start schedules the check through the cluster and
 * registers the db_backups shell command, which prints the configuration and every backup. stop
 * closes the scheduled task, so start must have run first.
 */
package com.meldavik.vms.db.jpa.pgsql;

import com.google.inject.Inject;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.cluster.api.ClusterLeaderTask;
import com.meldavik.vms.db.api.DBToolsOperator;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.types.BackupStatusEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.vxs.db.types.DbBackupConfigInfo;
import com.meldavik.vms.vxs.db.types.DbBackupInfo;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation to automatically backup the VMS database based on the data
 * contained in the current {@link DbBackupConfigInfo}
 *
 * The configuration is used to configure:
 *  * {@link DbBackupConfigInfo#getBackupInterval()} - The number of days between backups.
 *                                                     If this is set to 0, or no path is set, this service does nothing
 *  * {@link DbBackupConfigInfo#getBackupTime()} - The time of day backups should be attempted. If not
 *                                                 specified midnight is used
 */
@Component
public class ScheduledBackupServiceImpl {

    private static final Logger LOG = LoggerFactory.getLogger(ScheduledBackupServiceImpl.class);

    /**
     * Period between checks; the unit, minutes, is given where the task is scheduled.
     */
    private static final int CHECK_INTERVAL = 10;

    private DBToolsOperator dbTools;
    private DataStore dataStore;
    private Cluster cluster;

    private ClusterLeaderTask backupTask;

    @Inject
    ScheduledBackupServiceImpl(DBToolsOperator dbTools, DataStore dataStore, Cluster cluster) {
        this.dbTools = dbTools;
        this.dataStore = dataStore;
        this.cluster = cluster;
    }

    @Activate
    public void start() {
        // The arguments 5 and CHECK_INTERVAL are in minutes, so the first check follows the delay
        // and the rest recur every ten minutes.
        this.backupTask = this.cluster.scheduleLeaderTask("Database Backup", this::doBackupIfNecessary, 5, CHECK_INTERVAL, TimeUnit.MINUTES);
        CommandHandlerUtil.registerHandlers(this);
    }

    @Deactivate
    public void stop() {
        this.backupTask.close();
    }

    private void doBackupIfNecessary() {
        if (this.isBackupNeeded()) {
            this.doBackup();
        }
    }

    private boolean isBackupNeeded() {
        // A missing configuration throws, which ends this check without a backup.
        DbBackupConfigInfo config = this.dataStore.readOne(DbBackupConfigInfo.class).orElseThrow(RuntimeException::new);
        int interval = config.getBackupInterval();

        // if interval is zero we do nothing
        if (interval == 0 || !config.getPath().isPresent()) {
            return false;
        }
        LocalTime backupTime = config.getBackupTime().orElse(LocalTime.MIDNIGHT);
        DateTime lastBackupTime = getLastBackupTime();
        DateTime nextBackupTime = calculateNextBackupTime(lastBackupTime, backupTime, interval);
        // The due time must be strictly passed; a check at exactly the due instant waits for the
        // next run.
        return DateTime.now().isAfter(nextBackupTime);
    }

    static DateTime calculateNextBackupTime(DateTime lastBackupTime, LocalTime backupTimeOfDay, int dayInterval) {
        // Converting to the default zone makes the time-of-day alignment use the local calendar
        // day.
        lastBackupTime = lastBackupTime.withZone(DateTimeZone.getDefault());

        // Align the last backup's date to the configured time of day; if the last backup ran
        // more than an hour after that time, count the interval from the following day.
        DateTime lastBackupDateAdjustedToTime = backupTimeOfDay.toDateTime(lastBackupTime);
        // With a 02:00 time and a 1-day interval, a backup at 02:30 gives 02:30−1h=01:30, which is
        // not after 02:00, so the next is 02:00 the next day. A backup at 03:30 gives 02:30, which
        // is after 02:00, so the interval becomes 2 and the next is 02:00 two days later.
        if (lastBackupTime.minusHours(1).isAfter(lastBackupDateAdjustedToTime)) {
            dayInterval++;
        }

        return lastBackupDateAdjustedToTime.plusDays(dayInterval);
    }

    private DateTime getLastBackupTime() {
        // Newest backup by initiation time, limited to one row.
        Query<DbBackupInfo> q = Query.all().orderDesc(DbBackupInfo.Field.INITIATED).limit(1);
        List<DbBackupInfo> backups = this.dataStore.readAll(DbBackupInfo.class, q);
        if (backups.isEmpty()) {
            // With no backups recorded, a time a year ago makes any interval under about a year
            // already overdue, so the first check backs up.
            return DateTime.now().minusYears(1);
        } else {
            return backups.get(0).getInitiated();
        }
    }

    protected void doBackup() {
        try {
            DbBackupInfo createBackup = this.dbTools.createBackup(UUID.randomUUID().toString());
            // Old backups are pruned only after a successful backup, so a failed attempt never
            // removes earlier copies.
            if(createBackup.getStatus() == BackupStatusEnum.SUCCESSFUL){
                this.dbTools.cleanOldDatabaseBackups();
            }
        } catch (Exception e) {
            // Failures, including exceptions from pruning, only surface as a warning log entry and
            // are not rethrown.
            LOG.warn("Failed to perform database backup", e);
        }
    }

    @Command(name = "db_backups", description = "Display debug information for database backups")
    protected void debug(ShellPrintWriter output) {
        OutputTable configTable = OutputTable.builder()
                .columns("Config", "Value")
                .title("DB Backup Configuration")
                .shellPrintWriter(output)
                .build();

        OutputTable backupTable = OutputTable.builder()
                .columns("Time", "Status", "Path")
                .title("Database Backups")
                .shellPrintWriter(output)
                .build();

        // Both reads share one read-only block; printing happens after it closes. The get call
        // throws if no configuration exists.
        try (Resource readBlock = this.dataStore.beginReadOnlyBlock()) {
            DbBackupConfigInfo config = this.dataStore.readOne(DbBackupConfigInfo.class).get();
            configTable.addRow("Interval", config.getBackupInterval());
            // Absent optional settings are shown as "NA".
            configTable.addRow("Backup Time", config.getBackupTime().map(Object::toString).orElse("NA"));
            configTable.addRow("# to Keep", config.getKeep());
            configTable.addRow("Path", config.getPath().orElse("NA"));
            configTable.addRow("User", config.getUsername().orElse("NA"));

            // Lists every backup newest first, with no limit.
            this.dataStore.readAll(DbBackupInfo.class, Query.all().orderDesc(DbBackupInfo.Field.INITIATED))
                    .forEach(backup ->
                            backupTable.addRow(backup.getInitiated(), backup.getStatus(), backup.getPath().orElse("NA"))
            );
        }

        configTable.print();
        backupTable.print();
    }

}
