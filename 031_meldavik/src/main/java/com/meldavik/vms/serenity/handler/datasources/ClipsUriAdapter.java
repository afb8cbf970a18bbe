package com.meldavik.vms.serenity.handler.datasources;

import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.net.URI;

/**
 * Implementations supply the clip URI for one data source, given its base URI.
 */
public interface ClipsUriAdapter {
    // Maps a URI into the form used for clips of the given data source.
    URI adapt(DataSourceInfo serenitySource, URI datasizeUri);
}
