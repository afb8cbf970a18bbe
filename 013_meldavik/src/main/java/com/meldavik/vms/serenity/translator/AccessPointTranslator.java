/*
 * Converts stored access-point records into the API's AccessPoint objects, and builds relation
 * entries linking an access point to another access point or to a data source. translate collects
 * hypermedia links keyed by relation and passes them through the inherited filterLinks along with
 * the parent device id. It then copies the remaining fields, taking state and the fallback name
 * from the parent device. The two static helpers need no instance. Each one sets the relation's
 * SELF link under the near side's relations URI and its resource link to the far side. The
 * injected Authorization reaches the base class through getAuth.
 */
package com.meldavik.vms.serenity.translator;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.accesspoints.AccessPointRelsHandler;
import com.meldavik.vms.serenity.handler.accesspoints.AccessPointsHandler;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.datasources.DataSourcesHandler;
import com.meldavik.vms.serenity.handler.devices.DevicesHandler;
import com.meldavik.vms.serenity.types.AccessPoint;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceRel;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.AccessPointInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.net.URI;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class AccessPointTranslator extends TranslatorBase {

    private static final Logger LOG = LoggerFactory.getLogger(AccessPointTranslator.class);

    private Authorization auth;

    @Inject
    public AccessPointTranslator(Authorization auth) {
        super(ResourceTypeEnum.ACCESS_POINT);

        LOG.debug("Building alarm input translator");

        this.auth = auth;
    }

    public AccessPoint translate(AccessPointInfo accessPoint) {

        // translate relies on a parent device: its id feeds the device link and link filtering,
        // and its name and state fill the result.
        DeviceInfo device = accessPoint.getParent();

        LOG.debug("Building alarm input for {}", accessPoint);
        AccessPoint.Builder builder = AccessPoint.builder();

        ImmutableMap.Builder<SerenityRelationEnum, URI> serenityLinkBuilder = ImmutableMap.builder();

        // SELF and EDIT share one URI. ImmutableMap.Builder rejects duplicate keys when build is
        // called, so each relation may be put only once.
        serenityLinkBuilder
            .put(SerenityRelationEnum.SELF,
                    AccessPointsHandler.createUriForAccessPointById(accessPoint.getId()))
            .put(SerenityRelationEnum.MELDAVIK_REL_DEVICE, DevicesHandler.createUriForSingleDevice(device.getId()))
            .put(SerenityRelationEnum.EDIT,
                    AccessPointsHandler.createUriForAccessPointById(accessPoint.getId()))
            .put(SerenityRelationEnum.MELDAVIK_REL_ACCESS_LOCK,
                    AccessPointsHandler.createUriForLockAccessPointById(accessPoint.getId()))
            .put(SerenityRelationEnum.MELDAVIK_REL_ACCESS_UNLOCK,
                    AccessPointsHandler.createUriForUnlockAccessPointById(accessPoint.getId()))
            .put(SerenityRelationEnum.MELDAVIK_REL_RESOURCE_RELS,
                    AccessPointRelsHandler.createUriForResourceRels(accessPoint.getId()));

        // A missing access-point name falls back to the device name, and then to null. Only the
        // links that filterLinks returns, given the record, its id and the device id, are added.
        // State comes from the parent device, not the access point. Status is collected into an
        // immutable list.
        builder
            .name(accessPoint.getName().orElse(device.getName().orElse(null)))
            .id(accessPoint.getId())
            .addLinks(filterLinks(accessPoint, accessPoint.getId(), Optional.of(device.getId()), serenityLinkBuilder.build()))
            .state(device.getState())
            .status(accessPoint.getStatus().stream().collect(ImmutableList.toImmutableList()))
            .type(accessPoint.getType())
            .systemId(SystemIdProvider.getSystemId())
            .lastModified(accessPoint.getLastModified());

        return builder.build();
    }

    @Override
    protected Authorization getAuth() {
        return auth;
    }

    /**
     * The near side is the access point whose relations are being listed, and the far side is the
     * related one. For example, near "a1" and far "a2" give a ResourceRef("a2", ACCESS_POINT), a
     * resource link to access point a2, and a SELF link built from both ids.
     */
    public static ResourceRel buildAccessPointRel(String nearSideOfRel, String farSideOfRel, boolean linked) {
        ResourceRel.Builder builder = ResourceRel.builder();

        builder.linked(linked)
                .systemId(SystemIdProvider.getSystemId())
                .resourceRef(new ResourceRef(farSideOfRel, ResourceTypeEnum.ACCESS_POINT))
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_RESOURCE,
                        AccessPointsHandler.createUriForAccessPointById(farSideOfRel))
                .addLinks(SerenityRelationEnum.SELF,
                        AccessPointRelsHandler.createUriForAccessPointResourceRel(nearSideOfRel, farSideOfRel));

        return builder.build();
    }

    /**
     * Same shape as the access-point relation, except that the far side is a data source and its
     * resource link points at the data-source URI.
     */
    public static ResourceRel buildDataSourceRel(String nearSideOfRel, String farSideOfRel, boolean linked) {
        ResourceRel.Builder builder = ResourceRel.builder();

        builder.linked(linked)
                .systemId(SystemIdProvider.getSystemId())
                .resourceRef(new ResourceRef(farSideOfRel, ResourceTypeEnum.DATA_SOURCE))
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_RESOURCE,
                        DataSourcesHandler.createUriForDataSourceById(farSideOfRel))
                .addLinks(SerenityRelationEnum.SELF,
                        AccessPointRelsHandler.createUriForDataSourceResourceRel(nearSideOfRel, farSideOfRel));

        return builder.build();
    }
}
