package com.meldavik.camera.driver.onvif;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import org.onvif.ver10.media.wsdl.GetAudioSources;
import org.onvif.ver10.media.wsdl.GetAudioSourcesResponse;
import org.onvif.ver10.media.wsdl.GetVideoSources;
import org.onvif.ver10.media.wsdl.GetVideoSourcesResponse;
import org.onvif.ver10.schema.AudioSource;
import org.onvif.ver10.schema.AudioSourceConfiguration;
import org.onvif.ver10.schema.VideoSource;
import org.onvif.ver10.schema.VideoSourceConfiguration;
import org.onvif.ver20.media.wsdl.GetAudioSourceConfigurations;
import org.onvif.ver20.media.wsdl.GetAudioSourceConfigurationsResponse;
import org.onvif.ver20.media.wsdl.GetVideoSourceConfigurations;
import org.onvif.ver20.media.wsdl.GetVideoSourceConfigurationsResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the tokens of the device's physical video and audio inputs, in the device's order. Media1
 * devices list them directly (GetVideoSources, GetAudioSources); on a Media2 device they are the
 * distinct source tokens of its source configurations. A failed request gives an empty list.
 */
public final class SourcesHelper {

    private static final Logger LOG = LoggerFactory.getLogger(SourcesHelper.class);

    private SourcesHelper() {
    }

    public static ImmutableList<String> getVideoTokens(OnvifCapabilities capabilities) {
        try {
            if (capabilities.supportsMedia1()) {
                return tokens(capabilities.getMedia1Service()
                        .invoker(new GetVideoSources(), GetVideoSourcesResponse.class).invoke(),
                        r -> r.getVideoSources().stream().map(VideoSource::getToken));
            }
            return tokens(capabilities.getMedia2Service()
                    .invoker(new GetVideoSourceConfigurations(), GetVideoSourceConfigurationsResponse.class).invoke(),
                    r -> r.getConfigurations().stream().map(VideoSourceConfiguration::getSourceToken));
        } catch (Exception ex) {
            LOG.warn("Unable to list video sources at '{}' - {}", capabilities.getHost(), ex.getMessage());
            return ImmutableList.of();
        }
    }

    public static ImmutableList<String> getAudioTokens(OnvifCapabilities capabilities) {
        try {
            if (capabilities.supportsMedia1()) {
                return tokens(capabilities.getMedia1Service()
                        .invoker(new GetAudioSources(), GetAudioSourcesResponse.class).invoke(),
                        r -> r.getAudioSources().stream().map(AudioSource::getToken));
            }
            return tokens(capabilities.getMedia2Service()
                    .invoker(new GetAudioSourceConfigurations(), GetAudioSourceConfigurationsResponse.class).invoke(),
                    r -> r.getConfigurations().stream().map(AudioSourceConfiguration::getSourceToken));
        } catch (Exception ex) {
            // Devices without audio commonly answer with a fault here.
            LOG.debug("Unable to list audio sources at '{}' - {}", capabilities.getHost(), ex.getMessage());
            return ImmutableList.of();
        }
    }

    private static <R> ImmutableList<String> tokens(R response, Function<R, Stream<String>> extract) {
        return Optional.ofNullable(response)
                .map(extract)
                .map(s -> s.filter(Objects::nonNull).distinct().collect(ImmutableList.toImmutableList()))
                .orElse(ImmutableList.of());
    }
}
