package com.meldavik.camera.driver.util;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.util.http.HttpClientUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.Optional;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

/**
 * {@link SnapshotUtil} provides static methods for retrieving a snapshot from a specified location.
 *
 */
public class SnapshotUtil {

    /**
     * Private so the class is only used through its static methods and is never instantiated.
     */
    private SnapshotUtil() {}

    /**
     * Makes an HTTP GET request to the specified {@link String} URI to retrieve a snapshot.
     *
     * @param snapshotUriString contains the (not nullable) {@link String} URI to make request to
     * @param credentials contains the (optional) credentials to be supplied with the GET request
     * @param client contains the (not nullable) {@link Client}
     * @return a {@link ByteBuffer}
     *
     * @throws URISyntaxException if the {@link URI} is invalid
     * @throws DriverException on any other error
     */
    public static ByteBuffer getSnapshot(String snapshotUriString, Optional<Credentials> credentials, Client client)
            throws URISyntaxException {

        // Create a URI instance to make sure that the specified URI is valid
        URI snapshotUri = new URI(snapshotUriString);

        // Parsing happens before any request, so a malformed string fails with URISyntaxException
        // and no connection is attempted.
        return getSnapshot(snapshotUri, credentials, client);
    }

    /**
     * Makes an HTTP GET request to the specified {@link URI} to retrieve a snapshot.
     *
     * @param snapshotUri contains the (not nullable) {@link URI} to make request to
     * @param credentials contains the (optional) credentials to be supplied with the GET request
     * @param client contains the (not nullable) {@link Client}
     * @return a {@link ByteBuffer}
     *
     * @throws NullPointerException if client is null
     * @throws DriverException on any other error
     */
    public static ByteBuffer getSnapshot(URI snapshotUri, Optional<Credentials> credentials, Client client) {

        // The request is built from the caller's client, so that client's configuration applies
        // and it is not closed here.
        Invocation.Builder invocationBuilder = client.target(snapshotUri).request();
        // Add auth if present
        HttpClientUtil.addAuthentication(invocationBuilder, credentials);

        return getSnapshot(invocationBuilder, snapshotUri);
    }

    /**
     * Throws DriverException when the status is not in the 2xx family or the body is not an image
     * type.
     */
    private static ByteBuffer getSnapshot(Invocation.Builder invocationBuilder, URI snapshotUri) {
        Response response = null;
        try {
            response = invocationBuilder.get();
            // Only 2xx responses are read; redirects and errors all fall through to the status
            // exception below.
            if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
                // Validate that the device returned an image
                if ((response.getMediaType() == null) || (!response.getMediaType().getType().equals("image"))) {
                    // A missing content type is rejected as well, so the body is read only when it
                    // is declared as an image.
                    throw new DriverException(
                            "HTTP call to get snapshot did not return an image, instead got content type: "
                                    + response.getMediaType());
                }

                // Any image subtype is accepted, for example image/jpeg or image/png.
                return ByteBuffer.wrap(response.readEntity(byte[].class));
            }

            throw new DriverException(
                    String.format("Get snapshot from %s returned HTTP status %d", snapshotUri, response.getStatus()));

        } finally {
            // Runs on success and on every exception, so the response is closed even when
            // readEntity or validation throws.
            if (response != null)
                response.close();
        }
    }

}
