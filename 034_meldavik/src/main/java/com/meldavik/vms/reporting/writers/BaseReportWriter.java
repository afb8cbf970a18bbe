package com.meldavik.vms.reporting.writers;

import com.meldavik.vms.reporting.api.ReportWriter;

/**
 * Base of the report writers, one per output format, each writing one report to one file.
 */
public abstract class BaseReportWriter implements ReportWriter {
}
