/*
 * Gives one view of a camera media profile that hides whether it came from a ver10 Profile or a
 * ver20 MediaProfile. Plain getters and setters expose the profile's name, token and each
 * configuration slot: video and audio sources, encoders, audio output and decoder, analytics, PTZ
 * and metadata. The methods that also take an OnvifService need that service to do their work, and
 * two of them may throw a checked Exception. The static factories pick the implementation from the
 * argument's type.
 */
package com.meldavik.camera.driver.onvif;

import com.meldavik.camera.driver.onvif.media1.Media1ProfileWrapper;
import com.meldavik.camera.driver.onvif.media2.Media2ProfileWrapper;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.util.List;
import java.util.Optional;

import org.onvif.ver10.schema.AudioDecoderConfiguration;
import org.onvif.ver10.schema.AudioOutputConfiguration;
import org.onvif.ver10.schema.AudioSourceConfiguration;
import org.onvif.ver10.schema.ConfigurationEntity;
import org.onvif.ver10.schema.MetadataConfiguration;
import org.onvif.ver10.schema.PTZConfiguration;
import org.onvif.ver10.schema.Profile;
import org.onvif.ver10.schema.VideoAnalyticsConfiguration;
import org.onvif.ver10.schema.VideoSourceConfiguration;
import org.onvif.ver20.media.wsdl.ConfigurationEnumeration;
import org.onvif.ver20.media.wsdl.MediaProfile;

public interface VxProfile {

    public String getName();

    public void setName(String name);

    public VideoSourceConfiguration getVideoSource();

    public void setVideoSource(VideoSourceConfiguration videoSrc);

    public AudioSourceConfiguration getAudioSource();

    public void setAudioSource(AudioSourceConfiguration audioSrc);

    public VxVideoEncoder getVideoEncoder();

    public void setVideoEncoder(VxVideoEncoder videoEnc);

    public VxAudioEncoder getAudioEncoder();

    public void setAudioEncoder(VxAudioEncoder audioEnc);

    public void setAudioOutput(AudioOutputConfiguration audioOut);

    public AudioOutputConfiguration getAudioOutput();

    public void setAudioDecoder(AudioDecoderConfiguration audioDec);

    public AudioDecoderConfiguration getAudioDecoder();

    public VideoAnalyticsConfiguration getAnalytics();

    public void setAnalytics(VideoAnalyticsConfiguration ana);

    public PTZConfiguration getPTZ();

    public void setPTZ(PTZConfiguration ptz);

    public MetadataConfiguration getMetadata();

    public void setMetadata(MetadataConfiguration meta);

    public String getToken();

    public void setToken(String token);

    public <T extends ConfigurationEntity> boolean addConfiguration(OnvifService onvifService, T config);

    public boolean removeConfigurations(OnvifService onvifService, ConfigurationEnumeration... types);

    /**
     * T is chosen by the caller, not checked against the requested ConfigurationEnumeration, so a
     * T that doesn't match the returned elements fails with a ClassCastException where they are
     * used.
     */
    public <T extends ConfigurationEntity> Optional<List<T>> getConfigurations(OnvifService onvifService, ConfigurationEnumeration type);

    public void setSynchronizationPoint(OnvifService onvifService) throws Exception;

    public Optional<VxVideoEncoderOptions> getVideoEncoderConfigurationOptions(OnvifService onvifService);

    public Optional<String> getSnapshotUri(OnvifService onvifService) throws Exception;

    public void destroySelf(OnvifService onvifService);

    /**
     * A null profile yields null rather than a wrapper, so callers must null-check the result; any
     * non-null ver10 Profile is wrapped as Media1.
     */
    public static VxProfile newInstance(Profile prof) {
        if (prof == null) {
            return null;
        }

        return new Media1ProfileWrapper(prof);
    }

    /**
     * Same null rule for a ver20 MediaProfile, wrapped as Media2; which overload runs is fixed at
     * compile time by the argument's static type.
     */
    public static VxProfile newInstance(MediaProfile prof) {
        if (prof == null) {
            return null;
        }

        return new Media2ProfileWrapper(prof);
    }

}
