/*
 * Declares gRPC site monitoring and lookup of a SerenityClient per site. The Long overload returns
 * an Optional, while the SiteDbObject overload returns a client directly.
 */
package com.meldavik.vms.pelcotools.api;

import com.meldavik.vms.pelcotools.db.types.SiteDbObject;
import com.meldavik.vms.pelcotools.grpc.MonitorSiteRequest;
import com.meldavik.vms.pelcotools.grpc.MonitorSiteResponse;
import com.meldavik.vms.serenity.client.api.SerenityClient;

import io.grpc.stub.StreamObserver;

import java.util.Optional;

public interface SiteRequestManager {
    void monitorSiteRequest(final MonitorSiteRequest request, final StreamObserver<MonitorSiteResponse> responseObserver);

    Optional<SerenityClient> getClientForSite(Long vmsSiteId);

    SerenityClient getClientForSite(SiteDbObject siteDbObject);

    void abortMonitorSiteRequest();
}
