/*
 * Collects per-item outcomes of a batch operation and turns them into one JAX-RS response. Callers
 * chain addSuccess and addErrorResponse calls, then call build. Errors are stored as 403 entries
 * carrying a SerenityError, and all successes share one 204 entry. build answers 204 when nothing
 * failed, 403 with a single error body when only failures were recorded, and 207 Multi-Status
 * listing every entry when successes and failures are mixed.
 */
package com.meldavik.vms.serenity.handler.common;

import com.meldavik.vms.serenity.types.MultiStatus;
import com.meldavik.vms.serenity.types.ResourceResponse;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityError;
import com.meldavik.vms.serenity.types.SerenityResource;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

public class MultiStatusResponseBuilder {

    /**
     * One shared instance stands for every success, so repeated addSuccess calls leave a single
     * entry in the set and build can test for success with contains.
     */
    private static final ResourceResponse successfulResource = ResourceResponse.builder()
            .status(Response.Status.NO_CONTENT.getStatusCode())
            .build();

    /**
     * This is a HashSet, so iteration does not follow insertion order. Where build takes the first
     * error, it gets whichever entry the set yields first.
     */
    private Set<ResourceResponse> responses = new HashSet<>();

    public MultiStatusResponseBuilder addSuccess() {
        responses.add(successfulResource);
        return this;
    }

    public MultiStatusResponseBuilder addErrorResponse(final SerenityError error) {
        responses.add(
                ResourceResponse.builder()
                        .status(Response.Status.FORBIDDEN.getStatusCode())
                        .resource(Objects.requireNonNull(error))
                        .build());
        return this;
    }

    public MultiStatusResponseBuilder addErrorResponse(final SerenityCode code) {
        return addErrorResponse(code, null, null, null);
    }

    public MultiStatusResponseBuilder addErrorResponse(final SerenityCode code, final String field) {
        return addErrorResponse(code, field, null, null);
    }

    public MultiStatusResponseBuilder addErrorResponse(final SerenityCode code, final String field, final String message) {
        return addErrorResponse(code, field, message, null);
    }

    /**
     * The shorter overloads delegate here and fill the arguments they lack with null.
     */
    public MultiStatusResponseBuilder addErrorResponse(final SerenityCode code, final String field, final String message, final SerenityResource resource) {
        return addErrorResponse(SerenityError.builder()
                .code(code)
                .resource(resource)
                .field(field)
                .message(message)
                .build());
    }

    /**
     * This equals the four-argument form with a null field. Its argument order differs from the
     * three-argument overload, where the second argument is the field.
     */
    public MultiStatusResponseBuilder addErrorResponse(final SerenityCode code, final String message, final SerenityResource resource) {
        return addErrorResponse(code, null, message, resource);
    }

    public Response build() {
        if (responses.size() == 0) {
            return Response.noContent().build();
        } else if (responses.size() == 1) {
            if (responses.contains(successfulResource)) {
                return Response.noContent().build();
            } else {
                // A single non-success entry holds the error passed to addErrorResponse. The
                // fallback error covers an entry that has no resource.
                SerenityError error = (SerenityError) responses.stream().findFirst().get().getResource().orElse(null);
                if (error == null) {
                    error = SerenityError.builder()
                            .code(SerenityCode.OPERATION_FAILED)
                            .message("Unknown failure")
                            .build();
                }
                return Response.status(Response.Status.FORBIDDEN)
                        .entity(error)
                        .header(HttpHeaders.CONTENT_TYPE, "application/vnd.meldavik.resource+json")
                        .build();
            }
        } else {
            // With several entries and no success entry, only the first error the set yields is
            // returned, as a plain 403. Two failures therefore give one error body, not a 207.
            if (!responses.contains(successfulResource)) {
                return Response.status(Response.Status.FORBIDDEN)
                        .entity(responses.stream().findFirst().get().getResource().get())
                        .header(HttpHeaders.CONTENT_TYPE, "application/vnd.meldavik.resource+json")
                        .build();
            } else {
                // Example: addSuccess followed by addErrorResponse(code) leaves two entries, one
                // of them the success entry, so the result is a 207 listing both.
                return buildMultiStatusResponse(responses);
            }
        }
    }

    /**
     * Being static, this lets callers with their own collection of ResourceResponse values build
     * the 207 directly, without the set this builder uses.
     */
    public static Response buildMultiStatusResponse(final Collection<ResourceResponse> resourceResponses) {
        // 207 Multi-Status
        return Response.status(207)
                .entity(MultiStatus.builder()
                        .addResponses(resourceResponses)
                        .build())
                .header(HttpHeaders.CONTENT_TYPE, "application/vnd.meldavik.resource+json")
                .build();
    }
}
