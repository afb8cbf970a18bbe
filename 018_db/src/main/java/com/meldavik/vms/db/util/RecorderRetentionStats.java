/*
 * Shell command that reports, for each recorder, how far back its recordings reach. For each
 * recorder it queries its earliest-ending closed file and adds one row built from that file. All
 * rows are printed only after every recorder has been processed. Data store errors are not caught
 * here; they propagate to the shell.
 */
package com.meldavik.vms.db.util;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.debug.OutputTable;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.RecorderDeviceInfo;

import java.util.Collection;

import org.apache.felix.service.command.Descriptor;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Registered as the Felix shell command meldavik:rrs, so it is found by reflection.
 */
@SuppressWarnings("unused")
@Component(service = Object.class,
           property =
           {"osgi.command.scope:String=meldavik",
            "osgi.command.function:String=rrs"})
public class RecorderRetentionStats {

    private DataStore datastore;

    @Reference
    public void bindDataStore(final DataStore datastore) {
        this.datastore = datastore;
    }

    @Descriptor("Recorder retention stats")
    public void rrs() throws DataStoreException {

        // Columns are filled in the same order as the values passed to addRow below.
        OutputTable table = new OutputTable.Builder()
                .header("Recorder retention stats")
                .column("Recorder IP")
                .column("Retention limit")
                .column("Retention Date")
                .column("Retention")
                .build();

        for (final RecorderDeviceInfo recorder : datastore.readAll(RecorderDeviceInfo.class)) {
            // Only closed files count, sorted by end time ascending with limit one, so this
            // fetches the closed file with the earliest end time.
            final Collection<FileInfo> oldestFile = datastore.readAll(FileInfo.class,
                    Query.and(FileInfo.Field.RECORDER.isEqualTo(recorder),
                            FileInfo.Field.OPEN.isEqualTo(false))
                            .orderAsc(FileInfo.Field.END_TIME)
                            .limit(1));
            // A recorder with no closed files gets no row.
            if (!oldestFile.isEmpty()) {
                final FileInfo info = oldestFile.stream().findFirst().get();
                // An empty IP shows as "deleted". The retention limit is read as a number of
                // hours, so 72 becomes a 72-hour duration. The age runs from the file's start time
                // to now, so a file started 30 hours ago gives 30 hours.
                table.addRow(
                        recorder.getIp().map(Object::toString).orElse("deleted"),
                        AutoScale.duration(Duration.standardHours(recorder.getRetentionLimit())),
                        info.getStartTime(),
                        AutoScale.duration(new Duration(info.getStartTime(), DateTime.now())));

            }
        }
        table.print(System.out::println);
    }
}
