package com.meldavik.camera.driver.rtsp;

import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.AudioFormat;
import com.meldavik.stargate.media.rtsp.SdpRtpMap;
import com.meldavik.stargate.media.util.RtspControlUri;

import java.util.Locale;
import java.util.Optional;

/**
 * Reads the audio configuration of an RTSP stream from its session description: the format and
 * sample rate from the audio track's rtpmap, the channel count from its encoding parameters.
 */
final class AudioStreamQueryUtil {

    static final class AudioConfiguration {
        final AudioFormat audioFormat;
        final int sampleRate;
        final int sampleSize;
        final int numberOfChannels;

        AudioConfiguration(AudioFormat audioFormat, int sampleRate, int sampleSize, int numberOfChannels) {
            this.audioFormat = audioFormat;
            this.sampleRate = sampleRate;
            this.sampleSize = sampleSize;
            this.numberOfChannels = numberOfChannels;
        }
    }

    private AudioStreamQueryUtil() {
    }

    /**
     * @throws IllegalStateException when the stream has no audio track with an rtpmap
     */
    static AudioConfiguration queryAudioConfig(RtspStreamer rtspStreamer) {
        Optional<SdpRtpMap> rtpMap = rtspStreamer.getControlUris().values().stream()
                .filter(c -> c.getMediaType().is(MediaType.ANY_AUDIO_TYPE))
                .map(RtspControlUri::getRtpMap)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst();
        SdpRtpMap map = rtpMap.orElseThrow(() -> new IllegalStateException("Stream has no audio track"));

        String subtype = map.getSubtype().toUpperCase(Locale.ROOT);
        AudioFormat format;
        int sampleSize;
        if (subtype.equals("PCMU")) {
            format = AudioFormat.PCMU;
            sampleSize = 8;
        } else if (subtype.equals("PCMA")) {
            format = AudioFormat.PCMA;
            sampleSize = 8;
        } else if (subtype.equals("L16")) {
            format = AudioFormat.L16;
            sampleSize = 16;
        } else if (subtype.startsWith("G726")) {
            format = AudioFormat.G726;
            // G726-16/24/32/40 carry 2 to 5 bits per sample
            sampleSize = subtype.contains("-") ? Integer.parseInt(subtype.substring(subtype.indexOf('-') + 1)) / 8 : 4;
        } else if (subtype.equals("MPEG4-GENERIC") || subtype.equals("AAC")) {
            format = AudioFormat.AAC;
            sampleSize = 16;
        } else {
            format = AudioFormat.UNKNOWN;
            sampleSize = 0;
        }

        int channels = 1;
        String params = map.getFormatParameters();
        if (params != null && params.trim().matches("\\d+")) {
            channels = Integer.parseInt(params.trim());
        }
        return new AudioConfiguration(format, map.getClockRate(), sampleSize, channels);
    }
}
