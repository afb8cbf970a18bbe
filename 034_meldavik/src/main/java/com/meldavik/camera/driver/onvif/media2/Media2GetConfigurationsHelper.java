package com.meldavik.camera.driver.onvif.media2;

import com.meldavik.camera.driver.onvif.VxAudioEncoder;
import com.meldavik.camera.driver.onvif.VxVideoEncoder;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.onvif.ver10.schema.ConfigurationEntity;
import org.onvif.ver20.media.wsdl.ConfigurationEnumeration;
import org.onvif.ver20.media.wsdl.GetAnalyticsConfigurations;
import org.onvif.ver20.media.wsdl.GetAnalyticsConfigurationsResponse;
import org.onvif.ver20.media.wsdl.GetAudioDecoderConfigurations;
import org.onvif.ver20.media.wsdl.GetAudioDecoderConfigurationsResponse;
import org.onvif.ver20.media.wsdl.GetAudioEncoderConfigurations;
import org.onvif.ver20.media.wsdl.GetAudioEncoderConfigurationsResponse;
import org.onvif.ver20.media.wsdl.GetAudioOutputConfigurations;
import org.onvif.ver20.media.wsdl.GetAudioOutputConfigurationsResponse;
import org.onvif.ver20.media.wsdl.GetAudioSourceConfigurations;
import org.onvif.ver20.media.wsdl.GetAudioSourceConfigurationsResponse;
import org.onvif.ver20.media.wsdl.GetMetadataConfigurations;
import org.onvif.ver20.media.wsdl.GetMetadataConfigurationsResponse;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurations;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurationsResponse;
import org.onvif.ver20.media.wsdl.GetVideoSourceConfigurations;
import org.onvif.ver20.media.wsdl.GetVideoSourceConfigurationsResponse;
import org.slf4j.Logger;

/**
 * Lists the configurations of one type that the device accepts for a Media2 profile. Video and
 * audio encoders come wrapped as VxVideoEncoder and VxAudioEncoder, as profiles hold them.
 */
public final class Media2GetConfigurationsHelper {

    private Media2GetConfigurationsHelper() {
    }

    /**
     * Empty when the request fails or the type has no Media2 listing (PTZ configurations belong
     * to the PTZ service).
     */
    public static Optional<List<ConfigurationEntity>> get(OnvifService service, ConfigurationEnumeration type,
            String profileToken, Logger log) {
        try {
            List<? extends ConfigurationEntity> configurations;
            switch (type) {
                case VIDEO_SOURCE: {
                    GetVideoSourceConfigurations request = new GetVideoSourceConfigurations();
                    request.setProfileToken(profileToken);
                    configurations = service.invoker(request, GetVideoSourceConfigurationsResponse.class).invoke()
                            .getConfigurations();
                    break;
                }
                case VIDEO_ENCODER: {
                    GetVideoEncoderConfigurations request = new GetVideoEncoderConfigurations();
                    request.setProfileToken(profileToken);
                    configurations = service.invoker(request, GetVideoEncoderConfigurationsResponse.class).invoke()
                            .getConfigurations().stream()
                            .map(VxVideoEncoder::newInstance)
                            .collect(Collectors.toList());
                    break;
                }
                case AUDIO_SOURCE: {
                    GetAudioSourceConfigurations request = new GetAudioSourceConfigurations();
                    request.setProfileToken(profileToken);
                    configurations = service.invoker(request, GetAudioSourceConfigurationsResponse.class).invoke()
                            .getConfigurations();
                    break;
                }
                case AUDIO_ENCODER: {
                    GetAudioEncoderConfigurations request = new GetAudioEncoderConfigurations();
                    request.setProfileToken(profileToken);
                    configurations = service.invoker(request, GetAudioEncoderConfigurationsResponse.class).invoke()
                            .getConfigurations().stream()
                            .map(VxAudioEncoder::newInstance)
                            .collect(Collectors.toList());
                    break;
                }
                case ANALYTICS: {
                    GetAnalyticsConfigurations request = new GetAnalyticsConfigurations();
                    request.setProfileToken(profileToken);
                    configurations = service.invoker(request, GetAnalyticsConfigurationsResponse.class).invoke()
                            .getConfigurations();
                    break;
                }
                case METADATA: {
                    GetMetadataConfigurations request = new GetMetadataConfigurations();
                    request.setProfileToken(profileToken);
                    configurations = service.invoker(request, GetMetadataConfigurationsResponse.class).invoke()
                            .getConfigurations();
                    break;
                }
                case AUDIO_OUTPUT: {
                    GetAudioOutputConfigurations request = new GetAudioOutputConfigurations();
                    request.setProfileToken(profileToken);
                    configurations = service.invoker(request, GetAudioOutputConfigurationsResponse.class).invoke()
                            .getConfigurations();
                    break;
                }
                case AUDIO_DECODER: {
                    GetAudioDecoderConfigurations request = new GetAudioDecoderConfigurations();
                    request.setProfileToken(profileToken);
                    configurations = service.invoker(request, GetAudioDecoderConfigurationsResponse.class).invoke()
                            .getConfigurations();
                    break;
                }
                default:
                    return Optional.empty();
            }
            return Optional.of(new ArrayList<>(configurations));
        } catch (Exception ex) {
            log.warn("Get{}Configurations failed for profile {} - {}", type.value(), profileToken, ex.getMessage());
            return Optional.empty();
        }
    }
}
