package com.meldavik.camera.driver.onvif.media2;

import com.meldavik.camera.driver.onvif.VxAudioEncoder;
import com.meldavik.camera.driver.onvif.VxVideoEncoder;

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

/**
 * The Media2 configuration type of a configuration object, for AddConfiguration and
 * RemoveConfiguration.
 */
final class Media2ConfigurationTypes {

    private Media2ConfigurationTypes() {
    }

    static Optional<ConfigurationEnumeration> typeOf(ConfigurationEntity cfg) {
        if (cfg instanceof VideoSourceConfiguration) {
            return Optional.of(ConfigurationEnumeration.VIDEO_SOURCE);
        } else if (cfg instanceof VxVideoEncoder || cfg instanceof VideoEncoder2Configuration) {
            return Optional.of(ConfigurationEnumeration.VIDEO_ENCODER);
        } else if (cfg instanceof AudioSourceConfiguration) {
            return Optional.of(ConfigurationEnumeration.AUDIO_SOURCE);
        } else if (cfg instanceof VxAudioEncoder || cfg instanceof AudioEncoder2Configuration) {
            return Optional.of(ConfigurationEnumeration.AUDIO_ENCODER);
        } else if (cfg instanceof VideoAnalyticsConfiguration) {
            return Optional.of(ConfigurationEnumeration.ANALYTICS);
        } else if (cfg instanceof PTZConfiguration) {
            return Optional.of(ConfigurationEnumeration.PTZ);
        } else if (cfg instanceof MetadataConfiguration) {
            return Optional.of(ConfigurationEnumeration.METADATA);
        } else if (cfg instanceof AudioOutputConfiguration) {
            return Optional.of(ConfigurationEnumeration.AUDIO_OUTPUT);
        } else if (cfg instanceof AudioDecoderConfiguration) {
            return Optional.of(ConfigurationEnumeration.AUDIO_DECODER);
        }
        return Optional.empty();
    }
}
