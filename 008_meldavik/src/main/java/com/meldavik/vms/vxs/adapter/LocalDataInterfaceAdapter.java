/*
 * Builds the stream endpoints a client can use for a data source on this server. For each of the
 * source's interfaces, taken in decreasing quality order, it adds a unicast RTSP endpoint, then a
 * WebSocket variant for portal clients, then a multicast RTSP endpoint. On VXPRO video sources it
 * appends transcoded endpoints last. Every URI comes from the eight-argument buildRtspUri, which
 * reads RequestContext, the configured RTSP port and the context user from Authorization. Both
 * public overloads reach the private builder with the data source's parent device.
 */
package com.meldavik.vms.vxs.adapter;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RtspConfig;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.datasources.DataInterfaceAdapter;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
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

    private RtspConfig rtspConfig;

    @Inject
    public LocalDataInterfaceAdapter(Authorization auth,
            ProductInformation productInfo,
            RtspConfig rtspConfig) {
        this.auth = auth;
        this.productInfo = productInfo;
        this.rtspConfig = rtspConfig;
    }

    @Override
    public Collection<DataInterface> buildDataInterfaces(DataSourceInfo dataSource) {
        // A null override makes the builder fall back to the request's local hostname.
        return buildDataInterfaces(dataSource, null);
    }

    private Collection<DataInterface> buildDataInterfaces(
            DeviceInfo device,
            DataSourceInfo dataSource,
            String dataSourceId,
            String streamingServerHostOverride) {

        String localHostname = streamingServerHostOverride == null
                ? RequestContext.getLocalHostnameForReturnToClient()
                : streamingServerHostOverride;
        List<DataInterface> interfaceListBuilder = new ArrayList<>();
        // Entries are appended per interface, so quality order carries into the result. For
        // example, a portal client and two interfaces yield six entries before any transcodes.
        for (DataInterfaceInfo dataInterface : DataInterfaceAdapter.orderStreamsByDecreasingQuality(dataSource)) {
            final URI unicastRtspEndpoint = buildRtspUri(localHostname,
                    dataInterface.getNumber(),
                    dataSourceId,
                    device.getId(),
                    false);
            DataInterface unicast = DataInterfaceAdapter.buildInterface(dataSource, dataInterface, unicastRtspEndpoint, false, StreamProtocolEnum.RTSP_RTP);
            interfaceListBuilder.add(unicast);

            // Only VX portal clients get the WebSocket form, placed between the unicast and
            // multicast entries of the same interface.
            if (RequestContext.getContext().isVxPortalClient()) {
                final URI wssEndpoint = buildWssUri(unicastRtspEndpoint);
                final DataInterface wss = DataInterfaceAdapter.buildInterface(dataSource, dataInterface, wssEndpoint, false, StreamProtocolEnum.RTSP_RTP_WSS);
                interfaceListBuilder.add(wss);
            }

            final URI multicastRtspEndpoint = buildRtspUri(localHostname,
                    dataInterface.getNumber(),
                    dataSourceId,
                    device.getId(),
                    true);

            DataInterface multicast = DataInterfaceAdapter.buildInterface(dataSource, dataInterface, multicastRtspEndpoint, true, StreamProtocolEnum.RTSP_RTP);
            interfaceListBuilder.add(multicast);
        }

        // Transcoded endpoints are added only when both conditions hold, and always after all
        // native interfaces.
        if (productInfo.getProductType() == ProductInformation.ProductType.VXPRO
                && dataSource.getStreamType() == DataSourceTypeEnum.VIDEO) {
            interfaceListBuilder.addAll(buildTranscodedInterfaces(localHostname, device, dataSource));
        }

        return interfaceListBuilder;
    }

    static URI buildWssUri(final URI unicastRtspEndpoint) {
        return UriBuilder
                .fromUri(unicastRtspEndpoint)
                .scheme(null)
                .host(null)
                .port(-1)
                .replacePath("/stream")
                .queryParam("ws_real_path", unicastRtspEndpoint.getPath())
                .build();
    }

    private List<DataInterface> buildTranscodedInterfaces(String host,
            DeviceInfo device,
            DataSourceInfo dataSource) {
        // OPTERA render types always get both fixed transcodes, 720x480 at 1.0 Mbps and 352x240 at
        // 0.25 Mbps.
        if (dataSource.getRenderType().contains("OPTERA")) {
            return ImmutableList.of(
                    buildTranscodeInterface(host, dataSource.getId(), device.getId(), 720, 480, 1.0),
                    buildTranscodeInterface(host, dataSource.getId(), device.getId(), 352, 240, .25));
        } else {
            // Takes the smallest frame width, counting an interface with no width, or a source
            // with no interfaces, as 1000. Widths 1920 and 640 give 640, which is below 720, so
            // only the 352-wide transcode at 0.06 Mbps is offered.
            int minQualityStream = dataSource
                    .getDataInterfaces()
                    .stream()
                    .map(di -> di.getFrameWidth().orElse(1000))
                    .sorted()
                    .findFirst()
                    .orElse(1000);

            if (minQualityStream < 720) {
                return ImmutableList.of(
                        buildTranscodeInterface(host, dataSource.getId(), device.getId(), 352, 240, .06));
            } else {
                return ImmutableList.of(
                        buildTranscodeInterface(host, dataSource.getId(), device.getId(), 720, 480, .25),
                        buildTranscodeInterface(host, dataSource.getId(), device.getId(), 352, 240, .06));
            }
        }
    }

    private DataInterface buildTranscodeInterface(String host,
            String dataSourceId,
            String deviceId,
            int width,
            int height,
            double bitrateMbps) {
        // Interface number -1 is passed because a transcode is tied to a width and bitrate, not to
        // one of the source's interfaces.
        URI rtspEndpoint = buildRtspUri(host, -1, dataSourceId, deviceId, false, true, width, bitrateMbps);
        // The bitrate is converted from Mbps to bits per second and truncated, so 0.25 becomes
        // 250000 and 0.06 becomes 60000.
        return DataInterface
                .builder()
                .addLinks(DataInterface.Rel.ENDPOINT, rtspEndpoint)
                .dataEncodingId(String.format("Transcode-%d", width))
                .xResolution(width)
                .yResolution(height)
                .multicast(false)
                .transcoded(true)
                .protocol(StreamProtocolEnum.RTSP_RTP)
                .bitrate((int) (bitrateMbps * 1e6))
                .build();
    }

    private URI buildRtspUri(String host,
            int dataInterfaceNumber,
            String dataSourceId,
            String deviceId,
            boolean multicast) {
        // Non-transcoded URIs carry transcoded=false and no x_resolution or bitrate parameters.
        return buildRtspUri(host, dataInterfaceNumber, dataSourceId, deviceId, multicast, false, -1, 0.0);
    }

    private URI buildRtspUri(String host,
            int dataInterfaceNumber,
            String dataSourceId,
            String deviceId,
            boolean multicast,
            boolean transcoded,
            int transcodedWidth,
            double transcodedBitrate) {
        // The host and port in the literal are placeholders: the port is replaced here from
        // RtspConfig, and the host below. OpsCenter clients get the /stream path and all others
        // /live.
        UriBuilder builder = UriBuilder.fromUri("rtsp://127.0.0.1:5544/")
                .path(RequestContext.isOpsCenterClient() ? "/stream" : "/live")
                .port(rtspConfig.getRtspPort());
        if (transcoded) {
            builder.queryParam("x_resolution", transcodedWidth)
                    .queryParam("bitrate", transcodedBitrate);
        }
        // user_info is added only when Authorization has a context user.
        auth.getContextUser().ifPresent(user -> {
            builder.queryParam("user_info", UserUtil.makeUpn(user));
        });

        // Query parameters appear in call order: transcode values, then user_info, then device_id,
        // data_source_id, data_interface_id, multicast and transcoded.
        return builder
                .host(host)
                .queryParam("device_id", deviceId)
                .queryParam("data_source_id", dataSourceId)
                .queryParam("data_interface_id", dataInterfaceNumber)
                .queryParam("multicast", multicast)
                .queryParam("transcoded", transcoded)
                .build();
    }

    @Override
    public Collection<DataInterface> buildDataInterfaces(
            final DataSourceInfo dataSource,
            String streamingServerHostOverride) {
        LOG.trace("Building data interfaces for {} with streaming host override {}", dataSource, streamingServerHostOverride);

        // The device passed down is the data source's parent, and its id fills device_id in every
        // URI.
        return buildDataInterfaces(
                dataSource.getParent(),
                dataSource,
                dataSource.getId(),
                streamingServerHostOverride);
    }

}
