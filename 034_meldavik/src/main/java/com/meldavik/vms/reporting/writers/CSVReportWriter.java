/*
 * Writes a report as a UTF-8 CSV file. The constructor writes label/value header rows followed by
 * a blank separator row. The first writeRow call adds the column-name row, and every call after
 * that turns one record into one or more CSV lines. Columns follow the report's selected fields: a
 * field with selected subfields takes one column per subfield, and getFieldInfo maps each field to
 * its first column so that nested table values land in the right cells. close must be called to
 * flush the output and release the file.
 */
package com.meldavik.vms.reporting.writers;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.opencsv.CSVWriter;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.SiteInfo;
import com.meldavik.vms.reporting.util.TimeLocalizationUtil;
import com.meldavik.vms.util.StringLocalization;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVReportWriter extends BaseReportWriter {

    private static final Logger LOG = LoggerFactory.getLogger(CSVReportWriter.class);
    /**
     * Used for the system header value, which shows the site's friendly name followed by its host
     * in parentheses.
     */
    private static final String VX_SITE_INFO_FORMAT = "%s (%s)";

    private Report report;
    private CSVWriter writer;
    /**
     * Starting column of each selected field; stays null until the first writeRow call, which also
     * writes the column-name row.
     */
    private Map<ReportField, Integer> fieldInfo;

    public CSVReportWriter(Report report, File outputFile) throws IOException {
        this.report = report;

        LOG.info("Writing new report {}", report.getTitle());
        writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(outputFile),StandardCharsets.UTF_8));
        writer.writeNext(new String[]{StringLocalization.getString("REPORT_HEADER_LABEL_TITLE"), report.getTitle()});
        // The request time is when the report entered PENDING; if there is no such time,
        // Objects.toString turns the null into an empty cell.
        writer.writeNext(new String[]{StringLocalization.getString("REPORT_HEADER_LABEL_REQUEST_TIME"),
                Objects.toString(report.getStateTransitionTime(Report.State.PENDING)
                        .map((t) -> TimeLocalizationUtil.formatDateTime(t)).orElse(null), "")});

        if (!report.getFilters().isEmpty()) {
            // Site details come only from the first filter; if that filter has none, an
            // IllegalArgumentException is thrown partway through writing the header.
            final SiteInfo siteInfo = report.getFilters().get(0).getSiteInfo()
                    .orElseThrow(() -> new IllegalArgumentException("No site information present in the report"));
            writer.writeNext(new String[]{StringLocalization.getString("REPORT_HEADER_LABEL_SYSTEM"),
                    String.format(VX_SITE_INFO_FORMAT, siteInfo.friendlyName, siteInfo.host)});
        }

        writer.writeNext(new String[]{StringLocalization.getString("REPORT_HEADER_LABEL_INITIATOR"), report.getClientName()});

        report.getStart().ifPresent(p -> writer.writeNext(new String[]{StringLocalization.getString("REPORT_HEADER_LABEL_FILTER_START"),
                TimeLocalizationUtil.formatDateTime(p)}));
        report.getEnd().ifPresent(p -> writer.writeNext(new String[]{StringLocalization.getString("REPORT_HEADER_LABEL_FILTER_END"),
                TimeLocalizationUtil.formatDateTime(p)}));

        // An empty row separates the header block from the data table.
        writer.writeNext(new String[] {});
    }

    @Override
    public void writeRow(Object... rowColumns) throws IOException {
        // Column names are written lazily, so they appear only once and only if at least one row
        // is written.
        if (fieldInfo == null) {
            fieldInfo = getFieldInfo(report.getSelectedFields());
            writer.writeNext(getFieldNames(report.getSelectedFields()));
        }

        List<List<Object>> flattenedRows = flattenRow(Arrays.asList(rowColumns));
        for (List<Object> flattenedrow : flattenedRows) {
            String[] rowData = flattenedrow.stream().map(o -> Objects.toString(o, "")).toArray(String[]::new);
            writer.writeNext(rowData);
        }
    }

    /**
     * Turns one record into output rows: plain values stay in place and each inner table adds one
     * row per table row. For example, with fields A and B (B has two subfields), the record ["x",
     * [[1,2],[3,4]]] gives ["x",1,2] and ["x",3,4].
     */
    private List<List<Object>> flattenRow(List<Object> row) {

        List<List<Object>> flattenAndMultipliedRows = new ArrayList<>();

        List<Object> innerTables = new ArrayList<>();
        List<Object> flattenedRow = populateFlattenRowAndIdentifyInnerTables(row, innerTables);

        // Every row of an inner table becomes its own output row, filled into the table's columns
        if (!innerTables.isEmpty()) {
            List<ReportField> fields = report.getSelectedFields();
            for (Object obj : innerTables) {
                // row.indexOf maps the table back to its record position, which must match its
                // position in the selected fields; fieldInfo then gives the first column of that
                // field.
                int itemIndexInFlattenRow = fieldInfo.get(fields.get(row.indexOf(obj)));

                @SuppressWarnings("unchecked")
                List<List<Object>> tableRows = (List<List<Object>>) obj;

                for (List<Object> tableRow : tableRows) {
                    // Each table row starts from a copy of the flattened base row, so the outer
                    // values repeat and the columns of any other inner table stay blank.
                    List<Object> tempRow = new ArrayList<>(flattenedRow);

                    for(int i=0; i < tableRow.size(); i++) {
                        tempRow.set(itemIndexInFlattenRow + i, tableRow.get(i));
                    }

                    flattenAndMultipliedRows.add(tempRow);
                }
            }
        } else {
            flattenAndMultipliedRows.add(flattenedRow);
        }

        return flattenAndMultipliedRows;
    }

    /**
     * Builds the base row and collects inner tables, where an inner table is an ImmutableList
     * whose first element is itself an ImmutableList. Such a table takes blank placeholders, one
     * per element of its first row. Any other ImmutableList is spread into consecutive cells.
     */
    private List<Object> populateFlattenRowAndIdentifyInnerTables(List<Object> row, List<Object> innerTables) {
        List<Object> flattenedRow = new ArrayList<>();
        for (Object rowItem : row) {
            if (rowItem instanceof ImmutableList) {
                ImmutableList<?> rowItemList = (ImmutableList<?>) rowItem;
                if (!rowItemList.isEmpty() && rowItemList.get(0) instanceof ImmutableList) {
                    ((ImmutableList<?>) rowItemList.get(0)).stream().forEach(obj -> flattenedRow.add(""));
                    innerTables.add(rowItem);
                } else {
                    ((ImmutableList<?>) rowItem).stream().forEach(flattenedRow::add);
                }
            } else {
                flattenedRow.add(rowItem);
            }
        }
        return flattenedRow;
    }
 
    /**
     * Returns one header per output column; a field with subfields yields "Name(Sub)" for each
     * selected subfield, using localized names.
     */
    public static String[] getFieldNames(List<ReportField> reportFields) {
        List<String> fieldNames = new ArrayList<>();

        reportFields.forEach(reportField -> {

            String localizedFieldName = StringLocalization.getString(reportField.getName());

            if (reportField.getSelectedSubFields().isEmpty()) {
                fieldNames.add(localizedFieldName);
            } else {
                reportField.getSelectedSubFields().stream().forEach(
                        subField -> fieldNames.add(String.format("%s(%s)", localizedFieldName,
                                StringLocalization.getString(subField.getName()))));
            }
        });

        return fieldNames.stream().toArray(String[]::new);
    }

    /**
     * Computes each field's starting column; for A (no subfields), B (two subfields) and C, this
     * gives A=0, B=1, C=3.
     */
    public static Map<ReportField, Integer> getFieldInfo(List<ReportField> reportFields) {
        Map<ReportField, Integer> fieldInfo = new HashMap<>();
        int reportFieldIndex = 0;
        for (ReportField field : reportFields) {
            // Guava's checkState throws IllegalStateException if an unselected field is in the
            // list.
            Preconditions.checkState(field.isSelected(), "Unselected fields should not be written!");

            fieldInfo.put(field, reportFieldIndex);

            if (field.getSelectedSubFields().isEmpty()) {
                reportFieldIndex++;
            } else {
                reportFieldIndex += field.getSelectedSubFields().size();
            }
        }

        return fieldInfo;
    }

    @Override
    public void close() throws IOException {
        // Closing the CSVWriter also closes the wrapped stream and writes out any buffered rows.
        writer.close();
    }
}
