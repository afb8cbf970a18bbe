/*
 * Builds Volume API resources from stored VolumeInfo records for the volumes resource type.
 * Identity, path, flags and free space come from the record, the system id from SystemIdProvider,
 * and the links from VolumesHandler URIs. Buffer limits come from the live volume that
 * VolumeManager reports for the same id. Both dependencies arrive through setter injection, so
 * setVolumeManager must have run before translateVolume is called.
 */
package com.meldavik.vms.serenity.translator;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.config.VolumesHandler;
import com.meldavik.vms.serenity.types.LimitFloat;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Volume;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.net.URI;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = VolumesTranslator.class)
public class VolumesTranslator extends TranslatorBase {

    private static final Logger LOG = LoggerFactory.getLogger(VolumesTranslator.class);
    /**
     * Exposed to the base class through getAuth; it stays null until bindAuth is injected.
     */
    private Authorization auth;

    private VolumeManager volumeManager;

    public VolumesTranslator() {
        super(ResourceTypeEnum.VOLUMES);
        LOG.debug("Building volumes translator");
    }

    @Inject
    public void bindAuth(Authorization auth) {
        this.auth = auth;
    }

    @Override
    protected Authorization getAuth() {
        return auth;
    }

    @Inject
    public void setVolumeManager(VolumeManager volumeManager) {
        this.volumeManager = volumeManager;
    }

    public Volume translateVolume(VolumeInfo volumeInfo) {
        Volume.Builder volume = Volume.builder();
        volume.id(volumeInfo.getId());
        volume.path(volumeInfo.getPath())
                .systemId(SystemIdProvider.getSystemId());
        volume.addLinks(buildVolumeLinks(volumeInfo.getId()));

        // The manager may return no live volume for this id; the resource is then built without a
        // buffer limit.
        Optional<com.meldavik.vms.recorder.api.Volume> currentVolume = volumeManager.getVolume(volumeInfo.getId());
        if (currentVolume.isPresent()) {
            // Guava's Range.lowerEndpoint and upperEndpoint throw if that side is unbounded, so
            // the acceptable buffer range must be bounded at both ends.
            Range<Double> range = currentVolume.get().getSnapshot().acceptableVolumeBufferPercents();
            volume.addLimits("buffer", LimitFloat.builder()
                    .fieldName("buffer").min(range.lowerEndpoint()).max(range.upperEndpoint()).build());

        }

        volume.reserveBandwidth(volumeInfo.isReserveBandwidth());
        // The buffer field holds the record's free space, while the limit above comes from the
        // live snapshot.
        volume.buffer(volumeInfo.getFreeSpace());
        volume.online(volumeInfo.isAvailable());
        return volume.build();
    }

    /**
     * All three relations map to the same single-volume URI built from the id.
     */
    public ImmutableMap<SerenityRelationEnum, URI> buildVolumeLinks(String volumeId) {
        return ImmutableMap.<SerenityRelationEnum, URI>builder()
                .put(SerenityRelationEnum.SELF, VolumesHandler.createUriForSingleVolume(volumeId))
                .put(SerenityRelationEnum.EDIT, VolumesHandler.createUriForSingleVolume(volumeId))
                .put(SerenityRelationEnum.MELDAVIK_REL_DELETE, VolumesHandler.createUriForSingleVolume(volumeId))
                .build();
    }
}
