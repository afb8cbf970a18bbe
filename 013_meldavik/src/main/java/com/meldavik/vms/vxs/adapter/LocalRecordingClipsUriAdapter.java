/*
 * Rewrites a recording clip URI so it points at the host the current request should return to
 * clients. It yields that URI alone for VXS, and for any other product type it also yields the
 * WebSocket form built by LocalDataInterfaceAdapter.buildWssUri.
 */
package com.meldavik.vms.vxs.adapter;

import com.google.inject.Inject;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.server.api.ClipsUriAdapter;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.net.URI;
import java.util.stream.Stream;

import javax.ws.rs.core.UriBuilder;

import org.joda.time.DateTime;

@Component
public class LocalRecordingClipsUriAdapter implements ClipsUriAdapter {

    private ProductInformation productInfo;

    @Inject
    public LocalRecordingClipsUriAdapter(ProductInformation productInfo) {
        this.productInfo = productInfo;
    }


    @Override
    public Stream<URI> adapt(DataSourceInfo dataSourceInfo, URI clipsUri, DateTime clipStartTime) {
        // Only the host changes; the clip URI's scheme, port, path and query are kept.
        UriBuilder builder = UriBuilder.fromUri(clipsUri)
                .host(RequestContext.getLocalHostnameForReturnToClient());


        URI rtspUri = builder.build();
        if (productInfo.getProductType() == ProductInformation.ProductType.VXS) {
            // VxS supports just rtsp
            return Stream.of(rtspUri);
        }
        // Add the wss URI for other product types
        return Stream.of(rtspUri, LocalDataInterfaceAdapter.buildWssUri(rtspUri));
    }
}
