/*
 * Shell command that prints every schedule as a table with one row per trigger and data source.
 * Each trigger of a schedule that covers all data sources becomes a single row with "*" for data
 * source and IP. Otherwise each trigger is crossed with each listed data source. The table is
 * printed only after all rows are built.
 */
package com.meldavik.vms.db.util;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.util.debug.OutputTable;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;

import java.util.List;

import org.apache.felix.service.command.Descriptor;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Registered as the Felix shell command meldavik:schedules, so it is found by reflection.
 */
@SuppressWarnings("unused")
@Component(service = Object.class,
        property =
        {"osgi.command.scope:String=meldavik",
         "osgi.command.function:String=schedules"})
public class SchedulesCommand {

    private DataStore dataStore;

    @Reference
    protected void setApplicationService(final DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Descriptor("List schedules that are in the data store")
    public void schedules() {
        try {
            // Schedules are read once, and the loops below work only on this list.
            List<ScheduleInfo> schedules = dataStore.readAll(ScheduleInfo.class);
            OutputTable table = new OutputTable.Builder()
                    .header("Listing all schedules:")
                    .column("Schedule Name", "%s")
                    .column("Schedule ID", "%s")
                    .column("Schedule Type", "%s")
                    .column("Trigger ID", "%s")
                    .column("Trigger Type", "%s")
                    .column("Data Source ID", "%s")
                    .column("Device IP", "%s")
                    .build();

            for (ScheduleInfo sch : schedules) {
                // A schedule with no triggers adds no rows.
                for (ScheduleTriggerInfo st: sch.getScheduleTriggers()) {
                    if (sch.isAllDataSources()) {
                        // For example, a schedule with two triggers gives two rows here, whatever
                        // its data source list holds.
                        table.addRow(
                                sch.getName().orElse(""),
                                sch.getScheduleId().orElse(null),
                                sch.getAction(),
                                st.getScheduleTriggerId().get(),
                                st.getEvent().orElse("timed"),
                                "*",
                                "*"
                        );
                    }
                    else {
                        // For example, two triggers with three data sources give six rows.
                        for (DataSourceInfo ds: sch.getDataSources()) {
                            table.addRow(
                                    sch.getName().orElse(""),
                                    sch.getScheduleId().orElse(null),
                                    sch.getAction(),
                                    st.getScheduleTriggerId().get(),
                                    st.getEvent().orElse("timed"),
                                    ds.getId(),
                                    ds.getParent().getIp()
                            );
                        }
                    }
                }
            }

            table.print(System.out::println);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
