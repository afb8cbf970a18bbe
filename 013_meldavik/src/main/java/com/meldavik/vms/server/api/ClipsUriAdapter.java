package com.meldavik.vms.server.api;

import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.net.URI;
import java.util.stream.Stream;

import org.joda.time.DateTime;

/**
 * Adapts a VMS specific URI to a DataSource specific set of URIs.
 */
public interface ClipsUriAdapter {
    /**
     * One input URI can yield several URIs for the given data source and time.
     */
    Stream<URI> adapt(DataSourceInfo ds, URI suri, DateTime utcTime);
}
