package com.meldavik.camera.driver.util;

import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.rtsp.RtspVideoDataSource;
import com.meldavik.vms.util.network.Host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Utility that help to determine if the device is online or offline. First it tries an RTSP OPTIONS request
 * on the RTSP endpoints of the device; if there is none or none can be checked, it falls back to ICMP ECHO.
 *
 */
public class OnlineCheckUtil {

    /**
     * Logger shared by all static checks in this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(OnlineCheckUtil.class);

    /**
     * Port used when the RTSP endpoint URI has no explicit port.
     */
    private static final int DEFAULT_RTSP_PORT = 554;

    private OnlineCheckUtil() {

    }

    /**
     * Sends an RTSP OPTIONS request to the first RTSP video data source of the device.
     * A response of "200 OK" or "401 Unauthorized" means ONLINE, any other response or a timeout means OFFLINE.
     * If the request fails with another I/O error, the next RTSP video data source is tried.
     *
     * If no RTSP video data source could be checked, the host is checked via ICMP ECHO.
     *
     * @param deviceDriver driver providing the camera devices and their video data sources
     * @param host host of the device
     * @param timeoutMillis timeout of a single check in milliseconds
     * @return true if the device is considered online
     */
    public static boolean isOnline(DeviceDriver deviceDriver, Host host, int timeoutMillis) {
        // we use OPTIONS RTSP method for devices with RTSP video data sources.
        // for other device we use usual ICMP ECHO_REQUEST

        for (CameraDevice device : deviceDriver.getCameraDevices()) {
            // Only RtspVideoDataSource entries are probed; other source types are skipped without
            // any network call.
            for (VideoDataSource videoDataSource : device.getVideoDataSources()) {
                if (videoDataSource instanceof RtspVideoDataSource) {
                    RtspVideoDataSource rtspVideoDataSource = (RtspVideoDataSource) videoDataSource;
                    URI rtspEndpoint = rtspVideoDataSource.getRtspEndpoint();
                    try {
                        LOG.debug("Checking online status of device {} via RTSP OPTIONS on URI {}", host, rtspEndpoint);
                        // Only the first response line is read. If the server closes the
                        // connection before sending a line, an IOException is thrown and the
                        // next source is tried.
                        String responseStatusLine = sendRtspOptionsRequest(rtspEndpoint, timeoutMillis).toUpperCase();
                        // A 401 still counts as online because any RTSP reply shows the server is
                        // up, even when it demands credentials. The comparison ignores case
                        // because the line was upper-cased.
                        boolean result = responseStatusLine.contains("200 OK") || responseStatusLine.contains("401 UNAUTHORIZED");
                        LOG.debug("Online status of device {} is {}", host, result);
                        // The first endpoint that answers decides the result, even if the answer
                        // is a non-matching status. Later sources are never tried.
                        return result;
                    } catch (SocketTimeoutException ste) {
                        // timed out
                        return false;
                    } catch (IOException e) {
                        // log and try another method
                        LOG.debug("IOException while attempting to check online-offline state of {}", host, e);
                    }
                }
            }
        }

        // Reached only when no RTSP source exists or every attempt hit a non-timeout IOException.
        // A SocketTimeoutException returns false above without falling back.
        try {
            LOG.debug("Checking online status of device {} via ICMP ECHO", host);
            // InetAddress.isReachable may use a TCP echo instead of ICMP when the process lacks
            // the privilege to send ICMP.
            boolean result = host.toAddress().isReachable(timeoutMillis);
            LOG.debug("Online status of device {} is {}", host, result);
            return result;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the raw status line of the reply, for example "RTSP/1.0 200 OK".
     */
    private static String sendRtspOptionsRequest(URI rtspUri, int timeoutMillis) throws IOException {
        
        // This is a minimal RTSP request: the CSeq header is required, and the empty line ends the
        // headers.
        String request = "OPTIONS " + rtspUri.toString() + " RTSP/1.0\r\nCSeq: 1\r\n\r\n";

        SocketAddress socketAddress = new InetSocketAddress(rtspUri.getHost(),
                rtspUri.getPort() > 0 ? rtspUri.getPort() : DEFAULT_RTSP_PORT);

        // try-with-resources closes the socket, and with it its streams, on every path.
        try (Socket rtspClient = new Socket()) {
            rtspClient.connect(socketAddress, timeoutMillis);
            // The same timeout covers the connect step and each read, so a single check can take
            // up to about twice timeoutMillis.
            rtspClient.setSoTimeout(timeoutMillis);

            rtspClient.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            rtspClient.getOutputStream().flush();

            InputStreamReader inputStreamReader = new InputStreamReader(rtspClient.getInputStream(), StandardCharsets.UTF_8);
            BufferedReader responseStream = new BufferedReader(inputStreamReader);

            String statusLine = responseStream.readLine();
            if (statusLine == null) {
                throw new IOException("Connection closed before an RTSP response was received");
            }
            return statusLine;
        }
    }
}
