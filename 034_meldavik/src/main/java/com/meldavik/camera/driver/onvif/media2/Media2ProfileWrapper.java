/*
 * Adapts an ONVIF Media2 MediaProfile to VxProfile. Most accessors read and write the profile's
 * ConfigurationSet directly. The video and audio encoder accessors keep a cached Vx wrapper that
 * is rebuilt whenever the set's current configuration is no longer the same object that wrapper
 * holds. Adding, removing and listing configurations go to helper classes. Snapshot URI, encoder
 * options, synchronization and deletion each send one Media2 request carrying the profile token
 * through the given OnvifService. After destroySelf the profile and configuration set are null, so
 * the wrapper must not be used again.
 */
package com.meldavik.camera.driver.onvif.media2;

import com.meldavik.camera.driver.onvif.VxAudioEncoder;
import com.meldavik.camera.driver.onvif.VxProfile;
import com.meldavik.camera.driver.onvif.VxVideoEncoder;
import com.meldavik.camera.driver.onvif.VxVideoEncoderOptions;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.util.List;
import java.util.Objects;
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
import org.onvif.ver20.media.wsdl.ConfigurationEnumeration;
import org.onvif.ver20.media.wsdl.ConfigurationSet;
import org.onvif.ver20.media.wsdl.DeleteProfile;
import org.onvif.ver20.media.wsdl.GetSnapshotUri;
import org.onvif.ver20.media.wsdl.GetSnapshotUriResponse;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurationOptions;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurationOptionsResponse;
import org.onvif.ver20.media.wsdl.MediaProfile;
import org.onvif.ver20.media.wsdl.SetSynchronizationPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Media2ProfileWrapper implements VxProfile {

    /**
     * The logger is obtained for VxProfile rather than this class, and is handed to the
     * configuration helpers so their messages go to it too.
     */
    private static final Logger LOG = LoggerFactory.getLogger(VxProfile.class);

    private MediaProfile profile;
    /**
     * Aliases the profile's own ConfigurationSet, so every setter here changes the MediaProfile
     * itself.
     */
    private ConfigurationSet cfgs;
    /**
     * Cached encoder wrappers, kept in step with the configuration set by the encoder getters and
     * setters.
     */
    private VxVideoEncoder video;
    private VxAudioEncoder audio;

    public Media2ProfileWrapper(MediaProfile profile) {
        this.profile = Objects.requireNonNull(profile);
        // An empty set is installed into the profile, not just held locally, so cfgs and
        // profile.getConfigurations() stay the same object and later accessors need no null
        // checks.
        if (profile.getConfigurations() == null) {
            profile.setConfigurations(new ConfigurationSet());
        }
        cfgs = profile.getConfigurations();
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
        return cfgs.getVideoSource();
    }

    @Override
    public void setVideoSource(VideoSourceConfiguration value) {
        cfgs.setVideoSource(value);
    }

    @Override
    public AudioSourceConfiguration getAudioSource() {
        return cfgs.getAudioSource();
    }

    @Override
    public void setAudioSource(AudioSourceConfiguration value) {
        cfgs.setAudioSource(value);
    }

    @Override
    public VxVideoEncoder getVideoEncoder() {
        Optional<VideoEncoder2Configuration> cfg = Optional.ofNullable(cfgs.getVideoEncoder());
        // The wrapper is rebuilt when none exists but a configuration does, or when it wraps a
        // different object than the set holds (compared by reference). For example, if video wraps
        // A and the set now holds B, a new wrapper around B is made; if the set now holds null,
        // video becomes null.
        if ((video == null && cfg.isPresent()) || (video != null && video.get() != cfg.orElse(null))) {
            video = cfg.map(c -> VxVideoEncoder.newInstance(c)).orElse(null);
        }
        return video;
    }

    @Override
    public void setVideoEncoder(VxVideoEncoder value) {
        // Unwraps the raw configuration. A null value, or a wrapper whose object is not a
        // VideoEncoder2Configuration, yields null, which clears the encoder from the set.
        VideoEncoder2Configuration cfg = Optional.ofNullable(value)
                .map(c -> c.get())
                .filter(c -> c instanceof VideoEncoder2Configuration)
                .map(c -> (VideoEncoder2Configuration)c).orElse(null);
        // Nothing changes when the unwrapped object is already in the set, so the existing cached
        // wrapper is kept. A rejected value that maps to null while the set is already empty also
        // leaves video untouched.
        if (cfg != cfgs.getVideoEncoder()) {
            video = value;
            cfgs.setVideoEncoder(cfg);
        }
    }

    @Override
    public VxAudioEncoder getAudioEncoder() {
        Optional<AudioEncoder2Configuration> cfg = Optional.ofNullable(cfgs.getAudioEncoder());
        // Same identity-based refresh as the video encoder: rebuild on a missing or stale wrapper,
        // and reset to null when the set's audio encoder is gone.
        if ((audio == null && cfg.isPresent()) || (audio != null && audio.get() != cfg.orElse(null))) {
            audio = cfg.map(c -> VxAudioEncoder.newInstance(c)).orElse(null);
        }
        return audio;
    }

    @Override
    public void setAudioEncoder(VxAudioEncoder value) {
        // A null value, or one not backed by an AudioEncoder2Configuration, becomes null and
        // clears the audio encoder.
        AudioEncoder2Configuration cfg = Optional.ofNullable(value)
                .map(c -> c.get())
                .filter(c -> c instanceof AudioEncoder2Configuration)
                .map(c -> (AudioEncoder2Configuration) c).orElse(null);
        if (cfg != cfgs.getAudioEncoder()) {
            audio = value;
            cfgs.setAudioEncoder(cfg);
        }
    }

    @Override
    public AudioOutputConfiguration getAudioOutput() {
        return cfgs.getAudioOutput();
    }

    @Override
    public void setAudioOutput(AudioOutputConfiguration value) {
        cfgs.setAudioOutput(value);
    }

    @Override
    public AudioDecoderConfiguration getAudioDecoder() {
        return cfgs.getAudioDecoder();
    }

    @Override
    public void setAudioDecoder(AudioDecoderConfiguration value) {
       cfgs.setAudioDecoder(value);
    }

    @Override
    public VideoAnalyticsConfiguration getAnalytics() {
        return cfgs.getAnalytics();
    }

    @Override
    public void setAnalytics(VideoAnalyticsConfiguration value) {
        cfgs.setAnalytics(value);
    }

    @Override
    public PTZConfiguration getPTZ() {
        return cfgs.getPTZ();
    }

    @Override
    public void setPTZ(PTZConfiguration value) {
        cfgs.setPTZ(value);
    }

    @Override
    public MetadataConfiguration getMetadata() {
        return cfgs.getMetadata();
    }

    @Override
    public void setMetadata(MetadataConfiguration value) {
        cfgs.setMetadata(value);
    }

    @Override
    public String getToken() {
        return profile.getToken();
    }

    @Override
    public void setToken(String value) {
        profile.setToken(value);
    }

    @Override
    public <T extends ConfigurationEntity> boolean addConfiguration(OnvifService service, T cfg) {
        return Media2AddConfigurationHelper.add(service, this, LOG, cfg);
    }

    @Override
    public boolean removeConfigurations(OnvifService service, ConfigurationEnumeration... refs) {
        return Media2RemoveConfigurationHelper.remove(service, this, LOG, refs);
    }

    @Override
    public Optional<List<ConfigurationEntity>> getConfigurations(OnvifService service, ConfigurationEnumeration type) {
        // Only the profile token is passed, not this wrapper, so the lookup is not given the local
        // configuration set.
        return Media2GetConfigurationsHelper.get(service, type, profile.getToken(), LOG);
    }

    @Override
    public void setSynchronizationPoint(OnvifService service) throws Exception {
        SetSynchronizationPoint request = new SetSynchronizationPoint();
        request.setProfileToken(profile.getToken());
        // Exceptions from the invocation propagate to the caller, unlike the options lookup below.
        service.noResponseInvoker(request).withTimeoutMillis(250, 250).invoke();
    }

    @Override
    public Optional<VxVideoEncoderOptions> getVideoEncoderConfigurationOptions(OnvifService service) {
        VideoEncoder2Configuration cfg = cfgs.getVideoEncoder();
        // Without a video encoder configuration there is no configuration token to send, so the
        // device is not contacted and the result is empty.
        if (cfg != null) {
            GetVideoEncoderConfigurationOptions request = new GetVideoEncoderConfigurationOptions();
            request.setProfileToken(profile.getToken());
            request.setConfigurationToken(cfg.getToken());
            try {
                return Optional.of(VxVideoEncoderOptions.newInstance(
                        service.invoker(request, GetVideoEncoderConfigurationOptionsResponse.class)
                                .invoke().getOptions()));
            } catch (Exception ex) {
                // The failure is logged without the exception and becomes an empty result, so
                // callers cannot tell it apart from having no encoder.
                LOG.warn("GetVideoEncoderConfigurationOptions failed");
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<String> getSnapshotUri(OnvifService service) throws Exception {
        GetSnapshotUri request = new GetSnapshotUri();
        request.setProfileToken(profile.getToken());
        // A null response gives an empty result, while invocation exceptions propagate.
        return Optional.ofNullable(
                service.invoker(request, GetSnapshotUriResponse.class).invoke())
                .map(u -> u.getUri());
    }

    @Override
    public void destroySelf(OnvifService service) {
        DeleteProfile request = new DeleteProfile();
        request.setToken(profile.getToken());
        try {
            service.noResponseInvoker(request)
                    .invoke();
        } catch (Exception ex) {
            // deletion is best effort; local state is cleared regardless
        }
        // Local state is dropped even when the delete request failed.
        profile = null;
        cfgs = null;
        video = null;
        audio = null;
    }
}
