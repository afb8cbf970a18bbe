package com.meldavik.vms.server.common;

import com.meldavik.vms.serenity.types.StreamProtocolEnum;
import com.meldavik.vms.vxs.db.types.DataInterfaceInfo;

import java.net.URI;
import java.util.Locale;

public class DataInterfaceExpert {

    private DataInterfaceExpert() {
        // to prevent instantiation
    }

    /**
     * Is the data interface is RTSP RTP stream ?
     *
     * @param dataInterface the data interface
     * @return true if the stream protocol is {@link StreamProtocolEnum#RTSP_RTP}
     */
    public static boolean isRtspRtp(final DataInterfaceInfo dataInterface) {
        return getStreamProtocol(dataInterface) == StreamProtocolEnum.RTSP_RTP;
    }

    /**
     * Is the data interface MJPEG pull stream ?
     *
     * @param dataInterface the data interface
     * @return true if the stream protocol is {@link StreamProtocolEnum#MJPEG_PULL}
     */
    public static boolean isMjpegPull(final DataInterfaceInfo dataInterface) {
        return getStreamProtocol(dataInterface) == StreamProtocolEnum.MJPEG_PULL;
    }

    /**
     * Return the stream protocol of the given interface.
     * <p>
     * This method examines the Multicast or Unicast Uri and returns
     * the stream protocol as per the scheme of the Uri.
     * <p>
     * Return {@link StreamProtocolEnum#__INVALID} when the Uri is null or
     * the scheme cannot be used to determine the stream protocol.
     * A Uri without a scheme is treated as {@link StreamProtocolEnum#MJPEG_PULL}.
     *
     * @param dataInterface the data interface
     * @return the stream protocol,  or {@link StreamProtocolEnum#__INVALID} if not found
     */
    public static StreamProtocolEnum getStreamProtocol(final DataInterfaceInfo dataInterface) {
        // The multicast URI takes precedence; the unicast URI is consulted only when no multicast
        // URI is present, so an interface with both is classified by its multicast scheme.
        final URI uri = dataInterface.getMulticastUri()
                .orElse(dataInterface.getUnicastUri().orElse(null));
        if (uri != null && uri.getScheme() != null) {
            // Lowercasing with a fixed locale makes scheme matching case-insensitive regardless of
            // the default locale, so "HTTP" and "Rtsp" match too.
            switch (uri.getScheme().toLowerCase(Locale.ENGLISH)) {
                case "http":
                    return StreamProtocolEnum.MJPEG_PULL;
                case "rtsp":
                    return StreamProtocolEnum.RTSP_RTP;
            }
        } else if(uri != null && uri.getScheme() == null) {
            //schemeless uri -> mjpeg pull
            return StreamProtocolEnum.MJPEG_PULL;
        }
        // Reached for a null URI and for any scheme other than http or rtsp, since the switch has
        // no default.
        return StreamProtocolEnum.__INVALID;
    }

}
