/*
 * Records HTTP client exchanges for hosts where capture is switched on in CaptureUtils, as a
 * JAX-RS response filter. For each such exchange, filter builds a Conversation from the converted
 * request and response plus host, path, status and an action, then passes it to
 * CaptureUtils.storeConversation. The request is converted first because the action is derived
 * from the request method and that same converted message. Response conversion reads the entity
 * stream and puts an in-memory copy back, so the client can still read the body. Image responses
 * are never read and are stored as placeholder text.
 */
package com.meldavik.camera.driver.capture;

import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.ext.Provider;
import javax.ws.rs.ext.RuntimeDelegate;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class HttpCaptureFilter implements ClientResponseFilter {

    private static final Logger LOG = LoggerFactory.getLogger(HttpCaptureFilter.class);

    @Override
    public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) throws IOException {
        final String host = requestContext.getUri().getHost();

        // Everything depends on this check: when capture is off for the host, neither context is
        // read and the response stream stays untouched.
        if (CaptureUtils.isCaptureActiveForHost(host)) {
            // Kept in a local so one message object serves both as the stored request and as input
            // to getActionFromRequest.
            final Message request = convertRequestToMessage(requestContext);

            final Conversation conversation = Conversation.builder()
                    .request(request)
                    .response(convertResponseToMessage(responseContext))
                    .host(host)
                    .path(requestContext.getUri().getPath())
                    .status(responseContext.getStatus())
                    .action(CaptureUtils.getActionFromRequest(requestContext.getMethod(), request))
                    .build();
            LOG.debug("Capturing conversation with {} on {} {}", conversation.getHost(), conversation.getAction(), conversation.getPath());
            CaptureUtils.storeConversation(conversation);
        }
    }

    // Convert the client response to a message.  Also restore the response stream to the client so that it can be read.
    private Message convertResponseToMessage(ClientResponseContext responseContext) throws IOException {
        final Message.Builder builder = Message.builder();
        // Only the first value of each header is kept, so extra values of a multi-valued header
        // are dropped from the capture.
        responseContext.getHeaders().forEach((k, v) -> builder.addHeaders(k, v.get(0)));

        String response;

        // A missing Content-Type becomes an empty string and takes the text branch. For an
        // "image/" type the stream is left unread, so the client receives it unchanged.
        if (Strings.nullToEmpty(responseContext.getHeaderString("Content-Type")).startsWith("image/")) {
            response = "Image received but omitted";
        } else {
            // Try-with-resources closes the original stream, but only after its bytes are buffered
            // below.
            try (InputStream io = responseContext.getEntityStream()) {
                byte[] responseBytes = IOUtils.toByteArray(io);
                // The body is decoded as UTF-8 whatever charset the response declares.
                response = new String(responseBytes, StandardCharsets.UTF_8);
                // Without this the client would find the stream already consumed and closed. It
                // must come after the read, because it reuses the same buffered bytes.
                responseContext.setEntityStream(new ByteArrayInputStream(responseBytes));
            }
        }

        return builder.body(response).build();
    }

    // Some raw objects may not get converted to their string values correctly, this will get their raw header value
    private String getValue(Object value) {
        RuntimeDelegate rd = RuntimeDelegate.getInstance();
        // The JAX-RS runtime is asked for a delegate matching the value's runtime class. When none
        // exists, plain toString is used instead.
        RuntimeDelegate.HeaderDelegate hd = rd.createHeaderDelegate(value.getClass());
        if (hd != null) {
            return hd.toString(value);
        }

        return value.toString();
    }

    /**
     * Convert the request passing through the client into a message.
     *
     * @param requestContext The client context
     * @return The message captured from the context
     */
    private Message convertRequestToMessage(ClientRequestContext requestContext) {
        Object entity = requestContext.getEntity();
        // An Entity wrapper is unwrapped so the checks below look at its payload.
        if (entity instanceof Entity) {
            entity = ((Entity) entity).getEntity();
        }
        // Byte arrays are decoded as UTF-8 so they can be stored as body text.
        if (entity instanceof byte[]) {
            entity = new String((byte[]) entity, StandardCharsets.UTF_8);
        }
        final Message.Builder builder = Message.builder();
        // Any other payload type, or no entity at all, gives a message with headers but no body.
        if (entity instanceof String) {
            builder.body((String) entity);
        }
        // As with responses, only the first value of each header is kept, rendered through
        // getValue.
        requestContext.getHeaders().forEach((k, v) -> builder.addHeaders(k, getValue(v.get(0))));
        return builder.build();
    }

}
