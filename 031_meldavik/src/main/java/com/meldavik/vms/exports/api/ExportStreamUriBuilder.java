package com.meldavik.vms.exports.api;

import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.util.network.Host;

import java.net.URI;
import java.util.Optional;

/**
 * Builds the RTSP URI a client streams one track (video or audio) of one clip of an export from.
 */
public interface ExportStreamUriBuilder {

    /**
     * exportOwner is the host that created the export, when known.
     */
    URI buildStreamUri(String exportId, int clipNumber, DataSourceTypeEnum type, Optional<Host> exportOwner);
}
