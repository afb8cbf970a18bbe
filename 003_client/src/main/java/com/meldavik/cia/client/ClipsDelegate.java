package com.meldavik.cia.client;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.sun.jersey.api.uri.UriTemplate;

import java.net.URI;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal clips request delegate: asks Core for the playback URI of a data source's recordings at
 * a time, or over a time range.
 */
public class ClipsDelegate {

    private static final Logger LOG = LoggerFactory.getLogger(ClipsDelegate.class);

    private static final UriTemplate INTERNAL_DATASOURCE_CLIPS_PATH_TEMPLATE =
            new UriTemplate("/internal/datasources/{data_source_id}/clips/v1");

    private final CiaClient ciaClient;

    ClipsDelegate(CiaClient ciaClient) {
        this.ciaClient = checkNotNull(ciaClient);
    }

    /**
     * Absent when Core has no recording of the data source at the start time.
     */
    public Optional<URI> getPlaybackUri(String dataSourceId, Calendar start) {
        return getPlaybackUri(dataSourceId, start, null);
    }

    /**
     * Absent when Core has no recording of the data source in the range.
     */
    public Optional<URI> getPlaybackUri(String dataSourceId, Calendar start, Calendar end) {
        checkArgument(!Strings.isNullOrEmpty(dataSourceId));
        checkNotNull(start);
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("start_time", new DateTime(start.getTimeInMillis(), DateTimeZone.UTC).toString());
        if (end != null) {
            queryParams.put("end_time", new DateTime(end.getTimeInMillis(), DateTimeZone.UTC).toString());
        }
        LOG.trace("Getting playback URI of data source [{}] for {}", dataSourceId, queryParams);
        String uriPath = INTERNAL_DATASOURCE_CLIPS_PATH_TEMPLATE.createURI(dataSourceId);
        Optional<ImmutableList<URI>> playbackUris =
                ciaClient.get(uriPath, queryParams, new TypeReference<ImmutableList<URI>>() {});
        if (playbackUris.isPresent() && !playbackUris.get().isEmpty()) {
            return Optional.of(playbackUris.get().get(0));
        }
        return Optional.absent();
    }
}
