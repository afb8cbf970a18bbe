package com.meldavik.vms.util.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.util.smb.RemoteFileUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileAccessTest {

    @TempDir
    Path tmp;

    @Test
    void probeCreatesAMissingDirectoryAndLeavesNothingBehind() throws Exception {
        Path volume = tmp.resolve("volumes/v1");
        FileAccessProbeResult probe = FileAccessUtil.probeAccess(FileAccessParameters.builder().path(volume.toString()).build());

        assertTrue(probe.isAvailable());
        assertFalse(probe.isUseSmb4jAnonymously());
        assertTrue(probe.getReference().isLocal());
        assertTrue(Files.isDirectory(volume));
        assertEquals(0, Files.list(volume).count());
    }

    @Test
    void probeReportsADirectoryThatCannotBeMadeAsUnavailable() throws Exception {
        Path file = Files.createFile(tmp.resolve("plain-file"));
        FileAccessProbeResult probe = FileAccessUtil.probeAccess(
                FileAccessParameters.builder().path(file.resolve("sub").toString()).build());

        assertFalse(probe.isAvailable());
        assertFalse(Files.exists(file.resolve("sub")));
    }

    @Test
    void positionalAccessWritesAndReadsAtTheGivenOffsets() throws Exception {
        LocalOrRemoteFile file = FileAccessUtil.getFile(tmp.resolve("seg.bin").toString(),
                FileAccessParameters.builder().path(tmp.toString()).build());
        try (NioFileAccess access = file.createFileAccess()) {
            access.open(StandardOpenOption.WRITE, StandardOpenOption.CREATE);
            access.write(ByteBuffer.wrap("tail".getBytes(StandardCharsets.US_ASCII)), 96);
            access.write(ByteBuffer.wrap("head".getBytes(StandardCharsets.US_ASCII)), 0);
        }
        assertEquals(100, file.length());
        try (NioFileAccess access = file.createFileAccess()) {
            access.open(StandardOpenOption.READ);
            ByteBuffer buf = ByteBuffer.allocate(4);
            assertEquals(4, access.read(buf, 96));
            assertEquals("tail", new String(buf.array(), StandardCharsets.US_ASCII));
        }
    }

    @Test
    void limitedStreamPassesTheLimitExactlyAndRefusesMore() throws Exception {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        LimitedOutputStream out = new LimitedOutputStream(sink, 5);
        out.write(new byte[] {1, 2, 3, 4}, 0, 4);
        out.write(5);
        assertThrows(LimitedOutputStream.LimitExceededException.class, () -> out.write(new byte[] {6, 7}, 0, 2));
        assertThrows(LimitedOutputStream.LimitExceededException.class, () -> out.write(6));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, sink.toByteArray());
    }

    @Test
    void sharePathsAreRemoteOnlyWithAUserAndSplitIntoServerShareAndPath() {
        assertTrue(new LocalOrRemoteFile("\\\\nas-1\\video\\vol1", "", "", "").isLocal());
        assertFalse(new LocalOrRemoteFile("\\\\nas-1\\video\\vol1", "CORP", "rec", "pw").isLocal());

        RemoteFileUtils.UrlParts parts = RemoteFileUtils.parseUrl("//nas-1/video/vol1/2024/");
        assertEquals("nas-1", parts.server);
        assertEquals("video", parts.share);
        assertEquals("vol1\\2024", parts.path);
        assertEquals("", RemoteFileUtils.parseUrl("\\\\nas-1\\video").path);
        assertThrows(IllegalArgumentException.class, () -> RemoteFileUtils.parseUrl("\\\\nas-1"));
    }

    @Test
    void fastDeleteRemovesTheFileInTheBackground() throws Exception {
        Path recording = Files.write(tmp.resolve("old.vx"), new byte[1024]);
        assertTrue(FastFileDelete.isFastDeleteAvailable());
        FastFileDelete.deleteFile(recording.toString());
        for (int i = 0; i < 100 && Files.exists(recording); i++) {
            Thread.sleep(50);
        }
        assertFalse(Files.exists(recording));
    }
}
