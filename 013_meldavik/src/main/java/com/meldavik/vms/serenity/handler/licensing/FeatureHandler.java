/*
 * REST resource for one license feature addressed by {id}, registered only when the "licensing"
 * condition holds. Reads open a read-only data-store block and map a fulfilled LicenseFeatureInfo
 * or a pending LicenseInfo to a Feature with hypermedia links. translate adjusts the count for SUP
 * extension and SUP3 features and prefers Licensing's SUP used-count map over the stored used
 * value. A pending license can be deleted in a read-write transaction only while it is
 * unfulfilled. The link and unlink POSTs pass device refs to Licensing one at a time, reporting a
 * modified-device event after each success, so refs handled before a failure stay applied.
 */
package com.meldavik.vms.serenity.handler.licensing;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.FeatureName;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.business.api.LicensingException;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.DeviceQueryEnum;
import com.meldavik.vms.serenity.translator.DeviceTranslator;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.Feature;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Resources;
import com.meldavik.vms.serenity.types.SerenityResourceRefs;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.LicenseFeatureDeviceInfo;
import com.meldavik.vms.vxs.db.types.LicenseFeatureInfo;
import com.meldavik.vms.vxs.db.types.LicenseInfo;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(FeatureHandler.PATH)
@Component
@Authorized(ResourceTypeEnum.FEATURE)
@Condition(target=ConditionUtil.class, method="hasFeature", args="licensing")
public class FeatureHandler implements RestSingleton {

    /**
     * Two template variables, filled in build order: the API version first, then the feature id.
     */
    static final String PATH = "/system/{version}/license/feature/{id}";
    private static final String RESOURCES = "resources";
    private static final String PENDING = "pending";
    private static final Logger LOG = LoggerFactory.getLogger(FeatureHandler.class);

    private final DataStore dataStore;
    private final Authorization auth;
    private final DeviceTranslator deviceTranslator;
    /**
     * Built once per handler from the Device field and query enums; each request derives its own
     * filter instance from it in getResources.
     */
    private UltraFilter<Device, DeviceInfo> filterFactory = UltraFilter.create(Device.FieldEnum.class, DeviceQueryEnum.class);
    private final Licensing licensing;

    private EventReporting eventReporter;

    @Inject
    public FeatureHandler(DataStore dataStore, Authorization auth, DeviceTranslator deviceTranslator,
                          Licensing licensing, EventReporting eventReporter) {
        this.dataStore = dataStore;
        this.auth = auth;
        this.deviceTranslator = deviceTranslator;
        this.licensing = licensing;
        this.eventReporter = eventReporter;
    }

    private static URI featureUri(String id) {
        return UriBuilder.fromPath(PATH).build(RequestContext.getVersion(), id);
    }

    private static URI featureResourcesUri(String id) {
        return UriBuilder.fromPath(PATH).path(RESOURCES).build(RequestContext.getVersion(), id);
    }

    /**
     * A pending feature has no name, count or expiration here; used is fixed at 0. Both the self
     * and delete links point at the same pending URI, because DELETE on that path removes the
     * record.
     */
    static Feature translatePending(LicenseInfo licenseInfo) {
        Feature.Builder builder = Feature.builder()
                .id(licenseInfo.getId())
                .activationId(licenseInfo.getActivationId())
                .installation(licenseInfo.getInstallation())
                .pending(true)
                .used(0)
                .addLinks(SerenityRelationEnum.SELF, pendingFeatureUri(licenseInfo.getId()))
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_DELETE, pendingFeatureUri(licenseInfo.getId()))
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_CAPABILITIES, ActivationHandler.capabilityRequestUri(licenseInfo.getId()));

        return builder.build();
    }

    private static URI pendingFeatureUri(String id) {
        return UriBuilder.fromPath(PATH).path(PENDING).build(RequestContext.getVersion(), id);
    }

    /**
     * Reuses CommissioningHandler.LINK, so the advertised link resolves to the
     * linkDevicesToFeature endpoint under this feature's id.
     */
    private static URI linkDeviceUri(String id) {
        return UriBuilder.fromPath(PATH).path(CommissioningHandler.LINK)
                .build(RequestContext.getVersion(), id);
    }

    private static URI unlinkDeviceUri(String id) {
        return UriBuilder.fromPath(PATH).path(CommissioningHandler.UNLINK)
                .build(RequestContext.getVersion(), id);
    }

    static Feature translate(Authorization auth, LicenseFeatureInfo featureInfo, Map<String, Integer> supUsedCount) {
        String featureName = featureInfo.getName();
        //report the abstract TrafX feature under the TRAFX_V1_LIC name
        if (FeatureName._TRAFX_V1_LIC_ABSTRACT.is(featureName)) {
            featureName = FeatureName.TRAFX_V1_LIC.toString();
        }

        // An absent count stays null, which skips the adjustment below and leaves count null in
        // the Feature.
        Integer count = featureInfo.getCount().orElse(null);

        //divide by 365 for extension licenses, multiply by 3 for SUP3 licenses
        if (count != null) {
            // Integer division truncates, so a stored count of 730 reports 2 and 500 reports 1.
            // The test uses featureName after any TrafX renaming.
            if (FeatureName.isSupExtension(featureName)) {
                count /= 365;
            } else if (FeatureName.isSup3(featureName)) {
                // For example, a stored SUP3 count of 4 is reported as 12.
                count *= 3;
            }
        }

        int usedCount = featureInfo.getUsed();
        // The SUP map is keyed by feature id and wins over the stored value: with getUsed() of 5
        // and a map entry of 2 for this id, used is 2.
        if (supUsedCount.containsKey(featureInfo.getId())) {
            usedCount = supUsedCount.get(featureInfo.getId());
        }

        Feature.Builder builder = Feature.builder()
                .id(featureInfo.getId())
                .name(featureName)
                .activationId(featureInfo.getParent().getActivationId())
                .installation(featureInfo.getParent().getInstallation())
                .expiration(featureInfo.getExpiration().orElse(null))
                .count(count)
                .version(featureInfo.getVersion())
                .pending(false)
                .used(usedCount)
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_RESOURCES, featureResourcesUri(featureInfo.getId()))
                .addLinks(SerenityRelationEnum.SELF, featureUri(featureInfo.getId()));
        // Link and unlink actions are advertised only to callers allowed to update features;
        // read-only callers get just the resources and self links.
        if (auth.isPermissible(ResourceTypeEnum.FEATURE, CrudOperationEnum.UPDATE)) {
            builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_LINK, linkDeviceUri(featureInfo.getId()));
            builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_UNLINK, unlinkDeviceUri(featureInfo.getId()));
        }

        return builder.build();
    }

    @GET
    public Feature getFeature(@PathParam("id") String id) {
        // try-with-resources closes the block even when checkIsPresent throws NotFound.
        try (Resource block = dataStore.beginReadOnlyBlock()) {
            LicenseFeatureInfo lic = SerenityPreconditions.checkIsPresent(
                    dataStore.getById(LicenseFeatureInfo.class, id),
                    SerenityPreconditions.NotFound);
            // The SUP used counts are fetched from Licensing on every request, inside the read
            // block.
            return translate(auth, lic, licensing.getSupUsedCount());
        }
    }

    @GET
    @Path(PENDING)
    public Feature getPendingFeature(@PathParam("id") String id) {
        try (Resource block = dataStore.beginReadOnlyBlock()) {
            LicenseInfo lic = SerenityPreconditions.checkIsPresent(
                    dataStore.getById(LicenseInfo.class, id),
                    SerenityPreconditions.NotFound);
            return translatePending(lic);
        }
    }

    @DELETE
    @Path(PENDING)
    public void deletePendingFeature(@PathParam("id") String id) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            final LicenseInfo lic = SerenityPreconditions.checkIsPresent(
                    dataStore.getById(LicenseInfo.class, id),
                    SerenityPreconditions.NotFound);
            // A fulfilled license is refused as an authorization failure. remove and commit run
            // only after both checks pass; otherwise the transaction is closed without a commit.
            SerenityPreconditions.checkAuthorization(!lic.isFulfilled());
            dataStore.remove(lic);
            tx.commit();
        }
    }

    @GET
    @Path(RESOURCES)
    public Resources getResources(@Context UriInfo uri, @PathParam("id") String id) {
        try (Resource block = dataStore.beginReadOnlyBlock()) {
            LOG.debug("Getting resources commissioned for {}", id);
            LicenseFeatureInfo lic = SerenityPreconditions.checkIsPresent(
                    dataStore.getById(LicenseFeatureInfo.class, id),
                    SerenityPreconditions.NotFound);
            Resources.Builder builder = Resources.builder();
            // The filter takes the request's query parameters and the calling user, then filters
            // and translates the linked devices before each one is added.
            UltraFilter<Device, DeviceInfo>.Instance filter = filterFactory.newInstance(uri, auth.getContextUser());
            filter.process(lic.getDevices().stream()
                    .map(LicenseFeatureDeviceInfo::getDevice),
                    deviceTranslator::translate)
                    .forEach(builder::addResources);
            return builder.build();
        }
    }

    @POST
    @Path(CommissioningHandler.LINK)
    public Response linkDevicesToFeature(@PathParam("id") String featureId,
                                         SerenityResourceRefs refs) {
        // Starts as 200. A NOT_SUPPORTED or NOT_FOUND failure switches it to 403 but the loop goes
        // on, and later successes do not reset it. The response therefore ends as 403 with the
        // message of the last such failure.
        final Response.ResponseBuilder responseBuilder = Response.ok();
        for (ResourceRef resourceRef : refs.getRefs()) {
            try {
                licensing.linkDeviceToFeature(resourceRef, featureId);
                // The event is reported only after the link succeeds.
                reportDeviceModified(resourceRef);
            } catch (LicensingException le) {
                switch (le.getFailureCode()) {
                    case NOT_SUPPORTED:
                    case NOT_FOUND: {
                        responseBuilder.status(Response.Status.FORBIDDEN.getStatusCode(), le.getMessage());
                        break;
                    }
                    case LICENSE_COUNT_EXCEEDED: {
                        // Returns at once, so the remaining refs are never tried, while links made
                        // earlier in the loop are kept.
                        return responseBuilder.status(Response.Status.FORBIDDEN.getStatusCode(), le.getMessage()).build();
                    }
                    //Just throw the rest up.
                    default: throw le;
                }
            }
        }
        return responseBuilder.build();
    }

    @POST
    @Path(CommissioningHandler.UNLINK)
    public Response unlinkDevicesFromFeature(@PathParam("id") String featureId,
                                             SerenityResourceRefs refs) {
        // Nothing is caught here, so an exception stops the loop with earlier devices already
        // unlinked and reported.
        refs.getRefs().forEach(resourceRef -> {
            licensing.unlinkDeviceFromFeature(resourceRef, featureId);
            reportDeviceModified(resourceRef);
        });
        return Response.ok().build();
    }

    /**
     * Reads the device straight from dataStore. An unknown id produces no event and no error;
     * hostname and name are added only when present.
     */
    private void reportDeviceModified(ResourceRef resourceRef) {
        String deviceId = resourceRef.getResourceRefId();
        DeviceInfo deviceInfo = dataStore.getById(DeviceInfo.class, deviceId).orElse(null);
        if (deviceInfo != null) {
            Map<EventPropertyKey, Object> eventProps = new HashMap<>();
            eventProps.put(EventPropertyKey.DEVICE_ID, deviceInfo.getId());
            eventProps.put(EventPropertyKey.DEVICE_IP, deviceInfo.getIp());
            deviceInfo.getHostname().ifPresent(hostname -> eventProps.put(EventPropertyKey.DEVICE_HOSTNAME, hostname));
            deviceInfo.getName().ifPresent(name -> eventProps.put(EventPropertyKey.DEVICE_NAME, name));
            eventReporter.report(InternalSituationTypeEnum.ADMIN_DEVICE_MODIFIED, eventProps);
        }
    }
}
