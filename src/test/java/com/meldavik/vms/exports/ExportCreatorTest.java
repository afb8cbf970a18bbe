package com.meldavik.vms.exports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.exports.downloader.ClipExportTask;
import com.meldavik.vms.exports.viewmodel.ExportClipViewModel;
import com.meldavik.vms.exports.viewmodel.ExportViewModel;
import com.meldavik.vms.serenity.types.ExportFormatEnum;
import com.meldavik.vms.serenity.types.ExportStatusEnum;
import com.meldavik.vms.serenity.types.ExportStatusReasonEnum;
import com.meldavik.vms.serenity.types.RenderTypeEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.serialization.SerializationUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Export creation as ExportCreator runs it: a clip that cannot be downloaded puts the export back
 * for a retry; the clip list of an archive reads back the way the export preparer reads it; the
 * signature covers the clip bytes and the playlist and clip list.
 */
class ExportCreatorTest {

    @TempDir
    Path dir;

    private static final DateTime START = new DateTime(2026, 3, 1, 10, 0, DateTimeZone.UTC);

    @Test
    void exportWhoseClipCannotBeDownloadedIsReleasedAsUnretrievable() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Clip clip = new Clip(URI.create("rtsp://127.0.0.1:" + closedPort + "/control/ds1/playback"), null);
        Export export = new Export(clip);

        new ExportCreator(export, 1).run();

        assertEquals(ExportStatusEnum.PENDING, export.status);
        assertEquals(ExportStatusReasonEnum.UNRETRIEVABLE, export.reason);
        assertFalse(export.dataWritten);
    }

    @Test
    void clipListReadsBackAsTheExportPreparerReadsIt() throws Exception {
        Clip video = new Clip(URI.create("rtsp://127.0.0.1/control/ds1/playback"), null);
        Clip withAudio = new Clip(URI.create("rtsp://127.0.0.1/control/ds2/playback"), "ds2-audio");
        List<ClipDownloadDetails> details = new ArrayList<>();
        for (Clip clip : ImmutableList.of(video, withAudio)) {
            ClipDownloadDetails d = new ClipDownloadDetails(clip, new ClipExportTask(clip));
            d.setDownloadedStartTime(START.plusSeconds(2));
            d.setFinalName(details.size() + 1 + "# clip.mkv");
            details.add(d);
        }

        Path listPath = JsonClipList.writeClipsList(details);
        List<ClipEntry> entries = SerializationUtils.deserialize(ClipsList.class,
                new String(Files.readAllBytes(listPath), StandardCharsets.UTF_8)).getClips();
        Files.delete(listPath);

        assertEquals(2, entries.size());
        ClipEntry first = entries.get(0);
        assertEquals("1# clip.mkv", first.getFileName());
        assertEquals(START.plusSeconds(2).getMillis(), first.getStartTime().getMillis());
        assertEquals(START.plusMinutes(1).getMillis(), first.getEndTime().getMillis());
        assertEquals("ds1", first.getVideoDataSourceId());
        assertEquals(Optional.empty(), first.getAudioDataSourceId());
        assertEquals(RenderTypeEnum.STD, first.getRenderType());
        assertEquals(Optional.of("ds2-audio"), entries.get(1).getAudioDataSourceId());
    }

    @Test
    void signatureCoversStreamedClipBytesAndSignedFiles() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        Path playlist = Files.write(dir.resolve("playlist.m3u"), "1# clip.mkv\n".getBytes(StandardCharsets.UTF_8));
        byte[] clipBytes = "clip bytes".getBytes(StandardCharsets.UTF_8);

        ExportSignature signature = new ExportSignature(keys.getPrivate());
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (OutputStream out = signature.signStream(archive)) {
            out.write(clipBytes);
        }
        signature.sign(playlist);
        signature.writeSignature();
        byte[] signatureBytes = Files.readAllBytes(signature.getDestination());
        Files.delete(signature.getDestination());

        assertEquals("clip bytes", archive.toString(StandardCharsets.UTF_8.name()));
        assertTrue(verify(keys, signatureBytes, clipBytes, Files.readAllBytes(playlist)));
        assertFalse(verify(keys, signatureBytes, "clip bytez".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(playlist)));
    }

    private static boolean verify(KeyPair keys, byte[] signatureBytes, byte[]... signedParts) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(keys.getPublic());
        for (byte[] part : signedParts) {
            verifier.update(part);
        }
        return verifier.verify(signatureBytes);
    }

    /** One minute of a data source, from the given RTSP endpoint. */
    private static class Clip implements ExportClipViewModel {
        private final URI endpoint;
        private final String audioDataSourceId;

        Clip(URI endpoint, String audioDataSourceId) {
            this.endpoint = endpoint;
            this.audioDataSourceId = audioDataSourceId;
        }

        @Override public DateTime getStartTime() { return START; }
        @Override public DateTime getEndTime() { return START.plusMinutes(1); }
        @Override public String getDataSourceId() { return endpoint.getPath().split("/")[2]; }
        @Override public Optional<String> getDataSourceName() { return Optional.empty(); }
        @Override public Optional<Integer> getDataSourceNumber() { return Optional.empty(); }
        @Override public URI getRtspEndpoint() { return endpoint; }
        @Override public Resource tryAcquirePermitToDownload(int timeout, TimeUnit timeoutUnit) { return Resource.NO_OP; }
        @Override public Optional<String> getAudioDataSourceId() { return Optional.ofNullable(audioDataSourceId); }
        @Override public Optional<URI> getAudioRtspEndpoint() { return Optional.empty(); }
        @Override public Optional<RenderTypeEnum> getRenderType() { return Optional.empty(); }
    }

    /** An export that records the status it is left in. */
    private static class Export implements ExportViewModel {
        private final ImmutableList<ExportClipViewModel> clips;
        ExportStatusEnum status;
        ExportStatusReasonEnum reason;
        boolean dataWritten;
        private double percent;
        private int secondsRemaining;

        Export(ExportClipViewModel... clips) {
            this.clips = ImmutableList.copyOf(clips);
        }

        @Override public ImmutableList<ExportClipViewModel> getClips() { return clips; }
        @Override public String getId() { return "export-1"; }
        @Override public Optional<String> getName() { return Optional.empty(); }
        @Override public void setStatus(ExportStatusEnum status) { setStatusAndReason(status, null); }
        @Override public void setStatusAndReason(ExportStatusEnum status, ExportStatusReasonEnum reason) {
            this.status = status;
            this.reason = reason;
        }
        @Override public void setFormat(ExportFormatEnum format) { }
        @Override public double getPercentage() { return percent; }
        @Override public void setProgress(double percent, int secondsRemaining) {
            this.percent = percent;
            this.secondsRemaining = secondsRemaining;
        }
        @Override public Optional<Integer> getEstimatedSecondsRemaining() { return Optional.of(secondsRemaining); }
        @Override public void releaseAndReset() { setStatus(ExportStatusEnum.PENDING); }
        @Override public void releaseAndReset(ExportStatusReasonEnum reason) { setStatusAndReason(ExportStatusEnum.PENDING, reason); }
        @Override public Optional<PrivateKey> getPrivateKey() { return Optional.empty(); }
        @Override public Optional<byte[]> getCertificate() { return Optional.empty(); }
        @Override public Optional<byte[]> getPassword() { return Optional.empty(); }
        @Override public boolean isNetworkStorageEnabled() { return false; }
        @Override public void setBinaryData(InputStream exportInputStream, long approximateSize) {
            dataWritten = true;
        }
    }
}
