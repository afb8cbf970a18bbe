/*
 * Builds the list of streamable endpoints for a data source, each given as an RTSP URI on the
 * streaming server that the client reaches. The public entry points take the parent device and the
 * source id from the data source. For each data interface they add a unicast entry and then a
 * multicast entry, and on the VXPRO product type they also append two transcoded entries. Every
 * URI goes through one builder. That builder picks the path from the product type and the request
 * context, sets the configured RTSP port, and adds the context user's UPN when one is present.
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

    private RtspConfig rtspConfig;

    @Inject
    public LocalDataInterfaceAdapter(final Authorization auth, final ProductInformation productInfo, final RtspConfig rtspConfig) {
        this.auth = auth;
        this.productInfo = productInfo;
        this.rtspConfig = rtspConfig;
    }

    @Override
    public Collection<DataInterface> buildDataInterfaces(final DataSourceInfo dataSource) {
        // A null override means the host is taken from the current request context rather than
        // supplied by the caller.
        return buildDataInterfaces(dataSource, null);
    }

    private Collection<DataInterface> buildDataInterfaces(final DeviceInfo device, final DataSourceInfo dataSource, final String dataSourceId,
            final String streamingServerHostOverride) {
        // The resolved host is used for every URI in the result, including the transcoded ones, so
        // all entries for one call point at the same server.
        final String localHostname = streamingServerHostOverride == null ? RequestContext.getLocalHostnameForReturnToClient()
                : streamingServerHostOverride;
        final List<DataInterface> interfaceListBuilder = new ArrayList<>();

        // Interfaces are visited in the order orderStreamsByDecreasingQuality returns them, and
        // each yields two entries, unicast then multicast. For example, three interfaces give six
        // entries before any transcoded ones are appended.
        for (final DataInterfaceInfo dataInterface : DataInterfaceAdapter.orderStreamsByDecreasingQuality(dataSource)) {
            final URI rtspEndpoint = buildRtspUri(localHostname, dataInterface.getNumber(), dataSourceId, device.getId(), false);
            final DataInterface unicast = DataInterfaceAdapter.buildInterface(dataSource, dataInterface, rtspEndpoint, false,
                    StreamProtocolEnum.RTSP_RTP);
            interfaceListBuilder.add(unicast);
            final URI multicastRtspEndpoint = buildRtspUri(localHostname, dataInterface.getNumber(), dataSourceId, device.getId(), true);
            final DataInterface multicast = DataInterfaceAdapter.buildInterface(dataSource, dataInterface, multicastRtspEndpoint, true,
                    StreamProtocolEnum.RTSP_RTP);
            interfaceListBuilder.add(multicast);
        }

        // Transcoded entries are added only for VXPRO and always come after all native entries.
        if (productInfo.getProductType() == ProductInformation.ProductType.VXPRO) {
            interfaceListBuilder.addAll(buildTranscodedInterfaces(localHostname, device, dataSource));
        }

        return interfaceListBuilder;
    }

    private List<DataInterface> buildTranscodedInterfaces(final String host, final DeviceInfo device, final DataSourceInfo dataSource) {

        // Render types containing "OPTERA" get 1.0 and 0.25 Mbps for 720x480 and 352x240. All
        // other sources get 0.25 and 0.06 Mbps for the same two sizes.
        if (dataSource.getRenderType().contains("OPTERA")) {
            // Optera sources get higher transcode bitrates
            return ImmutableList.of(buildTranscodeInterface(host, dataSource.getId(), device.getId(), 720, 480, 1.0),
                    buildTranscodeInterface(host, dataSource.getId(), device.getId(), 352, 240, 0.25));
        }

        return ImmutableList.of(buildTranscodeInterface(host, dataSource.getId(), device.getId(), 720, 480, 0.25),
                buildTranscodeInterface(host, dataSource.getId(), device.getId(), 352, 240, 0.06));

    }

    private DataInterface buildTranscodeInterface(final String host, final String dataSourceId, final String deviceId, final int width, final int height,
            final double bitrateMbps) {
        // Transcoded streams pass -1 as the interface number and rely on the transcoded,
        // x_resolution and bitrate query parameters instead. The encoding id is built from the
        // width alone, so a 720-wide stream is "Transcode-720".
        final URI rtspEndpoint = buildRtspUri(host, -1, dataSourceId, deviceId, false, true, width, bitrateMbps);
        return DataInterface.builder().addLinks(SerenityRelationEnum.MELDAVIK_REL_ENDPOINT, rtspEndpoint)
                .dataEncodingId(String.format("Transcode-%d", width)).xResolution(width).yResolution(height).multicast(false).transcoded(true)
                .protocol(StreamProtocolEnum.RTSP_RTP).build();

    }

    private URI buildRtspUri(final String host, final int dataInterfaceNumber, final String dataSourceId, final String deviceId, final boolean multicast) {
        // The -1 width and 0 bitrate never reach the URI, because these parameters are only
        // written when transcoded is true.
        return buildRtspUri(host, dataInterfaceNumber, dataSourceId, deviceId, multicast, false, -1, 0);
    }

    private URI buildRtspUri(final String host, final int dataInterfaceNumber, final String dataSourceId, final String deviceId, final boolean multicast,
            final boolean transcoded, final int transcodedWidth, final double transcodedBitrate) {
        // Only the scheme of this base URI survives. The port is overwritten here by the
        // configured RTSP port, and the host is overwritten by the host argument just before
        // build. VXS uses the "live" path and every other product type uses "stream".
        final UriBuilder builder = UriBuilder.fromUri("rtsp://127.0.0.1:5544/")
                .path(productInfo.getProductType() == ProductInformation.ProductType.VXS ? "/live" : "/stream").port(rtspConfig.getRtspPort());

        // Ops Center clients always get the "stream" path, which replaces the product-based choice
        // made above.
        if (RequestContext.isOpsCenterClient()) {
            builder.replacePath("/stream");
        }

        if (transcoded) {
            builder.queryParam("x_resolution", transcodedWidth).queryParam("bitrate", transcodedBitrate);
        }
        // Parameters are appended in call order, so a plain unicast URI with a user looks like
        // ?user_info=U&device_id=D&data_source_id=S&data_interface_id=1&multicast=false&transcoded=false.
        // The user_info parameter is omitted when there is no context user.
        auth.getContextUser().ifPresent(user -> builder.queryParam("user_info", UserUtil.makeUpn(user)));

        return builder.host(host).queryParam("device_id", deviceId).queryParam("data_source_id", dataSourceId)
                .queryParam("data_interface_id", dataInterfaceNumber).queryParam("multicast", multicast).queryParam("transcoded", transcoded).build();
    }

    @Override
    public Collection<DataInterface> buildDataInterfaces(final DataSourceInfo dataSource, final String streamingServerHostOverride) {
        LOG.trace("Building data interfaces for {} with streaming host override {}", dataSource, streamingServerHostOverride);

        // The data source's parent is the device whose id is written as device_id in every URI.
        return buildDataInterfaces(dataSource.getParent(), dataSource, dataSource.getId(), streamingServerHostOverride);
    }
}
