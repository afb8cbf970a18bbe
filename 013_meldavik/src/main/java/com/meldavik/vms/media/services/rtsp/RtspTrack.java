/*
 * Carries one media track of an RTSP session. An upstream pipeline delivers data into rtpSource,
 * and a downstream pipeline takes it from rtpSource and sends it to the client. The static
 * factories build the downstream side and the transport parameters for interleaved TCP, UDP
 * unicast, a generated multicast group, or an existing multicast group with no pipelines. The
 * caller attaches upstream through setUpstream before play. play starts both pipelines at most
 * once, and shutdown stops both.
 */
package com.meldavik.vms.media.services.rtsp;

import com.google.common.net.HostAndPort;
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

public class RtspTrack {
    private static final Logger LOG = LoggerFactory.getLogger(RtspTrack.class);
    /**
     * Passed to the health monitor as its timeout, together with the track id.
     */
    private static final Duration TIMEOUT = Duration.standardSeconds(60);
    private Pipeline downstream = Pipeline.EMPTY;
    private Pipeline upstream = Pipeline.EMPTY;
    private TransportParameters transportParameters;
    /**
     * Sink of the upstream pipeline and source of the downstream one; getBitRate reads its
     * measurement.
     */
    private PipelineHealthMonitor rtpSource;
    /**
     * Used only by the interleaved downstream, where it feeds the RTCP channel.
     */
    private SimpleConnector rtcpSource;
    private String id;
    /**
     * Guards play so a repeated PLAY does not start the pipelines twice.
     */
    private AtomicBoolean isPlaying = new AtomicBoolean(false);

    public RtspTrack(String id)
    {
        this.id = id;
        this.rtpSource = new PipelineHealthMonitor(TIMEOUT, id);
        this.rtcpSource = new SimpleConnector();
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

    public void setUpstream(Pipeline upstream)
    {
        this.upstream = upstream;
    }

    public double getBitRate() {
        return rtpSource.getBitRate();
    }

    public TransportParameters getTransportParameters() {
        return transportParameters;
    }

    public String getId() {
        return id;
    }

    /**
     * Stops downstream and then upstream; Suppressor lets the second stop run even if the first
     * throws.
     */
    public void shutdown() {
        Suppressor.start()
            .doSuppressed(downstream, Pipeline.STOP_ACTION)
            .doSuppressed(upstream, Pipeline.STOP_ACTION)
            .finish();
    }

    /**
     * Builds the downstream for the requested transport and the response transport parameters
     * copied from the request's; the caller still has to attach upstream.
     */
    public static RtspTrack setup(String id, TransportParameters tp, Channel ch, InetSocketAddress remoteAddr, InetSocketAddress localAddr) throws IOException {
        final TransportParameters.Builder responseBuilder = TransportParameters.builder(tp);
        LOG.debug("Setting up for transport type {}", tp.getTransportType());
        final RtspTrack track = new RtspTrack(id);
        final Pipeline downstream;
        switch (tp.getTransportType()) {
            // RTP and RTCP go back over the RTSP channel on the two interleaved channel numbers,
            // e.g. interleaved=0-1 sends RTP on 0 and RTCP on 1; the header must carry an
            // interleaved pair.
            case RTSP_INTERLEAVED:
                downstream = Pipeline.builder()
                    .source(track.rtpSource)
                    .sink(new NettySender(ch, tp.getInterleavedChannel().get().getLeft()))
                    .source(track.rtcpSource)
                    .sink(new NettySender(ch, tp.getInterleavedChannel().get().getRight()))
                    .build();
                break;
            case UDP_UNICAST:
                // Only RTP is sent, to the first of the client's ports at the client's address,
                // from the local address; the reply adds destination and source addresses.
                String destStr = remoteAddr.getAddress().getHostAddress();
                final Pipeline.Builder plb = Pipeline.builder();
                try {
                    downstream = plb.source(track.rtpSource)
                        .sink(new UdpSink(destStr, tp.getClientPorts().get().getLeft(), Optional.of(localAddr.getHostString())))
                        .build();
                    responseBuilder.destination(remoteAddr.getAddress().getHostAddress())
                        .source(localAddr.getAddress().getHostAddress());
                } catch (IOException e) {
                    // Clears the partly built pipeline before rethrowing.
                    plb.clear();
                    LOG.warn("Failed to allocate UDP sink", e);
                    throw e;
                }
                break;
            default:
                // Any other transport type, such as multicast, is answered with 461 Unsupported
                // Transport.
                throw new RtspServerException(RtspResponseStatuses.UNSUPPORTED_TRANSPORT);
        }
        track.downstream = downstream;
        track.transportParameters = responseBuilder.build();
        return track;
    }

    public void play() {
        // getAndSet makes only the first call start anything; upstream starts before downstream.
        if (!this.isPlaying.getAndSet(true))
        {
            this.upstream.start();
            this.downstream.start();
        }
    }

    /**
     * Creates a track that sends RTP to a newly generated multicast group on a random even port
     * with TTL 10, advertising port and port+1 with the given SSRC.
     */
    public static RtspTrack setupMulticast(String host, String ssrc) throws IOException {
        try {
            String mcastAddr = generateMulticastAddress(host);
            RtspTrack track = new RtspTrack(mcastAddr.toString());
            // Pick a random port.
            int port = ThreadLocalRandom.current().nextInt(10000, 64000);
            // Ensure that we start on an even numbered port for rtp.
            port = port % 2 == 0 ? port : port + 1;
            // The random draw lies in 10000..63999; an odd draw moves up by one, e.g. 12345
            // becomes 12346 for RTP and 12347 for RTCP.
            track.downstream = Pipeline.builder()
                .source(track.rtpSource)
                .sink(new UdpSink(mcastAddr, port, 10))
                .build();
            track.transportParameters = TransportParameters.builder()
                .transportType(TransportTypeEnum.UDP_MULTICAST)
                .multicastPorts(Pair.of(port, port + 1))
                .destination(mcastAddr)
                .ttl(10)
                .ssrc(ssrc).build();
            LOG.debug("Setting up multicast live session with {}", track.transportParameters);
            return track;
        } catch (IOException e) {
            LOG.warn("Failed to set up UDP sinks for multicast", e);
            throw e;
        }
    }

    /**
     * Derives a group address from the host's address bytes: only the leading bytes are replaced,
     * the rest of the host address stays.
     */
    private static String generateMulticastAddress(String host) throws UnknownHostException {
        InetAddress addr = InetAddress.getByName(host);
        byte[] raw = addr.getAddress();
        if (addr instanceof Inet4Address) {
            // 239.x.x.x - administratively scoped multicast
            raw[0] = (byte)0xef;
            raw[1] = (byte) ThreadLocalRandom.current().nextInt(0, 256);
        } else if (addr instanceof Inet6Address) {
            // RFC4291 section 2.7 -organization local multicast
            raw[0] = (byte)0xff;
            raw[1] = (byte)0x18;
            // The fixed ff18 prefix is followed by one random byte; the remaining thirteen bytes
            // come from the host address.
            raw[2] = (byte) ThreadLocalRandom.current().nextInt(0, 256);
        }
        return InetAddress.getByAddress(raw).getHostAddress();
    }

    /**
     * For a group that is already published: both pipelines stay Pipeline.EMPTY, and only the
     * transport parameters, with port and port+1 and TTL 10, are filled in.
     */
    public static RtspTrack setupMulticastNoOp(HostAndPort multicastConnectionInfo) {
        LOG.debug("Setting up multicast no-op with {}", multicastConnectionInfo);
        RtspTrack track = new RtspTrack("multicast-noop");
        track.transportParameters = TransportParameters.builder()
            .destination(multicastConnectionInfo.getHost())
            .multicastPorts(Pair.of(multicastConnectionInfo.getPort(), multicastConnectionInfo.getPort()+1))
            .ttl(10).build();
        return track;
    }
}
