/*
 * Serves a license feature by id: its description, the devices commissioned under it, and pending
 * licenses that can be read or deleted. Reads run inside a read-only data store block and the
 * delete inside a read-write transaction, each closed by try-with-resources. An unknown id becomes
 * NotFound through Preconditions. Two static translators build Feature resources: translate for
 * installed LicenseFeatureInfo records and translatePending for LicenseInfo records. Their links
 * point back to this handler and to ActivationHandler's capability request. The resources endpoint
 * filters the feature's devices with a per-request UltraFilter instance and translates them into
 * Device resources.
 */
package com.meldavik.vms.serenity.handler.licensing;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.DeviceQueryEnum;
import com.meldavik.vms.serenity.translator.DeviceTranslator;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.Feature;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Resources;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.LicenseFeatureDeviceInfo;
import com.meldavik.vms.vxs.db.types.LicenseFeatureInfo;
import com.meldavik.vms.vxs.db.types.LicenseInfo;

import java.net.URI;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An installed feature and a pending license share the same {id} template; the sub-path decides
 * which kind of record the id is looked up as.
 */
@Path(FeatureHandler.PATH)
@Authorized(ResourceTypeEnum.FEATURE)
@Component(immediate = true)
public class FeatureHandler implements RestSingleton {

    /**
     * The URI helpers below fill {id} with the given id, so featureUri("f1") gives
     * /system/license/feature/f1 and the resources form appends /resources.
     */
    static final String PATH = "/system/license/feature/{id}";
    private static final String RESOURCES = "resources";
    private static final String PENDING = "pending";

    private static final Logger LOG = LoggerFactory.getLogger(FeatureHandler.class);
    private DataStore dataStore;
    private Authorization auth;
    private DeviceTranslator deviceTranslator;
    /**
     * One factory serves all requests; each request creates its own Instance from that request's
     * URI and user.
     */
    private UltraFilter<Device, DeviceInfo> filterFactory =
            UltraFilter.create(Device.FieldEnum.class, DeviceQueryEnum.class);

    @Reference
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Reference
    public void bindAuthorization(Authorization auth) {
        this.auth = auth;
    }

    @Reference
    public void bindDeviceTranslator(DeviceTranslator deviceTranslator) {
        this.deviceTranslator = deviceTranslator;
    }

    static URI featureUri(String id) {
        return UriBuilder.fromPath(PATH).build(id);
    }

    static URI featureResourcesUri(String id) {
        return UriBuilder.fromPath(PATH).path(RESOURCES).build(id);
    }

    /**
     * A pending feature has no name, count or expiration, and used is fixed at 0. Both the SELF
     * and delete links point at the pending URI, and a further link fetches the capability request
     * binary for the same id.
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
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_CAPABILITIES,
                        ActivationHandler.capabilityRequestUri(licenseInfo.getId()));

        return builder.build();
    }

    private static URI pendingFeatureUri(String id) {
        return UriBuilder.fromPath(PATH).path(PENDING).build(id);
    }

    /**
     * Optional expiration and count become null when absent. Activation id and installation are
     * taken from the parent license rather than the feature record.
     */
    static Feature translate(LicenseFeatureInfo featureInfo) {
        Feature.Builder builder = Feature.builder()
                .id(featureInfo.getId())
                .name(featureInfo.getName())
                .activationId(featureInfo.getParent().getActivationId())
                .installation(featureInfo.getParent().getInstallation())
                .expiration(featureInfo.getExpiration().orElse(null))
                .count(featureInfo.getCount().orElse(null))
                .version(featureInfo.getVersion())
                .pending(false)
                .used(featureInfo.getUsed())
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_RESOURCES, featureResourcesUri(featureInfo.getId()))
                .addLinks(SerenityRelationEnum.SELF, featureUri(featureInfo.getId()));

        return builder.build();
    }

    @GET
    public Feature getFeature(@PathParam("id") String id) {
        // The lookup and the translation both run inside the block, which is closed when the
        // method returns or throws.
        try (Resource block = dataStore.beginReadOnlyBlock()) {
            // An absent record yields NotFound instead of a null feature.
            LicenseFeatureInfo lic = Preconditions.checkIsPresent(dataStore.getById(LicenseFeatureInfo.class, id),
                                                                  Preconditions.NotFound);
            return translate(lic);
        }
    }

    @GET
    @Path(PENDING)
    public Feature getPendingFeature(@PathParam("id") String id) {
        // Pending lookups read LicenseInfo rather than LicenseFeatureInfo, so the same id string
        // resolves against a different kind of record here.
        try (Resource block = dataStore.beginReadOnlyBlock()) {
            LicenseInfo lic = Preconditions.checkIsPresent(dataStore.getById(LicenseInfo.class, id),
                                                           Preconditions.NotFound);
            return translatePending(lic);
        }
    }

    @DELETE
    @Path(PENDING)
    public void deletePendingFeature(@PathParam("id") String id) {
        // commit is reached only after both checks pass, so a missing or fulfilled license never
        // has its removal committed.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            LicenseInfo lic = Preconditions.checkIsPresent(dataStore.getById(LicenseInfo.class, id),
                                                           Preconditions.NotFound);
            // A fulfilled license cannot be deleted here, and the refusal goes through the
            // authorization check rather than a bad-request error.
            Preconditions.checkAuthorization(!lic.isFulfilled());
            dataStore.remove(lic);
            tx.commit();
        }
    }

    @GET
    @Path(FeatureHandler.RESOURCES)
    public Resources getResources(@Context UriInfo uri, @PathParam("id") String id) {

        try (Resource block = dataStore.beginReadOnlyBlock()) {
            LOG.debug("Getting resources commissioned for {}", id);
            LicenseFeatureInfo lic = Preconditions.checkIsPresent(dataStore.getById(LicenseFeatureInfo.class, id),
                                                                  Preconditions.NotFound);
            Resources.Builder builder = Resources.builder();

            // The filter takes its criteria from the request's query and the current user, so the
            // same feature can list different devices for different callers.
            UltraFilter<Device, DeviceInfo>.Instance filter = filterFactory.newInstance(uri, auth.getContextUser());

            // Devices are reached through the feature's device links, then process filters and
            // translates them, adding each result to the response.
            filter.process(lic.getDevices().stream().map(LicenseFeatureDeviceInfo::getDevice),
                            deviceTranslator::translate)
                    .forEach(builder::addResources);
            // The response is built while the read-only block is still open.
            return builder.build();
        }
    }

}
