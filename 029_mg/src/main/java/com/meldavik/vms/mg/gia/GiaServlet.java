/*
 * Serves a small internal JSON HTTP interface over this node's state. It lists data sessions for
 * one data source, summarizes session counts, reports CPU usage and returns the registered device.
 * It also accepts a cluster configuration that repoints the CoreGateway. service() adds PATCH
 * routing to HttpServlet's dispatch, and each doX method switches on the exact request URI. Each
 * doX wraps its work in handle(), which turns BadRequestException into a 400 with its message and
 * any other exception into a bare 500. Handlers write JSON with the injected ObjectMapper and
 * rethrow write or parse IOExceptions as BadRequestException, so those failures also end as 400.
 */
package com.meldavik.vms.mg.gia;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.meldavik.cia.client.CoreGateway;
import com.meldavik.cia.client.DeviceRegistrar;
import com.meldavik.stargate.media.rtsp.server.BadRequestException;
import com.meldavik.vms.common.internalApi.datamodel.InternalClusterConfigV1;
import com.meldavik.vms.common.internalApi.datamodel.InternalDataSessionV1;
import com.meldavik.vms.common.internalApi.datamodel.InternalDataSessionsSummaryV1;
import com.meldavik.vms.common.internalApi.datamodel.InternalDataSessionsV1;
import com.meldavik.vms.common.internalApi.datamodel.InternalDeviceV1;
import com.meldavik.vms.common.internalApi.datamodel.InternalSystemPerformanceInfoV1;
import com.meldavik.vms.common.util.SystemUtils;
import com.meldavik.vms.mg.session.management.SessionManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that handles GIA requests.
 */
public class GiaServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(GiaServlet.class);

    /**
     * Compared case-sensitively against request.getMethod(), so only the uppercase form reaches
     * doPatch.
     */
    private static final String METHOD_PATCH = "PATCH";

    private static final String GIA = "/gia";
    private static final String V1 = "/v1";
    private static final String INTERNAL = "/internal";

    private static final String INTERNAL_DATASESSIONS = INTERNAL + "/datasessions";
    private static final String GIA_INTERNAL_DATASESSIONS_V1 = GIA + INTERNAL_DATASESSIONS + V1; // "/gia/internal/datasessions/v1"

    private static final String INTERNAL_DATASESSIONS_SUMMARY = INTERNAL + "/datasessions/summary";
    private static final String GIA_INTERNAL_DATASESSIONS_SUMMARY_V1 = GIA + INTERNAL_DATASESSIONS_SUMMARY + V1; // "/gia/internal/datasessions/summary/v1"

    private static final String INTERNAL_SYSTEM_PERFORMANCE = INTERNAL + "/systemperformance";
    private static final String GIA_INTERNAL_SYSTEM_PERFORMANCE_V1 = GIA + INTERNAL_SYSTEM_PERFORMANCE + V1; // "/gia/internal/systemperformance/v1"

    private static final String INTERNAL_VXCORE_CONFIG = INTERNAL + "/vxcore/configuration";
    private static final String GIA_INTERNAL_VXCORE_CONFIG_V1 = GIA + INTERNAL_VXCORE_CONFIG + V1; // "/gia/internal/vxcore/configuration/v1"

    private static final String INTERNAL_VXMG_DEVICE = INTERNAL + "/vxmg/device";
    private static final String GIA_INTERNAL_VXMG_DEVICE_V1 = GIA + INTERNAL_VXMG_DEVICE + V1; // "/gia/internal/vxmg/device/v1"

    /**
     * Query parameter required by the data sessions GET; it selects which sessions are returned.
     */
    private static final String DATA_SOURCE_ID_QUERY_PARAM = "data_source_id";

    private final SessionManager sessionManager;
    private final ObjectMapper mapper;
    private final CoreGateway coreGateway;

    @Inject
    public GiaServlet(SessionManager sessionManager,
                      ObjectMapper mapper,
                      CoreGateway coreGateway) {

        this.sessionManager = Preconditions.checkNotNull(sessionManager);
        this.mapper = Preconditions.checkNotNull(mapper);
        this.coreGateway = Preconditions.checkNotNull(coreGateway);
    }


    /**
     * Runnable.run cannot throw checked exceptions, which is why each handler wraps IOException in
     * the unchecked BadRequestException to reach the first catch. An IOException thrown by
     * sendError itself is not caught and propagates to the container.
     */
    private void handle(final HttpServletRequest request, final HttpServletResponse response, Runnable runnable) throws ServletException, IOException {
        try {
            runnable.run();

        } catch (BadRequestException ex) {
            LOG.error("Caught BadRequestException while processing request [{}]", ex.getMessage());
            response.sendError(Response.Status.BAD_REQUEST.getStatusCode(), ex.getMessage());

        } catch (Exception ex) {
            LOG.error("Caught exception while processing request", ex);
            // Unlike the 400 path, no message body is sent; the cause appears only in the log.
            response.setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        }
    }

    @Override
    protected void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
            IOException {

        // HttpServlet has no PATCH dispatch, so route it here.
        String requestMethod = request.getMethod();

        if (METHOD_PATCH.equals(requestMethod)) {
            doPatch(request, response);
        } else {
            // Non-PATCH methods use HttpServlet's normal dispatch, so methods without an override
            // here get the base class's default error response.
            super.service(request, response);
        }
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
            IOException {
        handle(request, response, new Runnable() {
            @Override
            public void run() {

                String requestUri = request.getRequestURI();

                LOG.debug("GIA GET [{}]", requestUri);

                // getRequestURI excludes the query string, so
                // "/gia/internal/datasessions/v1?data_source_id=x" still matches. A trailing slash
                // or any extra path prefix does not match and ends in the 400 below.
                switch (requestUri) {

                case GIA_INTERNAL_DATASESSIONS_V1:
                    handleGetDataSessions(request, response);
                    break;

                case GIA_INTERNAL_DATASESSIONS_SUMMARY_V1:
                    handleGetDataSessionsSummary(response);
                    break;

                case GIA_INTERNAL_SYSTEM_PERFORMANCE_V1:
                    handleGetSystemPerformanceInfo(response);
                    break;

                case GIA_INTERNAL_VXMG_DEVICE_V1:
                    handleGetVxmgDevice(response);
                    break;

                default:
                    String err = String.format("Error: Unsupported http URI path %s", requestUri);
                    throw new BadRequestException(err);
                }
            }
        });
    }

    @Override
    protected void doPut(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
            IOException {
        handle(request, response, new Runnable() {
            @Override
            public void run() {

                String requestUri = request.getRequestURI();

                LOG.debug("GIA PUT [{}]", requestUri);

                switch (requestUri) {

                case GIA_INTERNAL_VXCORE_CONFIG_V1:
                    handlePutVxCoreConfiguration(request, response);
                    break;

                default:
                    String err = String.format("Error: Unsupported http URI path %s", requestUri);
                    throw new BadRequestException(err);
                }
            }
        });
    }

    protected void doPatch(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
            IOException {
        handle(request, response, new Runnable() {
            @Override
            public void run() {

                String requestUri = request.getRequestURI();

                LOG.debug("GIA PATCH [{}]", requestUri);

                // No PATCH routes exist, so every PATCH request ends as a 400 through the default
                // branch.
                switch (requestUri) {

                default:
                    String err = String.format("Error: Unsupported http URI path [%s]", requestUri);
                    throw new BadRequestException(err);
                }
            }
        });
    }

    private void handleGetDataSessions(final HttpServletRequest request, final HttpServletResponse response) {

        final String requestedDataSourceId = request.getParameter(DATA_SOURCE_ID_QUERY_PARAM);
        // A null (absent) or empty parameter is rejected with 400 before any session is examined.
        if (Strings.isNullOrEmpty(requestedDataSourceId)) {
            throw new BadRequestException(String.format("Missing required query parameter [%s]", DATA_SOURCE_ID_QUERY_PARAM));
        }

        List<InternalDataSessionV1> internalDataSessionsList = Lists.newArrayList();

        // Linear scan over every client data session, keeping those whose id equals the requested
        // one exactly. With no match the response is still 200 with an empty list.
        for (SessionManager.DataSession clientDataSession : sessionManager.getClientDataSessions()) {

            String dataSourceId = clientDataSession.getDataSourceId();
            if (requestedDataSourceId.equals(dataSourceId)) {

                // Absent run-as user or stream origin are passed as null, so they serialize as
                // null in the JSON.
                InternalDataSessionV1 internalDataSession = new InternalDataSessionV1(clientDataSession.getId(),
                        dataSourceId,
                        clientDataSession.getStreamProtocol(),
                        clientDataSession.getUserUpn(),
                        clientDataSession.getRunAsUserUpn().orNull(),
                        clientDataSession.getStreamRequestOrigin().orNull());

                internalDataSessionsList.add(internalDataSession);
            }
        }

        InternalDataSessionsV1 internalDataSessions = new InternalDataSessionsV1(internalDataSessionsList);

        response.setContentType("application/json");

        try {
            PrintWriter out = response.getWriter();
            mapper.writeValue(out, internalDataSessions);
            out.flush();

            response.setStatus(Response.Status.OK.getStatusCode());

        } catch (IOException ex) {
            // A failed write is reported as a 400 through handle(), even though the request itself
            // was valid.
            throw new BadRequestException("Unable to get data entity", ex);
        }
    }

    private void handleGetDataSessionsSummary(final HttpServletResponse response) {

        // Combines two counts and three collections from SessionManager, each read by a separate
        // call in the order listed.
        InternalDataSessionsSummaryV1 dataSessionsSummary = new InternalDataSessionsSummaryV1(
                sessionManager.getMjpegClientSessionCount(),
                sessionManager.getRtspClientSessionCount(),
                sessionManager.getClientSessionIds(),
                sessionManager.getBackendSessions(),
                sessionManager.getRecorderSessions());

        response.setContentType("application/json");

        try {
            PrintWriter out = response.getWriter();
            mapper.writeValue(out, dataSessionsSummary);
            out.flush();

            response.setStatus(Response.Status.OK.getStatusCode());

        } catch (IOException ex) {
            throw new BadRequestException("Unable to get data entity", ex);
        }
    }

    private void handleGetSystemPerformanceInfo(final HttpServletResponse response) {

        // CPU usage is read through a static SystemUtils call at request time rather than from an
        // injected object.
        InternalSystemPerformanceInfoV1 systemPerformanceInfo = new InternalSystemPerformanceInfoV1(SystemUtils.getSystemCpuUsagePercent());

        response.setContentType("application/json");

        try {
            PrintWriter out = response.getWriter();
            mapper.writeValue(out, systemPerformanceInfo);
            out.flush();

            response.setStatus(Response.Status.OK.getStatusCode());

        } catch (IOException ex) {
            throw new BadRequestException("Unable to get performance info", ex);
        }
    }

    private void handlePutVxCoreConfiguration(final HttpServletRequest request, final HttpServletResponse response) {

        response.setContentType("application/json");

        try {
            BufferedReader in = request.getReader();
            // The whole body is parsed as JSON. Jackson parse and mapping errors are IOException
            // subtypes, so malformed input lands in the catch below and becomes a 400.
            InternalClusterConfigV1 clusterConfig = mapper.readValue(in, InternalClusterConfigV1.class);

            Optional<String> coreVip = clusterConfig.getCoreVip();
            // An absent VIP leaves the current hosts unchanged, yet the request still gets 204.
            if (coreVip.isPresent()) {
                LOG.info("Got updated Core VIP. Setting CoreGateway host to [{}].", coreVip.get());
                // Replaces the CoreGateway hosts with this single VIP. When the servlet is built
                // by the injector using MgModule's binding, this is the same CoreGateway that
                // MediaPermissionsMediator queries, so later permission lookups use the new host.
                coreGateway.setHosts(coreVip.get());
            } else {
                LOG.info("Core VIP not present. Skipping update of CoreGateway.");
            }

            // 204 No Content: nothing is written to the body despite the JSON content type set
            // above.
            response.setStatus(Response.Status.NO_CONTENT.getStatusCode());

        } catch (IOException ex) {
            throw new BadRequestException(ex);
        }
    }

    private void handleGetVxmgDevice(final HttpServletResponse response) {

        // Optional.get() throws IllegalStateException when no registrar is present. handle()
        // catches that as a generic exception, and the request returns 500 with no body.
        DeviceRegistrar registrar = coreGateway.getDeviceRegistrar().get();
        InternalDeviceV1 internalDevice = registrar.getDevice();

        response.setContentType("application/json");

        try {
            PrintWriter out = response.getWriter();
            mapper.writeValue(out, internalDevice);
            out.flush();

            response.setStatus(Response.Status.OK.getStatusCode());

        } catch (IOException ex) {
            throw new BadRequestException("Unable to get data entity", ex);
        }
    }
}
