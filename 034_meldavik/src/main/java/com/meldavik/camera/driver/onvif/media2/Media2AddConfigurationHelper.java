package com.meldavik.camera.driver.onvif.media2;

import com.meldavik.camera.driver.onvif.VxAudioEncoder;
import com.meldavik.camera.driver.onvif.VxProfile;
import com.meldavik.camera.driver.onvif.VxVideoEncoder;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.util.Optional;

import org.onvif.ver10.schema.AudioDecoderConfiguration;
import org.onvif.ver10.schema.AudioEncoder2Configuration;
import org.onvif.ver10.schema.AudioOutputConfiguration;
import org.onvif.ver10.schema.AudioSourceConfiguration;
import org.onvif.ver10.schema.ConfigurationEntity;
import org.onvif.ver10.schema.MetadataConfiguration;
import org.onvif.ver10.schema.PTZConfiguration;
import org.onvif.ver10.schema.VideoAnalyticsConfiguration;
import org.onvif.ver10.schema.VideoEncoder2Configuration;
import org.onvif.ver10.schema.VideoSourceConfiguration;
import org.onvif.ver20.media.wsdl.AddConfiguration;
import org.onvif.ver20.media.wsdl.ConfigurationEnumeration;
import org.onvif.ver20.media.wsdl.ConfigurationRef;
import org.slf4j.Logger;

/**
 * Adds a configuration to a Media2 profile on the device (AddConfiguration) and, once the device
 * accepted it, puts it in the profile object too.
 */
public final class Media2AddConfigurationHelper {

    private Media2AddConfigurationHelper() {
    }

    /**
     * False when the configuration is of no known type or the device refuses it; the profile is
     * then left as it was.
     */
    public static <T extends ConfigurationEntity> boolean add(OnvifService service, VxProfile profile, Logger log,
            T cfg) {
        Optional<ConfigurationEnumeration> type = Media2ConfigurationTypes.typeOf(cfg);
        if (!type.isPresent()) {
            log.warn("Cannot add configuration of type {} to profile {}", cfg.getClass().getSimpleName(),
                    profile.getName());
            return false;
        }
        ConfigurationRef ref = new ConfigurationRef();
        ref.setType(type.get().value());
        ref.setToken(cfg.getToken());
        AddConfiguration request = new AddConfiguration();
        request.setProfileToken(profile.getToken());
        request.getConfiguration().add(ref);
        try {
            service.noResponseInvoker(request).invoke();
        } catch (Exception ex) {
            log.warn("AddConfiguration {} {} to profile {} failed - {}", type.get().value(), cfg.getToken(),
                    profile.getName(), ex.getMessage());
            return false;
        }
        store(profile, type.get(), cfg);
        return true;
    }

    private static void store(VxProfile profile, ConfigurationEnumeration type, ConfigurationEntity cfg) {
        switch (type) {
            case VIDEO_SOURCE:
                profile.setVideoSource((VideoSourceConfiguration) cfg);
                break;
            case VIDEO_ENCODER:
                profile.setVideoEncoder(cfg instanceof VxVideoEncoder ? (VxVideoEncoder) cfg
                        : VxVideoEncoder.newInstance((VideoEncoder2Configuration) cfg));
                break;
            case AUDIO_SOURCE:
                profile.setAudioSource((AudioSourceConfiguration) cfg);
                break;
            case AUDIO_ENCODER:
                profile.setAudioEncoder(cfg instanceof VxAudioEncoder ? (VxAudioEncoder) cfg
                        : VxAudioEncoder.newInstance((AudioEncoder2Configuration) cfg));
                break;
            case ANALYTICS:
                profile.setAnalytics((VideoAnalyticsConfiguration) cfg);
                break;
            case PTZ:
                profile.setPTZ((PTZConfiguration) cfg);
                break;
            case METADATA:
                profile.setMetadata((MetadataConfiguration) cfg);
                break;
            case AUDIO_OUTPUT:
                profile.setAudioOutput((AudioOutputConfiguration) cfg);
                break;
            case AUDIO_DECODER:
                profile.setAudioDecoder((AudioDecoderConfiguration) cfg);
                break;
            default:
                break;
        }
    }
}
