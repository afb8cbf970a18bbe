package com.meldavik.vms.reporting.api;

import java.util.List;

/**
 * This is the {@link Report} schema which has report type, list of fields which supports the
 * report, supported filters for this report type and supported formats.
 */
public interface ReportSchema {

  Report.Type getType();

  boolean supportsStartTime();

  boolean supportsDuration();

  List<ReportField> getSupportedFields();

  List<ReportFilter.Type> getSupportedFilters();

  /**
   * Formats a ReportWriter may be asked to produce for this report type.
   */
  List<ReportWriter.Format> getSupportedFormats();
}
