/*
 * Builds the device report. doFill pages through the system's devices, keeps those matching the
 * DEVICE filter ids (or all of them when no ids are given), and writes one row per device with
 * values in the order of the selected fields. After each page it reports progress through
 * getProgress, but only when the server supplies a total item count.
 */
package com.meldavik.vms.reporting.fillers;

import com.google.common.base.Preconditions;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportFilter;
import com.meldavik.vms.reporting.api.ReportWriter;
import com.meldavik.vms.reporting.util.SerenityUriBuilder;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.Devices;
import com.meldavik.vms.serenity.types.SystemRepresentation;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceReportFiller extends BaseReportFiller {
    private static final Logger LOG = LoggerFactory.getLogger(DeviceReportFiller.class);

    private static final String NA = "N/A";

    public DeviceReportFiller(ReportWriter reportWriter, SerenityClientBuilder clientBuilder) {
        super(reportWriter, clientBuilder, Report.Type.DEVICE);
    }

    @Override
    public void doFill(Report report, SerenityClient serenityClient, SystemRepresentation systemResource) {

        Optional<URI> nextLink = systemResource.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DEVICES);

        // A missing devices link fails with IllegalStateException.
        Preconditions.checkState(nextLink.isPresent(), "User does not have permission to read Devices");

        Set<String> includedDeviceIds = getFilterIds(report);

        // Get the collection of devices
        while (nextLink.isPresent()) {
            // No relations are embedded here, since every column comes from fields of the device
            // itself.
            URI devicesUri = new SerenityUriBuilder(nextLink.get())
                    .limit(555)
                    .build();

            Devices devices = serenityClient
                    .requestUri(devicesUri)
                    .get(Devices.class);

            // Rows are written as each page arrives, in the order the server returns the devices.
            devices.getDevices()
                    .stream()
                    .filter(d -> includedDeviceIds.isEmpty() || includedDeviceIds.contains(d.getId()))
                    .forEach(device -> writeRow(getData(report.getSelectedFields(), device)));

            Optional<CollectionHeader> collectionHeader = devices.getCollectionHeader();
            // Paging stops when a page lacks a collection header or a NEXT link.
            nextLink = collectionHeader.flatMap(ch -> ch.getLinkUri(SerenityRelationEnum.NEXT));
            collectionHeader.flatMap(CollectionHeader::getTotalItems).ifPresent(t -> report.updateProgress(getProgress(t)));
        }
    }

    /**
     * Union of the ids from all DEVICE-type filters; an empty set turns filtering off.
     */
    private Set<String> getFilterIds(Report report) {
        return report
                .getFilters()
                .stream()
                .filter(rf -> rf.getType() == ReportFilter.Type.DEVICE)
                .flatMap(rf -> rf.getFilterIds().stream())
                .collect(Collectors.toSet());
    }

    /**
     * Values line up index for index with the selected fields, and each device id is logged at
     * info level.
     */
    private Object[] getData(List<ReportField> reportFields, Device device) {
        LOG.info("Fetching the Device info for {}", device.getId());
        final Object[] values = new Object[reportFields.size()];
        for (int fieldIndex = 0; fieldIndex < reportFields.size(); fieldIndex++) {
            ReportField reportField = reportFields.get(fieldIndex);
            values[fieldIndex] = getFieldValue(device, reportField);
        }

        return values;
    }

    /**
     * Optional device attributes become null when absent, and any field type not listed yields
     * N/A.
     */
    private Object getFieldValue(Device device, ReportField reportField) {
        switch (reportField.getType()) {
            case DEVICE_COMMISSIONED:
                return device.isCommissioned();
            case DEVICE_ID:
                return device.getId();
            case DEVICE_IP:
                return device.getIp();
            case DEVICE_HOSTNAME:
                return device.getHostname().orElse(null);
            case DEVICE_MODEL:
                return device.getModel().orElse(null);
            case DEVICE_NAME:
                return device.getName().orElse(null);
            case DEVICE_PORT:
                return device.getPort().orElse(null);
            case DEVICE_SERIAL:
                return device.getSerial().orElse(null);
            case DEVICE_STATE:
                return device.getState();
            case DEVICE_TYPE:
                return device.getType();
            case DEVICE_VENDOR:
                return device.getVendor().orElse(null);
            case DEVICE_VERSION:
                return device.getVersion().orElse(null);
            default:
                return NA;
        }
    }
}
