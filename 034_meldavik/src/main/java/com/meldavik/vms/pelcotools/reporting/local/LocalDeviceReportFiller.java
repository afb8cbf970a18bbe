/*
 * Builds the device report: one row per device record flagged local, with every column read
 * directly from that record. Empty optional properties and unlisted field types produce null,
 * which the base filler writes as an empty cell.
 */
package com.meldavik.vms.pelcotools.reporting.local;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportFilter;
import com.meldavik.vms.reporting.api.ReportWriter;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.network.NetworkUtil;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalDeviceReportFiller extends BaseLocalReportFiller<DeviceDbObject> {

	private static final Logger LOG = LoggerFactory.getLogger(LocalDeviceReportFiller.class);

	protected LocalDeviceReportFiller(ReportWriter reportWriter, DataStore dataStore) {
		super(reportWriter, dataStore, Report.Type.DEVICE, DeviceDbObject.class, DeviceDbObject.Field.ID);
		LOG.debug("Preparing to fill a device report locally");
	}

	@Override
	protected Query<DeviceDbObject> buildQuery(List<ReportFilter> list) {
		// The filter list is ignored; only LOCAL equal to true selects rows.
		return Query.and(
				DeviceDbObject.Field.LOCAL.isEqualTo(true));
	}

	@Override
	protected Object getFieldValue(ReportField reportField, DeviceDbObject item) {
		switch(reportField.getType()) {
			case DEVICE_TYPE:
				// Enum names are lower-cased with Locale.US so the output does not depend on the
				// default locale.
				return item.getType().toString().toLowerCase(Locale.US);
			case DEVICE_NAME:
				return item.getName().orElse(null);
			case DEVICE_IP:
				return NetworkUtil.getHostAddress(item.getIp());
			case DEVICE_PORT:
				return item.getPort().orElse(null);
			case DEVICE_HOSTNAME:
				return item.getHostname().orElse(null);
			case DEVICE_STATE:
				return item.getState().toString().toLowerCase(Locale.US);
			case DEVICE_VERSION:
				return item.getVersion().orElse(null);
			case DEVICE_MODEL:
				return item.getModel().orElse(null);
			case DEVICE_VENDOR:
				return item.getVendor().orElse(null);
			case DEVICE_SERIAL:
				return item.getSerial().orElse(null);
			case DEVICE_ID:
				return item.getId();
		}
		// There is no try block here, so an exception from any accessor propagates out of fill and
		// stops the whole report.
		return null;
	}
}
