/*
 * Rewrites a clip URI so its host is the one this request should hand back to the client, leaving
 * the rest of the URI intact.
 */
package com.meldavik.vms.vxs.adapter;

import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.server.api.ClipsUriAdapter;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.net.URI;
import java.util.Optional;

import javax.ws.rs.core.UriBuilder;

import org.joda.time.DateTime;

@Component
public class LocalRecordingClipsUriAdapter implements ClipsUriAdapter {

    @Override
    public URI adapt(final DataSourceInfo dataSourceInfo,
            final Optional<String> dataEncodingIdOpt,
            final URI clipsUri,
            DateTime clipStartTime) {
        // Only the host changes; the data source, encoding id and clip start time are not used.
        UriBuilder builder = UriBuilder
                .fromUri(clipsUri)
                .host(RequestContext.getLocalHostnameForReturnToClient());
        return builder.build();
    }
}
