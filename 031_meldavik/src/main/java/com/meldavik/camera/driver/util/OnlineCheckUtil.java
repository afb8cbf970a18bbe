/*
 * Decides whether a camera device is reachable, first by sending a raw RTSP OPTIONS request to the
 * device's RTSP sources and reading only the response status line, then by an ICMP reachability
 * test on the host. isOnline sets the order of the checks, and sendRtspOptionsRequest does the
 * socket exchange for one URI.
 */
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

public class OnlineCheckUtil {

    private OnlineCheckUtil() {
        // do not instantiate
    }

    private static final Logger LOG = LoggerFactory.getLogger(OnlineCheckUtil.class);
    private static final int DEFAULT_RTSP_PORT = 554;

    /**
     * Returns true or false depending upon if a device is online.
     *
     * RTSP OPTIONS is tried first on the device's RTSP video sources; a
     * 200 OK or 401 Unauthorized response is treated as proof-of-life.
     * If no RTSP source gives an answer, an ICMP ECHO is used instead.
     */
    public static boolean isOnline(DeviceDriver deviceDriver, Host host, int timeout) {
        // The first RTSP source that returns any status line decides the result; sources of other
        // types are skipped.
        for (CameraDevice device : deviceDriver.getCameraDevices()) {
            for (VideoDataSource videoDataSource : device.getVideoDataSources()) {
                if (videoDataSource instanceof RtspVideoDataSource) {
                    RtspVideoDataSource rtspVideoDataSource = (RtspVideoDataSource) videoDataSource;
                    URI rtspEndpoint = rtspVideoDataSource.getRtspEndpoint();

                    try {
                        LOG.debug("Checking online status of device {} via RTSP OPTIONS on URI {}", host, rtspEndpoint);
                        String responseStatusLine = sendRtspOptionsRequest(rtspEndpoint, timeout).toUpperCase();
                        // Example: the status line "RTSP/1.0 401 Unauthorized" is upper-cased and
                        // matches "401 UNAUTHORIZED", giving true; the empty string returned for a
                        // closed connection matches neither and gives false.
                        boolean result = responseStatusLine.contains("200 OK") || responseStatusLine.contains("401 UNAUTHORIZED");
                        LOG.debug("Online status of device {} is {}", host, result);
                        return result;
                    } catch (SocketTimeoutException nhe) {
                        return false;
                    } catch (IOException ioe) {
                        // Any other I/O failure moves on to the next RTSP source and, once none
                        // remain, to the ICMP check.
                        LOG.debug("IOException while attempting to check online-offline state of {}", host, ioe);
                    }
                }
            }
        }
        try {
            LOG.debug("Checking online status of device {} via ICMP ECHO", host);
            boolean result = host.toAddress().isReachable(timeout);
            LOG.debug("Online status of device {} is {}", host, result);
            return result;
        } catch (IOException e) {
            return false;
        }
    }

    private static String sendRtspOptionsRequest(URI rtspUri, int timeout) throws IOException {
        String request = "OPTIONS " + rtspUri.toString() + " RTSP/1.0\r\n" + "CSeq: 1\r\n\r\n";
        // getPort() returns -1 when the URI has no port, which selects 554.
        SocketAddress socketAddress = new InetSocketAddress(rtspUri.getHost(),
                rtspUri.getPort() > 0 ? rtspUri.getPort() : DEFAULT_RTSP_PORT);
        try (Socket rtspClient = new Socket()) {
            rtspClient.connect(socketAddress, timeout);
            // The same timeout bounds both the connect and the blocking readLine below.
            rtspClient.setSoTimeout(timeout);
            rtspClient.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            rtspClient.getOutputStream().flush();
            BufferedReader responseStream = new BufferedReader(
                    new InputStreamReader(rtspClient.getInputStream(), StandardCharsets.UTF_8));
            String statusLine = responseStream.readLine();
            // connection closed without any response
            return statusLine != null ? statusLine : "";
        }
    }
}
