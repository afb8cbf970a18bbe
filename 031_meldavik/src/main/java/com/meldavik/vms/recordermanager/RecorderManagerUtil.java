package com.meldavik.vms.recordermanager;

import com.google.common.io.ByteStreams;
import com.meldavik.vms.discovery.ssdp.DdfRootDevice;
import com.meldavik.vms.discovery.ssdp.SsdpMessage;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.recordermanager.api.JpegSnapshot;
import com.meldavik.vms.recordermanager.api.RecorderManager.ClipSortAttributeEnum;
import com.meldavik.vms.serenity.EmbedParamBuilder;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.StreamProtocolEnum;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.NetworkUtil;
import com.meldavik.vms.vxs.db.types.DataSourceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.UriBuilder;

import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers shared by the VxS and NSM recorder managers: finding and fetching a recorder's UPnP
 * device description, building "embed" query values, and reading snapshot responses.
 */
public final class RecorderManagerUtil {

    private static final Logger LOG = LoggerFactory.getLogger(RecorderManagerUtil.class);

    private static final int SSDP_PORT = 1900;
    /**
     * Header carrying each snapshot's time in the multipart/mixed thumbnails response (the
     * serenity clips handler writes it).
     */
    private static final String IMAGE_TIME_HEADER = "Image-Time";

    private RecorderManagerUtil() {
    }

    /**
     * Asks the host for its UPnP root device with a unicast SSDP M-SEARCH and returns the LOCATION
     * of its answer, i.e. the URI of its device description. Empty when the host does not answer
     * within the timeout.
     */
    public static Optional<URI> getDdfUri(final Host host, final int timeout, final TimeUnit timeUnit) {
        try (DatagramSocket socket = new DatagramSocket()) {
            final InetAddress address = host.toAddress();
            final String request = "M-SEARCH * HTTP/1.1\r\n"
                    + "ST: upnp:rootdevice\r\n"
                    + "HOST: " + NetworkUtil.getUriSafeHostAddress(address) + ":" + SSDP_PORT + "\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "MX: 0\r\n\r\n";
            final byte[] requestBytes = request.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(requestBytes, requestBytes.length, address, SSDP_PORT));

            final long deadline = System.currentTimeMillis() + timeUnit.toMillis(timeout);
            final byte[] buffer = new byte[8192];
            long remaining;
            while ((remaining = deadline - System.currentTimeMillis()) > 0) {
                socket.setSoTimeout((int) remaining);
                final DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                socket.receive(response);
                if (!address.equals(response.getAddress())) {
                    continue;
                }
                final SsdpMessage message = SsdpMessage.parseMessage(
                        new String(response.getData(), response.getOffset(), response.getLength(), StandardCharsets.UTF_8));
                if (message != null && message.getLocation() != null) {
                    return Optional.of(message.getLocation());
                }
            }
        } catch (final SocketTimeoutException ex) {
            LOG.debug("No SSDP answer from {}", host);
        } catch (final IOException ex) {
            LOG.info("SSDP search of {} failed: {}", host, ex.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Downloads and unmarshals the UPnP device description at the given URI. Errors (HTTP,
     * timeout, bad XML) are thrown as the JAX-RS client throws them.
     */
    public static DdfRootDevice getDeviceDescription(final URI ddfUri, final int connectTimeout, final int readTimeout,
            final TimeUnit timeUnit, final Client jaxRsClient) {
        // The timeouts go on the request: a target with properties of its own gets its own
        // connector over the client's connection pool, which shuts the pool down once collected.
        return jaxRsClient.target(ddfUri)
                .request()
                .property(ClientProperties.CONNECT_TIMEOUT, (int) timeUnit.toMillis(connectTimeout))
                .property(ClientProperties.READ_TIMEOUT, (int) timeUnit.toMillis(readTimeout))
                .get(DdfRootDevice.class);
    }

    /**
     * The "embed" query value that embeds the resource behind the relation as it is.
     */
    public static String buildEmbedQueryParamValue(final SerenityRel rel) {
        return new EmbedParamBuilder().embed(rel).build();
    }

    /**
     * The "embed" query value that embeds the resources behind two relations, each fetched with
     * its own query parameters.
     */
    public static String buildEmbedQueryParamValue(final SerenityRel rel1, final Map<String, ?> params1,
            final SerenityRel rel2, final Map<String, ?> params2) {
        final EmbedParamBuilder builder = new EmbedParamBuilder();
        addEmbed(builder, rel1, params1);
        addEmbed(builder, rel2, params2);
        return builder.build();
    }

    private static void addEmbed(final EmbedParamBuilder builder, final SerenityRel rel, final Map<String, ?> params) {
        builder.embed(rel);
        params.forEach((key, value) -> builder.embed(rel, key, value));
    }

    /**
     * Marks the data source of an assignment that was added or removed as modified now, so that
     * clients watching lastModified see the change. A data source already marked at or after now
     * is left alone.
     */
    public static void setDataSourceLastModifiedIfNecessary(final DataSourceAssignmentInfo dataSourceAssignment) {
        final DataSourceInfo dataSource = dataSourceAssignment.getDataSource();
        if (dataSource == null) {
            return;
        }
        final DateTime now = DateTime.now();
        if (dataSource.getLastModified() == null || dataSource.getLastModified().isBefore(now)) {
            dataSource.setLastModified(now);
        }
    }

    /**
     * Reads the parts of a multipart/mixed thumbnails response into snapshots: each part's body is
     * a JPEG and its Image-Time header the time of the image.
     */
    public static List<JpegSnapshot> convertToJpegSnapshotList(final MultiPart multipart) throws IOException {
        final List<JpegSnapshot> snapshots = new ArrayList<>();
        for (final BodyPart part : multipart.getBodyParts()) {
            final String time = part.getHeaders().getFirst(IMAGE_TIME_HEADER);
            final byte[] image;
            try (InputStream in = part.getEntityAs(InputStream.class)) {
                image = ByteStreams.toByteArray(in);
            }
            final DateTime imageTime = (time == null) ? null : DateTime.parse(time);
            snapshots.add(new JpegSnapshot() {
                @Override
                public DateTime getTime() {
                    return imageTime;
                }

                @Override
                public InputStream getImageStream() {
                    return new ByteArrayInputStream(image);
                }
            });
        }
        return snapshots;
    }

    /**
     * Sorts clips in place by start or end time, ascending or descending.
     */
    public static void sortClips(final List<Clip> clips, final ClipSortAttributeEnum sortAttribute, final boolean ascending) {
        Comparator<Clip> comparator = (sortAttribute == ClipSortAttributeEnum.END_TIME)
                ? Comparator.comparing(Clip::getEndTime)
                : Comparator.comparing(Clip::getStartTime);
        clips.sort(ascending ? comparator : comparator.reversed());
    }

    /**
     * The playback interface of a clip from a recorder that reports none: unicast RTSP from the
     * recorder's playback server on the given port, at /control/{data source id}/playback, starting
     * at the clip's start time (epoch milliseconds).
     */
    public static ImmutableList<DataInterface> getLegacyClipDataInterfaces(final DeviceInfo recorderDevice, final int rtspPort,
            final String dataSourceId, final DateTime clipStartTime) {
        final URI endpoint = UriBuilder.fromUri("rtsp://127.0.0.1/")
                .host(recorderDevice.getHost().toString())
                .port(rtspPort)
                .path("control").segment(dataSourceId, "playback")
                .queryParam("time", clipStartTime.getMillis())
                .build();
        return ImmutableList.of(DataInterface.builder()
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_ENDPOINT, endpoint)
                .multicast(false)
                .protocol(StreamProtocolEnum.RTSP_RTP)
                .build());
    }
}
