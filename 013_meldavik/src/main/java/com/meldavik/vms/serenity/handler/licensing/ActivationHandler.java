/*
 * Serves REST endpoints under the license capabilities path that activate the product and add
 * licenses, passing the work to Licensing. Creating an activation answers 201 Created pointing at
 * the binary capability request for the new license id. Auto activation and license upload report
 * one ADMIN_LICENSE_ADDED event per newly enabled feature, or ADMIN_LICENSE_FAILURE when Licensing
 * throws. The POST endpoints are refused while an upgrade is in progress. LicensingException
 * failure codes become HTTP error responses through translate and failureCodeToSerenityCode.
 */
package com.meldavik.vms.serenity.handler.licensing;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.business.api.LicensingException;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.Activation;
import com.meldavik.vms.serenity.types.AutoActivation;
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

import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.meldavik.vms.serenity.CrudOperationEnum.CREATE;
import static com.meldavik.vms.serenity.types.EventPropertyKey.FEATURE_NAME;
import static com.meldavik.vms.serenity.types.InternalSituationTypeEnum.ADMIN_LICENSE_ADDED;
import static com.meldavik.vms.serenity.types.InternalSituationTypeEnum.ADMIN_LICENSE_FAILURE;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.FEATURE;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkAuthorization;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkNotNull;

@Component
@Path(ActivationHandler.PATH)
@Authorized(ResourceTypeEnum.FEATURE)
@Produces("application/vnd.meldavik.resource+json")
public class ActivationHandler implements RestSingleton {
    /**
     * The {version} template segment is filled from RequestContext by the static URI helpers
     * below.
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
     * Each helper builds its URI with the version of the request being handled, as RequestContext
     * reports it.
     */
    static URI autoActivateUri() {
        return UriBuilder.fromPath(PATH).path(AUTO_ACTIVATION).build(RequestContext.getVersion());
    }

    static URI addActivationUri() {
        return UriBuilder.fromPath(PATH).path(ADD_ACTIVATION).build(RequestContext.getVersion());
    }

    static URI addLicenseUri() {
        return UriBuilder.fromPath(PATH).path(ADD_LICENSE).build(RequestContext.getVersion());
    }

    /**
     * The version fills {version} and licenseId fills {id}, so version V and id L give
     * /system/V/license/capabilities/binary/L.
     */
    static URI capabilityRequestUri(String licenseId) {
        return UriBuilder.fromPath(PATH).path(GET_BINARY).build(RequestContext.getVersion(), licenseId);
    }

    @GET
    @Path(GET_BINARY)
    @Produces("application/vnd.meldavik.flexera.capabilityrequest")
    public Response getCapabilityRequest(@PathParam("id") String id) throws IOException {
        // Requires permission to create FEATURE resources; checkAuthorization stops the request
        // otherwise.
        checkAuthorization(auth.isPermissible(FEATURE, CREATE));

        try {
            byte[] capabilityRequest = licensing.getCapabilityRequest(id);
            return Response.ok(capabilityRequest, "application/vnd.meldavik.flexera.capabilityrequest").build();
        } catch (LicensingException ex) {
            throw translate(ex);
        }
    }

    @POST
    @Path(ADD_ACTIVATION)
    public Response addActivation(Activation activation) {
        // The upgrade check runs before the null check, so during an upgrade even a missing body
        // gets the upgrade error.
        upgradeIndicator.checkInProgress("Cannot obtain an activation while an upgrade is in progress");
        checkNotNull(activation, BadRequest, "Must provide Activation");

        try {
            String licenseId = licensing.createActivation(activation.getId(), activation.getCount());
            // The Location header points at the capability request binary that
            // getCapabilityRequest serves for the new license id.
            return Response.created(capabilityRequestUri(licenseId)).build();
        } catch (LicensingException ex) {
            throw translate(ex);
        }
    }

    @POST
    @Path(AUTO_ACTIVATION)
    public void autoActivation(AutoActivation autoActivation) {
        upgradeIndicator.checkInProgress("Cannot auto license a system while upgrade is in progress");
        checkNotNull(autoActivation, BadRequest, "Must provide AutoActivation");

        try {
            // One event is reported per newly enabled feature, so an empty set reports nothing.
            // The void method gives a 204 No Content response under JAX-RS.
            Set<String> newFeatures = licensing.autoActivate(autoActivation.getId(), autoActivation.getCount(), autoActivation.getLicenseServer());
            newFeatures.forEach(feature -> eventReporting.report(ADMIN_LICENSE_ADDED, FEATURE_NAME, feature));
        } catch (LicensingException ex) {
            // The failure event is reported before translation, so it is recorded even when
            // translate ends in a 404 or 405.
            eventReporting.report(ADMIN_LICENSE_FAILURE);
            throw translate(ex);
        }
    }

    @POST
    @Path(ADD_LICENSE)
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public void addLicense(MultiPart licenseForm) {
        upgradeIndicator.checkInProgress("Cannot license a system while upgrade is in progress");
        // The form must hold exactly one body part; anything else is a bad request.
        SerenityPreconditions.checkCondition(licenseForm.getBodyParts().size() == 1, BadRequest, "Invalid form data");
        BodyPart part = licenseForm.getBodyParts().get(0);
        // Delegates to the byte[] overload with the part's raw bytes, so the upgrade check runs a
        // second time there.
        addLicense(part.getEntityAs(byte[].class));
    }

    @POST
    @Path(ADD_LICENSE)
    @Consumes("application/vnd.meldavik.flexera.license")
    public void addLicense(byte[] license) {
        upgradeIndicator.checkInProgress("Cannot license a system while upgrade is in progress");
        try {
            Set<String> newFeatures = licensing.addLicense(license);
            newFeatures.forEach(feature -> eventReporting.report(ADMIN_LICENSE_ADDED, FEATURE_NAME, feature));
        } catch (LicensingException ex) {
            eventReporting.report(ADMIN_LICENSE_FAILURE);
            // Only this path logs the licensing failure at error level, with its stack trace.
            LOG.error("Licensing exception when attempting to add a license", ex);
            throw translate(ex);
        }
    }

    /**
     * Wraps the exception in a WebApplicationException whose response carries the mapped
     * SerenityCode. For COMPANY_NAME_NOT_SET and NOT_FOUND, failureCodeToSerenityCode throws
     * first, so callers get a 405 or a NotFoundException instead.
     */
    private RuntimeException translate(LicensingException ex) {
        return new WebApplicationException(ex, ErrorResponse.buildErrorResponse(failureCodeToSerenityCode(ex)));
    }

    private SerenityCode failureCodeToSerenityCode(LicensingException ex) {
        LOG.debug("Failure:", ex);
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
            // Codes without a case are logged as a warning and reported as OPERATION_FAILED.
            default:
                LOG.warn("Unknown failure", ex);
                return SerenityCode.OPERATION_FAILED;
        }
    }
}
