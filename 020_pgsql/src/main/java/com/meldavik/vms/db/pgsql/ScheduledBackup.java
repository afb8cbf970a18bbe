/*
 * Backup task that, each time it runs while its supplier returns true, dumps the database through
 * DbCommands. It then prunes the backup directory so that only the newest getNumBackupsToKeep
 * entries remain, ranked by modification time.
 */
package com.meldavik.vms.db.pgsql;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.util.collections.ImmutableListCollector;
import com.meldavik.vms.util.tasks.AbstractTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledBackup extends AbstractTask {

    private static final Logger LOG = LoggerFactory.getLogger(ScheduledBackup.class);

    // Newest files first
    private static final Comparator<File> COMPARE_MODIFIED = (first, second) -> Long.compare(second.lastModified(), first.lastModified());

    private Supplier<Boolean> shouldRun;
    private DbCommands dbControl;
    private DbToolsConfig cfg;

    /**
     * Builds its DbCommands from the same cfg that supplies the backup path and retention count.
     */
    ScheduledBackup(Supplier<Boolean> shouldRun, DbToolsConfig cfg) {
        this.shouldRun = shouldRun;
        this.cfg = cfg;
        this.dbControl = new DbCommands(cfg);
    }

    @Override
    protected void runTask() throws IOException {
        // In PGServiceController this supplier is isActive, so runs are skipped while the provider
        // is not started.
        if (shouldRun.get()) {
            Path backup = cfg.getNewBackupFilename();
            dbControl.dumpDb(backup);

            // Pruning runs after the dump, so the new backup counts among the kept entries.
            cleanIfNecessary();

            LOG.info("Backed up database to {}", backup);
        }
    }

    private void cleanIfNecessary() throws IOException {
        Path backup = cfg.getBackupPath();
        ImmutableList<File> backups;
        // Every entry in the directory is ranked, not just backup files. try-with-resources closes
        // the directory stream.
        try (Stream<Path> files = Files.list(backup)) {
            backups = files
                    .map(Path::toFile)
                    .sorted(COMPARE_MODIFIED)
                    .collect(ImmutableListCollector.create());
        }

        // Everything from index numBackupsToKeep onward is deleted. Keeping 8 of 10 entries
        // deletes indices 8 and 9, the two oldest; if the count is at least the list size, nothing
        // is deleted. A failed delete is only logged.
        for (int i = cfg.getNumBackupsToKeep(); i < backups.size(); i++) {
            if (!backups.get(i).delete()) {
                LOG.info("Failed to delete old database backup {}", backups.get(i));
            }
        }
    }

}
