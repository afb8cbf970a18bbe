package com.meldavik.vms.util.smb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.meldavik.vms.util.io.FileAccessParameters;
import com.meldavik.vms.util.io.FileAccessProbeResult;
import com.meldavik.vms.util.io.FileAccessUtil;
import com.meldavik.vms.util.io.NioFileAccess;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Needs an SMB server: VMS_TEST_SMB_SHARE names a writable share in UNC form (\\host\share) that
 * the user VMS_TEST_SMB_USER (password VMS_TEST_SMB_PASSWORD) may write and that also admits
 * guests. Skipped when VMS_TEST_SMB_SHARE is not set.
 */
class RemoteFileSmbTest {

    private static final String SHARE = System.getenv("VMS_TEST_SMB_SHARE");
    private static final String USER = System.getenv("VMS_TEST_SMB_USER");
    private static final String PASSWORD = System.getenv("VMS_TEST_SMB_PASSWORD");

    private String dir;

    @BeforeEach
    void needsShare() {
        assumeTrue(SHARE != null, "VMS_TEST_SMB_SHARE not set");
        dir = SHARE + "\\vms-test-" + UUID.randomUUID();
    }

    private FileAccessParameters.Builder params(String path) {
        return FileAccessParameters.builder().path(path).username(USER).password(PASSWORD).timeout(10);
    }

    @Test
    void volumeOnAShareIsProbedWrittenListedAndRemoved() throws Exception {
        FileAccessProbeResult probe = FileAccessUtil.probeAccess(params(dir + "\\volume").build());
        assertTrue(probe.isAvailable(), () -> String.valueOf(probe.getException()));
        try (LocalOrRemoteFile volume = probe.getReference()) {
            assertFalse(volume.isLocal());
            assertTrue(volume.isDirEmpty());
            assertTrue(volume.getTotalSpace() > 0);

            try (LocalOrRemoteFile clip = volume.newRelativeInstance("clip.bin")) {
                try (OutputStream out = clip.getOutputStream(false)) {
                    out.write("0123456789".getBytes(StandardCharsets.US_ASCII));
                }
                assertEquals(10, clip.length());
                try (NioFileAccess access = clip.createFileAccess()) {
                    access.open(StandardOpenOption.WRITE);
                    // Rewrites bytes 4-5 with the same values from a heap buffer; the write consumes it.
                    ByteBuffer heap = ByteBuffer.wrap("45".getBytes(StandardCharsets.US_ASCII));
                    assertEquals(2, access.write(heap, 4));
                    assertFalse(heap.hasRemaining());
                }
                try (NioFileAccess access = clip.createFileAccess()) {
                    access.open(StandardOpenOption.READ);
                    ByteBuffer buf = ByteBuffer.allocate(3);
                    assertEquals(3, access.read(buf, 4));
                    assertEquals("456", new String(buf.array(), StandardCharsets.US_ASCII));
                }
                assertTrue(clip.renameTo(dir + "\\volume\\clip2.bin"));
            }
            assertEquals(Collections.singletonList("clip2.bin"), volume.list());

            try (LocalOrRemoteFile moved = volume.newRelativeInstance("clip2.bin")) {
                try (InputStream in = moved.getInputStream(false)) {
                    assertEquals("0123456789", IOUtils.toString(in, StandardCharsets.US_ASCII));
                }
                assertTrue(moved.deleteFile());
                RemoteIOException gone = assertThrows(RemoteIOException.class, moved::deleteFile);
                assertEquals(ErrorCode.FILE_DOES_NOT_EXIST, gone.getErrorCode());
            }
        } finally {
            try (LocalOrRemoteFile top = new LocalOrRemoteFile(params(dir).build())) {
                top.delete();
            }
        }
    }

    @Test
    void wrongPasswordIsReportedAsUnauthenticated() {
        FileAccessProbeResult probe = FileAccessUtil.probeAccess(params(dir).password("wrong-" + PASSWORD).build());
        assertFalse(probe.isAvailable());
        assertEquals(ErrorCode.UNAUTHENTICATED, ((RemoteIOException) probe.getException().get()).getErrorCode());
    }

    @Test
    void shareWithoutUserIsReachedAnonymously() throws Exception {
        FileAccessProbeResult probe = FileAccessUtil.probeAccess(FileAccessParameters.builder().path(dir).build());
        try (LocalOrRemoteFile top = probe.getReference()) {
            assertTrue(probe.isAvailable(), () -> String.valueOf(probe.getException()));
            assertTrue(probe.isUseSmb4jAnonymously());
            assertFalse(top.isLocal());
            top.delete();
        }
    }
}
