/*
 * Provides endpoints that commission (link) and decommission (unlink) devices against licenses.
 * Both take a list of resource references and require every one to be a DEVICE. They then handle
 * each device in turn through the Licensing service. link collects one outcome per device into a
 * multi-status response and reports an event for each success. unlink reports an event only for
 * devices the service says it decommissioned. Both invalidate the assignment cache once after the
 * loop, whatever the outcomes.
 */
package com.meldavik.vms.serenity.handler.licensing;

import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.CommissionResponseEnum;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.serenity.handler.common.MultiStatusResponseBuilder;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityResourceRefs;
import com.meldavik.vms.util.log.AlwaysLogger;

import java.net.URI;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supports rest endpoints for device commissioning.
 */
@Path(CommissioningHandler.PATH)
@Authorized(ResourceTypeEnum.LICENSE)
@Produces("application/vnd.meldavik.resource+json")
@Consumes("application/vnd.meldavik.resource+json")
@Component(immediate = true)
public class CommissioningHandler implements RestSingleton {

    /**
     * Base path that LINK and UNLINK are appended to, both for routing and in linkUri and
     * unlinkUri.
     */
    static final String PATH = "/system/license/commission";
    private static final Logger LOG = LoggerFactory.getLogger(CommissioningHandler.class);

    private static final String LINK = "/link";
    private static final String UNLINK = "/unlink";

    private Licensing licensing;
    private EventReporting eventReporting;
    private AssignmentController assignmentController;

    static URI linkUri() {
        return UriBuilder.fromPath(PATH).path(LINK).build();
    }

    static URI unlinkUri() {
        return UriBuilder.fromPath(PATH).path(UNLINK).build();
    }

    @Reference
    public void bindLicensing(Licensing licensing) {
        this.licensing = licensing;
    }

    @Reference
    public void bindEventReporting(EventReporting eventReporting) {
        this.eventReporting = eventReporting;
    }

    @Reference
    public void bindAssignmentController(AssignmentController assignmentController) {
        this.assignmentController = assignmentController;
    }

    @POST
    @Path(CommissioningHandler.LINK)
    public Response link(SerenityResourceRefs refs) {
        // The whole request is rejected if any ref is not a DEVICE, so a mixed list commissions
        // nothing. An empty list passes, because allMatch is true on an empty stream, and then
        // only the cache is invalidated.
        Preconditions.checkCondition(refs.getRefs().stream()
                .allMatch(r -> r.getResourceRefTypeEnum() == ResourceTypeEnum.DEVICE), Preconditions.BadRequest,
                "Invalid resource type");

        // Holds one success or error entry per ref, so one failing device does not stop the others
        // from being commissioned.
        MultiStatusResponseBuilder builder = new MultiStatusResponseBuilder();
        for (ResourceRef ref : refs.getRefs()) {
            // Each device is commissioned on its own. If refs A and B are sent and B returns
            // FAIL_COUNT, the response holds a success for A and a LICENSE_COUNT_EXCEEDED error
            // naming B.
            CommissionResponseEnum resp = licensing.commission(ref.getResourceRefId());
            switch (resp) {
                case FAIL_COUNT:
                    LOG.info("Failed to commission device {}, licensed channel count exceeded",
                            ref.getResourceRefId());
                    builder.addErrorResponse(SerenityCode.LICENSE_COUNT_EXCEEDED, "Count exceeded",
                            ref.toSerenityResourceRef());
                    break;
                case OK:
                    // Only successful commissions are logged through AlwaysLogger and reported as
                    // ADMIN_DEVICE_COMMISSIONED with the device id.
                    AlwaysLogger.log("Commissioning device {}", ref.getResourceRefId());
                    eventReporting.report(InternalSituationTypeEnum.ADMIN_DEVICE_COMMISSIONED,
                            EventPropertyKey.DEVICE_ID, ref.getResourceRefId());
                    builder.addSuccess();
                    break;
                case FAIL_NO_SUCH_DEVICE:
                    // This is the only case that names a field, "id", as the invalid value.
                    builder.addErrorResponse(SerenityCode.INVALID_VALUE, "id", "No such device",
                            ref.toSerenityResourceRef());
                    break;
                case FAIL_NO_LICENSE:
                    builder.addErrorResponse(SerenityCode.NO_LICENSE, "No license for this device",
                            ref.toSerenityResourceRef());
                    break;
                case FAIL_DEVICE_NOT_READY:
                    builder.addErrorResponse(SerenityCode.CAMERA_UNAVAILABLE, "Device not ready",
                            ref.toSerenityResourceRef());
                    break;
                // An unrecognised outcome is logged and added as OPERATION_FAILED without the
                // device's reference attached.
                default:
                    LOG.warn("Unknown response code {}", resp);
                    builder.addErrorResponse(SerenityCode.OPERATION_FAILED);
                    break;
            }
        }

        // Runs once after all refs are processed, even when every device failed.
        assignmentController.invalidateAssignmentCache();

        return builder.build();
    }

    @POST
    @Path(CommissioningHandler.UNLINK)
    public void unlink(SerenityResourceRefs refs) {
        // Same all-DEVICE rule as link; an empty list passes and changes nothing but the cache.
        Preconditions.checkCondition(refs.getRefs().stream()
                .allMatch(r -> r.getResourceRefTypeEnum() == ResourceTypeEnum.DEVICE), Preconditions.BadRequest,
                "Invalid resource type");

        for (ResourceRef ref : refs.getRefs()) {
            // When decommission returns false, nothing is logged or reported and no error reaches
            // the caller, so the request succeeds either way.
            if (licensing.decommission(ref.getResourceRefId())) {
                AlwaysLogger.log("Decommissioning device {}", ref.getResourceRefId());
                eventReporting.report(InternalSituationTypeEnum.ADMIN_DEVICE_DECOMMISSIONED,
                        EventPropertyKey.DEVICE_ID, ref.getResourceRefId());
            }
        }

        // As in link, the cache is invalidated once after the loop, regardless of how many devices
        // changed.
        assignmentController.invalidateAssignmentCache();
    }
}
