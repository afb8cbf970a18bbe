/*
 * Keeps a report schema's answers in protected fields that a subclass fills in, and each getter
 * returns its field unchanged, with no copy or default. Only the formats list starts with a value,
 * so the type and other lists stay null and both flags false until a subclass sets them.
 */
package com.meldavik.vms.reporting.schemas;

import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportFilter;
import com.meldavik.vms.reporting.api.ReportSchema;
import com.meldavik.vms.reporting.api.ReportWriter;

import java.util.Arrays;
import java.util.List;

public abstract class BaseReportSchema implements ReportSchema {

    /**
     * Null until a subclass assigns it, and getType then returns null.
     */
    protected Report.Type type;
    protected boolean supportsStartTime;
    protected boolean supportsDuration;
    /**
     * The getters hand out these list objects themselves, so callers see any later change made to
     * them.
     */
    protected List<ReportField> supportedFields;
    protected List<ReportFilter.Type> supportedFilters;
    /**
     * CSV and plain text, the formats with a writer, unless a subclass replaces this list. The list
     * is fixed-size, so elements cannot be added or removed.
     */
    protected List<ReportWriter.Format> supportedFormats = Arrays.asList(ReportWriter.Format.CSV, ReportWriter.Format.PLAIN);

    @Override
    public Report.Type getType() {
        return type;
    }

    @Override
    public boolean supportsStartTime() {
        return supportsStartTime;
    }

    @Override
    public boolean supportsDuration() {
        return supportsDuration;
    }

    @Override
    public List<ReportField> getSupportedFields() {
        return supportedFields;
    }

    @Override
    public List<ReportFilter.Type> getSupportedFilters() {
        return supportedFilters;
    }

    @Override
    public List<ReportWriter.Format> getSupportedFormats() {
        return supportedFormats;
    }
}
