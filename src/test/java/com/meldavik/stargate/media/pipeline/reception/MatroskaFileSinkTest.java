package com.meldavik.stargate.media.pipeline.reception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.OnvifPlaybackRtpHeader;

import java.nio.file.Files;
import java.util.Optional;

import org.ebml.io.FileDataSource;
import org.ebml.matroska.MatroskaFile;
import org.ebml.matroska.MatroskaFileFrame;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

/**
 * The Matroska file an export clip is downloaded into, as the track download tasks feed it: each
 * track reports the time it reached and whether the stream ended, and the file its first frame's
 * time; a track of an audio codec the file cannot describe takes no frames.
 */
class MatroskaFileSinkTest {

    private static final DateTime START = new DateTime(2026, 3, 1, 10, 0, DateTimeZone.UTC);

    private static WrappedBuffer frame(DateTime time, boolean last) {
        WrappedBuffer buffer = WrappedBuffer.wrap(new byte[160]);
        buffer.setTimeReference(time);
        buffer.setIsCleanPoint(true);
        if (last) {
            buffer.setFlag(OnvifPlaybackRtpHeader.FrameFlags.END);
        }
        return buffer;
    }

    @Test
    void audioTrackReportsTheTimeItReachedAndTheEndOfTheStream() throws Exception {
        MatroskaFileSink sink = new MatroskaFileSink();
        MatroskaFileSink.TrackWriter audio = sink.addAudioTrack(MediaTypes.PCMU, Optional.empty(),
                Optional.of(8000), Optional.empty());
        MatroskaFileSink.TrackWriter unsupported = sink.addAudioTrack(MediaTypes.G726_32, Optional.empty(),
                Optional.of(8000), Optional.empty());

        assertTrue(audio.writeBuffer(frame(START, false)));
        assertTrue(audio.writeBuffer(frame(START.plusMillis(20), false)));
        assertFalse(audio.getEndOfStream());
        assertTrue(audio.writeBuffer(frame(START.plusMillis(40), true)));
        assertFalse(unsupported.writeBuffer(frame(START.plusMillis(40), false)));
        audio.stop();
        sink.close();

        assertEquals(START.plusMillis(40).getMillis(), audio.getEndTime().getMillis());
        assertTrue(audio.getEndOfStream());
        assertFalse(unsupported.getEndOfStream());
        assertEquals(START.getMillis(), sink.getFileStartTime().getMillis());
        assertTrue(Files.size(sink.getDestination()) > 0);
        Files.delete(sink.getDestination());
    }

    @Test
    void aTrackStillWritingKeepsItsTimeWhenAnotherTrackOfTheClipStops() throws Exception {
        MatroskaFileSink sink = new MatroskaFileSink();
        MatroskaFileSink.TrackWriter first = sink.addAudioTrack(MediaTypes.PCMU, Optional.empty(),
                Optional.of(8000), Optional.empty());
        MatroskaFileSink.TrackWriter second = sink.addAudioTrack(MediaTypes.PCMU, Optional.empty(),
                Optional.of(8000), Optional.empty());

        assertTrue(first.writeBuffer(frame(START, false)));
        assertTrue(second.writeBuffer(frame(START, false)));
        assertTrue(first.writeBuffer(frame(START.plusMillis(3000), false)));
        first.stop();
        assertTrue(second.writeBuffer(frame(START.plusMillis(2000), true)));
        second.stop();
        sink.close();

        MatroskaFile file = new MatroskaFile(new FileDataSource(sink.getDestination().toString()));
        file.readFile();
        long lastOfSecond = -1;
        for (MatroskaFileFrame read = file.getNextFrame(); read != null; read = file.getNextFrame()) {
            if (read.getTrackNo() == 3) {
                lastOfSecond = read.getTimecode();
            }
        }
        assertEquals(2000, lastOfSecond);
        Files.delete(sink.getDestination());
    }

    @Test
    void aTrackThatStartsLaterKeepsItsPlaceInTheClip() throws Exception {
        MatroskaFileSink sink = new MatroskaFileSink();
        MatroskaFileSink.TrackWriter first = sink.addAudioTrack(MediaTypes.PCMU, Optional.empty(),
                Optional.of(8000), Optional.empty());
        MatroskaFileSink.TrackWriter later = sink.addAudioTrack(MediaTypes.PCMU, Optional.empty(),
                Optional.of(8000), Optional.empty());

        assertTrue(first.writeBuffer(frame(START, false)));
        assertTrue(first.writeBuffer(frame(START.plusMillis(500), false)));
        assertTrue(later.writeBuffer(frame(START.plusMillis(500), true)));
        first.stop();
        later.stop();
        sink.close();

        MatroskaFile file = new MatroskaFile(new FileDataSource(sink.getDestination().toString()));
        file.readFile();
        long firstOfLater = -1;
        for (MatroskaFileFrame read = file.getNextFrame(); read != null; read = file.getNextFrame()) {
            if (read.getTrackNo() == 3 && firstOfLater < 0) {
                firstOfLater = read.getTimecode();
            }
        }
        assertEquals(500, firstOfLater);
        Files.delete(sink.getDestination());
    }
}
