/*
 * Builds the RTSP URI a client uses to stream one clip of an export. The host comes from the
 * current request context and the port from the injected RTSP configuration, so the URI points
 * back at this server by the name it reports to clients.
 */
package com.meldavik.vms.vxpro.exports;

import com.google.inject.Inject;
import com.meldavik.vms.business.api.RtspConfig;
import com.meldavik.vms.exports.api.ExportStreamUriBuilder;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.util.network.Host;

import java.net.URI;
import java.util.Optional;

import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ProExportStreamUriBuilder implements ExportStreamUriBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(ProExportStreamUriBuilder.class);
    private RtspConfig rtspConfig;

    @Inject
    public ProExportStreamUriBuilder(RtspConfig rtspConfig) {
        this.rtspConfig = rtspConfig;
    }

    @Override
    public URI buildStreamUri(String exportId, int clipNumber, DataSourceTypeEnum type, Optional<Host> exportOwner) {
        UriBuilder builder = UriBuilder.fromPath("/export_stream")
                .scheme("rtsp")
                .port(rtspConfig.getRtspPort())
                .host(RequestContext.getLocalHostnameForReturnToClient())
                .queryParam("export_id", exportId)
                .queryParam("export_clip_id", clipNumber)
                .queryParam("type", type);

        URI streamingUri = builder.build();
        LOG.debug("Export streaming URI for export clip {}", streamingUri);
        return streamingUri;
    }
}
