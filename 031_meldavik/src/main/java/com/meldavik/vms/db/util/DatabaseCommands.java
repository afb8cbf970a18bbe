/*
 * Provides three shell commands that read from the injected data store and print what they find: a
 * device list on standard output, a retention table per recorder, and a schedule table with one
 * row per trigger and data source. The constructor stores the data store first and then registers
 * the instance's commands. The device and schedule commands catch every throwable and print its
 * stack trace. The retention command lets DataStoreException reach its caller.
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

import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.Duration;

@Component
public class DatabaseCommands {

    private DataStore dataStore;
    
    @Inject
    public DatabaseCommands(DataStore dataStore) {
        this.dataStore = dataStore;
        // Passes this instance so its @Command methods become shell commands; it runs after
        // dataStore is assigned, so the field is set by the time registration sees the object.
        CommandHandlerUtil.registerHandlers(this);
    }

    @Command(description = "List devices that are in the data store")
    public void devices() {
		try {
			List<DeviceInfo> devices = dataStore.readAll(DeviceInfo.class);
			System.out.println("----------------- Devices -----------------");
        	for (DeviceInfo device : devices) {
        	    System.out.println("Device: " + device.getId());
        	    System.out.println("    IP:     " + device.getHost().toString());
        	    // The driver is optional, and a device without one prints "null" here.
        	    System.out.println("    Driver: " + device.getDriver().orElse(null));
        	}
        	System.out.println("--------------- End Devices ---------------");
		}
		catch (Throwable t) {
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
        // A recorder with no file matching the query gets no row at all, because the row is only
        // added inside ifPresent below.
        for (DataStorageInfo recorder : dataStore.readAll(DataStorageInfo.class)) {
            // Oldest start time among the recorder's fully recorded files
            Optional<DateTime> oldestStartTime = dataStore.select(
                    FileInfo.Field.START_TIME.min(DateTime.class),
                    Query.and(FileInfo.Field.RECORDER.isEqualTo(recorder),
                            FileInfo.Field.P_FRAMES_ONLY.isEqualTo(false),
                            FileInfo.Field.INDEXED_FRAMES_ONLY.isEqualTo(false)));
            // The IP comes from the first device of the recorder, so this expects at least one
            // device. The retention limit is taken as hours, so a limit of 48 becomes a 48-hour
            // duration. The last column is the age of the oldest file, from its start time to now.
            oldestStartTime.ifPresent(startTime  -> table.addRow(
                    recorder.getDevices().iterator().next().getHost(),
                    AutoScale.duration(Duration.standardHours(recorder.getRetentionLimit())),
                    startTime,
                    AutoScale.duration(new Duration(startTime, DateTime.now()))));
        }
        table.print();
    }
    
    @Command(description = "List schedules that are in the data store")
    public void schedules(ShellPrintWriter printWriter) {
    	// All reads for this command happen inside a read-only block, which try-with-resources
    	// closes on success or on an exception.
    	try (Resource rx = dataStore.beginReadOnlyBlock()) {
    		List<ScheduleInfo> schedules = dataStore.readAll(ScheduleInfo.class);
    		OutputTable table = OutputTable.builder()
    	                .title("Listing all schedules:")
    	                .columns("Schedule Name", "Schedule ID", "Schedule Type", "Trigger ID", "Trigger Type", "Data Source ID", "Device IP")
    	                .shellPrintWriter(printWriter)
    	                .build();
    		for (ScheduleInfo sch : schedules) {
    		    // A schedule without triggers still gets one row, with the trigger and data source
    		    // columns left blank.
    		    if (sch.getScheduleTriggers().isEmpty()) {
    		        table.addRow(
					    sch.getName().orElse(""),
					    sch.getScheduleId().orElse(null),
					    sch.getAction(),
					    "",
					    "",
					    "",
					    "");
					
					continue;
    		    }
    			for (ScheduleTriggerInfo st : sch.getScheduleTriggers()) {
    			    // A schedule that covers all data sources gets one row per trigger, with "*"
    			    // in both data source columns instead of a row for each source.
    			    if (sch.isAllDataSources()) {
    			        table.addRow(
         				    sch.getName().orElse(""),
         				    sch.getScheduleId().orElse(null),
         				    sch.getAction(),
         				    st.getScheduleTriggerId().get(),
         				    st.getEvent().orElse("timed"),
         				   "*",
         				   "*");
    			        continue;
    			    }
    			    // Otherwise the rows multiply: for example, 2 triggers and 3 data sources give
    			    // 6 rows. A trigger with no event is shown as "timed".
    			    for (DataSourceInfo ds : sch.getDataSources()) {
        				table.addRow(
        					sch.getName().orElse(""),
        					sch.getScheduleId().orElse(null),
        					sch.getAction(),
        					st.getScheduleTriggerId().get(),
        					st.getEvent().orElse("timed"),
        					ds.getId(),
        					ds.getParent().getHost());
        			}
    			}
    		}
    		table.print();
    	}
    	catch (Throwable t) {
    		t.printStackTrace();
    	}
    }
}
