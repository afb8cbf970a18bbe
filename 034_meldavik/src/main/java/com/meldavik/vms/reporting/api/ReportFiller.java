package com.meldavik.vms.reporting.api;

/**
 * Fills a report of one type with its rows, through the report's writer.
 */
public interface ReportFiller {

    void fill(Report report);
}
