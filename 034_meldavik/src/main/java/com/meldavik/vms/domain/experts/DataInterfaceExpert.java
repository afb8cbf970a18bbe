/*
 * Classifies a data interface's stream protocol from its URI, preferring the multicast URI over
 * the unicast one, and orders recorded segments by quality. The URI overload maps the scheme, or
 * the path for relative URIs, to a StreamProtocolEnum value. The boolean helpers each compare that
 * result against one constant.
 */
package com.meldavik.vms.domain.experts;

import com.meldavik.vms.serenity.types.StreamProtocolEnum;
import com.meldavik.vms.vxs.db.types.DataInterfaceInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import java.net.URI;
import java.util.Comparator;
import java.util.Locale;

/**
 * An expert that offers methods for dealing with a DataInterface.
 */
public class DataInterfaceExpert {

    /**
     * Orders recorded segments from the lowest to the highest quality: by picture size (width times
     * height, unknown counting as zero), then by frame rate.
     */
    public static final Comparator<SegmentInfo> SEGMENT_QUALITY_COMPARATOR = Comparator
            .<SegmentInfo>comparingLong(s -> (long) s.getXDimension().orElse(0) * s.getYDimension().orElse(0))
            .thenComparingDouble(s -> s.getFramerate().orElse(0.0));

    private DataInterfaceExpert() { }

    public static boolean isRtspRtp(DataInterfaceInfo dataInterface) {
        return StreamProtocolEnum.RTSP_RTP.equals(getStreamProtocol(dataInterface));  
    }

    public static boolean isMjpegPull(DataInterfaceInfo dataInterface) {
        return StreamProtocolEnum.MJPEG_PULL.equals(getStreamProtocol(dataInterface));
    }

    public static StreamProtocolEnum getStreamProtocol(DataInterfaceInfo dataInterface) {
        // Multicast wins when both URIs are present; with neither, null reaches the URI overload,
        // which yields __INVALID.
        URI uri = dataInterface.getMulticastUri().orElse(dataInterface.getUnicastUri().orElse(null));

        return getStreamProtocol(uri);
    }

    public static StreamProtocolEnum getStreamProtocol(URI uri) {
        if (uri != null && uri.getScheme() != null) {
            // Scheme matching ignores case, so "RTSP" and "rtsp" both give RTSP_RTP; "https" is
            // not listed and falls through to __INVALID.
            switch(uri.getScheme().toLowerCase(Locale.ENGLISH)) {
                case "rtsp":
                    return StreamProtocolEnum.RTSP_RTP;
                case "http":
                    return StreamProtocolEnum.MJPEG_PULL;
                case "ws":
                case "wss":
                    return StreamProtocolEnum.RTSP_RTP_WSS;
            }
        } else if (uri != null && uri.getScheme() == null) { 
            // Relative URIs: the known stream paths are WebSocket streams, anything else is MJPEG
            if ("/stream".equals(uri.getPath()) || 
                    "/aggstream".equals(uri.getPath())) {
                    return StreamProtocolEnum.RTSP_RTP_WSS;
            } else {
                return StreamProtocolEnum.MJPEG_PULL;
            }
        }
        // Reached for a null URI and for any absolute URI whose scheme is not listed above.
        return StreamProtocolEnum.__INVALID;
    }

    public static boolean isWss(URI redirectUri) {
        StreamProtocolEnum protocol = getStreamProtocol(redirectUri);
        // No path through getStreamProtocol returns null, so the result rests on the equals check
        // alone.
        return (protocol != null && StreamProtocolEnum.RTSP_RTP_WSS.equals(protocol));
    }
}
