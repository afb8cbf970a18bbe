package com.meldavik.stargate.media.rtsp;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Joiner;
import java.util.Optional;
import com.google.common.collect.ImmutableList;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to model values included in an RTSP transport header.
 */
public final class TransportParameters {
	private static final String STRING_ATTRIBUTE_FORMAT = "%s=%s";
	private static final String PORT_PAIR_FORMAT_STRING = "%s=%d-%d";
	private static final Logger LOG = LoggerFactory.getLogger(TransportParameters.class);

	// transport type
	private final TransportTypeEnum transportType;
	// source ip address
	private final Optional<String> source;
	// destination ip address
	private final Optional<String> destination;
	// multicast time-to-live
	private final Optional<Integer> ttl;
	// destination port pair
	private final Optional<Pair<Integer, Integer>> multicastPorts;
	// server port pair
	private final Optional<Pair<Integer, Integer>> serverPorts;
	// client port pair
	private final Optional<Pair<Integer, Integer>> clientPorts;
	// range of channels used for interleaved transport
	private final Optional<Pair<Integer, Integer>> interleavedChannels;
	// any extra parts found in transport header
	private final ImmutableList<String> extraParts;
	// synchronization source
	private final Optional<String> ssrc;

	/**
	 * Private constructor. Use the builder or parse static methods to create new
	 * instances.
	 */
	private TransportParameters(
			final TransportTypeEnum transportType,
			final String source,
			final String destination,
			final Integer ttl,
			final Pair<Integer, Integer> multicastPorts,
			final Pair<Integer, Integer> serverPorts,
			final Pair<Integer, Integer> interleavedChannels,
			final Pair<Integer, Integer> clientPorts,
			final String ssrc,
			final ImmutableList<String> extraParts) {

		// Only the transport type and extras are required; every other field may be absent and is
		// wrapped so getters never return null.
		this.transportType = checkNotNull(transportType);
		this.source = Optional.ofNullable(source);
		this.destination = Optional.ofNullable(destination);
		this.ttl = Optional.ofNullable(ttl);
		this.multicastPorts = Optional.ofNullable(multicastPorts);
		this.serverPorts = Optional.ofNullable(serverPorts);
		this.interleavedChannels = Optional.ofNullable(interleavedChannels);
		this.clientPorts = Optional.ofNullable(clientPorts);
		this.ssrc = Optional.ofNullable(ssrc);
		this.extraParts = checkNotNull(extraParts);
	}

	/**
	 * Builder class for creating new instances
	 */
	public final static class Builder {

		private Builder() {
		}

		/**
		 * Multicast is the default, so a parsed header that names only RTP/AVP or multicast ends
		 * up as UDP_MULTICAST.
		 */
		private TransportTypeEnum transportType = TransportTypeEnum.UDP_MULTICAST;
		private Pair<Integer, Integer> clientPorts = null;
		private Pair<Integer, Integer> interleavedChannels = null;
		private String source = null;
		private String destination = null;
		private Integer ttl = null;
		private Pair<Integer, Integer> multicastPorts = null;
		private Pair<Integer, Integer> serverPorts = null;
		private final ImmutableList.Builder<String> extras = new ImmutableList.Builder<String>();
		private String ssrc;

		/**
		 * Set the Transport Type; once set to RTSP_INTERLEAVED no further settings
		 * will override the transport type.
		 * 
		 * @param transportType
		 *            the transport type to set
		 * @return this builder
		 */
		public Builder transportType(final TransportTypeEnum transportType) {
			// RTSP_INTERLEAVED is sticky: a later "unicast" token in the same header cannot
			// downgrade a TCP transport, whatever order the tokens arrive in.
			if (!this.transportType.equals(TransportTypeEnum.RTSP_INTERLEAVED)) {
				this.transportType = checkNotNull(transportType);
			}
			return this;
		}

		public Builder source(final String source) {
			this.source = checkNotNull(source);
			return this;
		}

		public Builder destination(final String destination) {
			this.destination = checkNotNull(destination);
			return this;
		}

		public Builder ttl(final Integer ttl) {
			this.ttl = checkNotNull(ttl);
			return this;
		}

		public Builder multicastPorts(final Pair<Integer, Integer> portPair) {
			this.multicastPorts = checkNotNull(portPair);
			return this;
		}

		public Builder serverPorts(final Pair<Integer, Integer> portPair) {
			this.serverPorts = checkNotNull(portPair);
			return this;
		}

		public Builder interleavedChannels(final Pair<Integer, Integer> interleavedChannels) {
			this.interleavedChannels = checkNotNull(interleavedChannels);
			return this;
		}

		public Builder clientPorts(final Pair<Integer, Integer> clientPorts) {
			this.clientPorts = checkNotNull(clientPorts);
			return this;
		}

		public TransportParameters build() {
			return new TransportParameters(transportType, source, destination, ttl, multicastPorts, serverPorts,
					interleavedChannels, clientPorts, ssrc, extras.build());
		}

		/**
		 * No null check here, unlike the other setters; extras are kept verbatim and re-emitted in
		 * insertion order by toString.
		 */
		public Builder extra(final String mainPart) {
			this.extras.add(mainPart);
			return this;
		}

		public Builder ssrc(final String ssrc) {
			this.ssrc = checkNotNull(ssrc);
			return this;
		}
	}

	/**
	 * Get a new TransportParameters builder
	 * 
	 * @return a new builder
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Return a builder populated with the values from the passed in value
	 * 
	 * @param original
	 *            TransportParameters use as the initial values for the builder.
	 * @return a builder holding the original's values
	 */
	public static Builder builder(final TransportParameters original) {
		// Every field is copied, including the ssrc, so the rebuilt value equals the original.
		final Builder builder = new Builder();
		builder.clientPorts = original.getClientPorts().orElse(null);
		builder.destination = original.getDestination().orElse(null);
		builder.interleavedChannels = original.getInterleavedChannel().orElse(null);
		builder.multicastPorts = original.getMulticastPorts().orElse(null);
		builder.serverPorts = original.getServerPorts().orElse(null);
		builder.source = original.getSource().orElse(null);
		builder.ttl = original.getTtl().orElse(null);
		builder.ssrc = original.getSsrc().orElse(null);
		// Assigned directly rather than through transportType() so the copy gets the original's
		// type even though the builder starts as multicast.
		builder.transportType = original.getTransportType();
		for (String extra : original.getExtraParts()) {
			builder.extra(extra);
		}
		return builder;
	}

	/**
	 * Reads a transport Header and returns a TransportParameters object
	 * 
	 * @param transportHeader
	 *            The transport header to parse
	 * @return a TransportParamters object
	 */
	public static TransportParameters parse(final String transportHeader) {
		LOG.debug("Parsing transport: {}", transportHeader);
		final Builder builder = builder();
		// Each ';'-separated part is classified; unrecognised parts go to extras so they survive a
		// round trip through toString. An empty header yields one empty part, which becomes an
		// empty extra.
		final String[] mainParts = transportHeader.split(";");
		for (String mainPart : mainParts) {
			// Limit 2 splits only on the first '=', so a value such as "source=a=b" keeps "a=b"
			// intact.
			final String[] parts = mainPart.split("=", 2);
			switch (parts.length) {
				case 1 :
					if (parts[0].equals(Tokens.TRANSPORT_TCP)) {
						builder.transportType(TransportTypeEnum.RTSP_INTERLEAVED);
					} else if (parts[0].equals(Tokens.UNICAST)) {
						builder.transportType(TransportTypeEnum.UDP_UNICAST);
					} else if (parts[0].equals(Tokens.MULTICAST) || parts[0].equals(Tokens.TRANSPORT_UDP)) {
						// covered by the builder's default transport type; not kept as extras
					} else {
						builder.extra(mainPart);
					}
					break;

				case 2 :
					if (parts[0].equals(Tokens.INTERLEAVED)) {
						builder.interleavedChannels(RtspUtils.getPortPair(mainPart, Tokens.INTERLEAVED));
					} else if (parts[0].equals(Tokens.SERVER_PORT)) {
						builder.serverPorts(RtspUtils.getPortPair(mainPart, Tokens.SERVER_PORT));
					} else if (parts[0].equals(Tokens.CLIENT_PORT)) {
						builder.clientPorts(RtspUtils.getPortPair(mainPart, Tokens.CLIENT_PORT));
					} else if (parts[0].equals(Tokens.MULTICAST_PORT)) {
						builder.multicastPorts(RtspUtils.getPortPair(mainPart, Tokens.MULTICAST_PORT));
					} else if (parts[0].equals(Tokens.TTL)) {
						// A non-numeric ttl throws NumberFormatException and aborts the whole
						// parse.
						builder.ttl(Integer.valueOf(parts[1]));
					} else if (parts[0].equals(Tokens.DESTINATION)) {
						builder.destination(parts[1]);
					} else if (parts[0].equals(Tokens.SOURCE)) {
						builder.source(parts[1]);
					} else if (parts[0].equals(Tokens.SSRC)) {
						builder.ssrc(parts[1]);
					} else {
						builder.extra(mainPart);
					}
					break;
				default :
					builder.extra(mainPart);
			}
		}
		return builder.build();
	}

	public TransportTypeEnum getTransportType() {
		return transportType;
	}

	public Optional<Pair<Integer, Integer>> getClientPorts() {
		return clientPorts;
	}

	public Optional<String> getSource() {
		return source;
	}

	public Optional<String> getDestination() {
		return destination;
	}

	public Optional<Integer> getTtl() {
		return ttl;
	}

	public Optional<Pair<Integer, Integer>> getMulticastPorts() {
		return multicastPorts;
	}

	public Optional<Pair<Integer, Integer>> getServerPorts() {
		return serverPorts;
	}

	/**
	 * Return the 'expected' target port for this transport; will be either the
	 * client ports if the transport is unicast or the multicast ports otherwise.
	 * 
	 * @return the target port pair
	 */
	public Pair<Integer, Integer> getTargetPorts() {
		// Throws IllegalStateException when the matching pair is absent, e.g. a unicast transport
		// without client_port. Interleaved transports fall to the multicast branch.
		if (transportType.equals(TransportTypeEnum.UDP_UNICAST)) {
			return clientPorts.get();
		} else {
			return multicastPorts.get();
		}
	}

	public Optional<Pair<Integer, Integer>> getInterleavedChannel() {
		return interleavedChannels;
	}

	public Optional<String> getSsrc() {
		return ssrc;
	}

	public ImmutableList<String> getExtraParts() {
		return extraParts;
	}

	@Override
	public String toString() {
		// Output order is fixed: protocol, mode, type-specific fields, source, destination, then
		// extras. For example unicast with client ports 5000-5001 gives
		// "RTP/AVP;unicast;client_port=5000-5001".
		final ImmutableList.Builder<String> sb = new ImmutableList.Builder<String>();
		// add essential components depending on transport type
		switch (transportType) {
			case UDP_UNICAST :
				sb.add(Tokens.TRANSPORT_UDP).add(Tokens.UNICAST);
				if (serverPorts.isPresent()) {
					sb.add(String.format(PORT_PAIR_FORMAT_STRING,
							Tokens.SERVER_PORT,
							serverPorts.get().getLeft(),
							serverPorts.get().getRight()));
				}
				if (clientPorts.isPresent()) {
					sb.add(String.format(PORT_PAIR_FORMAT_STRING,
							Tokens.CLIENT_PORT,
							clientPorts.get().getLeft(),
							clientPorts.get().getRight()));
				}
				if (ssrc.isPresent()) {
					sb.add(String.format(STRING_ATTRIBUTE_FORMAT, Tokens.SSRC, ssrc.get()));
				}
				break;

			case UDP_MULTICAST :
				sb.add(Tokens.TRANSPORT_UDP).add(Tokens.MULTICAST);
				// ttl is written only together with the port pair and only when present; a ttl
				// without ports is dropped from the output.
				if (multicastPorts.isPresent()) {
					sb.add(String.format(PORT_PAIR_FORMAT_STRING,
							Tokens.MULTICAST_PORT,
							multicastPorts.get().getLeft(),
							multicastPorts.get().getRight()));
					if (ttl.isPresent()) {
						sb.add(String.format("%s=%d",
								Tokens.TTL,
								ttl.get()));
					}
				}
				break;

			case RTSP_INTERLEAVED :
				// Interleaved channels are written only when set; a request may leave them to the
				// server.
				sb.add(Tokens.TRANSPORT_TCP);
				if (interleavedChannels.isPresent()) {
					sb.add(String.format(PORT_PAIR_FORMAT_STRING,
							Tokens.INTERLEAVED,
							interleavedChannels.get().getLeft(),
							interleavedChannels.get().getRight()));
				}
				break;
		}
		// add optional components
		if (source.isPresent()) {
			sb.add(String.format(TransportParameters.STRING_ATTRIBUTE_FORMAT, Tokens.SOURCE, source.get()));
		}
		if (destination.isPresent()) {
			sb.add(String.format(TransportParameters.STRING_ATTRIBUTE_FORMAT,
					Tokens.DESTINATION,
					destination.get()));
		}
		// add extras
		for (String extra : extraParts) {
			sb.add(extra);
		}
		return Joiner.on(";").join(sb.build());
	}

	/**
	 * Only the fields relevant to the transport type are compared, so e.g. two interleaved
	 * instances differing only in client ports are equal. hashCode follows the same field
	 * selection.
	 */
	@Override
	public boolean equals(final Object other) {
		boolean isEqual = true;
		if (other instanceof TransportParameters) {
			final TransportParameters otherTp = (TransportParameters) other;
			if (otherTp.transportType.equals(this.transportType)) {
				switch (transportType) {
					case UDP_UNICAST :
						if (!otherTp.clientPorts.equals(this.clientPorts) ||
								!otherTp.serverPorts.equals(this.serverPorts) ||
								!otherTp.ssrc.equals(this.ssrc)) {
							isEqual = false;
						}
						break;
					case UDP_MULTICAST :
						if (!otherTp.multicastPorts.equals(this.multicastPorts) ||
								!otherTp.ttl.equals(this.ttl)) {
							isEqual = false;
						}
						break;
					case RTSP_INTERLEAVED :
						if (!otherTp.interleavedChannels.equals(this.interleavedChannels)) {
							isEqual = false;
						}
						break;
				}
				if (!otherTp.destination.equals(this.destination) ||
						!otherTp.source.equals(this.source) ||
						!otherTp.extraParts.equals(this.extraParts)) {
					isEqual = false;
				}
			} else {
				isEqual = false;
			}
		} else {
			isEqual = false;
		}
		return isEqual;
	}

	@Override
	public int hashCode() {
		int hash = transportType.hashCode();
		switch (transportType) {
			case UDP_UNICAST :
				// Each group sum is multiplied into the hash, so a group summing to 0 zeroes the
				// whole hash; that is still consistent with equals, only weaker for spreading.
				hash *= clientPorts.hashCode() + serverPorts.hashCode() + ssrc.hashCode();
				break;

			case UDP_MULTICAST :
				hash *= multicastPorts.hashCode() + ttl.hashCode();
				break;

			case RTSP_INTERLEAVED :
				hash *= interleavedChannels.hashCode();
				break;
		}
		hash *= source.hashCode() + destination.hashCode() + extraParts.hashCode();
		return hash;
	}

	private static final class Tokens {
		/**
		 * TRANSPORT_TCP begins with TRANSPORT_UDP, but parse compares whole parts with equals, so
		 * the two never match each other.
		 */
		static final String TRANSPORT_UDP = "RTP/AVP";
		static final String TRANSPORT_TCP = "RTP/AVP/TCP";
		static final String UNICAST = "unicast";
		static final String MULTICAST = "multicast";
		static final String INTERLEAVED = "interleaved";
		static final String SERVER_PORT = "server_port";
		static final String CLIENT_PORT = "client_port";
		static final String MULTICAST_PORT = "port";
		static final String TTL = "ttl";
		static final String DESTINATION = "destination";
		static final String SOURCE = "source";
		static final String SSRC = "ssrc";
	}
}
