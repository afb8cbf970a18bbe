package com.meldavik.camera.driver.onvif.media1;

import com.meldavik.camera.driver.onvif.VxAudioEncoder;
import com.meldavik.camera.driver.onvif.VxProfile;
import com.meldavik.camera.driver.onvif.VxVideoEncoder;
import com.meldavik.camera.driver.onvif.VxVideoEncoderOptions;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.onvif.ver10.media.wsdl.AddAudioDecoderConfiguration;
import org.onvif.ver10.media.wsdl.AddAudioEncoderConfiguration;
import org.onvif.ver10.media.wsdl.AddAudioOutputConfiguration;
import org.onvif.ver10.media.wsdl.AddAudioSourceConfiguration;
import org.onvif.ver10.media.wsdl.AddMetadataConfiguration;
import org.onvif.ver10.media.wsdl.AddPTZConfiguration;
import org.onvif.ver10.media.wsdl.AddVideoAnalyticsConfiguration;
import org.onvif.ver10.media.wsdl.AddVideoEncoderConfiguration;
import org.onvif.ver10.media.wsdl.AddVideoSourceConfiguration;
import org.onvif.ver10.media.wsdl.DeleteProfile;
import org.onvif.ver10.media.wsdl.GetCompatibleAudioDecoderConfigurations;
import org.onvif.ver10.media.wsdl.GetCompatibleAudioDecoderConfigurationsResponse;
import org.onvif.ver10.media.wsdl.GetCompatibleAudioEncoderConfigurations;
import org.onvif.ver10.media.wsdl.GetCompatibleAudioEncoderConfigurationsResponse;
import org.onvif.ver10.media.wsdl.GetCompatibleAudioOutputConfigurations;
import org.onvif.ver10.media.wsdl.GetCompatibleAudioOutputConfigurationsResponse;
import org.onvif.ver10.media.wsdl.GetCompatibleAudioSourceConfigurations;
import org.onvif.ver10.media.wsdl.GetCompatibleAudioSourceConfigurationsResponse;
import org.onvif.ver10.media.wsdl.GetCompatibleMetadataConfigurations;
import org.onvif.ver10.media.wsdl.GetCompatibleMetadataConfigurationsResponse;
import org.onvif.ver10.media.wsdl.GetCompatiblePTZConfigurations;
import org.onvif.ver10.media.wsdl.GetCompatiblePTZConfigurationsResponse;
import org.onvif.ver10.media.wsdl.GetCompatibleVideoAnalyticsConfigurations;
import org.onvif.ver10.media.wsdl.GetCompatibleVideoAnalyticsConfigurationsResponse;
import org.onvif.ver10.media.wsdl.GetCompatibleVideoEncoderConfigurations;
import org.onvif.ver10.media.wsdl.GetCompatibleVideoEncoderConfigurationsResponse;
import org.onvif.ver10.media.wsdl.GetCompatibleVideoSourceConfigurations;
import org.onvif.ver10.media.wsdl.GetCompatibleVideoSourceConfigurationsResponse;
import org.onvif.ver10.media.wsdl.GetSnapshotUri;
import org.onvif.ver10.media.wsdl.GetSnapshotUriResponse;
import org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationOptions;
import org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationOptionsResponse;
import org.onvif.ver10.media.wsdl.RemoveAudioDecoderConfiguration;
import org.onvif.ver10.media.wsdl.RemoveAudioEncoderConfiguration;
import org.onvif.ver10.media.wsdl.RemoveAudioOutputConfiguration;
import org.onvif.ver10.media.wsdl.RemoveAudioSourceConfiguration;
import org.onvif.ver10.media.wsdl.RemoveMetadataConfiguration;
import org.onvif.ver10.media.wsdl.RemovePTZConfiguration;
import org.onvif.ver10.media.wsdl.RemoveVideoAnalyticsConfiguration;
import org.onvif.ver10.media.wsdl.RemoveVideoEncoderConfiguration;
import org.onvif.ver10.media.wsdl.RemoveVideoSourceConfiguration;
import org.onvif.ver10.media.wsdl.SetSynchronizationPoint;
import org.onvif.ver10.schema.AudioDecoderConfiguration;
import org.onvif.ver10.schema.AudioEncoderConfiguration;
import org.onvif.ver10.schema.AudioOutputConfiguration;
import org.onvif.ver10.schema.AudioSourceConfiguration;
import org.onvif.ver10.schema.ConfigurationEntity;
import org.onvif.ver10.schema.MediaUri;
import org.onvif.ver10.schema.MetadataConfiguration;
import org.onvif.ver10.schema.PTZConfiguration;
import org.onvif.ver10.schema.Profile;
import org.onvif.ver10.schema.ProfileExtension;
import org.onvif.ver10.schema.VideoAnalyticsConfiguration;
import org.onvif.ver10.schema.VideoEncoderConfiguration;
import org.onvif.ver10.schema.VideoSourceConfiguration;
import org.onvif.ver20.media.wsdl.ConfigurationEnumeration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapts an ONVIF Media1 profile to VxProfile. Media1 has one request per configuration type
 * (AddVideoEncoderConfiguration, RemoveVideoEncoderConfiguration,
 * GetCompatibleVideoEncoderConfigurations ...); the accessors read and write the profile object
 * itself, so changes made here land in it.
 */
public class Media1ProfileWrapper implements VxProfile {

    private static final Logger LOG = LoggerFactory.getLogger(VxProfile.class);

    private Profile profile;
    private VxVideoEncoder video;
    private VxAudioEncoder audio;

    public Media1ProfileWrapper(Profile profile) {
        this.profile = Objects.requireNonNull(profile);
    }

    @Override
    public String getName() {
        return profile.getName();
    }

    @Override
    public void setName(String value) {
        profile.setName(value);
    }

    @Override
    public VideoSourceConfiguration getVideoSource() {
        return profile.getVideoSourceConfiguration();
    }

    @Override
    public void setVideoSource(VideoSourceConfiguration value) {
        profile.setVideoSourceConfiguration(value);
    }

    @Override
    public AudioSourceConfiguration getAudioSource() {
        return profile.getAudioSourceConfiguration();
    }

    @Override
    public void setAudioSource(AudioSourceConfiguration value) {
        profile.setAudioSourceConfiguration(value);
    }

    /**
     * The wrapper is cached while it still wraps the configuration object of the profile
     * (compared by reference), so repeated calls return the same wrapper.
     */
    @Override
    public VxVideoEncoder getVideoEncoder() {
        Optional<VideoEncoderConfiguration> cfg = Optional.ofNullable(profile.getVideoEncoderConfiguration());
        if ((video == null && cfg.isPresent()) || (video != null && video.get() != cfg.orElse(null))) {
            video = cfg.map(c -> VxVideoEncoder.newInstance(c)).orElse(null);
        }
        return video;
    }

    @Override
    public void setVideoEncoder(VxVideoEncoder value) {
        // A null or non-Media1 wrapper clears the slot.
        VideoEncoderConfiguration cfg = Optional.ofNullable(value)
                .map(c -> c.get())
                .filter(c -> c instanceof VideoEncoderConfiguration)
                .map(c -> (VideoEncoderConfiguration) c).orElse(null);
        if (cfg != profile.getVideoEncoderConfiguration()) {
            video = value;
            profile.setVideoEncoderConfiguration(cfg);
        }
    }

    @Override
    public VxAudioEncoder getAudioEncoder() {
        Optional<AudioEncoderConfiguration> cfg = Optional.ofNullable(profile.getAudioEncoderConfiguration());
        if ((audio == null && cfg.isPresent()) || (audio != null && audio.get() != cfg.orElse(null))) {
            audio = cfg.map(c -> VxAudioEncoder.newInstance(c)).orElse(null);
        }
        return audio;
    }

    @Override
    public void setAudioEncoder(VxAudioEncoder value) {
        AudioEncoderConfiguration cfg = Optional.ofNullable(value)
                .map(c -> c.get())
                .filter(c -> c instanceof AudioEncoderConfiguration)
                .map(c -> (AudioEncoderConfiguration) c).orElse(null);
        if (cfg != profile.getAudioEncoderConfiguration()) {
            audio = value;
            profile.setAudioEncoderConfiguration(cfg);
        }
    }

    @Override
    public AudioOutputConfiguration getAudioOutput() {
        return Optional.ofNullable(profile.getExtension()).map(ProfileExtension::getAudioOutputConfiguration)
                .orElse(null);
    }

    @Override
    public void setAudioOutput(AudioOutputConfiguration value) {
        extension().setAudioOutputConfiguration(value);
    }

    @Override
    public AudioDecoderConfiguration getAudioDecoder() {
        return Optional.ofNullable(profile.getExtension()).map(ProfileExtension::getAudioDecoderConfiguration)
                .orElse(null);
    }

    @Override
    public void setAudioDecoder(AudioDecoderConfiguration value) {
        extension().setAudioDecoderConfiguration(value);
    }

    private ProfileExtension extension() {
        if (profile.getExtension() == null) {
            profile.setExtension(new ProfileExtension());
        }
        return profile.getExtension();
    }

    @Override
    public VideoAnalyticsConfiguration getAnalytics() {
        return profile.getVideoAnalyticsConfiguration();
    }

    @Override
    public void setAnalytics(VideoAnalyticsConfiguration value) {
        profile.setVideoAnalyticsConfiguration(value);
    }

    @Override
    public PTZConfiguration getPTZ() {
        return profile.getPTZConfiguration();
    }

    @Override
    public void setPTZ(PTZConfiguration value) {
        profile.setPTZConfiguration(value);
    }

    @Override
    public MetadataConfiguration getMetadata() {
        return profile.getMetadataConfiguration();
    }

    @Override
    public void setMetadata(MetadataConfiguration value) {
        profile.setMetadataConfiguration(value);
    }

    @Override
    public String getToken() {
        return profile.getToken();
    }

    @Override
    public void setToken(String value) {
        profile.setToken(value);
    }

    /**
     * False when the configuration is of no known type or the device refuses it; the profile is
     * then left as it was.
     */
    @Override
    public <T extends ConfigurationEntity> boolean addConfiguration(OnvifService service, T cfg) {
        String profileToken = profile.getToken();
        String token = cfg.getToken();
        Object request;
        Runnable store;
        if (cfg instanceof VideoSourceConfiguration) {
            AddVideoSourceConfiguration r = new AddVideoSourceConfiguration();
            r.setProfileToken(profileToken);
            r.setConfigurationToken(token);
            request = r;
            store = () -> setVideoSource((VideoSourceConfiguration) cfg);
        } else if (cfg instanceof VxVideoEncoder || cfg instanceof VideoEncoderConfiguration) {
            AddVideoEncoderConfiguration r = new AddVideoEncoderConfiguration();
            r.setProfileToken(profileToken);
            r.setConfigurationToken(token);
            request = r;
            store = () -> setVideoEncoder(cfg instanceof VxVideoEncoder ? (VxVideoEncoder) cfg
                    : VxVideoEncoder.newInstance((VideoEncoderConfiguration) cfg));
        } else if (cfg instanceof AudioSourceConfiguration) {
            AddAudioSourceConfiguration r = new AddAudioSourceConfiguration();
            r.setProfileToken(profileToken);
            r.setConfigurationToken(token);
            request = r;
            store = () -> setAudioSource((AudioSourceConfiguration) cfg);
        } else if (cfg instanceof VxAudioEncoder || cfg instanceof AudioEncoderConfiguration) {
            AddAudioEncoderConfiguration r = new AddAudioEncoderConfiguration();
            r.setProfileToken(profileToken);
            r.setConfigurationToken(token);
            request = r;
            store = () -> setAudioEncoder(cfg instanceof VxAudioEncoder ? (VxAudioEncoder) cfg
                    : VxAudioEncoder.newInstance((AudioEncoderConfiguration) cfg));
        } else if (cfg instanceof VideoAnalyticsConfiguration) {
            AddVideoAnalyticsConfiguration r = new AddVideoAnalyticsConfiguration();
            r.setProfileToken(profileToken);
            r.setConfigurationToken(token);
            request = r;
            store = () -> setAnalytics((VideoAnalyticsConfiguration) cfg);
        } else if (cfg instanceof PTZConfiguration) {
            AddPTZConfiguration r = new AddPTZConfiguration();
            r.setProfileToken(profileToken);
            r.setConfigurationToken(token);
            request = r;
            store = () -> setPTZ((PTZConfiguration) cfg);
        } else if (cfg instanceof MetadataConfiguration) {
            AddMetadataConfiguration r = new AddMetadataConfiguration();
            r.setProfileToken(profileToken);
            r.setConfigurationToken(token);
            request = r;
            store = () -> setMetadata((MetadataConfiguration) cfg);
        } else if (cfg instanceof AudioOutputConfiguration) {
            AddAudioOutputConfiguration r = new AddAudioOutputConfiguration();
            r.setProfileToken(profileToken);
            r.setConfigurationToken(token);
            request = r;
            store = () -> setAudioOutput((AudioOutputConfiguration) cfg);
        } else if (cfg instanceof AudioDecoderConfiguration) {
            AddAudioDecoderConfiguration r = new AddAudioDecoderConfiguration();
            r.setProfileToken(profileToken);
            r.setConfigurationToken(token);
            request = r;
            store = () -> setAudioDecoder((AudioDecoderConfiguration) cfg);
        } else {
            LOG.warn("Cannot add configuration of type {} to profile {}", cfg.getClass().getSimpleName(), getName());
            return false;
        }
        try {
            service.noResponseInvoker(request).invoke();
        } catch (Exception ex) {
            LOG.warn("{} {} to profile {} failed - {}", request.getClass().getSimpleName(), token, getName(),
                    ex.getMessage());
            return false;
        }
        store.run();
        return true;
    }

    /**
     * One request per type; stops at the first one the device refuses and returns false.
     */
    @Override
    public boolean removeConfigurations(OnvifService service, ConfigurationEnumeration... types) {
        for (ConfigurationEnumeration type : types) {
            if (type == ConfigurationEnumeration.ALL) {
                if (!removeConfigurations(service, ConfigurationEnumeration.VIDEO_SOURCE,
                        ConfigurationEnumeration.VIDEO_ENCODER, ConfigurationEnumeration.AUDIO_SOURCE,
                        ConfigurationEnumeration.AUDIO_ENCODER, ConfigurationEnumeration.ANALYTICS,
                        ConfigurationEnumeration.PTZ, ConfigurationEnumeration.METADATA,
                        ConfigurationEnumeration.AUDIO_OUTPUT, ConfigurationEnumeration.AUDIO_DECODER)) {
                    return false;
                }
                continue;
            }
            Object request = removeRequest(type);
            if (request == null) {
                continue;
            }
            try {
                service.noResponseInvoker(request).invoke();
            } catch (Exception ex) {
                LOG.warn("{} from profile {} failed - {}", request.getClass().getSimpleName(), getName(),
                        ex.getMessage());
                return false;
            }
            clear(type);
        }
        return true;
    }

    private Object removeRequest(ConfigurationEnumeration type) {
        String token = profile.getToken();
        switch (type) {
            case VIDEO_SOURCE: {
                RemoveVideoSourceConfiguration r = new RemoveVideoSourceConfiguration();
                r.setProfileToken(token);
                return r;
            }
            case VIDEO_ENCODER: {
                RemoveVideoEncoderConfiguration r = new RemoveVideoEncoderConfiguration();
                r.setProfileToken(token);
                return r;
            }
            case AUDIO_SOURCE: {
                RemoveAudioSourceConfiguration r = new RemoveAudioSourceConfiguration();
                r.setProfileToken(token);
                return r;
            }
            case AUDIO_ENCODER: {
                RemoveAudioEncoderConfiguration r = new RemoveAudioEncoderConfiguration();
                r.setProfileToken(token);
                return r;
            }
            case ANALYTICS: {
                RemoveVideoAnalyticsConfiguration r = new RemoveVideoAnalyticsConfiguration();
                r.setProfileToken(token);
                return r;
            }
            case PTZ: {
                RemovePTZConfiguration r = new RemovePTZConfiguration();
                r.setProfileToken(token);
                return r;
            }
            case METADATA: {
                RemoveMetadataConfiguration r = new RemoveMetadataConfiguration();
                r.setProfileToken(token);
                return r;
            }
            case AUDIO_OUTPUT: {
                RemoveAudioOutputConfiguration r = new RemoveAudioOutputConfiguration();
                r.setProfileToken(token);
                return r;
            }
            case AUDIO_DECODER: {
                RemoveAudioDecoderConfiguration r = new RemoveAudioDecoderConfiguration();
                r.setProfileToken(token);
                return r;
            }
            default:
                return null;
        }
    }

    private void clear(ConfigurationEnumeration type) {
        switch (type) {
            case VIDEO_SOURCE:
                setVideoSource(null);
                break;
            case VIDEO_ENCODER:
                setVideoEncoder(null);
                break;
            case AUDIO_SOURCE:
                setAudioSource(null);
                break;
            case AUDIO_ENCODER:
                setAudioEncoder(null);
                break;
            case ANALYTICS:
                setAnalytics(null);
                break;
            case PTZ:
                setPTZ(null);
                break;
            case METADATA:
                setMetadata(null);
                break;
            case AUDIO_OUTPUT:
                setAudioOutput(null);
                break;
            case AUDIO_DECODER:
                setAudioDecoder(null);
                break;
            default:
                break;
        }
    }

    /**
     * The configurations the device calls compatible with this profile; video and audio encoders
     * come wrapped as VxVideoEncoder and VxAudioEncoder. Empty when the request fails.
     */
    @Override
    public Optional<List<ConfigurationEntity>> getConfigurations(OnvifService service, ConfigurationEnumeration type) {
        String token = profile.getToken();
        try {
            List<? extends ConfigurationEntity> configurations;
            switch (type) {
                case VIDEO_SOURCE: {
                    GetCompatibleVideoSourceConfigurations r = new GetCompatibleVideoSourceConfigurations();
                    r.setProfileToken(token);
                    configurations = service.invoker(r, GetCompatibleVideoSourceConfigurationsResponse.class)
                            .invoke().getConfigurations();
                    break;
                }
                case VIDEO_ENCODER: {
                    GetCompatibleVideoEncoderConfigurations r = new GetCompatibleVideoEncoderConfigurations();
                    r.setProfileToken(token);
                    configurations = service.invoker(r, GetCompatibleVideoEncoderConfigurationsResponse.class)
                            .invoke().getConfigurations().stream()
                            .map(VxVideoEncoder::newInstance)
                            .collect(Collectors.toList());
                    break;
                }
                case AUDIO_SOURCE: {
                    GetCompatibleAudioSourceConfigurations r = new GetCompatibleAudioSourceConfigurations();
                    r.setProfileToken(token);
                    configurations = service.invoker(r, GetCompatibleAudioSourceConfigurationsResponse.class)
                            .invoke().getConfigurations();
                    break;
                }
                case AUDIO_ENCODER: {
                    GetCompatibleAudioEncoderConfigurations r = new GetCompatibleAudioEncoderConfigurations();
                    r.setProfileToken(token);
                    configurations = service.invoker(r, GetCompatibleAudioEncoderConfigurationsResponse.class)
                            .invoke().getConfigurations().stream()
                            .map(VxAudioEncoder::newInstance)
                            .collect(Collectors.toList());
                    break;
                }
                case ANALYTICS: {
                    GetCompatibleVideoAnalyticsConfigurations r = new GetCompatibleVideoAnalyticsConfigurations();
                    r.setProfileToken(token);
                    configurations = service.invoker(r, GetCompatibleVideoAnalyticsConfigurationsResponse.class)
                            .invoke().getConfigurations();
                    break;
                }
                case PTZ: {
                    GetCompatiblePTZConfigurations r = new GetCompatiblePTZConfigurations();
                    r.setProfileToken(token);
                    configurations = service.invoker(r, GetCompatiblePTZConfigurationsResponse.class)
                            .invoke().getPtzConfigurations();
                    break;
                }
                case METADATA: {
                    GetCompatibleMetadataConfigurations r = new GetCompatibleMetadataConfigurations();
                    r.setProfileToken(token);
                    configurations = service.invoker(r, GetCompatibleMetadataConfigurationsResponse.class)
                            .invoke().getConfigurations();
                    break;
                }
                case AUDIO_OUTPUT: {
                    GetCompatibleAudioOutputConfigurations r = new GetCompatibleAudioOutputConfigurations();
                    r.setProfileToken(token);
                    configurations = service.invoker(r, GetCompatibleAudioOutputConfigurationsResponse.class)
                            .invoke().getConfigurations();
                    break;
                }
                case AUDIO_DECODER: {
                    GetCompatibleAudioDecoderConfigurations r = new GetCompatibleAudioDecoderConfigurations();
                    r.setProfileToken(token);
                    configurations = service.invoker(r, GetCompatibleAudioDecoderConfigurationsResponse.class)
                            .invoke().getConfigurations();
                    break;
                }
                default:
                    return Optional.empty();
            }
            return Optional.of(new ArrayList<>(configurations));
        } catch (Exception ex) {
            LOG.warn("GetCompatible{}Configurations failed for profile {} - {}", type.value(), getName(),
                    ex.getMessage());
            return Optional.empty();
        }
    }

    @Override
    public void setSynchronizationPoint(OnvifService service) throws Exception {
        SetSynchronizationPoint request = new SetSynchronizationPoint();
        request.setProfileToken(profile.getToken());
        // Short timeout and no response body, so a slow device surfaces as an exception.
        service.noResponseInvoker(request).withTimeoutMillis(250, 250).invoke();
    }

    @Override
    public Optional<VxVideoEncoderOptions> getVideoEncoderConfigurationOptions(OnvifService service) {
        VideoEncoderConfiguration cfg = profile.getVideoEncoderConfiguration();
        if (cfg != null) {
            GetVideoEncoderConfigurationOptions request = new GetVideoEncoderConfigurationOptions();
            request.setProfileToken(profile.getToken());
            request.setConfigurationToken(cfg.getToken());
            try {
                return Optional.ofNullable(service.invoker(request, GetVideoEncoderConfigurationOptionsResponse.class)
                                .invoke().getOptions())
                        .map(VxVideoEncoderOptions::newInstance);
            } catch (Exception ex) {
                LOG.warn("GetVideoEncoderConfigurationOptions failed");
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<String> getSnapshotUri(OnvifService service) throws Exception {
        GetSnapshotUri request = new GetSnapshotUri();
        request.setProfileToken(profile.getToken());
        return Optional.ofNullable(service.invoker(request, GetSnapshotUriResponse.class).invoke())
                .map(GetSnapshotUriResponse::getMediaUri)
                .map(MediaUri::getUri);
    }

    /**
     * Deletion is best effort; afterwards the wrapper is unusable.
     */
    @Override
    public void destroySelf(OnvifService service) {
        DeleteProfile request = new DeleteProfile();
        request.setProfileToken(profile.getToken());
        try {
            service.noResponseInvoker(request).invoke();
        } catch (Exception ex) {
            LOG.debug("DeleteProfile {} failed - {}", profile.getToken(), ex.getMessage());
        }
        profile = null;
        video = null;
        audio = null;
    }
}
