package com.meldavik.stargate.media.rtsp;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.common.base.Enums;
import com.google.common.base.Optional;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SessionDescription;

public enum TransportTypeEnum {
	UDP_MULTICAST, UDP_UNICAST, RTSP_INTERLEAVED;

	/**
	 * Parse a SessionDscription and determine the transport type
	 * 
	 * @param sdp
	 *            The session description to inspect
	 * @return a TransportTypeEnum value corresponding to the type of transport
	 *         found; if no multicast connection address is found, returns
	 *         UDP_UNICAST by default.
	 */
	@SuppressWarnings("unchecked")
	public static TransportTypeEnum getTransportTypeFromSdp(final SessionDescription sdp) throws SdpException,
	UnknownHostException {
		// Rejects null with IllegalArgumentException rather than a NullPointerException.
		checkArgument(sdp != null);

		// Unicast is the fallback when no connection line names a multicast address, including
		// when there are no connection lines at all.
		TransportTypeEnum ttype = TransportTypeEnum.UDP_UNICAST;

		// check the session-level connection info first
		Connection connection = sdp.getConnection();
		if (connection != null) {
			// getByName may do a DNS lookup for a host name and throws UnknownHostException if it
			// cannot be resolved.
			final InetAddress addr = InetAddress.getByName(connection.getAddress());
			if (addr.isMulticastAddress()) {
				return TransportTypeEnum.UDP_MULTICAST;
			}
		}

		// then search for connection info attached to each media description
		final List<MediaDescription> mediaDescriptions = sdp.getMediaDescriptions(true);
		// The first media-level multicast address decides the result; later media descriptions are
		// not inspected.
		for (final MediaDescription mediaDescription : mediaDescriptions) {

			connection = mediaDescription.getConnection();
			if (connection != null) {
				final InetAddress addr = InetAddress.getByName(connection.getAddress());
				if (addr.isMulticastAddress()) {
					ttype = TransportTypeEnum.UDP_MULTICAST;
					break;
				}
			}
		}
		return ttype;
	}

	public static Optional<TransportTypeEnum> fromString(final String transportTypeStr) {
		checkArgument(transportTypeStr != null);
		// Matching ignores case of the input, e.g. "udp_unicast" gives UDP_UNICAST; an unknown
		// name yields an absent Optional rather than an exception.
		return Enums.getIfPresent(TransportTypeEnum.class, transportTypeStr.toUpperCase());
	}
}
