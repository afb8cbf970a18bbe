package com.meldavik.vms.serenity.validation;

import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityError;
import com.meldavik.vms.serenity.types.SerenityResource;

import javax.ws.rs.core.Response;

/**
 * Builds the response carrying a serenity error resource. Every variant answers HTTP 403 whatever
 * the SerenityCode; the code travels only in the body.
 */
public abstract class ErrorResponse {

    public static final String ERROR_MEDIA_TYPE = "application/vnd.meldavik.resource+json";

    public static Response buildErrorResponse(final SerenityCode statusCode) {
        return buildErrorResponse(statusCode, null, null, null);
    }

    public static Response buildErrorResponse(final SerenityCode statusCode, final String message) {
        return buildErrorResponse(statusCode, message, null, null);
    }

    public static Response buildErrorResponse(final SerenityCode statusCode, final String message, final String field) {
        return buildErrorResponse(statusCode, message, field, null);
    }

    /**
     * Null message, field or resource are left out of the body.
     */
    public static Response buildErrorResponse(final SerenityCode statusCode, final String message, final String field,
                                              final SerenityResource resource) {
        return buildErrorResponse(SerenityError
                .builder()
                .code(statusCode)
                .message(message)
                .field(field)
                .resource(resource)
                .build());
    }

    public static Response buildErrorResponse(final SerenityError error) {
        return Response
                .status(Response.Status.FORBIDDEN)
                .entity(error)
                .header("Content-Type", ERROR_MEDIA_TYPE)
                .build();
    }
}
