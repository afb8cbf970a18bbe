package com.meldavik.vms.recordermanager.vxs;

import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceAssignment;

import java.util.List;
import java.util.Map;

/**
 * A device as a VxS recorder reports it, with its assignments on that recorder and its data
 * sources keyed by data source ID.
 */
public class VxsDeviceData {

    private final Device device;
    private final List<DeviceAssignment> assignments;
    private final Map<String, DataSource> dataSourceIdToDataSource;

    public VxsDeviceData(final Device device, final List<DeviceAssignment> assignments,
            final Map<String, DataSource> dataSourceIdToDataSource) {
        this.device = device;
        this.assignments = assignments;
        this.dataSourceIdToDataSource = dataSourceIdToDataSource;
    }

    public Device getDevice() {
        return device;
    }

    public List<DeviceAssignment> getAssignments() {
        return assignments;
    }

    public Map<String, DataSource> getDataSourceIdToDataSource() {
        return dataSourceIdToDataSource;
    }
}
