/*
 * Shell commands that print what the data store holds: devices, recorder retention and schedules.
 * The constructor keeps the injected DataStore and passes itself to
 * CommandHandlerUtil.registerHandlers. Each command reads entities from the store on every call.
 * devices writes straight to standard output; rrs and schedules fill an OutputTable bound to the
 * caller's ShellPrintWriter.
 */
package com.meldavik.vms.db.util;

import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;

import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

@Component
public class DatabaseCommands {

    private DataStore dataStore;

    @Inject
    public DatabaseCommands(DataStore dataStore) {
        this.dataStore = dataStore;
        // dataStore is assigned before the object is handed to registerHandlers, so the field is
        // already set when that call receives it.
        CommandHandlerUtil.registerHandlers(this);
    }

    @Command(description = "List devices that are in the data store")
    public void devices() {
        try {
            List<DeviceInfo> devices = dataStore.readAll(DeviceInfo.class);
            System.out.println("----------------- Devices -----------------");
            for (DeviceInfo d : devices) {
                System.out.println("Device: " + d.getId());
                System.out.println("    IP:     " + d.getHost().toString());
                // getDriver is an Optional, so a device without a driver prints the text "null"
                // through string concatenation.
                System.out.println("    Driver: " + d.getDriver().orElse(null));
            }
            System.out.println("--------------- End Devices ---------------");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Command(description = "Recorder retention stats")
    public void rrs(ShellPrintWriter printWriter) throws DataStoreException {
        OutputTable table = OutputTable.builder()
                .title("Recorder retention stats")
                .columns("Recorder IP", "Retention limit", "Retention Date", "Retention")
                .shellPrintWriter(printWriter)
                .build();
        Collection<DataStorageInfo> recorders = dataStore.readAll(DataStorageInfo.class);
        for (DataStorageInfo recorder : recorders) {
            // Ordering by END_TIME ascending with limit 1 picks the closed file that ended
            // earliest.
            Collection<FileInfo> oldestFile = dataStore.readAll(FileInfo.class, Query.and(FileInfo.Field.RECORDER.isEqualTo(recorder), FileInfo.Field.OPEN.isEqualTo(Boolean.FALSE)).orderAsc(FileInfo.Field.END_TIME).limit(1));
            // A recorder with no closed files gets no row at all.
            if (!oldestFile.isEmpty()) {
                FileInfo info = oldestFile.stream().findFirst().get();
                // The host comes from the first device the recorder's collection yields. The limit
                // is read as hours, so 720 becomes a 720-hour Duration for AutoScale. The last
                // column is the time from the chosen file's start to now.
                table.addRow(recorder.getDevices().iterator().next().getHost(), AutoScale.duration(Duration.standardHours(recorder.getRetentionLimit())), info.getStartTime(), AutoScale.duration(new Duration(info.getStartTime(), DateTime.now())));
            }
        }
        table.print();
    }

    @Command(description = "List schedules that are in the data store")
    public void schedules(ShellPrintWriter printWriter) {
        // The read-only block is closed by try-with-resources after printing, or when an exception
        // leaves the block.
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            final List<ScheduleInfo> schedules = dataStore.readAll(ScheduleInfo.class);
            OutputTable table = OutputTable.builder()
                    .title("Listing all schedules:")
                    .columns("Schedule Name", "Schedule ID", "Schedule Type", "Trigger ID", "Trigger Type", "Data Source ID", "Device IP")
                    .shellPrintWriter(printWriter).build();
            for (ScheduleInfo sch : schedules) {
                if (sch.getScheduleTriggers().isEmpty()) {
                    // A schedule without triggers still gets one row, with the trigger and
                    // data-source columns blank.
                    table.addRow(sch.getName().orElse(""), sch.getScheduleId().orElse(null), sch.getAction(), "", "", "", "");
                } else {
                    for (ScheduleTriggerInfo st : sch.getScheduleTriggers()) {
                        // An all-data-sources schedule gets a single "*" row per trigger instead
                        // of one row per source.
                        if (sch.isAllDataSources()) {
                            // A trigger without an event is shown as "timed".
                            table.addRow(sch.getName().orElse(""), sch.getScheduleId().orElse(null), sch.getAction(), st.getScheduleTriggerId().get(), st.getEvent().orElse("timed"), "*", "*");
                        } else {
                            // Rows multiply: 2 triggers and 3 data sources give 6 rows for one
                            // schedule.
                            for (DataSourceInfo ds : sch.getDataSources()) {
                                table.addRow(sch.getName().orElse(""), sch.getScheduleId().orElse(null), sch.getAction(), st.getScheduleTriggerId().get(), st.getEvent().orElse("timed"), ds.getId(), ds.getParent().getHost());
                            }
                        }
                    }
                }
            }
            // Printing happens inside the try, so it runs while the read-only block is still open.
            table.print();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
