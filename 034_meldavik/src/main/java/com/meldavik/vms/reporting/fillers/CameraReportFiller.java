/*
 * Fills a CAMERA report by walking the system's data-sources collection one page at a time, asking
 * the server to embed each data source's device. An optional set of DATASOURCE filter ids limits
 * which sources are written. For each source that is kept, the filler fetches its data-storages
 * collection and builds one row with one value per selected field. A FIELD_GROUP field becomes a
 * list of sub-rows: one for each distinct stream encoding, or one for each storage. After each
 * page, progress is updated from the collection's total item count.
 */
package com.meldavik.vms.reporting.fillers;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportFilter;
import com.meldavik.vms.reporting.api.ReportWriter;
import com.meldavik.vms.reporting.util.SerenityUriBuilder;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.DataStorage;
import com.meldavik.vms.serenity.types.DataStorages;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.SystemRepresentation;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CameraReportFiller extends BaseReportFiller {

    private static final Logger LOG = LoggerFactory.getLogger(CameraReportFiller.class);
    /**
     * Value returned for any field type that a switch below does not handle.
     */
    private static final String NA = "N/A";

    public CameraReportFiller(ReportWriter reportWriter, SerenityClientBuilder clientBuilder) {
        super(reportWriter, clientBuilder, Report.Type.CAMERA);
    }

    @Override
    public void doFill(Report report, SerenityClient serenityClient, SystemRepresentation systemResource) {
        Optional<URI> nextLink = systemResource.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES);
        // Throws IllegalStateException when the system resource has no data-sources link. Without
        // that link no page can be requested.
        Preconditions.checkState(nextLink.isPresent(), "User does not have permission to read DataSources");

        // An empty set means no DATASOURCE filter applies, so every data source is written.
        Set<String> includedDataSourceIds = getFilterIds(report);

        // Process all DataSource collection pages
        while (nextLink.isPresent()) {
            // Every page link is rebuilt with the embed and limit options, including NEXT links
            // returned by the server. This keeps each page the same size and keeps devices
            // embedded.
            URI dataSourcesUri = new SerenityUriBuilder(nextLink.get())
                    // Embed Devices inside the resources we get from the server
                    .embed(SerenityRelationEnum.MELDAVIK_REL_DEVICE).limit(BaseReportFiller.PAGE_SIZE).build();

            DataSources dataSources = serenityClient.requestUri(dataSourcesUri).get(DataSources.class);

            // Process this page of DataSource resources
            dataSources.getDataSources().stream()
                    .filter(d -> includedDataSourceIds.isEmpty() || includedDataSourceIds.contains(d.getId()))
                    .forEach(dataSource -> {
                        // Data storages are in separate collection resources
                        Optional<URI> dataStoragesLink = dataSource
                                .getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DATA_STORAGES);
                        // A data source with no storages link gets an empty DataStorages, so
                        // storage groups fall back to placeholder values.
                        Optional<DataStorages> dataStorages = dataStoragesLink.map(link -> {
                            URI dataStoragesUri = new SerenityUriBuilder(link)
                                    .embed(SerenityRelationEnum.MELDAVIK_REL_DEVICE).build();
                            return serenityClient.requestUri(dataStoragesUri).get(DataStorages.class);
                        });

                        // Write the row
                        writeRow(getData(report.getSelectedFields(), dataSource,
                                dataStorages.orElse(DataStorages.builder().build())));
                    });

            // Update DataSource collection link and report progress
            Optional<CollectionHeader> collectionHeader = dataSources.getCollectionHeader();
            // The loop stops when a page has no collection header or its header has no NEXT link.
            nextLink = collectionHeader.flatMap(ch -> ch.getLinkUri(SerenityRelationEnum.NEXT));
            // Progress counts only the rows written against the server's total, so rows removed by
            // a filter keep it lower. For example, 555 rows of 1110 gives 50. fill sets 100 once
            // doFill returns.
            collectionHeader.flatMap(CollectionHeader::getTotalItems).ifPresent(t -> report.updateProgress(getProgress(t)));
        }

    }

    /**
     * Merges ids from every DATASOURCE filter into one set. Filters of other types add nothing, so
     * they do not limit the rows.
     */
    private Set<String> getFilterIds(Report report) {
        return report.getFilters().stream()
                .filter(rf -> rf.getType() == ReportFilter.Type.DATASOURCE)
                .flatMap(rf -> rf.getFilterIds().stream())
                .collect(Collectors.toSet());
    }

    /**
     * Returns values in the same order as the selected fields, so values line up with columns as
     * the field list orders them.
     */
    private Object[] getData(List<ReportField> reportFields, DataSource dataSource, DataStorages dataStorages) {
        LOG.info("Fetching the DataSource info for {}", dataSource.getId());
        Object[] values = new Object[reportFields.size()];
        // The device is read from the embedded map requested with the page. It is empty when the
        // server did not embed one.
        Optional<Device> device = Optional
                .ofNullable((Device) dataSource.getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_DEVICE));

        for (int fieldIndex = 0; fieldIndex < reportFields.size(); fieldIndex++) {
            ReportField reportField = reportFields.get(fieldIndex);
            values[fieldIndex] = getFieldValue(dataSource, dataStorages, device, reportField);
        }

        return values;
    }

    private Object getFieldValue(DataSource dataSource,
            DataStorages dataStorages,
            Optional<Device> device,
            ReportField reportField) {
        switch (reportField.getType()) {
        case FIELD_GROUP: {
            // Stays null when the name matches neither keyword or the matching collection is
            // empty. Both cases lead to the placeholder branch.
            ImmutableList<ImmutableList<Object>> fieldGroup = null;

            // TODO: Need to use enum for field group types rather than looking
            // at strings, this will work for now
            if (reportField.getName().toLowerCase().contains("stream")
                    && !dataSource.getDataInterfaces().isEmpty()) {
                fieldGroup = getStreamConfigurations(reportField.getSelectedSubFields(), dataSource);
            } else if (reportField.getName().toLowerCase().contains("storage")
                    && !dataStorages.getDataStorages().isEmpty()) {
                fieldGroup = getStorageData(reportField.getSelectedSubFields(), dataSource,
                        dataStorages.getDataStorages());
            }

            // If no fieldGroup details returned,return an empty value for each
            // group field type except a DataSource Id (for joining)
            if (fieldGroup == null || fieldGroup.isEmpty()) {
                // Returns a flat list with one entry per selected sub-field: the data source id
                // for DATASOURCE_ID and "" for every other sub-field. For example, [DATASOURCE_ID,
                // DATASTORAGE_NAME] becomes [id, ""].
                return reportField.getSelectedSubFields().stream()
                        .map(s -> s.getType() == ReportField.Type.DATASOURCE_ID ? dataSource.getId() : "")
                        .collect(ImmutableList.toImmutableList());
            } else {
                return fieldGroup;
            }
        }
        case DATASOURCE_ID:
            return dataSource.getId();
        case DATASOURCE_NAME:
            return dataSource.getName().orElse("");
        case DATASOURCE_NUMBER:
            // A null here is turned into "" by writeRow. A missing recording flag, by contrast, is
            // written as false.
            return dataSource.getNumber().orElse(null);
        case DATASOURCE_RECORDING:
            return dataSource.isRecording().orElse(false);
        case DATASOURCE_STATE:
            return dataSource.getState();
        case DEVICE_COMMISSIONED:
            return device.map(Device::isCommissioned).orElse(null);
        case DEVICE_ID:
            return device.map(Device::getId).orElse(null);
        case DEVICE_NAME:
            return device.flatMap(Device::getName).orElse(null);
        case DEVICE_IP:
            return device.map(Device::getIp).orElse(null);
        case DEVICE_PORT:
            return device.flatMap(Device::getPort).orElse(null);
        case DEVICE_HOSTNAME:
            return device.flatMap(Device::getHostname).orElse(null);

        default:
            return NA;
        }
    }

    /**
     * Builds one sub-row per storage, in the order the storages arrive. Each sub-row follows the
     * order of the group's selected sub-fields.
     */
    private ImmutableList<ImmutableList<Object>> getStorageData(List<ReportField> reportFields,
            DataSource dataSource,
            List<DataStorage> dataStorages) {

        LOG.info("Fetching the DataStorage info for DataSource {}", dataSource.getId());
        ImmutableList.Builder<ImmutableList<Object>> dataStoragesInfo = new ImmutableList.Builder<>();

        dataStorages.forEach(dataStorage -> {
            Optional<Device> dataStorageDevice = Optional
                    .ofNullable((Device) dataStorage.getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_DEVICE));
            Object[] values = new Object[reportFields.size()];
            for (int fieldIndex = 0; fieldIndex < reportFields.size(); fieldIndex++) {
                ReportField reportField = reportFields.get(fieldIndex);
                values[fieldIndex] = getStorageFieldValue(dataSource, dataStorage, dataStorageDevice, reportField);
            }

            // Nulls are replaced here because writeRow only replaces nulls at the top level of a
            // row, not inside nested lists.
            dataStoragesInfo.add(ImmutableList.copyOf(homogenizeValues(values)));
        });

        return dataStoragesInfo.build();
    }

    /**
     * The DEVICE_* cases here report the storage's embedded device, not the camera's device.
     */
    private Object getStorageFieldValue(DataSource dataSource,
            DataStorage dataStorage,
            Optional<Device> dataStorageDevice,
            ReportField reportField) {
        switch (reportField.getType()) {
        case DATASOURCE_ID:
            return dataSource.getId();

        case DEVICE_IP:
            return dataStorageDevice.map(Device::getIp).orElse(null);

        case DEVICE_HOSTNAME:
            return dataStorageDevice.flatMap(Device::getHostname).orElse(null);

        case DATASTORAGE_ID:
            return dataStorage.getId();

        case DATASTORAGE_NAME:
            return dataStorage.getName().orElse("");

        case DEVICE_STATE:
            return dataStorageDevice.map(Device::getState).orElse(null);

        case DATASTORAGE_TYPE:
            return dataStorage.getType();

        default:
            return NA;
        }
    }

    private ImmutableList<ImmutableList<Object>> getStreamConfigurations(List<ReportField> reportFields,
            DataSource dataSource) {
        LOG.info("Fetching the stream configuration info for DataSource {}", dataSource.getId());
        ImmutableList<DataInterface> dataInterfaces = dataSource.getDataInterfaces();
        ImmutableList.Builder<ImmutableList<Object>> streamConfigInfo = new ImmutableList.Builder<>();
        // One array is reused for every interface. ImmutableList.copyOf takes a snapshot before
        // the next interface overwrites it, so each sub-row keeps its own values.
        Object[] values = new Object[reportFields.size()];

        // Find uniquely encoded streams for the data interfaces
        Set<String> encodingIds = new HashSet<>();
        List<DataInterface> dataInterfaceList = dataInterfaces.stream()
                .filter(dataInterface -> {
                    boolean isTranscodedStream = dataInterface.isTranscoded().orElse(false);
                    // Keeps only the first interface for each encoding id and skips transcoded
                    // interfaces and those without an id, since Set.add returns false for an id it
                    // already holds. For example, A(e1), B(e1) and a transcoded C(e2) keep only A.
                    if (dataInterface.getDataEncodingId().isPresent() && !isTranscodedStream) {
                        return encodingIds.add(dataInterface.getDataEncodingId().get());
                    }
                    return false;
                }).collect(Collectors.toList());

        // For each data interface, collect desired stream configuration info
        dataInterfaceList.forEach(
                dataInterface -> {
                    for (int fieldIndex = 0; fieldIndex < reportFields.size(); fieldIndex++) {
                        ReportField reportField = reportFields.get(fieldIndex);
                        values[fieldIndex] = getStreamConfigFieldValue(dataInterface, reportField);
                    }

                    streamConfigInfo.add(ImmutableList.copyOf(homogenizeValues(values)));
                });

        return streamConfigInfo.build();
    }

    private Object getStreamConfigFieldValue(DataInterface dataInterface, ReportField reportField) {
        switch (reportField.getType()) {
        case CAMERA_STREAM_BITRATE:
            return dataInterface.getBitrate().orElse(null);
        case CAMERA_STREAM_FORMAT:
            return dataInterface.getFormat().orElse(null);
        case CAMERA_STREAM_FRAMERATE:
            return dataInterface.getFramerate().orElse(null);
        case CAMERA_STREAM_RESOLUTION: {
            String resolution = "";
            // Both dimensions are needed. For example, 1920 and 1080 give "1920x1080", and if
            // either is missing the value is "".
            if (dataInterface.getXResolution().isPresent() && dataInterface.getYResolution().isPresent()) {
                resolution = dataInterface.getXResolution().get() + "x" + dataInterface.getYResolution().get();
            }
            return resolution;
        }
        case CAMERA_STREAM_ENCODING_ID:
            return dataInterface.getDataEncodingId().orElse(null);
        default:
            return NA;
        }
    }
}
