/*
 * Returns the given clips URI with only its host replaced by the hostname used for replies to the
 * current request's client.
 */
package com.meldavik.vms.vxs.adapter;

import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.datasources.ClipsUriAdapter;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

@Component
public class LocalRecordingClipsUriAdapter implements ClipsUriAdapter {


    @Override
    public URI adapt(DataSourceInfo dataSourceInfo, URI clipsUri) {
        UriBuilder builder = UriBuilder.fromUri(clipsUri).host(RequestContext.getLocalHostnameForReturnToClient());


        return builder.build();
    }

}
