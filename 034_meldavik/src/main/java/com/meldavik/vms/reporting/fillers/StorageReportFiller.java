/*
 * Builds the storage report by paging through the data-storage collection and writing one row per
 * storage that passes the report's DATASTORAGE filter. doFill drives the paging. getData and
 * getFieldValue turn each storage into a row, with one value per selected report field. They take
 * the embedded device and data sources from the same response. Only the two retention fields make
 * further SerenityClient requests, once per row. FIELD_GROUP fields nest a list of per-data-source
 * sub-rows built by getDataSourceFieldValue.
 */
package com.meldavik.vms.reporting.fillers;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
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
import com.meldavik.vms.serenity.types.Config;
import com.meldavik.vms.serenity.types.ConfigVxStorage;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.DataStorage;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.DataStorages;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.Diagnostic;
import com.meldavik.vms.serenity.types.DiagnosticRetention;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.util.network.Ip;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageReportFiller extends BaseReportFiller {
    private static final Logger LOG = LoggerFactory.getLogger(StorageReportFiller.class);
    /**
     * Shared fallback used when a storage carries no embedded data-sources entry, so FIELD_GROUP
     * never receives a null DataSources.
     */
    private static final DataSources NONE = DataSources.builder().build();

    public StorageReportFiller(ReportWriter reportWriter, SerenityClientBuilder clientBuilder) {
        super(reportWriter, clientBuilder, Report.Type.STORAGE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void doFill(Report report, SerenityClient serenityClient, SystemRepresentation systemResource) {
        LOG.info("Filling storage report");
        // Without the data-storages link the report cannot be produced at all, so the missing link
        // fails fast with an IllegalStateException before any row is written.
        Optional<URI> nextLink = systemResource.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DATA_STORAGES);
        Preconditions.checkState(nextLink.isPresent(), "User does not have permission to read DataStorages");

        // An empty set means no DATASTORAGE filter ids were given, and every storage on every page
        // is reported.
        Set<String> includedStorageIds = getFilterIds(report);

        while (nextLink.isPresent()) {
            // Each page request asks for the device and data sources to be embedded, so fields
            // reading them need no extra request per storage; the limit is reapplied on every
            // page, including links taken from the collection header.
            URI dataStoragesUri = new SerenityUriBuilder(nextLink.get())
                .embed(SerenityRelationEnum.MELDAVIK_REL_DEVICE)
                .embed(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES)
                .limit(555)
                .build();

            DataStorages dataStorages = serenityClient.requestUri(dataStoragesUri)
                .get(DataStorages.class);

            dataStorages.getDataStorages()
                .stream()
                .filter(d -> includedStorageIds.isEmpty() || includedStorageIds.contains(d.getId()))
                .forEach(dataStorage -> {
                    // A storage whose response has no embedded data sources gets NONE instead,
                    // which keeps getFieldValue free of null checks on this argument.
                    DataSources dataSources = (DataSources) dataStorage.getEmbedded()
                        .getOrDefault(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES, NONE);
                    writeRow(getData(report.getSelectedFields(), dataStorage, dataSources, serenityClient));
                });

            Optional<CollectionHeader> collectionHeader = dataStorages.getCollectionHeader();

            // Paging stops when the response has no collection header or the header has no NEXT
            // link.
            nextLink = collectionHeader.flatMap(ch -> ch.getLinkUri(SerenityRelationEnum.NEXT));
            // Progress is only updated when the server reports a total item count; a page without
            // one leaves progress unchanged.
            collectionHeader.flatMap(CollectionHeader::getTotalItems)
                .ifPresent(t -> report.updateProgress(getProgress(t)));
        }
    }

    /**
     * Collects ids from every DATASTORAGE filter into one set, so two filters listing ids {a} and
     * {b} admit both a and b, and duplicates collapse.
     */
    private Set<String> getFilterIds(Report report) {
        return report.getFilters()
            .stream()
            .filter(rf -> rf.getType() == ReportFilter.Type.DATASTORAGE)
            .flatMap(rf -> rf.getFilterIds().stream())
            .collect(Collectors.toSet());
    }

    private Object[] getData(
        List<ReportField> reportFields,
        DataStorage dataStorage,
        DataSources dataSources,
        SerenityClient serenityClient
    ) {
        LOG.info("Fetching the DataStorage info for {}", dataStorage.getId());
        // Values are stored at the same index as their field in reportFields, so column order
        // follows the report's selected-field order.
        Object[] values = new Object[reportFields.size()];
        // The device is optional because the embed may be missing; every device-derived field
        // below maps an empty Optional to null or a fallback instead of failing.
        Optional<Device> device =
            Optional.ofNullable((Device) dataStorage.getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_DEVICE));

        for (int fieldIndex = 0; fieldIndex < reportFields.size(); fieldIndex++) {
            ReportField reportField = reportFields.get(fieldIndex);
            values[fieldIndex] = getFieldValue(dataStorage, dataSources, device, reportField, serenityClient);
        }
        return values;
    }

    private Object getFieldValue(
        DataStorage dataStorage,
        DataSources dataSources,
        Optional<Device> device,
        ReportField reportField,
        SerenityClient serenityClient
    ) {

        // Any field type without a case here, including types meant for other reports, yields an
        // empty string.
        switch (reportField.getType()) {

            case DATASTORAGE_ID:
                return dataStorage.getId();

            case DATASTORAGE_NAME:
                // Falls back to the device IP only when the storage name is missing or empty; with
                // no name and no device the result is "".
                String ret = dataStorage.getName().orElse("");
                if (Strings.isNullOrEmpty(ret)) {
                    ret = device.map(Device::getIp).map(Ip::toString).orElse("");
                }
                return ret;

            case DATASTORAGE_TYPE:
                // A missing device maps to null, which never equals ALL_IN_ONE, so such storages
                // report their own type.
                return device.map(Device::getType).orElse(null) == DeviceTypeEnum.ALL_IN_ONE
                    ? "vxpro"
                    : dataStorage.getType();

            case DATASTORAGE_FAILOVER:
                return dataStorage.isFailover().orElse(null);

            case DATASTORAGE_RETENTION:
                // Retention comes from a separate diagnostic request per row. Any exception from
                // that chain is logged and turned into null, so one unreachable device leaves a
                // blank cell instead of aborting the whole report.
                Integer retention = null;
                try {
                    retention = device.flatMap(p -> p.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DIAGNOSTIC))
                        .map(q -> serenityClient.requestUri(q).get(Diagnostic.class))
                        .flatMap(Diagnostic::getRetention)
                        .flatMap(DiagnosticRetention::getRetention)
                        .orElse(null);
                    LOG.debug("Actual Retention for device at IP [{}] is {} hours",
                        device.map(Device::getIp).orElse(null),
                        retention);
                    return retention;
                } catch (Exception ex) {
                    LOG.warn("Failed to fetch retention from DataStorage at ip [{}] with id[{}]",
                        device.map(Device::getIp).orElse(null),
                        dataStorage.getId(),
                        ex
                    );
                    return null;
                }

            case CONFIGURED_MAX_RETENTION:
                Integer configuredMaxRetention = null;
                // Only storages of type VXS get a value; every other type returns null without any
                // request.
                if (dataStorage.getType().equals(DataStorageTypeEnum.VXS)) {
                    // Two requests follow the device's configuration link and then its VXS link.
                    // Any missing link along the chain ends in null, and this chain has no
                    // try/catch, so request failures propagate out of doFill.
                    configuredMaxRetention = device.flatMap(d -> d.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_CONFIGURATION))
                        .map(r -> serenityClient.requestUri(r).get(Config.class))
                        .flatMap(s -> s.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_VXS))
                        .map(t -> serenityClient.requestUri(t).get(ConfigVxStorage.class))
                        .map(ConfigVxStorage::getRetentionLimit)
                        .orElse(null);
                    LOG.debug("Configured Max Retention for DataStorage at IP [{}]  with ID [{}] is {} hours",
                        device.map(Device::getIp).orElse(null),
                        dataStorage.getId(),
                        configuredMaxRetention);

                }
                return configuredMaxRetention;

            case DEVICE_ID:
                // The device fields below are null when no device was embedded.
                return device.map(Device::getId).orElse(null);

            case DEVICE_NAME:
                return device.flatMap(Device::getName).orElse(null);

            case DEVICE_IP:
                return device.map(Device::getIp).orElse(null);

            case DEVICE_HOSTNAME:
                return device.flatMap(Device::getHostname).orElse(null);

            case DEVICE_STATE:
                return device.map(Device::getState).orElse(null);

            case FIELD_GROUP:
                // A field group yields a list of sub-rows, one per data source, each holding the
                // selected sub-fields in order.
                List<ReportField> subFields = reportField.getSelectedSubFields();
                if (!dataSources.getDataSources().isEmpty()) {
                    ImmutableList.Builder<ImmutableList<Object>> dataSourcesInfo = new ImmutableList.Builder<>();
                    dataSources.getDataSources().forEach(dataSource -> {
                        // The array is sized from getSelectedSubFields(), the same list as
                        // subFields, so each sub-field index has a slot.
                        Object[] subValues = new Object[reportField.getSelectedSubFields().size()];
                        for (int subFieldIndex = 0; subFieldIndex < subFields.size(); subFieldIndex++) {
                            ReportField subReportField = subFields.get(subFieldIndex);
                            subValues[subFieldIndex] = getDataSourceFieldValue(dataStorage, dataSource, subReportField);
                        }
                        dataSourcesInfo.add(ImmutableList.copyOf(homogenizeValues(subValues)));
                    });
                    return dataSourcesInfo.build();
                } else {
                    // With no data sources a single placeholder sub-row is still emitted: only
                    // DATASTORAGE_ID sub-fields carry the storage id, all others "". For example,
                    // sub-fields [DATASTORAGE_ID, DATASOURCE_NAME] give [[storageId, ""]].
                    return ImmutableList.of(subFields.stream()
                        .map(s -> s.getType() == ReportField.Type.DATASTORAGE_ID ? dataStorage.getId() : "")
                        .collect(ImmutableList.toImmutableList()));
                }

            default:
                return "";
        }
    }

    /**
     * Resolves one sub-field for one data source; unlike the top-level switch, DEVICE_IP here
     * reads the data source's own IP, not the embedded device's.
     */
    private Object getDataSourceFieldValue(
        DataStorage dataStorage,
        DataSource dataSource,
        ReportField subReportField
    ) {
        switch (subReportField.getType()) {
            case DATASTORAGE_ID:
                return dataStorage.getId();
            case DEVICE_IP:
                return dataSource.getIp();
            case DATASOURCE_ID:
                return dataSource.getId();
            case DATASOURCE_NAME:
                // A missing name becomes "" while a missing number becomes null; the state is
                // always rendered through toString.
                return dataSource.getName().orElse("");
            case DATASOURCE_NUMBER:
                return dataSource.getNumber().orElse(null);
            case DATASOURCE_STATE:
                return dataSource.getState().toString();
            default:
                return "";
        }
    }


}
