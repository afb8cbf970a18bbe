/*
 * Exposes REST endpoints under the licensing capabilities path for fetching a capability-request
 * binary, creating a manual activation, auto-activating against a license server, and uploading a
 * license as raw bytes or as a one-part multipart form. Collaborators arrive through setter
 * injection and are held in fields that the request methods read. Each POST endpoint first makes
 * the upgrade check, then calls Licensing. License-changing calls return a pair of feature sets
 * that sendEvents turns into one event per feature. A LicensingException is converted by translate
 * into a web exception carrying an error code, or is thrown directly as a plain HTTP status for
 * some codes.
 */
package com.meldavik.vms.serenity.handler.licensing;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.business.api.LicensingException;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.Activation;
import com.meldavik.vms.serenity.types.AutoActivation;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.validation.ErrorResponse;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.server.api.UpgradeIndicator;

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

import org.apache.commons.lang3.tuple.Pair;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path(ActivationHandler.PATH)
@Authorized(ResourceTypeEnum.FEATURE)
@Produces("application/vnd.meldavik.resource+json")
public class ActivationHandler implements RestSingleton {

    /**
     * The static URI helpers below fill the {version} segment of this template with
     * RequestContext.getVersion().
     */
    static final String PATH = "/system/{version}/license/capabilities";
    private static final Logger LOG = LoggerFactory.getLogger(ActivationHandler.class);

    private static final String ADD_ACTIVATION = "/add_activation";
    private static final String ADD_LICENSE = "/add_license";
    private static final String AUTO_ACTIVATION = "/auto_activation";
    private static final String GET_BINARY = "/binary/{id}";

    private Authorization auth;
    private Licensing licensing;
    private EventReporting eventReporting;
    private UpgradeIndicator upgradeIndicator;

    @Inject
    public void bindAuthorization(Authorization auth) {
        this.auth = auth;
    }

    @Inject
    public void bindLicensing(Licensing licensing) {
        LOG.debug("Bound to {}", licensing);
        this.licensing = licensing;
    }

    @Inject
    public void bindEventReporting(EventReporting eventReporting) {
        this.eventReporting = eventReporting;
    }

    @Inject
    public void bindUpgradeIndicator(UpgradeIndicator upgradeIndicator) {
        this.upgradeIndicator = upgradeIndicator;
    }

    /**
     * Builds the absolute path of the auto-activation endpoint; if the version is v1, this yields
     * /system/v1/license/capabilities/auto_activation.
     */
    static URI autoActivateUri() {
        return UriBuilder.fromPath(PATH)
                .path(AUTO_ACTIVATION).build(RequestContext.getVersion());
    }

    static URI addActivationUri() {
        return UriBuilder.fromPath(PATH)
                .path(ADD_ACTIVATION).build(RequestContext.getVersion());
    }

    static URI addLicenseUri() {
        return UriBuilder.fromPath(PATH)
                .path(ADD_LICENSE).build(RequestContext.getVersion());
    }

    /**
     * Template values are filled in order, version then id: with version v1 and licenseId abc, the
     * result is /system/v1/license/capabilities/binary/abc, the Location that addActivation
     * returns.
     */
    static URI capabilityRequestUri(String licenseId) {
        return UriBuilder.fromPath(PATH)
                .path(GET_BINARY).build(RequestContext.getVersion(), licenseId);
    }

    @GET
    @Path(GET_BINARY)
    @Produces("application/vnd.meldavik.flexera.capabilityrequest")
    public Response getCapabilityRequest(@PathParam("id") String id) throws IOException {
        // CREATE permission on FEATURE is checked before Licensing is called for the binary.
        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.FEATURE, CrudOperationEnum.CREATE));
        try {
            byte[] capabilityRequest = licensing.getCapabilityRequest(id);
            return Response.ok(capabilityRequest, "application/vnd.meldavik.flexera.capabilityrequest")
                    .build();
        } catch (LicensingException ex) {
            throw translate(ex);
        }
    }

    /*
     * Add activation
     */

    @POST
    @Path(ADD_ACTIVATION)
    public Response addActivation(Activation activation) {
        // The upgrade check is made before the body is validated or Licensing is touched.
        upgradeIndicator.checkInProgress("Cannot obtain an activation while an upgrade is in progress");
        SerenityPreconditions.checkNotNull(activation, SerenityPreconditions.BadRequest, "Must provide Activation");
        try {
            // Licensing creates the activation and returns a license id, which becomes the
            // Location of the 201 Created response and points at the binary endpoint.
            String licenseId = licensing.createActivation(activation.getId(), activation.getCount());
            return Response.created(capabilityRequestUri(licenseId)).build();
        } catch (LicensingException ex) {
            throw translate(ex);
        }
    }

    /*
     * Add auto activation
     */

    @POST
    @Path(AUTO_ACTIVATION)
    public void autoActivation(AutoActivation autoActivation) {
        upgradeIndicator.checkInProgress("Cannot auto license a system while upgrade is in progress");
        SerenityPreconditions.checkNotNull(autoActivation, SerenityPreconditions.BadRequest, "Must provide AutoActivation");
        try {
            // sendEvents reports the left-set features as added and the right-set features as
            // failures.
            Pair<Set<String>, Set<String>> result = licensing.autoActivate(autoActivation.getId(),
                    autoActivation.getCount(), autoActivation.getLicenseServer());
            sendEvents(result);
        } catch (LicensingException ex) {
            // The request body is logged with the exception before it is translated, which
            // addActivation does not do.
            LOG.error("Licensing exception when attempting to auto activate a license, {}", autoActivation, ex);
            throw translate(ex);
        }
    }

    /*
     * Add License
     */

    @POST
    @Path(ADD_LICENSE)
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    public void addLicense(MultiPart licenseForm) {
        upgradeIndicator.checkInProgress("Cannot license a system while upgrade is in progress");
        // Exactly one body part is accepted; an empty form or one with several parts is rejected
        // as a bad request, which also keeps the get(0) below in range.
        SerenityPreconditions.checkCondition(licenseForm.getBodyParts().size() == 1, SerenityPreconditions.BadRequest, "Invalid form data");
        BodyPart part = licenseForm.getBodyParts().get(0);
        // The part is read as bytes and passed to the raw-bytes overload, so both content types
        // share the same licensing call and events; on this path the upgrade check therefore runs
        // twice.
        addLicense(part.getEntityAs(byte[].class));
    }

    /**
     * This overload is selected when the body is sent with the license media type instead of as a
     * form.
     */
    @POST
    @Path(ADD_LICENSE)
    @Consumes({"application/vnd.meldavik.flexera.license"})
    public void addLicense(byte[] response) {
        upgradeIndicator.checkInProgress("Cannot license a system while upgrade is in progress");
        try {
            Pair<Set<String>, Set<String>> result = licensing.addLicense(response);
            sendEvents(result);
        } catch (LicensingException ex) {
            LOG.error("Licensing exception when attempting to add a license", ex);
            throw translate(ex);
        }
    }

    /**
     * Emits one event per feature name, added features first and then failed ones; an empty set
     * emits nothing.
     */
    private void sendEvents(Pair<Set<String>, Set<String>> result) {
        result.getLeft().forEach(feature -> eventReporting.report(
                InternalSituationTypeEnum.ADMIN_LICENSE_ADDED, EventPropertyKey.FEATURE_NAME, feature
                ));
        result.getRight().forEach(feature -> eventReporting.report(
                InternalSituationTypeEnum.ADMIN_LICENSE_FAILURE, EventPropertyKey.FEATURE_NAME, feature
                ));
    }

    /**
     * The exception is returned rather than thrown, so callers write throw translate(ex); if
     * failureCodeToSerenityCode throws first, that exception propagates instead.
     */
    private RuntimeException translate(LicensingException ex) {
        return new WebApplicationException(ex, ErrorResponse.buildErrorResponse(failureCodeToSerenityCode(ex)));
    }

    private SerenityCode failureCodeToSerenityCode(LicensingException ex) {
        LOG.debug("Failure:", ex);
        // Known codes map one-to-one to SerenityCode values, except COMPANY_NAME_NOT_SET and
        // NOT_FOUND, which throw a bare 405 and a NotFoundException without the error response
        // body.
        switch (ex.getFailureCode()) {
            case ACTIVATION_CONFLICT:
                return SerenityCode.ACTIVATION_CONFLICT;
            case INCOMPATIBLE_LICENSE:
                return SerenityCode.INCOMPATIBLE_LICENSE;
            case INVALID_LICENSE:
                return SerenityCode.INVALID_LICENSE;
            case COMPANY_NAME_NOT_SET:
                throw new WebApplicationException(405);
            case FNO_NOT_FOUND:
                return SerenityCode.FNO_HOST_NOT_FOUND;
            case NOT_FOUND:
                throw new NotFoundException(ex);
            default:
                // Any other code is logged at warn level and reported as OPERATION_FAILED.
                LOG.warn("Unknown failure", ex);
                return SerenityCode.OPERATION_FAILED;
        }
    }
}
