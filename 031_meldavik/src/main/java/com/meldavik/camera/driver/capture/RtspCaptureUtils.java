package com.meldavik.camera.driver.capture;

import com.meldavik.stargate.media.rtsp.RtspMessage;
import com.meldavik.stargate.media.rtsp.client.RtspClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspCaptureUtils {

    private static final Logger LOG = LoggerFactory.getLogger(RtspCaptureUtils.class);

    /**
     * Create a response filter that will determine if the response should be captured.
     * @param host The host name to capture if applicable.
     * @return The response filter for this host to provide to the RtspClient.
     */
    public static RtspClient.RtspResponseFilter newCaptureFilter(final String host) {
        // The host is fixed when the filter is created, and the capture check runs on every
        // response, so capture can be switched on or off later.
        return (request, response) -> {
            if (CaptureUtils.isCaptureActiveForHost(host)) {
                // Trailing slashes are removed so that, for example, "/stream/" and "/stream" are
                // stored under the same path.
                String path = removeTrailingSlashIfPresent(request.uri().getPath());
                LOG.info("Capturing response {} {}", path, response.status());
                Conversation conversation = Conversation.builder()
                        .action(request.methodAsString())
                        .host(host)
                        .path(path)
                        .request(convertToMessage(request))
                        .response(convertToMessage(response))
                        .status(response.status().code())
                        .build();
                CaptureUtils.storeConversation(conversation);
            }
        };
    }

    public static String removeTrailingSlashIfPresent(String path) {
        // Only one slash is removed: "/a//" becomes "/a/". An empty path stays empty.
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Convert the rtsp message to a capture message.
     * @param message The rtsp message
     * @return The capture message.
     */
    public static Message convertToMessage(RtspMessage message) {
        final Message.Builder builder = Message.builder();
        // Every header entry is copied, so repeated RTSP headers are all kept.
        message.headers().forEach((e) -> builder.addHeaders(e.getKey(), e.getValue()));
        return builder.body(message.getContentAsString()).build();
    }

    /**
     * Utility class with static members only; the private constructor blocks instantiation.
     */
    private RtspCaptureUtils() {
        LOG.debug("Used");
    }
}
