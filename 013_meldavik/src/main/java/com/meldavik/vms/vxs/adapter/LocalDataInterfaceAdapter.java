/*
 * Turns a data source into the list of stream endpoints a client can open on the local streaming
 * server. For each stream, taken in decreasing quality order, it adds a unicast RTSP endpoint,
 * then a WebSocket form of that endpoint when the product type is VXPRO, then a multicast RTSP
 * endpoint. For VXPRO, two transcoded endpoints are appended after all per-stream entries. Every
 * endpoint URI comes from buildRtspUri, which reads the request context, the RTSP port setting and
 * the context user at call time, so the result depends on the calling request.
 */
package com.meldavik.vms.vxs.adapter;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RtspConfig;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.datasources.DataInterfaceAdapter;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.StreamProtocolEnum;
import com.meldavik.vms.vxs.db.types.DataInterfaceInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class LocalDataInterfaceAdapter implements DataInterfaceAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(LocalDataInterfaceAdapter.class);

    private Authorization auth;
    private ProductInformation productInfo;
    /**
     * Supplies the port put into every RTSP URI, replacing the 5544 in the base URI.
     */
    private RtspConfig rtspConfig;

    @Inject
    public LocalDataInterfaceAdapter(Authorization auth, ProductInformation productInfo,
                                     RtspConfig rtspConfig) {
        this.auth = auth;
        this.productInfo = productInfo;
        this.rtspConfig = rtspConfig;
    }

    /**
     * Passing a null override makes every endpoint use the hostname the request context gives for
     * replies to the client.
     */
    @Override
    public Collection<DataInterface> buildDataInterfaces(DataSourceInfo dataSource) {
        return buildDataInterfaces(dataSource, null);
    }

    /**
     * A non-null override wins; otherwise the hostname comes from the current request, so a
     * request context must be present when no override is given. The list keeps insertion order,
     * so callers see per-stream entries grouped as unicast, WSS, multicast, with transcoded
     * entries last.
     */
    private Collection<DataInterface> buildDataInterfaces(DeviceInfo device, DataSourceInfo dataSource, String dataSourceId,
                                                   String streamingServerHostOverride) {
        String localHostname = streamingServerHostOverride == null ?
                                RequestContext.getLocalHostnameForReturnToClient() :
                                streamingServerHostOverride;

        List<DataInterface> interfaceListBuilder = new ArrayList<>();


        // build local end-points - unicast + multicast
        for (DataInterfaceInfo dataInterface : DataInterfaceAdapter.orderStreamsByDecreasingQuality(dataSource)) {
            URI unicastRtspEndpoint = buildRtspUri(
                    localHostname,
                    dataInterface.getNumber(),
                    dataSourceId,
                    device.getId(),
                    false);
            DataInterface unicast = DataInterfaceAdapter.buildInterface(dataSource, dataInterface, unicastRtspEndpoint, false, StreamProtocolEnum.RTSP_RTP);
            interfaceListBuilder.add(unicast);

            // The WSS entry carries the unicast endpoint's query, so it points at the same stream;
            // it is added only for VXPRO.
            if (productInfo.getProductType() == ProductInformation.ProductType.VXPRO) {
                URI wssEndpoint = buildWssUri(unicastRtspEndpoint);
                DataInterface wss = DataInterfaceAdapter.buildInterface(dataSource, dataInterface, wssEndpoint, false, StreamProtocolEnum.RTSP_RTP_WSS);
                interfaceListBuilder.add(wss);
            }

            URI multicastRtspEndpoint = buildRtspUri(
                    localHostname,
                    dataInterface.getNumber(),
                    dataSourceId,
                    device.getId(),
                    true);

            DataInterface multicast = DataInterfaceAdapter.buildInterface(dataSource, dataInterface, multicastRtspEndpoint, true, StreamProtocolEnum.RTSP_RTP);
            interfaceListBuilder.add(multicast);
        }
        // Transcoded entries are added once per data source, not once per stream.
        if (productInfo.getProductType() == ProductInformation.ProductType.VXPRO) {
            interfaceListBuilder.addAll(buildTranscodedInterfaces(localHostname, device, dataSource));
        }
        return interfaceListBuilder;
    }

    static URI buildWssUri(URI unicastRtspEndpoint) {
        return UriBuilder.fromUri(unicastRtspEndpoint)
                .scheme(null)
                .host(null)
                .port(-1)
                .replacePath("/stream")
                .queryParam("ws_real_path", unicastRtspEndpoint.getPath())
                .build();
    }

    /**
     * Returns two entries, 720x480 then 352x240. Only the bitrate values depend on whether the
     * render type contains OPTERA: 1.0 and 0.25 in that case, otherwise 0.25 and 0.06.
     */
    private List<DataInterface> buildTranscodedInterfaces(String host, DeviceInfo device, DataSourceInfo dataSource) {
        // Optera render types get higher transcoded bitrates
        if (dataSource.getRenderType().contains("OPTERA")) {
            return ImmutableList.of(buildTranscodeInterface(host, dataSource.getId(), device.getId(), 720, 480, 1.0),
                    buildTranscodeInterface(host, dataSource.getId(), device.getId(), 352, 240, 0.25));
        } else {
            return ImmutableList.of(buildTranscodeInterface(host, dataSource.getId(), device.getId(),720, 480, 0.25),
                    buildTranscodeInterface(host, dataSource.getId(), device.getId(), 352, 240, 0.06));
        }
    }

    /**
     * Transcoded endpoints pass -1 as the data interface number because they are not tied to a
     * stored stream. The encoding id is built from the width, so the two entries read
     * Transcode-720 and Transcode-352.
     */
    private DataInterface buildTranscodeInterface(String host, String dataSourceId, String deviceId, int width, int height, double bitrate) {
        URI rtspEndpoint = buildRtspUri(host, -1, dataSourceId, deviceId, false, true, width, bitrate);

        return DataInterface.builder()
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_ENDPOINT, rtspEndpoint)
                .dataEncodingId(String.format("Transcode-%d", width))
                .xResolution(width)
                .yResolution(height)
                .multicast(false)
                .transcoded(true)
                .protocol(StreamProtocolEnum.RTSP_RTP)
                .build();
    }

    /**
     * Non-transcoded form; the width and bitrate passed here are never read because the transcoded
     * flag is false.
     */
    private URI buildRtspUri(String host, int dataInterfaceNumber,
                                     String dataSourceId, String deviceId, boolean multicast) {
        return buildRtspUri(host, dataInterfaceNumber, dataSourceId, deviceId, multicast, false, -1, 0);
    }


    private URI buildRtspUri(String host, int dataInterfaceNumber,
                             String dataSourceId, String deviceId, boolean multicast, boolean transcoded, int transcodedWidth, double transcodedBitrate) {
        // The base URI contributes only the rtsp scheme, since its host and port are overwritten
        // below. Ops Center clients get the /stream path, all others get /live.
        UriBuilder builder = UriBuilder.fromUri("rtsp://127.0.0.1:5544/")
                .path(RequestContext.isOpsCenterClient() ? "/stream" : "/live")
                .port(rtspConfig.getRtspPort());

        if (transcoded) {
            builder.queryParam("x_resolution", transcodedWidth)
                    .queryParam("bitrate", transcodedBitrate);
        }


        // user_info is added only when a user is bound to the current context, and it lands in the
        // query before the fixed parameters.
        auth.getContextUser().ifPresent(u -> builder.queryParam("user_info", UserUtil.makeUpn(u)));
        return builder
                .host(host)
                .queryParam("device_id", deviceId)
                .queryParam("data_source_id", dataSourceId)
                .queryParam("data_interface_id", dataInterfaceNumber)
                .queryParam("multicast", multicast)
                .queryParam("transcoded", transcoded)
                .build();
    }

    /**
     * Device ids come from the data source's parent. When the override is non-null, it replaces
     * the request-derived host in every endpoint.
     */
    @Override
    public Collection<DataInterface> buildDataInterfaces(DataSourceInfo dataSource, String streamingServerHostOverride) {
        LOG.trace("Building data interfaces for {} with streaming host override {}", dataSource, streamingServerHostOverride);
        return buildDataInterfaces(dataSource.getParent(), dataSource, dataSource.getId(), streamingServerHostOverride);
    }
}
