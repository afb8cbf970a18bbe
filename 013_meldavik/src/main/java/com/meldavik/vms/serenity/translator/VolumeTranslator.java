/*
 * Converts stored volumes into API Volume objects carrying the path, state, free-space limits and
 * links. translateVolume makes no permission check: the SELF, EDIT, DELETE and volume-group links
 * are added directly, not through a LinkBuilder. The Authorization arrives by method injection
 * through bindAuth and is used only by the inherited helpers.
 */
package com.meldavik.vms.serenity.translator;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.config.VolumeGroupsHandler;
import com.meldavik.vms.serenity.handler.config.VolumesHandler;
import com.meldavik.vms.serenity.types.LimitFloat;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Volume;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class VolumeTranslator extends TranslatorBase {
    private static final Logger LOG = LoggerFactory.getLogger(VolumeTranslator.class);

    public VolumeTranslator() {
        super(ResourceTypeEnum.VOLUMES);
        LOG.debug("Building volumes translator");
    }

    private Authorization auth;

    @Inject
    public void bindAuth(Authorization auth) {
        this.auth = auth;
    }

    @Override
    protected Authorization getAuth() {
        return auth;
    }

    public Volume translateVolume(VolumeInfo volumeInfo) {
        final Volume.Builder volume = Volume.builder();
        volume.id(volumeInfo.getId());
        volume.path(volumeInfo.getPath())
              .lastModified(volumeInfo.getLastModified())
              .systemId(SystemIdProvider.getSystemId());

        // All three relations share the single-volume URI. None is filtered here, so every caller
        // receives them.
        volume.addLinks(ImmutableMap.<SerenityRelationEnum, URI>builder()
                .put(SerenityRelationEnum.SELF, VolumesHandler.createUriForSingleVolume(volumeInfo.getId()))
                .put(SerenityRelationEnum.EDIT, VolumesHandler.createUriForSingleVolume(volumeInfo.getId()))
                .put(SerenityRelationEnum.MELDAVIK_REL_DELETE, VolumesHandler.createUriForSingleVolume(volumeInfo.getId()))
                .build());

        // The volume-group link is added only when the volume belongs to a group.
        VolumeGroupInfo volumeGroup = volumeInfo.getVolumeGroup().orElse(null);
        if (volumeGroup != null) {
            volume.addLinks(SerenityRelationEnum.MELDAVIK_REL_VOLUME_GROUP,
                    VolumeGroupsHandler.createUriForSingleVolumeGroup(volumeGroup.getId()));
        }

        // The "buffer" limit is added only when both the minimum and maximum free space are
        // present. One bound alone produces no limit at all.
        if (volumeInfo.getMinFreeSpace().isPresent()
                && volumeInfo.getMaxFreeSpace().isPresent()) {
            volume.addLimits("buffer", LimitFloat.builder()
                    .fieldName("buffer")
                    .min(volumeInfo.getMinFreeSpace().get())
                    .max(volumeInfo.getMaxFreeSpace().get())
                    .build());
        }

        volume.reserveBandwidth(volumeInfo.isReserveBandwidth());
        volume.buffer(volumeInfo.getFreeSpace());
        volume.online(volumeInfo.isAvailable());

        // Username and domain are set only when present and are otherwise left unset on the
        // builder.
        volumeInfo.getUsername().ifPresent(volume::username);
        volumeInfo.getDomain().ifPresent(volume::domain);

        return volume.build();
    }
}
