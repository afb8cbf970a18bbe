/*
 * Runs report generation: a subclass supplies the schema map and a filler per report type, and
 * this class picks a writer by output format, moves each report through its states and hands out
 * builders for reports, fields and filters. A request builds the writer from the format and file,
 * then the filler from the report type and that writer; the filler fills the report, then the
 * writer is closed. Asynchronous requests share one single-thread executor, so fills run one at a
 * time in submission order, and stop() lets that thread end.
 */
package com.meldavik.vms.reporting;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportFiller;
import com.meldavik.vms.reporting.api.ReportFilter;
import com.meldavik.vms.reporting.api.ReportManager;
import com.meldavik.vms.reporting.api.ReportSchema;
import com.meldavik.vms.reporting.api.ReportUnauthorizedException;
import com.meldavik.vms.reporting.api.ReportWriter;
import com.meldavik.vms.reporting.api.SiteInfo;
import com.meldavik.vms.reporting.writers.CSVReportWriter;
import com.meldavik.vms.serenity.types.ReportFormatEnum;
import com.meldavik.vms.serenity.types.ReportTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.TimeIntervalEnum;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseReportManager implements ReportManager {

    private static final Logger LOG = LoggerFactory.getLogger(BaseReportManager.class);

    /**
     * Creates a writer bound to one report and output file; any exception it throws is caught by
     * the generate methods and turned into a FAILED state.
     */
    @FunctionalInterface
    private interface ReportWriterBuilder {
        ReportWriter build(Report report, File file) throws IOException;
    }

    /**
     * A subclass must assign this before getReportTypes, getReportSchema or the info command runs,
     * since they read it with no null check.
     */
    protected ImmutableMap<ReportTypeEnum, ReportSchema> availableSchemas;
    /**
     * Only CSV is registered, so getReportWriter returns null for any other format and the
     * generate methods then end with FAILED.
     */
    private final ImmutableMap<ReportFormatEnum, ReportWriterBuilder> reportWriters =
            ImmutableMap.of(ReportFormatEnum.CSV, CSVReportWriter::new);
    /**
     * One worker thread serves every asynchronous request, so a long report delays each report
     * queued after it.
     */
    private final ExecutorService reportExecutor = Executors.newSingleThreadExecutor();

    protected BaseReportManager() {
    }

    @Activate
    public void start() {
        LOG.info("Starting ReportManager");
        CommandHandlerUtil.registerHandlers(this);
    }

    @Deactivate
    public void stop() {
        LOG.info("Stopping ReportManager");
        try {
            // Stops accepting new reports and waits up to five seconds for queued and running
            // fills; after that the method carries on whether or not the executor has finished.
            reportExecutor.shutdown();
            reportExecutor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOG.warn("Terminating report executor");
            // An interrupt during the wait cancels the remaining work and restores the thread's
            // interrupt flag so callers can still see it.
            reportExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        LOG.info("ReportManager stopped");
    }

    @Command(description = "Show reporting information")
    public void info(ShellPrintWriter printWriter) {
        OutputTable table = OutputTable.builder()
                .title("Supported Report Types")
                .columns("#", "type")
                .shellPrintWriter(printWriter)
                .build();
        List<ReportTypeEnum> types = getReportTypes();
        // Each row number is the type's position in the list, so the first type in the subclass's
        // map shows as 0.
        types.stream().forEach(t -> table.addRow(types.indexOf(t), t));
        table.print();
    }


    @Override
    public List<ReportTypeEnum> getReportTypes() {
        // Copies the keys into an immutable list in the map's insertion order.
        return ImmutableList.copyOf(availableSchemas.keySet());
    }

    @Override
    public ReportSchema getReportSchema(ReportTypeEnum reportType) {
        // A type with no schema fails with IllegalArgumentException instead of returning null.
        Preconditions.checkArgument(availableSchemas.containsKey(reportType), "Unsupported report type", reportType);
        return availableSchemas.get(reportType);
    }

    @Override
    public Report generateReportAsync(Report report, ReportFormatEnum format, File file) {
        try {
            // PENDING is set first, so the returned report always carries a state; a setup failure
            // below overwrites it with FAILED.
            report.setState(Report.State.PENDING);
            // Writer and filler are built on the caller's thread, so an unsupported format or a
            // missing filler fails here and the caller gets FAILED at once, not later from the
            // worker.
            ReportWriter reportWriter = getReportWriter(format).build(report, file);
            ReportFiller reportFiller = getReportFiller(report.getType(), reportWriter);
            LOG.info("Received report generation request: {} ({}: {})",
                    report.getId(),
                    report.getType(),
                    report.getTitle());

            // The cast gives the lambda a target type whose method may throw the IOException that
            // the private generateReportSync declares; the report returned below keeps changing
            // state on the worker thread.
            reportExecutor.execute((RunnableWithCatch) () -> generateReportSync(report, reportWriter, reportFiller));
        } catch (Exception ex) {
            LOG.warn("Failed to start report generation for {}", report.getId(), ex);
            report.setState(Report.State.FAILED);
        }

        return report;
    }

    /**
     * Must return a filler for the given type that writes through the given writer; called once
     * per request, after the writer is built.
     */
    protected abstract ReportFiller getReportFiller(ReportTypeEnum type, ReportWriter reportWriter);

    /**
     * Same setup as generateReportAsync but fills on the calling thread and sets no PENDING state;
     * an IOException from closing the writer in the private method's error handlers lands in the
     * catch here and sets FAILED.
     */
    @Override
    public Report generateReportSync(Report report, ReportFormatEnum format, File file) {
        try {
            ReportWriter reportWriter = getReportWriter(format).build(report, file);
            ReportFiller reportFiller = getReportFiller(report.getType(), reportWriter);
            LOG.info("Received report generation request: {} ({}: {})",
                    report.getId(),
                    report.getType(),
                    report.getTitle());

            generateReportSync(report, reportWriter, reportFiller);

        } catch (Exception ex) {
            LOG.warn("Failed to start report generation for {}", report.getId(), ex);
            report.setState(Report.State.FAILED);
        }

        return report;
    }

    /**
     * Moves the report through FILLING, FILLED and COMPLETE. If the fill or the close throws, the
     * state becomes UNAUTHORIZED for ReportUnauthorizedException and FAILED for anything else, and
     * the handler closes the writer; an IOException from that close leaves the method.
     */
    private void generateReportSync(Report report, ReportWriter reportWriter, ReportFiller reportFiller) throws
            IOException {
        try {
            LOG.info("Processing report generation request: {}", report.getId());
            Stopwatch timer = Stopwatch.createStarted();
            report.setState(Report.State.FILLING);
            reportFiller.fill(report);
            report.setState(Report.State.FILLED);
            // Closing comes before COMPLETE, so a report marked COMPLETE has had its writer closed
            // without error.
            reportWriter.close();
            report.setState(Report.State.COMPLETE);
            LOG.info("Completed report generation request: {} ({})", report.getId(), timer.stop());


        } catch (ReportUnauthorizedException ex) {
            LOG.warn("Caught exception while generating report {}", ex);
            report.setState(Report.State.UNAUTHORIZED);
            reportWriter.close();
        } catch (Exception ex) {
            LOG.warn("Caught exception while generating report {}", ex);
            report.setState(Report.State.FAILED);
            reportWriter.close();

        }
    }

    /**
     * Returns null for a format with no entry; both callers use the result inside try blocks that
     * turn the resulting exception into FAILED.
     */
    protected ReportWriterBuilder getReportWriter(ReportFormatEnum format) {
        return reportWriters.get(format);
    }

    @Override
    public ReportBuilder getReportBuilder(ReportTypeEnum reportType) {
        // Each call returns a new builder, so no builder state is shared between requests.
        return new BaseReportBuilder(reportType);
    }

    @Override
    public ReportFilterBuilder getReportFilterBuilder(ResourceTypeEnum reportFilterType) {
        return new BaseReportFilterBuilder(reportFilterType);
    }

    /**
     * Builds one field; isSelected defaults to true and the sub-fields to an empty list.
     * setSubFields keeps the caller's list itself, so later changes to that list reach this
     * builder.
     */
    public static class BaseReportFieldBuilder implements ReportFieldBuilder {

        private ReportField.Type type;
        private String name;
        private boolean isSelected;
        private List<ReportField> subFieldList = new ArrayList<>();

        public BaseReportFieldBuilder(String name, ReportField.Type type) {
            this.name = name;
            this.type = type;
            this.isSelected = true;
        }

        @Override
        public ReportFieldBuilder setIsSelected(boolean isSelected) {
            this.isSelected = isSelected;
            return this;
        }

        @Override
        public ReportFieldBuilder setSubFields(List<ReportField> subFieldList) {
            this.subFieldList = subFieldList;
            return this;
        }

        @Override
        public ReportField build() {
            return new BaseReportField(this.type, this.name, this.isSelected, this.subFieldList);
        }
    }

    /**
     * Builds a filter for one resource type; IDs left unset become an empty list at build time
     * rather than null.
     */
    public static class BaseReportFilterBuilder implements ReportFilterBuilder {

        private ResourceTypeEnum type;
        private List<String> filterIds;

        public BaseReportFilterBuilder(ResourceTypeEnum type) {
            this.type = type;
        }

        @Override
        public ReportFilterBuilder setFilterIds(List<String> filterIds) {
            this.filterIds = filterIds;
            return this;
        }

        @Override
        public ReportFilter build() {
            if (filterIds == null) {
                filterIds = new ArrayList<>();
            }
            return new BaseReportFilter(this.type, this.filterIds);
        }
    }

    /**
     * Holds report settings with defaults: empty title and client name, no start or end, empty
     * filter and field lists, monthly interval, no site info, and the JVM default locale read when
     * the builder is created.
     */
    public static class BaseReportBuilder implements ReportBuilder {

        private ReportTypeEnum type;
        private String title;
        private String clientName;
        private DateTime start;
        private DateTime end;
        private List<ReportFilter> filters;
        private List<ReportField> fields;
        private SiteInfo siteInfo;
        private Locale locale = Locale.getDefault();
        private TimeIntervalEnum reportingInterval;

        public BaseReportBuilder(ReportTypeEnum reportType) {
            this.type = reportType;
            this.title = "";
            this.clientName = "";
            this.start = null;
            this.end = null;
            this.filters = new ArrayList<>();
            this.fields = new ArrayList<>();
            this.reportingInterval = TimeIntervalEnum.MONTH;
        }

        @Override
        public ReportBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        @Override
        public ReportBuilder setClientName(String clientName) {
            this.clientName = clientName;
            return this;
        }

        @Override
        public ReportBuilder setStart(DateTime start) {
            this.start = start;
            return this;
        }

        @Override
        public ReportBuilder setEnd(DateTime end) {
            this.end = end;
            return this;
        }

        @Override
        public ReportBuilder setFilters(List<ReportFilter> filters) {
            // Null is rejected with NullPointerException, which keeps filters and fields non-null
            // for build.
            Preconditions.checkNotNull(filters);
            this.filters = filters;
            return this;
        }

        @Override
        public ReportBuilder setFields(List<ReportField> fields) {
            Preconditions.checkNotNull(fields);
            this.fields = fields;
            return this;
        }

        @Override
        public ReportBuilder addField(ReportField.Type type, String name, boolean isSelected) {
            // Appends to whatever list fields holds, which is the caller's own list after
            // setFields, so a list that rejects add makes this call fail.
            this.fields.add(new BaseReportField(type, name, isSelected));
            return this;
        }

        @Override
        public Report build() {
            // A report needs at least one field; an empty list fails with IllegalStateException.
            Preconditions.checkState(!fields.isEmpty());
            return new BaseReport(
                    type, title, clientName, start, end, filters, fields, siteInfo, locale, reportingInterval);
        }

        @Override
        public ReportBuilder withSiteInfo(SiteInfo siteInfo) {
            this.siteInfo = siteInfo;
            return this;
        }

        @Override
        public ReportBuilder withLocale(Locale locale) {
            this.locale = locale;
            return this;
        }

        @Override
        public ReportBuilder setReportingInterval(TimeIntervalEnum interval) {
            this.reportingInterval = interval;
            return this;
        }
    }

    @Override
    public ReportFieldBuilder getReportFieldBuilder(String name, ReportField.Type type) {
        return new BaseReportFieldBuilder(name, type);
    }
}
