/*
 * Acts as a report writer that keeps every written row in memory instead of writing it out, so a
 * caller can read back the rows, and whether any were written, afterwards. Closing only logs the
 * row count and leaves the rows in place.
 */
package com.meldavik.vms.reporting.util;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.reporting.BaseReport;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportFilter;
import com.meldavik.vms.reporting.api.ReportWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FakeReport extends BaseReport implements ReportWriter {
    private static final Logger LOG = LoggerFactory.getLogger(FakeReport.class);

    private boolean wroteRow;
    private List<List<Object>> rows = new ArrayList<>();

    public FakeReport(Report.Type type, String title, String clientName, DateTime start, DateTime end, List<ReportFilter> filters, List<ReportField> fields) {
        super(type, title, clientName, start, end, filters, fields);
    }

    @Override
    public void writeRow(Object... rowColumns) throws IOException {
        wroteRow = true;
        // Each row is copied into an immutable list, and Guava's copy throws NullPointerException
        // if any column is null.
        rows.add(ImmutableList.copyOf(rowColumns));
    }

    @Override
    public void close() throws IOException {
        LOG.debug("Finished fake report with {} rows", rows.size());
    }

    public boolean wroteRow() {
        return wroteRow;
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public List<List<Object>> getRows() {
        return rows;
    }
}
