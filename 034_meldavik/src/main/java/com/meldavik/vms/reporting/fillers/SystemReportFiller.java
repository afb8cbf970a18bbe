/*
 * Defines a report filler for the SYSTEM report type whose fill step only sets the report's
 * progress to zero.
 */
package com.meldavik.vms.reporting.fillers;

import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportWriter;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.types.SystemRepresentation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemReportFiller extends BaseReportFiller {
    private static final Logger LOG = LoggerFactory.getLogger(SystemReportFiller.class);

    public SystemReportFiller(ReportWriter reportWriter, SerenityClientBuilder clientBuilder) {
        // The writer, client builder and SYSTEM type are handed to the base class, and this class
        // keeps no fields of its own.
        super(reportWriter, clientBuilder, Report.Type.SYSTEM);
    }

    @Override
    public void doFill(Report report, SerenityClient serenityClient, SystemRepresentation systemResource) {
        // The client and system resource are not read here.
        report.updateProgress(0);
    }
}
