/*
 * Turns an RTSP playback request URI into a value object for the playback server. The path must be
 * /control/<data source id>/playback, optionally followed by a track segment. fromURI checks the
 * path and then runs one parse step per query parameter, covering scale, start and end time,
 * track, media source, transcoding, user and WebSocket flag. Bad scale or time values are reported
 * as BadRequestException. createTrackUri later builds a per-track URI from the stored raw URI, so
 * it keeps the original query and adds track-specific parameters.
 */
package com.meldavik.vms.vxs.rtsp.playback;

import com.google.common.base.MoreObjects;
import com.meldavik.stargate.media.rtsp.server.BadRequestException;
import com.meldavik.stargate.media.rtsp.server.ResourceNotFoundException;
import com.meldavik.vms.domain.experts.DataInterfaceExpert;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.UriBuilder;

import org.glassfish.jersey.uri.UriComponent;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Encapsulation of setup/play URL parameters.
 */
public class PlaybackRtspUri {
    /**
     * Minimum number of path segments: "control", the source id and "playback". A fourth track
     * segment is allowed but not required.
     */
    private static final int REQUIRED_URI_PARTS = 3;

    private static final float DEFAULT_SCALE = 1.0f;

    private static final String SCALE_QUERY_PARAM = "scale";
    private static final String TIME_QUERY_PARAM = "time";
    private static final String START_TIME_QUERY_PARAM = "start_time";
    private static final String END_TIME_QUERY_PARAM = "end_time";
    private static final String IS_WEB_SOCKET_QUERY_PARAM = "is_websocket";

    private URI raw;
    private float scale;
    private String sourceId;
    private DateTime startTime;
    /**
     * Stays 0 when the query has no trackNumber parameter.
     */
    private int trackNumber = 0;
    private Optional<DateTime> endTime;
    private Optional<MediaSourceEnum> mediaSrc;
    private boolean isTranscoded;
    private int transcodeWidth;
    private double transcodedMbps;
    /**
     * Stays empty unless the request is transcoded and carries a reservation_id.
     */
    private String reservationId = "";
    private Optional<String> user;
    private boolean isWebSocket;

    /**
     * Private, so instances come only from fromString or fromURI.
     */
    private PlaybackRtspUri() {
    }

    /**
     * Create from a String.
     *
     * @param str
     * @return The derived object
     */
    public static PlaybackRtspUri fromString(String str) {
        // URI.create fails with IllegalArgumentException on malformed syntax, before any of the
        // BadRequestException checks in fromURI run.
        return fromURI(URI.create(str));
    }

    /**
     * Create from a URI.
     *
     * @param uri
     * @return The derived object
     */
    public static PlaybackRtspUri fromURI(URI uri) {
        PlaybackRtspUri playbackUri = new PlaybackRtspUri();
        playbackUri.raw = uri;

        QueryStringDecoder decoder = new QueryStringDecoder(uri);

        // substring(1) drops the leading slash, so "/control/cam1/playback/t1" splits into
        // control, cam1, playback and t1.
        String[] parts = uri.getRawPath().substring(1).split("/");

        // The length test runs first so that parts[2] is only read when it exists.
        if (parts.length < REQUIRED_URI_PARTS
                || !parts[0].equals("control") || !parts[2].equals("playback")) {
            throw new ResourceNotFoundException("Path must be /control/<data source id>/playback/[track]");
        }

        // Decoding the raw segment lets an id contain an encoded slash without splitting it, so
        // "a%2Fb" becomes "a/b".
        playbackUri.sourceId = UriComponent.decode(parts[1], UriComponent.Type.PATH_SEGMENT);

        playbackUri.scale = parseScale(decoder.parameters());
        playbackUri.startTime = parseStartTime(decoder.parameters());
        playbackUri.endTime = parseEndTime(decoder.parameters());
        // Only the first value is used. A non-numeric value escapes as NumberFormatException
        // rather than BadRequestException.
        playbackUri.trackNumber = decoder.parameters().containsKey("trackNumber") ? Integer.valueOf(decoder.parameters().get("trackNumber").get(0)) : 0;
        playbackUri.mediaSrc = parseMediaSrc(decoder.parameters());

        // Boolean.valueOf makes only a case-insensitive "true" enable transcoding. An absent
        // parameter or any other value gives false.
        playbackUri.isTranscoded = CollectionUtils.firstFrom((Collection<String>) decoder.parameters().get("transcoded"))
                .map(Boolean::valueOf).orElse(false);
        if (playbackUri.isTranscoded) {
            // For transcoded requests, x_resolution and bitrate must both be present and numeric,
            // or parsing fails with an unchecked exception.
            playbackUri.transcodeWidth = Integer.parseInt(decoder.parameters().get("x_resolution").get(0));
            playbackUri.transcodedMbps = Double.parseDouble(decoder.parameters().get("bitrate").get(0));
            playbackUri.reservationId = CollectionUtils.firstFrom((Collection<String>) decoder.parameters().get("reservation_id"))
                    .orElse("");
        }
        // Optional: holds the first user_info value, or empty when the parameter is absent.
        playbackUri.user = CollectionUtils.firstFrom((Collection<String>) decoder.parameters().get("user_info"));
        playbackUri.isWebSocket = parseWebSocket(decoder.parameters());

        return playbackUri;
    }

    /**
     * Gives empty when media_src is absent, has no values, or names something
     * MediaSourceEnum.fromString does not recognise.
     */
    private static Optional<MediaSourceEnum> parseMediaSrc(Map<String, List<String>> parameters) {
        return Optional.ofNullable(parameters.get("media_src"))
            .filter(l -> !l.isEmpty())
            .map(l -> l.get(0))
            .flatMap(MediaSourceEnum::fromString);
    }

    public URI raw() {
        return raw;
    }

    public URI createTrackUri(final String track, int trackNumber,
            MediaSourceEnum mediaSource, String reservationId) {
        UriBuilder builder = UriBuilder.fromUri(raw);
        if (DataInterfaceExpert.isWss(raw)) {
            builder.replacePath("/stream")
                .replaceQueryParam("ws_real_path", raw.getPath() + "/" + track);
        } else {
            builder.path(track);
        }
        return builder
            .replaceQueryParam("trackNumber", trackNumber)
            .replaceQueryParam("media_src", mediaSource)
            .replaceQueryParam("reservation_id", reservationId)
            .build();
    }

    /**
     * @return the scale
     */
    public float scale() {
        return scale;
    }

    /**
     * @return the start time
     */
    public DateTime startTime() {
        return startTime;
    }

    public Optional<DateTime> endTime() {
        return endTime;
    }

    /**
     * @return the clip source ID
     */
    public String dataSourceId() {
        return sourceId;
    }

    /**
     * @return the track number
     */
    public int trackNumber() {
        return trackNumber;
    }

    public Optional<MediaSourceEnum> mediaSource() {
        return mediaSrc;
    }

    public boolean isTranscoded() {
        return isTranscoded;
    }

    public int transcodeWidth() {
        return transcodeWidth;
    }

    public double transcodedMbps() {
        return transcodedMbps;
    }

    private static float parseScale(Map<String, List<String>> params) {
        List<String> valuesAndKeys = params.get(SCALE_QUERY_PARAM);
        // A missing or empty scale gives 1.0. Otherwise only the first value is parsed.
        if (valuesAndKeys == null || valuesAndKeys.size() < 1) {
            return DEFAULT_SCALE;
        }
        try {
            return Float.parseFloat(valuesAndKeys.get(0));
        } catch (NumberFormatException e) {
            throw new BadRequestException("Invalid scale param provided: " + e.getMessage());
        }
    }

    /**
     * Attempts to parse the start_time query param, or uses a param called 'time' to determine the
     * start time.
     */
    private static DateTime parseStartTime(Map<String, List<String>> params) {
        // 'time' takes priority over 'start_time'. 'time' is epoch milliseconds in UTC, so
        // time=1000 is one second after the epoch. 'start_time' goes through Joda's string
        // conversion, for example ISO-8601. NumberFormatException is an IllegalArgumentException,
        // so both kinds of parse failure are caught below.
        try {
            List<String> valuesAndKeys = params.get(TIME_QUERY_PARAM);

            if (valuesAndKeys == null || valuesAndKeys.isEmpty()) {
                valuesAndKeys = params.get(START_TIME_QUERY_PARAM);
                if (valuesAndKeys == null || valuesAndKeys.isEmpty()) {
                    throw new BadRequestException(
                        "Must provide either a 'time' or 'start_time' query param");
                }
                return new DateTime(valuesAndKeys.get(0));
            }

            return new DateTime(Long.parseLong(valuesAndKeys.get(0)), DateTimeZone.UTC);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Invalid time / start_time query param: " + e.getMessage());
        }
    }

    /**
     * Unlike the start time, end_time has no epoch-millisecond form. It is only converted as a
     * date-time string.
     */
    private static Optional<DateTime> parseEndTime(Map<String, List<String>> params) {
        try {
            List<String> valuesAndKeys = params.get(END_TIME_QUERY_PARAM);
            if (valuesAndKeys == null || valuesAndKeys.size() < 1) {
                return Optional.empty();
            } else {
                return Optional.of(new DateTime(valuesAndKeys.get(0)));
            }
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(
                "Invalid 'end_time' query param provided: " + e.getMessage());
        }
    }

    /**
     * Case-sensitive, unlike the transcoded flag: true only when some is_websocket value is
     * exactly "true".
     */
    private static boolean parseWebSocket(Map<String, List<String>> params) {
        return params.containsKey(IS_WEB_SOCKET_QUERY_PARAM)
            && params.get(IS_WEB_SOCKET_QUERY_PARAM).contains("true");
    }


    /**
     * Includes only the identifying fields, not scale, end time or transcode settings.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("dataSourceId", sourceId)
            .add("track", trackNumber)
            .add("startTime", startTime)
            .add("transcoded", isTranscoded)
            .toString();
    }

    public String reservationId() {
        return reservationId;
    }

    public Optional<String> getUser() {
        return user;
    }

    public boolean isWebSocket() {
        return isWebSocket;
    }
}
