/*
 * Builds the media path for one RTSP track. Packets written to the RTP and RTCP sinks feed a
 * downstream pipeline, whose sink is picked by the setup factory: the Netty channel for
 * interleaved transport, a UDP socket for unicast, or a randomly chosen multicast group and port.
 * Each factory also stores the transport parameters to send back to the client. play starts the
 * upstream and then the downstream pipeline once, and shutdown passes both pipelines to the stop
 * action.
 */
package com.meldavik.vms.vxs.rtsp.util;

import com.google.common.net.HostAndPort;
import com.google.common.net.InetAddresses;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.transmission.NettySender;
import com.meldavik.stargate.media.pipeline.transmission.UdpSink;
import com.meldavik.stargate.media.pipeline.util.PipelineHealthMonitor;
import com.meldavik.stargate.media.pipeline.util.SimpleConnector;
import com.meldavik.stargate.media.rtsp.TransportParameters;
import com.meldavik.stargate.media.rtsp.TransportTypeEnum;
import com.meldavik.stargate.media.rtsp.server.RtspServerException;
import com.meldavik.vms.util.exceptional.Suppressor;

import io.netty.channel.Channel;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JudiRtspTrack {

    private static final Logger LOG = LoggerFactory.getLogger(JudiRtspTrack.class);

    /**
     * Passed to the RTP health monitor together with the track id when the track is built.
     */
    private static final Duration TIMEOUT = Duration.standardSeconds(60);

    /**
     * Both pipelines start as EMPTY, so play and shutdown can run on a track that has no pipelines
     * yet, such as the multicast no-op track.
     */
    private Pipeline downstream = Pipeline.EMPTY;
    private Pipeline upstream = Pipeline.EMPTY;

    /**
     * Set only by the static factories, so a track made with the constructor alone returns null
     * here.
     */
    private TransportParameters transportParameters;
    private PipelineHealthMonitor rtpSource;
    private SimpleConnector rtcpSource;
    private String id;
    /**
     * Guards play so that the pipelines are started at most once per track.
     */
    private AtomicBoolean isPlaying = new AtomicBoolean(false);

    /**
     * Creates the two sources that the factories later wire as the first stages of the downstream
     * pipeline.
     */
    public JudiRtspTrack(String id) {
        this.id = id;
        rtpSource = new PipelineHealthMonitor(TIMEOUT, id);
        rtcpSource = new SimpleConnector();
    }

    public Sink getRtpSink() {
        return rtpSource;
    }

    public Sink getRtcpSink() {
        return rtcpSource;
    }

    public Pipeline getUpstream() {
        return upstream;
    }

    public void setUpstream(Pipeline upstream) {
        this.upstream = upstream;
    }

    /**
     * The bit rate is measured by the RTP health monitor, so it counts RTP traffic only, not RTCP.
     */
    public double getBitRate() {
        return rtpSource.getBitRate();
    }

    public TransportParameters getTransportParameters() {
        return transportParameters;
    }

    public String getId() {
        return id;
    }

    public void shutdown() {
        Suppressor.start()
                .doSuppressed(downstream, Pipeline.STOP_ACTION)
                .doSuppressed(upstream, Pipeline.STOP_ACTION)
                .finish();
    }

    /**
     * Starts from a copy of the client's transport parameters. Interleaved transport calls get()
     * on the interleaved channel pair, so that pair must be present or the call throws.
     */
    public static JudiRtspTrack setup(String id, TransportParameters tp, Channel ch,
                                      InetSocketAddress remoteAddr, InetSocketAddress localAddr) throws IOException {
        final Pipeline downstream;
        final TransportParameters.Builder responseBuilder = TransportParameters.builder(tp);

        LOG.debug("Setting up for transport type {}", tp.getTransportType());

        JudiRtspTrack track = new JudiRtspTrack(id);

        switch (tp.getTransportType()) {
            case RTSP_INTERLEAVED:
                // The left channel id carries RTP and the right one carries RTCP, both over the
                // RTSP connection's own channel.
                downstream = Pipeline.builder().source(track.rtpSource)
                    .sink(new NettySender(ch, tp.getInterleavedChannel().get().getLeft()))
                        .source(track.rtcpSource)
                     .sink(new NettySender(ch, tp.getInterleavedChannel().get().getRight()))
                    .build();
                break;
            case UDP_UNICAST:
                // The UDP destination comes from the connection's remote address, not from the
                // transport header.
                final String destStr = remoteAddr.getAddress().getHostAddress();

                final Pipeline.Builder plb = Pipeline.builder();

                try {
                    // Only an RTP sink is built here, sent to the client's left port. The RTCP
                    // source gets no sink in unicast mode.
                    downstream = plb.source(track.rtpSource)
                        .sink(new UdpSink(destStr, tp.getClientPorts().get().getLeft(),
                                          Optional.of(localAddr.getHostString())))
                        .build();

                    // The response's destination and source are replaced with the actual remote
                    // and local addresses of the connection.
                    responseBuilder
                        .destination(remoteAddr.getAddress().getHostAddress())
                        .source(localAddr.getAddress().getHostAddress());

                    break;
                }
                catch (IOException e) {
                    // Clears the partly built pipeline before the IOException is passed back to
                    // the caller.
                    plb.clear();
                    LOG.warn("Failed to allocate UDP sink", e);
                    throw e;
                }
            // Any other type, including UDP_MULTICAST requested through this method, is answered
            // with UNSUPPORTED_TRANSPORT.
            default:
                throw new RtspServerException(RtspResponseStatuses.UNSUPPORTED_TRANSPORT);
        }

        // The fields are set only after the pipeline is built, so a failed setup returns no track
        // at all.
        track.downstream = downstream;
        track.transportParameters = responseBuilder.build();

        return track;
    }

    public void play() {
        // getAndSet makes only the first call start the pipelines. Upstream starts before
        // downstream.
        if (!isPlaying.getAndSet(true)) {
            upstream.start();
            downstream.start();
        }
    }

    /**
     * The track id is the generated group address, and packets are sent with a TTL of 10.
     */
    public static JudiRtspTrack setupMulticast(String host, String ssrc) throws IOException {
        try {
            final String mcastAddr = generateMulticastAddress(host);

            JudiRtspTrack track = new JudiRtspTrack(mcastAddr.toString());

            // random port between 10000 and 64000
            int port = ThreadLocalRandom.current().nextInt(10000, 64000);

            // RTP uses an even port, RTCP the next odd one
            port = port % 2 == 0 ? port : port+1;

            // Only RTP gets a UDP sink. The odd port after it is advertised for RTCP, but no sink
            // is bound to it.
            track.downstream = Pipeline.builder()
                    .source(track.rtpSource)
                    .sink(new UdpSink(mcastAddr, port, 10))
                    .build();

            // For example, if the random draw is 63999, RTP uses 64000 and the client is told RTCP
            // uses 64001.
            track.transportParameters = TransportParameters.builder()
                .transportType(TransportTypeEnum.UDP_MULTICAST)
                .multicastPorts(Pair.of(port, port+1))
                .destination(mcastAddr)
                .ttl(10)
                .ssrc(ssrc)
                .build();

            LOG.debug("Setting up multicast live session with {}", track.transportParameters);

            return track;
        }
        catch (IOException e) {
            LOG.warn("Failed to set up UDP sinks for multicast", e);
            throw e;
        }
    }

    private static String generateMulticastAddress(String host) throws UnknownHostException {
        InetAddress addr = InetAddresses.forString(host);

        byte[] raw = addr.getAddress();

        if (addr instanceof Inet4Address) {
            // IPv4 multicast range is 224.0.0.0/4 (224 - 239)
            // index 0 set to 239 and index 1 is set to range 0-255.
            raw[0] = (byte)0xEF; // 239
            raw[1] = (byte)ThreadLocalRandom.current().nextInt(0, 256);
        }
        else if (addr instanceof Inet6Address) {
            // IPv6 multicast range is FF00::/8. The second byte holds the flags (high nibble)
            // and the scope (low nibble); 0x18 marks a transient, organization-local address.
            // Multicast scopes include:
            // 0: Reserved                        8: Organization Local
            // 1: Interface-Local                 E: Global
            // 2: Link-Local                      F: Reserved
            // 4: Admin-Local

            // The third byte is random, which gives us 256 multicast addrs.
            raw[0] = (byte)0xFF;  //group identifier
            raw[1] = (byte)0x18;  //flags + scope
            // For example, 2001:db8::1 becomes ff18:rr8::1, where rr is the random byte placed in
            // front of the original 0xb8.
            raw[2] = (byte)ThreadLocalRandom.current().nextInt(0, 256);
        }

        // this will hand off our new raw bytes into either an InetAddress4/6 object
        // depending on inference.
        return InetAddress.getByAddress(raw).getHostAddress();
    }

    /**
     * Builds no pipelines and sets no transport type. It only describes an existing group: the
     * given port is used for RTP, the next port for RTCP, and the TTL is 10.
     */
    public static JudiRtspTrack setupMulticastNoOp(HostAndPort multicastConnectionInfo) {
        LOG.debug("Setting up multicast no-op with {}", multicastConnectionInfo);

        JudiRtspTrack track = new JudiRtspTrack("multicast-noop");
        track.transportParameters = TransportParameters.builder()
            .destination(multicastConnectionInfo.getHost())
            .multicastPorts(Pair.of(multicastConnectionInfo.getPort(), multicastConnectionInfo.getPort()+1))
            .ttl(10)
            .build();

        return track;
    }
}
