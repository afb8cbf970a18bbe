package com.meldavik.camera.driver.onvif.media2;

import com.meldavik.camera.driver.onvif.VxProfile;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.onvif.ver20.media.wsdl.ConfigurationEnumeration;
import org.onvif.ver20.media.wsdl.ConfigurationRef;
import org.onvif.ver20.media.wsdl.RemoveConfiguration;
import org.slf4j.Logger;

/**
 * Removes configurations of the given types from a Media2 profile on the device
 * (RemoveConfiguration, one request for all of them) and then from the profile object.
 */
public final class Media2RemoveConfigurationHelper {

    private Media2RemoveConfigurationHelper() {
    }

    /**
     * False when the device refuses; the profile object is then left as it was.
     */
    public static boolean remove(OnvifService service, VxProfile profile, Logger log,
            ConfigurationEnumeration... types) {
        RemoveConfiguration request = new RemoveConfiguration();
        request.setProfileToken(profile.getToken());
        for (ConfigurationEnumeration type : types) {
            ConfigurationRef ref = new ConfigurationRef();
            ref.setType(type.value());
            request.getConfiguration().add(ref);
        }
        try {
            service.noResponseInvoker(request).invoke();
        } catch (Exception ex) {
            log.warn("RemoveConfiguration {} from profile {} failed - {}",
                    Arrays.stream(types).map(ConfigurationEnumeration::value).collect(Collectors.joining(",")),
                    profile.getName(), ex.getMessage());
            return false;
        }
        for (ConfigurationEnumeration type : types) {
            clear(profile, type);
        }
        return true;
    }

    private static void clear(VxProfile profile, ConfigurationEnumeration type) {
        switch (type) {
            case ALL:
                profile.setVideoSource(null);
                profile.setVideoEncoder(null);
                profile.setAudioSource(null);
                profile.setAudioEncoder(null);
                profile.setAnalytics(null);
                profile.setPTZ(null);
                profile.setMetadata(null);
                profile.setAudioOutput(null);
                profile.setAudioDecoder(null);
                break;
            case VIDEO_SOURCE:
                profile.setVideoSource(null);
                break;
            case VIDEO_ENCODER:
                profile.setVideoEncoder(null);
                break;
            case AUDIO_SOURCE:
                profile.setAudioSource(null);
                break;
            case AUDIO_ENCODER:
                profile.setAudioEncoder(null);
                break;
            case ANALYTICS:
                profile.setAnalytics(null);
                break;
            case PTZ:
                profile.setPTZ(null);
                break;
            case METADATA:
                profile.setMetadata(null);
                break;
            case AUDIO_OUTPUT:
                profile.setAudioOutput(null);
                break;
            case AUDIO_DECODER:
                profile.setAudioDecoder(null);
                break;
            default:
                break;
        }
    }
}
