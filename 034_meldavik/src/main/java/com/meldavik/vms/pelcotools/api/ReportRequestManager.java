package com.meldavik.vms.pelcotools.api;

import com.meldavik.vms.pelcotools.grpc.GenerateReportRequest;
import com.meldavik.vms.pelcotools.grpc.GenerateReportResponse;
import com.meldavik.vms.pelcotools.grpc.GetReportSchemasRequest;
import com.meldavik.vms.pelcotools.grpc.ReportSchema;

import io.grpc.stub.StreamObserver;

/**
 * Report schemas and report generation, on request and on schedule.
 */
public interface ReportRequestManager {

    void generateReport(GenerateReportRequest request, StreamObserver<GenerateReportResponse> responseObserver);

    void getSchemas(GetReportSchemasRequest request, StreamObserver<ReportSchema> responseObserver);

    /**
     * Generates the report of a stored template, as its schedule asks.
     */
    void generateScheduleReport(String templateId);
}
