package com.meldavik.vms.recordermanager.vxs;

import com.meldavik.vms.serenity.client.api.SerenityResponse;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Status checks on the responses a VxS recorder gives to the recorder manager's requests.
 */
public final class ResponseUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ResponseUtil.class);

    private ResponseUtil() {
    }

    /**
     * True for any 2xx status.
     */
    public static boolean isSuccessful(final SerenityResponse response) {
        return Response.Status.Family.familyOf(response.getResponseCode()) == Response.Status.Family.SUCCESSFUL;
    }

    /**
     * True for 409 Conflict (the resource already exists on the recorder).
     */
    public static boolean isConflict(final SerenityResponse response) {
        return response.getResponseCode() == Response.Status.CONFLICT.getStatusCode();
    }

    /**
     * Throws an IllegalStateException with the message built by String.format(format, args) and
     * the status code when the response is not 2xx.
     */
    public static void throwIfNotSuccessful(final SerenityResponse response, final String format, final Object... args) {
        if (!isSuccessful(response)) {
            throw new IllegalStateException(String.format(format, args) + " (HTTP " + response.getResponseCode() + ")");
        }
    }

    /**
     * Logs a warning (an slf4j pattern with its arguments) and the status code when the response
     * is not 2xx.
     */
    public static void warnIfNotSuccessful(final SerenityResponse response, final String format, final Object... args) {
        if (!isSuccessful(response)) {
            LOG.warn(format, args);
            LOG.warn("VxS answered HTTP {}", response.getResponseCode());
        }
    }
}
