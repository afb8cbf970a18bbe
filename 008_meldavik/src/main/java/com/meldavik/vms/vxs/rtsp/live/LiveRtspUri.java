/*
 * Parses the query string of a live RTSP URI into the values that the live handler reads.
 * data_source_id, device_id, data_interface_id and user_info are required. Transcoding parameters
 * are read only when transcoded=true, and the raw URI is kept for its host.
 */
package com.meldavik.vms.vxs.rtsp.live;

import com.google.common.base.MoreObjects;
import com.meldavik.stargate.media.rtsp.server.BadRequestException;
import com.meldavik.vms.media.services.rtsp.RtspUri;
import com.meldavik.vms.util.collections.CollectionUtils;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class LiveRtspUri implements RtspUri {
    private URI raw;
    private String dataSourceId;
    private String deviceId;
    private int dataInterfaceId;
    private int trackNumber;
    private boolean isMulticast;
	private boolean isTranscoded;
	private int transcodeWidth;
	private double transcodedMbps;
	private Optional<String> reservationId = Optional.empty();
    private String user;
    private Optional<String> runAsUser;
    private boolean isSequencing;

    public static LiveRtspUri parse(URI raw) {
        LiveRtspUri uri = new LiveRtspUri();

        uri.raw = raw;
        QueryStringDecoder decoder = new QueryStringDecoder(raw);
        Map<String, List<String>> qp = decoder.parameters();

        // Only the first value of a repeated parameter counts. A missing data_source_id, device_id
        // or data_interface_id makes get(0) fail on null, and a non-numeric interface id throws
        // NumberFormatException.
        uri.dataSourceId = qp.get("data_source_id").get(0);
        uri.deviceId = qp.get("device_id").get(0);
        uri.dataInterfaceId = Integer.parseInt(qp.get("data_interface_id").get(0));
        // trackNumber defaults to 0 when absent. Boolean.valueOf reads any value other than a
        // case-insensitive "true" as false.
        uri.trackNumber = CollectionUtils.firstFrom(qp.get("trackNumber")).map(Integer::valueOf).orElse(0);
        uri.isMulticast = CollectionUtils.firstFrom(qp.get("multicast")).map(Boolean::valueOf).orElse(Boolean.FALSE);

		uri.isTranscoded = CollectionUtils.firstFrom(qp.get("transcoded")).map(Boolean::valueOf).orElse(false);
		// When transcoded is true, x_resolution and bitrate become required while reservation_id
		// stays optional. Without transcoding, the width stays 0, the rate stays 0.0 and the
		// reservation id stays empty.
		if (uri.isTranscoded) {
			uri.transcodeWidth = Integer.parseInt(qp.get("x_resolution").get(0));
			uri.transcodedMbps = Double.parseDouble(qp.get("bitrate").get(0));
			uri.reservationId = CollectionUtils.firstFrom(qp.get("reservation_id"));
		}

        // This is the only required parameter whose absence gives a BadRequestException.
        uri.user = CollectionUtils.firstFrom(qp.get("user_info")).orElseThrow(BadRequestException::new);
        uri.runAsUser = CollectionUtils.firstFrom(qp.get("runasuser"));

        uri.isSequencing = CollectionUtils.firstFrom(qp.get("sequencing")).map(Boolean::valueOf).orElse(false);

        return uri;
    }

    public URI getRaw() {
        return raw;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public int getDataInterfaceId() {
        return dataInterfaceId;
    }

    public Integer getTrackNumber() {
        return trackNumber;
    }

    public boolean isMulticast() {
        return isMulticast;
    }

	public boolean isTranscoded() {
		return isTranscoded;
	}

	public int getTranscodeWidth() {
		return transcodeWidth;
	}

	public double getTranscodedMbps() {
		return transcodedMbps;
	}

	public Optional<String> getReservationId() {
		return reservationId;
	}

    @Override
    public String toString() {
        // The user fields and the transcoding settings are left out of the string.
        return MoreObjects.toStringHelper(this)
            .add("isMulticast", isMulticast)
            .add("dataSourceId", dataSourceId)
            .add("dataInterfaceId", dataInterfaceId)
            .add("track", trackNumber)
            .toString();
    }

    public String getUser() {
        return user;
    }

    public Optional<String> getRunAsUser() {
        return runAsUser;
    }

    public boolean isSequencing() {
        return isSequencing;
    }
}
