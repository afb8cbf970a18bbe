package com.meldavik.camera.driver.onvif;

import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.onvif.media1.Media1AudioEncoderWrapper;
import com.meldavik.camera.driver.onvif.media2.Media2AudioEncoderWrapper;

import java.util.Locale;

import org.onvif.ver10.schema.AudioEncoder2Configuration;
import org.onvif.ver10.schema.AudioEncoderConfiguration;
import org.onvif.ver10.schema.ConfigurationEntity;

/**
 * Common view over media1 and media2 audio encoder configurations. Like VxVideoEncoder it is a
 * configuration entity, and get() returns the wrapped ONVIF configuration.
 */
public abstract class VxAudioEncoder extends ConfigurationEntity {

    /**
     * The encodings the audio data sources can take: G.711 (PCMU), G.726 and AAC, by their media1
     * and media2 names.
     */
    private static final ImmutableSet<String> VALID_ENCODINGS = ImmutableSet.of(
            "G711", "PCMU", "G726", "AAC", "MP4A-LATM", "MPEG4-GENERIC");

    @Override
    public abstract String getName();

    @Override
    public abstract void setName(String value);

    @Override
    public abstract String getToken();

    @Override
    public abstract void setToken(String value);

    public abstract String getEncoding();

    public abstract ConfigurationEntity get();

    public boolean isValidEncoding() {
        String encoding = getEncoding();
        return encoding != null && VALID_ENCODINGS.contains(encoding.toUpperCase(Locale.ROOT));
    }

    public static VxAudioEncoder newInstance(AudioEncoderConfiguration cfg) {
        return new Media1AudioEncoderWrapper(cfg);
    }

    public static VxAudioEncoder newInstance(AudioEncoder2Configuration cfg) {
        return new Media2AudioEncoderWrapper(cfg);
    }
}
