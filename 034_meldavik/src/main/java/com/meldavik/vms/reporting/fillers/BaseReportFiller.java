/*
 * Base class for report fillers. fill checks that the report's type matches this filler and takes
 * the site connection from the report's first filter. It then builds a client for that site,
 * agrees on a version and fetches the /system resource. The subclass's doFill runs between
 * progress updates of 0 and 100. Subclasses write rows through writeRow, which counts successful
 * writes; getProgress turns that count into a percentage. The counter belongs to the filler
 * instance and is shared by every fill call on that instance.
 */
package com.meldavik.vms.reporting.fillers;

import com.google.common.base.Preconditions;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportFiller;
import com.meldavik.vms.reporting.api.ReportFilter;
import com.meldavik.vms.reporting.api.ReportWriter;
import com.meldavik.vms.reporting.api.SiteInfo;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.serenity.types.Versions;
import com.meldavik.vms.util.Comparables;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseReportFiller implements ReportFiller {

    /**
     * Page size that subclasses pass as the limit when they request a collection page.
     */
    protected static final int PAGE_SIZE = 555;

    private static final Logger LOG = LoggerFactory.getLogger(BaseReportFiller.class);

    private ReportWriter reportWriter;
    /**
     * Raised only after the writer accepts a row. getProgress and the final log line in fill both
     * read it.
     */
    private int rowsWritten;
    private SerenityClientBuilder clientBuilder;
    private Report.Type reportType;

    protected BaseReportFiller(ReportWriter reportWriter, SerenityClientBuilder clientBuilder, Report.Type reportType) {
        this.reportWriter = reportWriter;
        this.clientBuilder = clientBuilder;
        this.reportType = reportType;
    }

    protected SerenityClient getSerenityClient(SiteInfo siteInfo) {
        // Sets a timeout pair of 30 and 120 seconds and uses the site's username and password. The
        // caller owns the client it gets back and must close it.
        SerenityClient client = clientBuilder.target(siteInfo.host, siteInfo.port, siteInfo.useSsl)
                .timeout(30, 120, TimeUnit.SECONDS)
                .credentials(siteInfo.username, siteInfo.password, "LOCAL")
                .build();

        // Request version 5.5 when supported, otherwise fall back to the
        // server's current version and warn when it is outside 4.0-5.5
        Versions versions = client.requestUri("/system/versions").get(Versions.class);
        String versionToRequest = "5.5";
        // When the server lists 5.5 among its supported versions, 5.5 is requested. Otherwise the
        // server's current version is used, even when it falls outside the range. For example, a
        // current version of 6.0 is logged as "higher" and 6.0 is still requested.
        if (!versions.getSupportedVersions().contains("5.5")) {
            String currentVersion = versions.getCurrentVersion();

            boolean tooLow = Comparables.lessThan(currentVersion, "4.0");
            boolean tooHigh = Comparables.greaterThan(currentVersion, "5.5");

            if (tooHigh || tooLow) {
                LOG.warn("Attempting to communicate with Serenity implementation at a {} version {}",
                        tooHigh ? "higher" : "lower", currentVersion);
            }
            versionToRequest = currentVersion;
        }

        client.setVersion(versionToRequest);

        return client;
    }

    @Override
    public void fill(Report report) {
        // Stops a filler built for one report type from filling a report of another type. It
        // throws IllegalArgumentException on a mismatch.
        Preconditions.checkArgument(report.getType() == reportType,
                "Incorrect filler for report type",
                report.getType());

        Preconditions.checkArgument(!report.getFilters().isEmpty(),
                "Report filters are empty so unable to obtain the site information from report Filter");

        // Only the first filter is read for site information. Other filters in the list do not
        // change which site is contacted.
        ReportFilter reportFilter = report.getFilters().get(0);
        SiteInfo siteInfo = reportFilter.getSiteInfo()
                .orElseThrow(() -> new IllegalArgumentException("No site information present in the report"));
        LOG.info("Fetching the information from site {} and filling report of type {}", siteInfo.host,
                report.getType());
        // Try-with-resources closes the client even when doFill throws. In that case progress is
        // never set to 100.
        try (SerenityClient client = getSerenityClient(siteInfo)) {
            report.updateProgress(0);
            doFill(report,
                    client,
                    client.requestUri("/system").get(SystemRepresentation.class));
            report.updateProgress(100);
            LOG.info("Filled report type {} from {} with {} rows", report.getType(), siteInfo.host, rowsWritten);
        }
    }

    /**
     *
     * @param report
     *            Report to fill with rows
     * @param serenityClient
     *            SerenityClient to communicate with tha VMS.
     * @param systemResource
     *            The SystemRepresentation of the system to fill a report for.
     */
    protected abstract void doFill(Report report, SerenityClient serenityClient, SystemRepresentation systemResource);

    /**
     *
     * @param total
     *            The total number of collection resources
     * @return The progress 0-100 of the operation.
     */
    protected int getProgress(int total) {
        if (total > 0) {
            // Throws IllegalStateException if more rows were written than the total. That can
            // happen when the instance is reused or the total shrinks.
            Preconditions.checkState(this.rowsWritten <= total, "Invalid progress state");

            // Integer division truncates the result. For example, 333 rows of 1000 gives 33, and
            // 50 rows of 200 gives 25.
            return this.rowsWritten * 100 / total;
        }

        return 0;
    }

    /**
     *
     * @return Number of filled rows for the report.
     */
    protected int getRowsWritten() {
        return rowsWritten;
    }

    /**
     * This method will write a single row of data. Null values are replaced
     * with empty strings before writing.
     *
     * @param values
     *            A row of data to write to the report writer
     */
    protected void writeRow(Object[] values) {
        // Throws IllegalStateException when no writer was given to the constructor.
        Preconditions.checkState(reportWriter != null);
        try {
            reportWriter.writeRow(homogenizeValues(values));
            rowsWritten++;
        } catch (Exception e) {
            // Wraps any failure from the writer in an unchecked exception. This lets subclasses
            // call writeRow from lambdas and streams.
            throw new RuntimeException(e);
        }
    }

    /**
     * Changes the caller's array in place, turning each null into "", and returns that same array.
     * Nested lists inside it are not touched.
     */
    protected Object[] homogenizeValues(Object[] objects) {
        for (int i = 0; i < objects.length; i++) {
            Object o = objects[i];
            if (o == null) {
                objects[i] = "";
            }
        }
        return objects;
    }
}
