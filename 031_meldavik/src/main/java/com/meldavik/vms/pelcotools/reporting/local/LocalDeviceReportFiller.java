/*
 * Fills the device report with one row per device marked local, reading each selected column
 * straight from the device record.
 */
package com.meldavik.vms.pelcotools.reporting.local;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportFilter;
import com.meldavik.vms.reporting.api.ReportWriter;
import com.meldavik.vms.serenity.types.ReportTypeEnum;
import com.meldavik.vms.util.expressions.Query;

import java.net.InetAddress;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalDeviceReportFiller extends BaseLocalReportFiller<DeviceDbObject> {

    private static final Logger LOG = LoggerFactory.getLogger(LocalDeviceReportFiller.class);

    protected LocalDeviceReportFiller(ReportWriter reportWriter, DataStore dataStore) {
        // Devices are counted and paged by their ID field.
        super(reportWriter, dataStore, ReportTypeEnum.DEVICE, DeviceDbObject.class, DeviceDbObject.Field.ID);
        LOG.debug("Preparing to fill a device report locally");
    }

    @Override
    protected Query<DeviceDbObject> buildQuery(List<ReportFilter> list) {
        // Filters are ignored; only devices with LOCAL set to true are read.
        return Query.and(DeviceDbObject.Field.LOCAL.isEqualTo(true));
    }

    @Override
    protected Object getFieldValue(ReportField reportField, DeviceDbObject item) {
        // Optional fields become null when absent and then empty strings in writeRow; unlike the
        // camera filler, no exception is caught here, so a failing getter ends fill.
        switch (reportField.getType()) {
            case DEVICE_ID:
                return item.getId();
            case DEVICE_NAME:
                return item.getName().orElse(null);
            case DEVICE_PORT:
                return item.getPort().orElse(null);
            case DEVICE_HOSTNAME:
                return item.getHostname().orElse(null);
            case DEVICE_IP:
                return item.getIp().map(InetAddress::getHostAddress).orElse(null);
            case DEVICE_VENDOR:
                return item.getVendor().orElse(null);
            case DEVICE_SERIAL:
                return item.getSerial().orElse(null);
            case DEVICE_MODEL:
                return item.getModel().orElse(null);
            case DEVICE_TYPE:
                // Type and state are lowercased with Locale.US so the text does not depend on the
                // default locale.
                return item.getType().toString().toLowerCase(Locale.US);
            case DEVICE_STATE:
                return item.getState().toString().toLowerCase(Locale.US);
            case DEVICE_VERSION:
                return item.getVersion().orElse(null);
            // Field types this filler does not handle, such as camera stream fields, give empty
            // cells.
            default:
                return null;
        }
    }
}
