/*
 * Runs report generation for subclasses that supply the schemas map and a filler per report type.
 * Callers build a Report with the nested builders, then call generateReportAsync with a format and
 * file. That call marks the report PENDING, creates a writer for the format and a filler for the
 * type, and queues the work on one background thread. It returns the same Report object at once,
 * so its state and progress can be polled. start hands this object to
 * CommandHandlerUtil.registerHandlers, and stop drains the queue.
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
import com.meldavik.vms.reporting.writers.PlainReportWriter;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseReportManager implements ReportManager {

    private static final Logger LOG = LoggerFactory.getLogger(BaseReportManager.class);

    /**
     * Left for the subclass constructor to fill; getReportTypes and getReportSchema read it, so it
     * must be set before either is called.
     */
    protected ImmutableMap<Report.Type, ReportSchema> availableSchemas;

    /**
     * Maps each output format to a writer constructor; a format missing from this map makes
     * getReportWriter return null.
     */
    private final ImmutableMap<ReportWriter.Format, ReportWriterBuilder> reportWriters;
    private final ExecutorService reportExecutor;

    protected BaseReportManager() {
        this.reportWriters = ImmutableMap.of(ReportWriter.Format.CSV, CSVReportWriter::new,
                ReportWriter.Format.PLAIN, PlainReportWriter::new);
        // One worker thread, so queued reports run one at a time in submission order, and a long
        // report delays every report queued behind it.
        this.reportExecutor = Executors.newSingleThreadExecutor();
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
            reportExecutor.shutdown();
            // shutdown lets queued reports finish, but the wait is capped at 5 seconds, after
            // which stop returns even if a report is still running.
            reportExecutor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOG.warn("Terminating report executor");
            // On interrupt, running work is interrupted and queued work is dropped, and the
            // interrupt flag is set again so the caller can still see it.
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
        List<Report.Type> types = getReportTypes();
        // Rows are numbered by position; the schema keys are distinct, so indexOf yields 0, 1, 2
        // and so on in key order.
        types.stream().forEach(t -> table.addRow(types.indexOf(t), t));
        table.print();
    }

    @Override
    public List<Report.Type> getReportTypes() {
        return ImmutableList.copyOf(availableSchemas.keySet());
    }

    @Override
    public ReportSchema getReportSchema(final Report.Type reportType) {
        // An unknown type throws IllegalArgumentException rather than returning null.
        Preconditions.checkArgument(availableSchemas.containsKey(reportType), "Unsupported report type", reportType);
        return availableSchemas.get(reportType);
    }

    @Override
    public Report generateReportAsync(Report report, ReportWriter.Format format, File file) {
        try {
            // Each failure here is caught below: an unmapped format gives a null builder, the
            // writer can throw IOException, and the filler lookup can throw. The caller then gets
            // the report back in FAILED state instead of an exception.
            report.setState(Report.State.PENDING);
            ReportWriter reportWriter = getReportWriter(format).build(report, file);
            ReportFiller reportFiller = getReportFiller(report.getType(), reportWriter);
            generateReportAsync(report, reportWriter, reportFiller, file);
        } catch (Exception ex) {
            LOG.warn("Failed to start report generation for {}", report.getId(), ex);
            report.setState(Report.State.FAILED);
        }

        return report;
    }

    protected abstract ReportFiller getReportFiller(final Report.Type type, final ReportWriter reportWriter);

    protected Report generateReportAsync(Report report, ReportWriter reportWriter, ReportFiller reportFiller, File file) {
        LOG.info("Received report generation request: {} ({}: {})", report.getId(), report.getType(), report.getTitle());
        reportExecutor.execute((RunnableWithCatch) () -> {
            try {
                LOG.info("Processing report generation request: {}", report.getId());
                Stopwatch timer = Stopwatch.createStarted();
                report.setState(Report.State.FILLING);
                reportFiller.fill(report);
                report.setState(Report.State.FILLED);
                // The writer is closed only after fill returns, and COMPLETE is set only after
                // close returns without throwing.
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
        });
        return report;
    }

    protected ReportWriterBuilder getReportWriter(ReportWriter.Format format) {
        return reportWriters.get(format);
    }

    /**
     * Matches constructors that take a report and an output file, such as CSVReportWriter::new, so
     * each call creates a new writer for one report.
     */
    private interface ReportWriterBuilder {
        ReportWriter build(Report report, File file) throws IOException;
    }

    @Override
    public ReportManager.ReportBuilder getReportBuilder(Report.Type reportType) {
        return new BaseReportBuilder(reportType);
    }

    @Override
    public ReportFieldBuilder getReportFieldBuilder(String name, ReportField.Type type) {
        return new BaseReportFieldBuilder(name, type);
    }

    @Override
    public ReportFilterBuilder getReportFilterBuilder(ReportFilter.Type reportFilterType) {
        return new BaseReportFilterBuilder(reportFilterType);
    }

    public static class BaseReportBuilder implements ReportBuilder {

        private Report.Type type;
        private String title;
        private String clientName;
        private DateTime start;
        private DateTime end;
        private List<ReportFilter> filters;
        private List<ReportField> fields;

        /**
         * Defaults are an empty title and client name, no start or end (BaseReport turns null into
         * Optional.empty), and empty mutable filter and field lists.
         */
        public BaseReportBuilder(Report.Type reportType) {
            this.type = reportType;
            this.title = "";
            this.clientName = "";
            this.start = null;
            this.end = null;
            this.filters = new ArrayList<>();
            this.fields = new ArrayList<>();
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


        public ReportBuilder setFilters(List<ReportFilter> filters) {
            Preconditions.checkNotNull(filters);
            // The given list is stored, not copied, so a later addField appends to the caller's
            // list, and build hands this same list to the report.
            this.filters = filters;
            return this;
        }

        public ReportBuilder setFields(List<ReportField> fields) {
            Preconditions.checkNotNull(fields);
            this.fields = fields;
            return this;
        }

        public ReportBuilder addField(ReportField.Type type, String name, boolean isSelected) {
            fields.add(new BaseReportField(type, name, isSelected));
            return this;
        }

        public Report build() {
            // A report needs at least one field; building with none throws IllegalStateException.
            Preconditions.checkState(!fields.isEmpty());
            return new BaseReport(type, title, clientName, start, end, filters, fields);
        }

    }

    public static class BaseReportFieldBuilder implements ReportFieldBuilder {

        private ReportField.Type type;
        private String name;
        private boolean isSelected;
        private List<ReportField> subFieldList;

        public BaseReportFieldBuilder(String name, ReportField.Type type) {
            this.subFieldList = new ArrayList<>();
            this.name = name;
            this.type = type;
            // Fields start selected and with no sub-fields unless the setters are called.
            this.isSelected = true;
        }

        public ReportFieldBuilder setIsSelected(boolean isSelected) {
            this.isSelected = isSelected;
            return this;
        }

        public ReportFieldBuilder setSubFields(List<ReportField> subFieldList) {
            this.subFieldList = subFieldList;
            return this;
        }

        public ReportField build() {
            return new BaseReportField(type, name, isSelected, subFieldList);
        }

    }

    public static class BaseReportFilterBuilder implements ReportFilterBuilder {
        private ReportFilter.Type type;
        private List<String> filterIds;
        /**
         * Both stay null until set; build replaces null with an empty list or an empty Optional.
         */
        private Optional<SiteInfo> siteInfo;

        public BaseReportFilterBuilder(ReportFilter.Type type) {
            this.type = type;
        }

        @Override
        public ReportFilterBuilder setFilterIds(List<String> filterIds) {
            this.filterIds = filterIds;
            return this;
        }

        @Override
        public ReportFilterBuilder setSiteInfo(SiteInfo siteInfo) {
            // Optional.of throws NullPointerException on null, so a site is only recorded when a
            // non-null value is passed here.
            this.siteInfo = Optional.of(siteInfo);
            return this;
        }

        @Override
        public ReportFilter build() {
            if (filterIds ==  null) {
                filterIds = new ArrayList<>();
            }

            if (siteInfo == null) {
                siteInfo = Optional.empty();
            }

            // With a site, the three-argument constructor is used, otherwise the two-argument one;
            // for example, a filter built with only setFilterIds gets no site.
            if (siteInfo.isPresent()) {
                return new BaseReportFilter(type, filterIds, siteInfo.get());
            } else {
                return new BaseReportFilter(type, filterIds);
            }
        }
    }
}
