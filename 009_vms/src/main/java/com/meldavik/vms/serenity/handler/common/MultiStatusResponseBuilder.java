/*
 * Collects per-item outcomes as ResourceResponse entries and turns them into one HTTP response. It
 * returns 204 when nothing failed, 403 with one error when only failures were recorded, and 207
 * Multi-Status listing every entry when successes and failures are mixed. Each addErrorResponse
 * overload builds or takes a SerenityError and wraps it with status 403.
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

import javax.ws.rs.core.Response;

public class MultiStatusResponseBuilder {
  /**
   * One shared instance, so repeated addSuccess calls leave a single success entry in the set, and
   * build can find it with contains.
   */
  private static final ResourceResponse successfulResource = ResourceResponse.builder().status(Response.Status.NO_CONTENT.getStatusCode()).build();
  /**
   * A set, so equal entries are kept only once.
   */
  private Set<ResourceResponse> responses = new HashSet<>();

  public MultiStatusResponseBuilder addSuccess() {
    responses.add(successfulResource);
    return this;
  }

  public MultiStatusResponseBuilder addErrorResponse(final SerenityError error) {
    responses.add(ResourceResponse
      .builder()
      .status(Response.Status.FORBIDDEN.getStatusCode())
      .resource((Objects.requireNonNull(error)))
      .build());
    return this;
  }

  public MultiStatusResponseBuilder addErrorResponse(final SerenityCode code) {
    return addErrorResponse(code, null, null, null);
  }

  public MultiStatusResponseBuilder addErrorResponse(final SerenityCode code, final String field) {
    return addErrorResponse(code, field, null, null);
  }

  /**
   * Takes field before message, the reverse of the ErrorResponse overloads.
   */
  public MultiStatusResponseBuilder addErrorResponse(final SerenityCode code, final String field, final String message) {
    return addErrorResponse(code, field, message, null);
  }

  public MultiStatusResponseBuilder addErrorResponse(final SerenityCode code, final String field, final String message, final SerenityResource resource) {
    return addErrorResponse(SerenityError
      .builder()
      .code(code)
      .resource(resource)
      .field(field)
      .message(message)
      .build());
  }

  /**
   * Here the second argument is the message, and the field is left null.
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
      }

      // A lone error entry's resource is its SerenityError. If it has none, a generic
      // OPERATION_FAILED error is sent instead.
      SerenityError error = (SerenityError) responses
        .stream()
        .findFirst()
        .get()
        .getResource()
        .orElse(null);
      if (error == null) {
        error = SerenityError
          .builder()
          .code(SerenityCode.OPERATION_FAILED)
          .message("Unknown failure")
          .build();
      }
      return Response
          .status(Response.Status.FORBIDDEN)
          .entity(error)
          .header("Content-Type", "application/vnd.meldavik.resource+json")
          .build();
    } else if (!responses.contains(successfulResource)) {
      // For several errors and no success, only the first entry in HashSet iteration order is
      // sent, so which error appears is not fixed.
      return Response
          .status(Response.Status.FORBIDDEN)
          .entity(responses.stream().findFirst().get().getResource().get())
          .header("Content-Type", "application/vnd.meldavik.resource+json")
          .build();
    } else {
      // For mixed outcomes, every entry, including the single success entry, goes into the 207
      // body.
      return buildMultiStatusResponse(responses);
    }
  }

  public static Response buildMultiStatusResponse(final Collection<ResourceResponse> resourceResponses) {
    return
        Response
        .status(207) // MultiStatus
        .entity(MultiStatus
            .builder()
            .responses(resourceResponses)
            .build())
        .header("Content-Type", "application/vnd.meldavik.resource+json")
        .build();
  }
}
