/*
 * Turns stored volume records into API Volume resources. Each volume also gets the live buffer
 * limits that the recorder's VolumeManager reports for the same volume id. The Authorization and
 * the VolumeManager are bound by the component framework. The links built here do not go through
 * TranslatorBase's permission checks.
 */
package com.meldavik.vms.serenity.translator;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;
import com.meldavik.vms.auth.api.Authorization;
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

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = VolumeTranslator.class)
public class VolumeTranslator extends TranslatorBase
{
    private static final Logger LOG = LoggerFactory.getLogger(VolumeTranslator.class);
    private Authorization auth;
    private VolumeManager volumeManager;


    public VolumeTranslator() {
        super(ResourceTypeEnum.VOLUMES);
        LOG.debug("Building volumes translator");
    }

    @Reference
    public void bindAuth(Authorization auth) {this.auth = auth;}

    @Override
    protected Authorization getAuth()
    {
        return auth;
    }

    @Reference
    public void setVolumeManager(final VolumeManager volumeManager)
    {
        this.volumeManager = volumeManager;
    }
    public Volume translateVolume(VolumeInfo volumeInfo)
    {
        Volume.Builder volume = Volume.builder();
        volume.id(volumeInfo.getId());
        volume.path(volumeInfo.getPath()).lastModified(volumeInfo.getLastModified())
                .systemId(SystemIdProvider.getSystemId());
        // These links are added as built, with no filterLinks or LinkBuilder permission check.
        volume.addLinks(buildVolumeLinks(volumeInfo.getId()));
        // Uses the fully qualified name because the imported Volume is the API type. An empty
        // result, meaning the manager does not know this volume, just leaves the limits out.
        Optional<com.meldavik.vms.recorder.api.Volume> currentVolume = volumeManager.getVolume(volumeInfo.getId());

        if(currentVolume.isPresent()){
            // Both endpoints are read, so the range must be bounded at both ends; Guava's
            // lowerEndpoint and upperEndpoint throw IllegalStateException otherwise.
            Range<Double> maxMinVolumeLimits = currentVolume.get().acceptableVolumeBufferPercents();

            volume.addLimits("buffer",
                    LimitFloat.builder()
                            .fieldName("buffer")
                            .min(maxMinVolumeLimits.lowerEndpoint())
                            .max(maxMinVolumeLimits.upperEndpoint())
                            .build()
            );
        }


        volume.reserveBandwidth(volumeInfo.isReserveBandwidth());
        // The buffer field is filled from the record's free space value.
        volume.buffer(volumeInfo.getFreeSpace());
        volume.online(volumeInfo.isAvailable());

        // Username and domain are copied only when present and are otherwise left unset on the
        // builder.
        volumeInfo.getUsername().ifPresent(volume::username);
        volumeInfo.getDomain().ifPresent(volume::domain);
        return volume.build() ;
    }

    /**
     * SELF, EDIT and MELDAVIK_REL_DELETE all map to the same single-volume URI, and all three are
     * always included.
     */
    public ImmutableMap<SerenityRelationEnum, URI> buildVolumeLinks(String volumeId) {
        return ImmutableMap.<SerenityRelationEnum, URI>builder()
            .put(SerenityRelationEnum.SELF, VolumesHandler.createUriForSingleVolume(volumeId))
            .put(SerenityRelationEnum.EDIT, VolumesHandler.createUriForSingleVolume(volumeId))
            .put(SerenityRelationEnum.MELDAVIK_REL_DELETE, VolumesHandler.createUriForSingleVolume(volumeId))
        .build();
    }
}
