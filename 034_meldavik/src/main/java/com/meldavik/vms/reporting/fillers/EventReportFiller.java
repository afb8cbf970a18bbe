package com.meldavik.vms.reporting.fillers;

import com.google.common.base.Preconditions;
import com.meldavik.vms.reporting.BaseReportField;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportFilter;
import com.meldavik.vms.reporting.api.ReportWriter;
import com.meldavik.vms.reporting.util.EventProperties;
import com.meldavik.vms.reporting.util.EventReportUtil;
import com.meldavik.vms.reporting.util.SerenityUriBuilder;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.Event;
import com.meldavik.vms.serenity.types.Events;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.util.expressions.Operation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills the Event report data.
 *
 */
public class EventReportFiller extends BaseReportFiller {

    private static final Logger LOG = LoggerFactory.getLogger(EventReportFiller.class);

    /**
     * Map for column -> sub-fields for fields with multiple data pieces such as
     * Events with multiple Counts.
     */
    Map<Integer, List<ReportField>> fieldsByColumn = new HashMap<>();

    /**
     * For reporting multi-valued properties (e.g. Counts or Markers),
     * a temp file is used to process output.
     */
    File tempFile = null;
    ObjectOutputStream tempWriter = null;

    /**
     * Creates a {@link EventReportFiller} which is used
     * to retrieve the specific Serenity resources for the event report.
     *
     * @param writer The report writer.
     * @param clientBuilder The builder for the serenity client.
     */
    public EventReportFiller(ReportWriter writer, SerenityClientBuilder clientBuilder) {
        super(writer, clientBuilder, Report.Type.EVENT);
    }

    /**
     * This method executes the actual logic to read the event's data from the Serenity service. Event
     * collection will be processed once per page of results.
     *
     * @param report The report to fill.
     * @param serenityClient The serenity client.
     * @param system The VmsSystem resource.
     */
    @Override
    public void doFill(Report report, SerenityClient serenityClient, SystemRepresentation system) {
        // Must run before any row is written: it swaps multi-valued columns for plain copies and
        // decides whether rows are buffered to a temp file instead of going straight to the
        // writer.
        propertyByColumnInit(report);
        Optional<URI> devicesLink = system.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DEVICES);
        // Fails with IllegalStateException when the system has no devices link, before any events
        // are fetched.
        URI devicesUri = new SerenityUriBuilder(devicesLink.orElseThrow(IllegalStateException::new))
                .queryParam("type", "ui")
                .build();
        Map<String, String> deviceMap = EventReportUtil.getDeviceCache(serenityClient, devicesUri);
        Optional<URI> nextLink = system.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_EVENTS);

        // Submit the server side query param of an operation.
        URI eventsLink = new SerenityUriBuilder(nextLink.get())
            .sort("time-desc")
            .report(report)
            .limit(555)
            .qFilter(buildQFilter())
            .build();
        // The page size and filter are built into this first URI; later pages rely on the server's
        // NEXT link keeping them.
        nextLink = Optional.of(eventsLink);

        // This always passes because nextLink was just set from a built URI; a missing events link
        // fails earlier, at nextLink.get().
        Preconditions.checkState(nextLink.isPresent(), "User does not have permission to read Events");
        while (nextLink.isPresent()) {
            URI eventsUri = new SerenityUriBuilder(nextLink.get())
                .limit(555)  // query limit/no: of rows connection params.
                .build();

            LOG.debug("Fetching events {}", eventsUri);
            Events events = serenityClient.requestUri(eventsUri).get(Events.class);
            // The situation filter runs here on the client, on top of the server-side exclusion
            // from buildQFilter.
            events.getEvents().stream()
                    .filter(event -> includeEvent(event, report.getFilters()))
                    .forEach(e -> writeRow(getData(report, e, deviceMap)));

            Optional<CollectionHeader> collectionHeader = events.getCollectionHeader();
            // Paging stops when the header or its NEXT link is absent, so a page with no
            // collection header ends the report.
            nextLink = collectionHeader
                    .flatMap(ch -> ch.getLinkUri(SerenityRelationEnum.NEXT));
            collectionHeader
                    .flatMap(CollectionHeader::getTotalItems)
                    .ifPresent(t -> report.updateProgress(getProgress(t)));
        }
        // Buffered rows reach the writer only here, after all pages are read, so the subfield
        // layout recorded in fieldsByColumn applies to every row.
        if (tempFile != null) {
            processPropertyByColumnTempFile();
        }
        LOG.info("Completed event report with {} rows", getRowsWritten());
        // Progress is forced to 100 because the per-page value is estimated from the total item
        // count and may stop short.
        report.updateProgress(100);
    }


    /**
     * Get the row values for an event, one entry per selected report field.
     *
     * @param report    - The Report Object
     * @param event     - The Event object with values
     * @param deviceMap - The Device cache
     * @return The row to be written
     */
    private Object[] getData(Report report, Event event, Map<String, String> deviceMap) {
        List<ReportField> reportFields = report.getSelectedFields();
        Object[] values = new Object[reportFields.size()];
        Map<ReportField.Type, EventProperties> propertiesCategorisedMap = EventReportUtil.propertiesGroupedByCategory(event);
        for (int fieldIndex = 0; fieldIndex < reportFields.size(); fieldIndex++) {
            values[fieldIndex] = EventReportUtil.getFieldValue(event, propertiesCategorisedMap, deviceMap, reportFields.get(fieldIndex));
        }
        return values;
    }

    /**
     * Override the method to take care of special fields
     * which may have to restructure also.
     * @param values the data to override
     * @return the homogenized values
     */
    @Override
    protected Object[] homogenizeValues(Object[] values) {
        for (int i = 0; i < values.length; i++) {
            Object object = values[i];
            // Null cells are written as empty strings.
            if (object == null) {
                values[i] = "";
            } else if (fieldsByColumn.containsKey(i)
                    && object instanceof Object[]) {
                values[i] = EventReportUtil.processPropertyArray((Object[]) object, fieldsByColumn.get(i).size());
            }
        }

        return values;
    }

    /**
     * Filter client side event by situation type.
     * @param event the event to evaluate
     * @param reportFilters the report filters
     * @return whether the event is included
     */
    private boolean includeEvent(Event event, List<ReportFilter> reportFilters) {

        boolean includeEvent = true;
        for (ReportFilter reportFilter : reportFilters) {
            if (!reportFilter.getFilterIds().isEmpty() && reportFilter.getType() == ReportFilter.Type.SITUATION) {
                // With several SITUATION filters the event must match every one; filters with no
                // ids are ignored.
                includeEvent &= reportFilter.getFilterIds().contains(event.getSituationType());
            }
            if (!includeEvent) {
                break;
            }
        }
        return includeEvent;
    }


    /**
     * Create a server-side filter operation for the QueryParams to limit
     * the events returned from the getMany/collection request.
     *
     * @return the filter operation
     */
    private Operation<Event> buildQFilter() {
        return Event.FieldEnum.SITUATION_TYPE.isNotIn(EventReportUtil.SITUATIONS_TO_EXCLUDE);
    }

    @Override
    protected void writeRow(Object[] row) {
        if (tempFile == null) {
            super.writeRow(row);
            return;
        }
        // Before serialising, each EventProperties cell becomes an array laid out in the column's
        // subfield order, so the row can be written as plain objects.
        fieldsByColumn.entrySet().forEach(e -> {
            int k = e.getKey();
            if (row.length > k && row[k] instanceof EventProperties) {
                row[k] = ((EventProperties) row[k]).toArray(e.getValue());
            }
        });
        try {
            // If serialisation fails the row is only logged and dropped, so the report can come
            // out short without an error.
            tempWriter.writeObject(row);
        } catch (Exception ex) {
            LOG.warn("Couldn't write row {} to tmpfile", row);
        }
    }

    private void propertyByColumnInit(Report report) {
        List<ReportField> reportFields = report.getSelectedFields();
        for (int fieldIndex = 0; fieldIndex < reportFields.size(); fieldIndex++) {
            ReportField reportField = reportFields.get(fieldIndex);
            if (reportField.getType() == ReportField.Type.PROPERTY_IDS || reportField.getType() == ReportField.Type.PROPERTY_OTHER) {
                // The selected field is replaced in place by a plain copy without subfields; its
                // subfields are kept in fieldsByColumn under the same column index.
                ReportField copy = new BaseReportField(reportField.getType(), reportField.getName());
                reportFields.set(fieldIndex, copy);
                fieldsByColumn.put(fieldIndex, reportField.getAllSubFields());
            }
        }
        if (!fieldsByColumn.isEmpty()) {
            try {
                tempFile = File.createTempFile("event-report-", ".ser");
                tempWriter = new ObjectOutputStream(new FileOutputStream(tempFile));
            } catch (Exception e) {
                LOG.warn("Couldn't create tempWriter: {}", e);
                // If the temp file can't be opened, clearing both fields makes writeRow fall back
                // to writing rows directly, and the multi-valued columns are not expanded.
                tempFile = null;
                fieldsByColumn.clear();
            }
        }

    }

    private void processPropertyByColumnTempFile() {
        try {
            // Closing flushes the buffered objects so the reader sees every row written.
            tempWriter.close();
        } catch (Exception e) { LOG.debug("Couldn't close tempWriter"); }
        try (ObjectInputStream tempReader = new ObjectInputStream(new FileInputStream(tempFile))) {
            // Reading ends only at an exception, normally EOFException at end of file; any other
            // read error also stops here and drops the remaining rows.
            while (true) {
                Object obj = tempReader.readObject();
                if (obj instanceof Object[]) {
                    super.writeRow((Object[]) obj);
                }
            } // loop ends with IOException
        } catch (Exception e) {
            // Runs on every exit path, because the loop only ever ends by throwing.
            tempFile.delete();
        }
    }


}
