/*
 * Exposes REST endpoints under the license capabilities path for fetching a capability request
 * binary, creating an activation, auto-activating against a license server and uploading a
 * license. Each endpoint passes its work to the bound Licensing service and turns any
 * LicensingException into an HTTP error through translate. translate maps the failure code to a
 * SerenityCode error body, or throws a dedicated exception. When a license or auto-activation
 * succeeds, one ADMIN_LICENSE_ADDED event is reported per newly added feature name. When either
 * fails, ADMIN_LICENSE_FAILURE is reported first. Static URI helpers build the links that
 * FeatureHandler embeds in its responses.
 */
package com.meldavik.vms.serenity.handler.licensing;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.business.api.LicensingException;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.handler.common.ErrorResponse;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.Activation;
import com.meldavik.vms.serenity.types.AutoActivation;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;

import java.io.IOException;
import java.net.URI;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supports rest endpoints for license activation.
 */
@Path(ActivationHandler.PATH)
@Authorized(ResourceTypeEnum.FEATURE)
@Produces("application/vnd.meldavik.resource+json")
@Component(immediate = true)
public class ActivationHandler implements RestSingleton {

    /**
     * Base path for every endpoint and URI helper here; FeatureHandler's capability links are
     * derived from it through capabilityRequestUri.
     */
    static final String PATH = "/system/license/capabilities";

    private static final Logger LOG = LoggerFactory.getLogger(ActivationHandler.class);

    /**
     * Sub-paths appended to PATH. ADD_LICENSE is served by two methods, and the request's content
     * type decides which one runs.
     */
    private static final String ADD_ACTIVATION = "/add_activation";
    private static final String ADD_LICENSE = "/add_license";
    private static final String AUTO_ACTIVATION = "/auto_activation";

    /**
     * Template whose {id} is a license id; it is filled by the GET mapping and by
     * capabilityRequestUri alike.
     */
    private static final String GET_BINARY = "/binary/{id}";

    private Authorization auth;
    private Licensing licensing;
    private EventReporting eventReporting;

    @Reference
    public void bindAuthorization(Authorization auth) {
        this.auth = auth;
    }

    @Reference
    public void bindLicensing(Licensing licensing) {
        LOG.debug("Bound to {}", licensing);
        this.licensing = licensing;
    }

    @Reference
    public void bindEventReporting(EventReporting eventReporting) {
        this.eventReporting = eventReporting;
    }

    static URI autoActivateUri() {
        return UriBuilder.fromPath(PATH).path(AUTO_ACTIVATION).build();
    }

    static URI addActivationUri() {
        return UriBuilder.fromPath(PATH).path(ADD_ACTIVATION).build();
    }

    static URI addLicenseUri() {
        return UriBuilder.fromPath(PATH).path(ADD_LICENSE).build();
    }

    /**
     * Expands the template with licenseId, so "abc" gives /system/license/capabilities/binary/abc;
     * this URI is the Location of a created activation and a link on pending features.
     */
    static URI capabilityRequestUri(String licenseId) {
        return UriBuilder.fromPath(PATH).path(GET_BINARY).build(licenseId);
    }

    @GET
    @Path(ActivationHandler.GET_BINARY)
    @Produces("application/vnd.meldavik.flexera.capabilityrequest")
    public Response getCapabilityRequest(@PathParam("id") String id) throws IOException {
        // Fetching the binary needs CREATE permission on FEATURE rather than a read permission;
        // the request goes on only when that permission holds.
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.FEATURE, CrudOperationEnum.CREATE));
        try {
            byte[] capabilityRequest = licensing.getCapabilityRequest(id);
            // The bytes are returned unchanged, with the media type set explicitly to match the
            // method's @Produces.
            return Response.ok(capabilityRequest, "application/vnd.meldavik.flexera.capabilityrequest").build();
        } catch (LicensingException ex) {
            throw translate(ex);
        }
    }

    @POST
    @Path(ActivationHandler.ADD_ACTIVATION)
    public Response addActivation(Activation activation) {

        // A missing body is rejected as a bad request before the licensing service is called.
        Preconditions.checkNotNull(activation, Preconditions.BadRequest, "Must provide Activation");

        try {
        // createActivation yields a license id. The 201 Created response points at the
        // capability-request URI for that id, not at the activation itself.
        String licenseId = licensing.createActivation(activation.getId(), activation.getCount());
            return Response.created(capabilityRequestUri(licenseId)).build();
        } catch (LicensingException ex) {
            throw translate(ex);
        }
    }

    @POST
    @Path(ActivationHandler.AUTO_ACTIVATION)
    public void autoActivation(AutoActivation autoActivation) {
        Preconditions.checkNotNull(autoActivation, Preconditions.BadRequest, "Must provide AutoActivation");

        try {
            // The returned set holds the names of newly added features, and each name becomes its
            // own event carrying FEATURE_NAME. An empty set reports nothing and the request still
            // succeeds.
            Set<String> newFeatures = licensing.autoActivate(autoActivation.getId(), autoActivation.getCount(),
                    autoActivation.getLicenseServer());
            newFeatures.forEach(feature ->
                    eventReporting.report(InternalSituationTypeEnum.ADMIN_LICENSE_ADDED, EventPropertyKey.FEATURE_NAME,
                                          feature)
            );
        } catch (LicensingException ex) {
            // The failure event is reported before translate runs, so it is still recorded when
            // translate throws its own exception for NOT_FOUND or COMPANY_NAME_NOT_SET.
            eventReporting.report(InternalSituationTypeEnum.ADMIN_LICENSE_FAILURE);
            throw translate(ex);
        }
    }

    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @POST
    @Path(ActivationHandler.ADD_LICENSE)
    public void addLicense(MultiPart licenseForm) {
        // Exactly one body part is accepted; a form with zero or several parts is a bad request.
        Preconditions.checkCondition(licenseForm.getBodyParts().size() == 1, Preconditions.BadRequest,
                "Invalid form data");
        BodyPart part = licenseForm.getBodyParts().get(0);
        // The part is read as bytes and handed to the byte-array overload, so multipart and raw
        // uploads share the same event reporting and error mapping.
        this.addLicense((byte[]) part.getEntityAs(byte[].class));
    }

    @Consumes("application/vnd.meldavik.flexera.license")
    @POST
    @Path(ActivationHandler.ADD_LICENSE)
    public void addLicense(byte[] response) {

        try {
            // Works like auto-activation: one ADMIN_LICENSE_ADDED event per returned feature, and
            // a failure event before the error is translated.
            Set<String> newFeatures = licensing.addLicense(response);
            newFeatures.forEach(feature ->
                    eventReporting.report(InternalSituationTypeEnum.ADMIN_LICENSE_ADDED, EventPropertyKey.FEATURE_NAME,
                                          feature));
        } catch (LicensingException ex) {
            eventReporting.report(InternalSituationTypeEnum.ADMIN_LICENSE_FAILURE);
            throw translate(ex);
        }
    }

    /**
     * Keeps the LicensingException as the cause and builds the error body from the mapped code.
     * The exception is returned rather than thrown, so each caller writes "throw translate(ex)".
     */
    private RuntimeException translate(LicensingException ex) {
        return new WebApplicationException(ex, ErrorResponse.buildErrorResponse(failureCodeToSerenityCode(ex)));
    }

    private SerenityCode failureCodeToSerenityCode(LicensingException ex) {
        SerenityCode serenityCode;
        // Every failure is logged at debug level with its stack trace, before the mapping.
        LOG.debug("Failure:", ex);
        switch (ex.getFailureCode()) {
            case ACTIVATION_CONFLICT:
                serenityCode = SerenityCode.ACTIVATION_CONFLICT;
                break;
            case INCOMPATIBLE_LICENSE:
                serenityCode = SerenityCode.INCOMPATIBLE_LICENSE;
                break;
            case INVALID_LICENSE:
                serenityCode = SerenityCode.INVALID_LICENSE;
                break;
            case COMPANY_NAME_NOT_SET:
                // This code ends in a bare 405 status with no SerenityCode body, and NOT_FOUND
                // becomes a 404. Both throw straight out of translate instead of returning a code.
                throw new WebApplicationException(405);
            case FNO_NOT_FOUND:
                serenityCode = SerenityCode.FNO_HOST_NOT_FOUND;
                break;
            case NOT_FOUND:
                throw new NotFoundException(ex);
            // Any unlisted failure code is logged as a warning and reported as OPERATION_FAILED.
            default:
                LOG.warn("Unknown failure", ex);
                serenityCode = SerenityCode.OPERATION_FAILED;
        }
        return serenityCode;
    }
}
