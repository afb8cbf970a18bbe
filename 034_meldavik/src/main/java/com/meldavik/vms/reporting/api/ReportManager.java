package com.meldavik.vms.reporting.api;

import java.io.File;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The report manager is responsible for coordinating and processing reports
 * according to requested types and actions.
 * 
 * 
 */
public interface ReportManager {

    List<Report.Type> getReportTypes();

    ReportSchema getReportSchema(Report.Type type);

    ReportBuilder getReportBuilder(Report.Type type);

    ReportFilterBuilder getReportFilterBuilder(ReportFilter.Type type);

    /**
     * Returns a Report handle at once; callers follow its State and progress to learn when the
     * output is ready.
     */
    Report generateReportAsync(Report report, ReportWriter.Format format, File outputDir);

    /**
     * The name is kept on the field, and the camera filler checks group names for the words
     * "stream" and "storage".
     */
    ReportFieldBuilder getReportFieldBuilder(String name, ReportField.Type type);

    /**
     * Builder to retrieve a Report object
     */
    interface ReportBuilder {
        ReportBuilder setTitle(String title);

        ReportBuilder setClientName(String clientName);

        ReportBuilder setStart(DateTime start);

        ReportBuilder setEnd(DateTime end);

        ReportBuilder setFilters(List<ReportFilter> filters);

        ReportBuilder setFields(List<ReportField> fields);

        ReportBuilder addField(ReportField.Type type, String name, boolean isSelected);

        Report build();
    }

    /**
     * Builder to retrieve a ReportFilter object
     */
    interface ReportFilterBuilder {
        /**
         * Camera reports filter on these ids only for DATASOURCE filters; when no such ids are
         * given, every data source is included.
         */
        ReportFilterBuilder setFilterIds(List<String> filterIds);

        /**
         * The filler takes site information only from the first filter of a report, so that filter
         * must carry it.
         */
        ReportFilterBuilder setSiteInfo(SiteInfo siteInfo);

        ReportFilter build();
    }

    /**
     * Builder to retrieve a ReportField object
     */
    interface ReportFieldBuilder {
        ReportFieldBuilder setSubFields(List<ReportField> subFields);

        ReportFieldBuilder setIsSelected(boolean isSelected);

        ReportField build();
    }
}
