/*
 * Writes a report as plain text. The constructor writes the title, request time, start and end
 * lines, then a header row of raw field names joined by "|". writeRow appends each record as
 * comma-joined values followed by an empty line, and close appends a creation timestamp before
 * closing the file. Values use their default string form without localization, and FileWriter uses
 * the platform's default charset.
 */
package com.meldavik.vms.reporting.writers;

import com.google.common.base.Joiner;
import com.meldavik.vms.reporting.api.Report;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlainReportWriter extends BaseReportWriter {

    private static final Logger LOG = LoggerFactory.getLogger(PlainReportWriter.class);

    private FileWriter fileWriter;


    public PlainReportWriter(Report report, File outputFile) throws IOException {

        fileWriter = new FileWriter(outputFile);

        fileWriter.write("Report       : " + report.getTitle() + "\n");
        // These values are concatenated as objects, so their toString form is what gets written,
        // not a formatted time.
        fileWriter.write("Initiated At : " + report.getStateTransitionTime(Report.State.PENDING) + "\n");
        fileWriter.write("Start Time   : " + report.getStart() + "\n");
        fileWriter.write("End Time     : " + report.getEnd() + "\n");

        List<String> fieldNames = report.getSelectedFields().stream().map(f -> f.getName()).collect(Collectors.toList());

        String plainRow = Joiner.on("|").join(fieldNames) + "\n";
        fileWriter.write(plainRow);
    }

    @Override
    public void writeRow(Object... rowColumns) throws IOException {
        // Guava's Joiner throws NullPointerException if any column value is null.
        String plainRow = Joiner.on(",").join(rowColumns) + "\n";
        fileWriter.write(plainRow);
        fileWriter.write("\n");
    }

    @Override
    public void close() throws IOException {
        LOG.debug("Finished plain report");
        // The footer timestamp marks when close was called, after all rows were written.
        fileWriter.write("Created At : " + DateTime.now() + "\n");
        fileWriter.close();
    }

}
