/*
 * Builds the recording gap report. It first caches data storage names by id, then pages through
 * data sources, keeping only the ids named in DATASOURCE report filters when any are given. For
 * each data source it kept, it pages through that data source's gaps and writes one row per gap. A
 * failure while querying one data source's gaps is logged and skipped, so the remaining data
 * sources are still reported. Each kept data source bumps a shared counter, and getProgress turns
 * that counter into a percentage of the total item count in each data source page header.
 */
package com.meldavik.vms.reporting.fillers;

import com.google.common.base.Preconditions;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportFilter;
import com.meldavik.vms.reporting.api.ReportWriter;
import com.meldavik.vms.reporting.util.SerenityUriBuilder;
import com.meldavik.vms.reporting.util.TimeLocalizationUtil;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.DataStorages;
import com.meldavik.vms.serenity.types.Gap;
import com.meldavik.vms.serenity.types.GapFillerStatusEnum;
import com.meldavik.vms.serenity.types.GapReasonEnum;
import com.meldavik.vms.serenity.types.Gaps;
import com.meldavik.vms.serenity.types.SystemRepresentation;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordingGapReportFiller extends BaseReportFiller {

    private static final Logger LOG = LoggerFactory.getLogger(RecordingGapReportFiller.class);
    /**
     * Value returned by getFieldValue for any field type it has no case for.
     */
    private static final String NA = "N/A";

    /**
     * Number of data sources whose gaps have been handled; it is only ever incremented, and
     * getProgress compares it with the data source total.
     */
    private int cameraProcessed;

    public RecordingGapReportFiller(ReportWriter writer,
                                    SerenityClientBuilder clientBuilder) {
        super(writer, clientBuilder, Report.Type.RECORDING_GAP);
    }

    @Override
    public void doFill(Report report, SerenityClient serenityClient, SystemRepresentation system) {
        LOG.debug("Filling Recording Gap Report");

        // Storage names are fetched once up front, so each gap row needs only a map lookup rather
        // than a request.
        Optional<URI> dataStorageLink = system.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DATA_STORAGES);
        Preconditions.checkState(dataStorageLink.isPresent(), "User does not have permission to read DataStorages");
        Map<String, String> datastorageCache = getDataStorageCache(dataStorageLink.get(), serenityClient);

        Optional<URI> nextLink = system.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES);

        Preconditions.checkState(nextLink.isPresent(), "User does not have permission to read DataSources");

        // An empty set means no data source filter was given, and the stream below then keeps
        // every data source.
        Set<String> includedDataSourceIds = getFilterIds(report);

        while (nextLink.isPresent()) {
            URI dataSourcesUri = new SerenityUriBuilder(nextLink.get())
                    .limit(555).build();

            DataSources dataSources = serenityClient.requestUri(dataSourcesUri).get(DataSources.class);
            dataSources.getDataSources().stream()
                    .filter(d -> includedDataSourceIds.isEmpty() || includedDataSourceIds.contains(d.getId()))
                    .forEach(dataSource -> {
                        try {
                            // Inner paging loop: the report's query parameters are added to each
                            // gap request, and the loop ends when a page has no header or no NEXT
                            // link.
                            Optional<URI> nextGapLink = dataSource.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_GAPS);
                            while (nextGapLink.isPresent()) {
                                Gaps gaps = serenityClient
                                        .requestUri(new SerenityUriBuilder(nextGapLink.get())
                                                .report(report)
                                                .limit(555)
                                                .build())
                                        .get(Gaps.class);
                                gaps.getGaps().forEach(gap ->
                                        writeRow(
                                                getData(report.getSelectedFields(), dataSource, gap, datastorageCache)));
                                Optional<CollectionHeader> collectionHeader = gaps.getCollectionHeader();
                                nextGapLink = collectionHeader
                                        .flatMap(ch -> ch.getLinkUri(SerenityRelationEnum.NEXT));
                            }
                        } catch (Exception e) {
                            // The catch covers both the gap requests and the row writing for this
                            // data source; rows already written for it stay in the report.
                            LOG.warn("Failed to query gaps for DataSource {}", dataSource, e);
                            // Not letting one failed entity crash the entire report
                        }
                        // Placed after the try/catch so that failed data sources still count
                        // toward progress and it can still reach 100 percent.
                        incrementCameraProcessed();
                    });

            Optional<CollectionHeader> collectionHeader = dataSources.getCollectionHeader();
            nextLink = collectionHeader
                    .flatMap(ch -> ch.getLinkUri(SerenityRelationEnum.NEXT));
            // Progress is updated once per data source page, after every data source on that page
            // has been processed.
            collectionHeader
                    .flatMap(CollectionHeader::getTotalItems)
                    .ifPresent(t -> report.updateProgress(getProgress(t)));
        }

    }

    @Override
    protected int getProgress(int totalItems) {
        // Example: 3 processed of 12 total gives 300 / 12 = 25; 5 of 12 gives 41, because integer
        // division truncates. A total of zero or less returns 0. checkState throws
        // IllegalStateException if the counter ever exceeds the reported total.
        int progress = 0;
        if (totalItems > 0) {
            Preconditions.checkState(cameraProcessed <= totalItems, "Invalid progress state");
            progress = cameraProcessed * 100 / totalItems;
        }
        return progress;
    }

    private Set<String> getFilterIds(Report report) {
        // Ids from every DATASOURCE filter are merged into one set, so an id repeated across
        // filters is counted once.
        return report.getFilters().stream()
                        .filter(rf -> rf.getType() == ReportFilter.Type.DATASOURCE)
                        .flatMap(rf -> rf.getFilterIds().stream())
                        .collect(Collectors.toSet());
    }
    private void incrementCameraProcessed() { this.cameraProcessed++;}

    private Object[] getData(List<ReportField> reportFields,
                             DataSource dataSource,
                             Gap gap,
                             Map<String, String> dataStorageCache) {

        // Builds one value per selected field, in the same order as the selected fields, so each
        // value lines up with its column.
        Object[] values = new Object[reportFields.size()];

        for (int fieldIndex = 0; fieldIndex < reportFields.size(); fieldIndex++) {
            ReportField reportField = reportFields.get(fieldIndex);
            values[fieldIndex] = getFieldValue(dataSource, gap, reportField, dataStorageCache);
        }
        return values;
    }

    private Object getFieldValue(DataSource dataSource,
                                 Gap gap,
                                 ReportField reportField,
                                 Map<String, String> dataStorageCache) {
        // Missing optional values map to "" for names and the storage id, to null for the number,
        // and to UNKNOWN and DISABLED for the reason and the filler status.
        switch (reportField.getType()) {
            case DATASOURCE_NAME:
                return dataSource.getName().orElse("");
            case DATASTORAGE_NAME:
                // orElse only applies when the gap has no storage id. If the id is present but
                // absent from the cache (for example, a storage with no name), the lookup yields
                // null instead of "".
                return gap.getDataStorageId().map(id -> dataStorageCache.get(id)).orElse("");
            case DEVICE_IP:
                return dataSource.getIp();
            case DATASOURCE_NUMBER:
                return dataSource.getNumber().orElse(null);
            case GAP_START:
                return TimeLocalizationUtil.formatDateTime(gap.getStartTime());
            case GAP_END:
                return TimeLocalizationUtil.formatDateTime(gap.getEndTime());
            case GAP_REASON:
                return gap.getReason().orElse(GapReasonEnum.UNKNOWN);
            case GAP_FILLER_STATUS:
                return gap.getGapFillerStatus().orElse(GapFillerStatusEnum.DISABLED);
            case DATASOURCE_ID:
                return dataSource.getId();
            case DATASTORAGE_ID:
                return gap.getDataStorageId().orElse("");
            default:
                return NA;
        }
    }

    /**
     * Follows NEXT links across every data storage page. Storages without a name are not put into
     * the map.
     */
    private Map<String, String> getDataStorageCache(URI dataStorageUri, SerenityClient serenityClient) {
        Map<String, String> dataStorageCache = new HashMap<>();
        Optional<URI> nextLink = Optional.of(dataStorageUri);
        while (nextLink.isPresent()) {
            DataStorages dataStorages = serenityClient.requestUri(nextLink.get()).get(DataStorages.class);
            dataStorages.getDataStorages().stream()
                .forEach(dataStorage ->
                        dataStorage.getName()
                                .ifPresent(name ->
                                        dataStorageCache.put(dataStorage.getId(), name)));

            nextLink = dataStorages.getCollectionHeader().flatMap(ch -> ch.getLinkUri(SerenityRelationEnum.NEXT));
        }

        return dataStorageCache;
    }
}
