package com.meldavik.camera.driver.capture;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the conversations (HTTP, SOAP, RTSP, discovery) exchanged with the hosts whose capture is
 * switched on, so that a device's behaviour can be recorded and replayed by the device tester.
 */
public final class CaptureUtils {

    private static final Logger LOG = LoggerFactory.getLogger(CaptureUtils.class);

    /** SOAP 1.2 carries the action in the Content-Type, e.g. action="http://.../wsdl/GetProfiles". */
    private static final Pattern CONTENT_TYPE_ACTION = Pattern.compile("action=\"?([^\";]+)\"?");
    /** The first element inside the SOAP Body names the operation. */
    private static final Pattern SOAP_BODY_ELEMENT = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)");

    private static final Map<String, List<Conversation>> CAPTURES = new ConcurrentHashMap<>();

    private CaptureUtils() {
    }

    /** Starts recording the conversations with the given host (a name or an address). */
    public static void startCapture(String host) {
        CAPTURES.putIfAbsent(host, Collections.synchronizedList(new ArrayList<>()));
    }

    /** Stops recording for the host and returns what was recorded. */
    public static List<Conversation> stopCapture(String host) {
        List<Conversation> captured = CAPTURES.remove(host);
        return captured == null ? Collections.emptyList() : new ArrayList<>(captured);
    }

    public static boolean isCaptureActiveForHost(String host) {
        return host != null && CAPTURES.containsKey(host);
    }

    public static void storeConversation(Conversation conversation) {
        List<Conversation> captured = CAPTURES.get(conversation.getHost());
        if (captured != null) {
            captured.add(conversation);
        } else {
            LOG.debug("Capture not active for {}, dropping conversation {}", conversation.getHost(), conversation.getAction());
        }
    }

    /**
     * The SOAP action where the request carries one (Content-Type action parameter, SOAPAction
     * header, or the first element of the SOAP body), otherwise the HTTP method.
     */
    public static String getActionFromRequest(String method, Message request) {
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            if ("Content-Type".equalsIgnoreCase(header.getKey())) {
                Matcher m = CONTENT_TYPE_ACTION.matcher(header.getValue());
                if (m.find()) {
                    return lastSegment(m.group(1));
                }
            } else if ("SOAPAction".equalsIgnoreCase(header.getKey()) && !header.getValue().replace("\"", "").isEmpty()) {
                return lastSegment(header.getValue().replace("\"", ""));
            }
        }
        Matcher m = SOAP_BODY_ELEMENT.matcher(request.getBody());
        if (m.find()) {
            return m.group(1);
        }
        return method;
    }

    /** Records a raw (e.g. UDP discovery) exchange where capture is active for the sender's address. */
    public static void captureIfActive(InetAddress address, int port, byte[] request, byte[] response, String action) {
        String host = address.getHostAddress();
        if (!isCaptureActiveForHost(host)) {
            return;
        }
        storeConversation(Conversation.builder()
                .host(host)
                .path(":" + port)
                .action(action)
                .status(0)
                .request(Message.builder().body(new String(request, StandardCharsets.UTF_8)).build())
                .response(Message.builder().body(new String(response, StandardCharsets.UTF_8)).build())
                .build());
    }

    private static String lastSegment(String action) {
        int slash = action.lastIndexOf('/');
        return slash >= 0 ? action.substring(slash + 1) : action;
    }
}
