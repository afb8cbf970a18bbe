package com.meldavik.vms.pelcotools.api;

import com.meldavik.vms.pelcotools.grpc.AddReportTemplateRequest;
import com.meldavik.vms.pelcotools.grpc.AddReportTemplateResponse;
import com.meldavik.vms.pelcotools.grpc.RemoveReportTemplateRequest;
import com.meldavik.vms.pelcotools.grpc.RemoveReportTemplateResponse;
import com.meldavik.vms.pelcotools.grpc.ReportTemplate;
import com.meldavik.vms.pelcotools.grpc.UpdateReportTemplateRequest;
import com.meldavik.vms.pelcotools.grpc.UpdateReportTemplateResponse;

import io.grpc.stub.StreamObserver;

/**
 * Stored report templates: add, list, update and remove, and the defaults of a new site.
 */
public interface ReportTemplateRequestManager {

    void addReportTemplate(AddReportTemplateRequest request, StreamObserver<AddReportTemplateResponse> responseObserver);

    void updateReportTemplate(UpdateReportTemplateRequest request,
            StreamObserver<UpdateReportTemplateResponse> responseObserver);

    void getReportTemplates(StreamObserver<ReportTemplate> responseObserver);

    void removeReportTemplate(RemoveReportTemplateRequest request,
            StreamObserver<RemoveReportTemplateResponse> responseObserver);

    void createDefaultTemplatesForSite(String siteId);
}
