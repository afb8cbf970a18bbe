/*
 * REST endpoints that commission (link) devices against the system license or decommission
 * (unlink) them. Each POST handler runs the upgrade check first, then requires every ref to be of
 * type DEVICE, then hands the whole batch to Licensing in one call and reports one admin event per
 * affected device. link turns each device's CommissionResponseEnum into a success or error entry
 * of a multi-status response, while unlink returns no body. The collaborators are set through
 * @Inject setter methods, so both handlers rely on injection having completed.
 */
package com.meldavik.vms.serenity.handler.licensing;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.CommissionResponseEnum;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.handler.common.MultiStatusResponseBuilder;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityResourceRefs;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.server.api.UpgradeIndicator;
import com.meldavik.vms.util.log.AlwaysLogger;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path(CommissioningHandler.PATH)
@Authorized(ResourceTypeEnum.LICENSE)
@Produces("application/vnd.meldavik.resource+json")
@Consumes("application/vnd.meldavik.resource+json")
public class CommissioningHandler implements RestSingleton {

    /**
     * The one template variable, {version}, is filled from RequestContext.getVersion() when a URI
     * is built, so with a version value of 2 linkUri() yields /system/2/license/commission/link.
     */
    static final String PATH = "/system/{version}/license/commission";
    private static final Logger LOG = LoggerFactory.getLogger(CommissioningHandler.class);

    /**
     * Sub-path segments for the two POST actions; FeatureHandler reuses them so its per-feature
     * link and unlink paths end in the same words.
     */
    static final String LINK = "link";
    static final String UNLINK = "unlink";

    private Licensing licensing;
    private EventReporting eventReporting;
    private UpgradeIndicator upgradeIndicator;

    static URI linkUri() {
        return UriBuilder.fromPath(PATH).path(LINK).build(RequestContext.getVersion());
    }

    static URI unlinkUri() {
        return UriBuilder.fromPath(PATH).path(UNLINK).build(RequestContext.getVersion());
    }

    @Inject
    public void bindLicensing(Licensing licensing) {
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

    @POST
    @Path(LINK)
    public Response link(SerenityResourceRefs refs) {
        // Runs before validation and before Licensing is called, with the message to use if an
        // upgrade is running.
        upgradeIndicator.checkInProgress("Cannot commission during an upgrade");
        // allMatch is true for an empty list, so an empty request passes and produces an empty
        // multi-status. A single non-device ref rejects the whole request with BadRequest before
        // any device is touched.
        SerenityPreconditions.checkCondition(refs.getRefs().stream().allMatch(
                r -> r.getResourceRefTypeEnum() == ResourceTypeEnum.DEVICE),
                SerenityPreconditions.BadRequest, "Invalid resource type");

        MultiStatusResponseBuilder builder = new MultiStatusResponseBuilder();
        // Sized to the request, but only OK results add an event, so ALREADY_COMMISSIONED and
        // failed devices never appear in the report.
        List<Map<EventPropertyKey, Object>> events = new ArrayList<>(refs.getRefs().size());
        // The LinkedHashMap keeps the order Licensing returns, and the multi-status entries are
        // added in that order.
        LinkedHashMap<ResourceRef, CommissionResponseEnum> results = licensing.commission(refs.getRefs());
        for(Map.Entry<ResourceRef, CommissionResponseEnum> result : results.entrySet()) {
            final ResourceRef ref = result.getKey();
            CommissionResponseEnum resp = result.getValue();

            switch (resp) {
                case OK:
                    AlwaysLogger.log("Commissioning device {}", ref.getResourceRefId());
                    events.add(ImmutableMap.of(EventPropertyKey.DEVICE_ID, ref.getResourceRefId()));
                    builder.addSuccess();
                    break;
                case FAIL_NO_LICENSE:
                    builder.addErrorResponse(SerenityCode.NO_LICENSE, "No license for this device",
                            ref.toSerenityResourceRef());
                    break;
                case FAIL_DEVICE_NOT_READY:
                    builder.addErrorResponse(SerenityCode.CAMERA_UNAVAILABLE, "Device not ready",
                            ref.toSerenityResourceRef());
                    break;
                case FAIL_COUNT:
                    LOG.info("Failed to commission device {}, licensed channel count exceeded", ref.getResourceRefId());
                    builder.addErrorResponse(SerenityCode.LICENSE_COUNT_EXCEEDED, "Count exceeded",
                            ref.toSerenityResourceRef());
                    break;
                // This is the only error entry that names a field; it points the client at "id" as
                // the invalid value.
                case FAIL_NO_SUCH_DEVICE:
                    builder.addErrorResponse(SerenityCode.INVALID_VALUE, "id", "No such device",
                            ref.toSerenityResourceRef());
                    break;
                // Already commissioned counts as success, so repeating a link request does not
                // fail, but no new event is raised for it.
                case ALREADY_COMMISSIONED:
                    AlwaysLogger.log("Device already commissioned {}", ref.getResourceRefId());
                    builder.addSuccess();
                    break;
                // Catches any enum constant not handled above; the generic error carries no
                // resource ref, so the client cannot tell which device it belongs to.
                default:
                    LOG.warn("Unknown response code {}", resp);
                    builder.addErrorResponse(SerenityCode.OPERATION_FAILED);
            }
        }

        // Called unconditionally, so an event report goes out even when the list is empty.
        eventReporting.report(InternalSituationTypeEnum.ADMIN_DEVICE_COMMISSIONED, events);
        return builder.build();
    }

    @POST
    @Path(UNLINK)
    public void unlink(SerenityResourceRefs refs) {
        // Mirrors link's checks. The method returns void, so JAX-RS answers 204 No Content and
        // per-device failures are not reported back.
        upgradeIndicator.checkInProgress("Cannot decommission during an upgrade");
        SerenityPreconditions.checkCondition(refs.getRefs().stream().allMatch(
                r -> r.getResourceRefTypeEnum() == ResourceTypeEnum.DEVICE),
                SerenityPreconditions.BadRequest, "Invalid resource type");
        List<Map<EventPropertyKey, Object>> events = new ArrayList<>(refs.getRefs().size());
        // Ids are collected into a Set, so duplicate refs are sent once. Only the ids Licensing
        // returns as decommissioned get a log line and an event.
        List<String> decommissionedIds = licensing.decommission(refs.getRefs()
                .stream()
                .map(ResourceRef::getResourceRefId)
                .collect(Collectors.toSet()));
        for (String id : decommissionedIds) {
            AlwaysLogger.log("Decommissioning device {}",id);
            events.add(ImmutableMap.of(EventPropertyKey.DEVICE_ID, id));
        }
        eventReporting.report(InternalSituationTypeEnum.ADMIN_DEVICE_DECOMMISSIONED, events);
    }
}
