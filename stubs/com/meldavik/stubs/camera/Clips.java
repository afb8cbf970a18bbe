// Stand-in for a camera's image sensor and encoder (part of the camera stand-in, see
// CameraStandIn): the video a camera would capture is a test pattern that Debian's ffmpeg encodes
// once into a short H.264 clip per resolution, which the stand-in then plays in a loop; its JPEG
// snapshots are frames of the same clip, one per second of it. Its microphone hears a beep a
// second, which ffmpeg encodes as G.711 (PCMU, 8 kHz) of the clip's length.

package com.meldavik.stubs.camera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The H.264 clips of the stand-in camera, one per resolution, made with ffmpeg in the work folder
 * the first time a resolution is asked for.
 */
final class Clips {
    static final int FPS = 25;
    static final int SECONDS = 10;

    private final Path dir;
    private final Map<String, Clip> clips = new ConcurrentHashMap<>();
    private byte[] pcmu;

    Clips(Path dir) {
        this.dir = dir;
    }

    Clip get(int width, int height) {
        return clips.computeIfAbsent(width + "x" + height, k -> make(width, height));
    }

    private Clip make(int width, int height) {
        try {
            Files.createDirectories(dir);
            String name = width + "x" + height;
            Path h264 = dir.resolve(name + ".h264");
            String source = "testsrc=size=" + name + ":rate=" + FPS;
            if (!Files.exists(h264)) {
                ffmpeg("-f", "lavfi", "-i", source, "-t", String.valueOf(SECONDS), "-c:v", "libx264", "-preset", "veryfast",
                        "-profile:v", "main", "-pix_fmt", "yuv420p", "-bf", "0", "-g", String.valueOf(FPS),
                        "-x264-params", "repeat-headers=1", "-f", "h264", h264.toString());
            }
            if (!Files.exists(dir.resolve(name + "-" + (SECONDS - 1) + ".jpg"))) {
                ffmpeg("-f", "lavfi", "-i", source, "-t", String.valueOf(SECONDS), "-vf", "fps=1", "-q:v", "4",
                        // 4:2:0 with the standard Huffman tables, as a camera's JPEG encoder makes them (RFC 2435 carries no others)
                        "-pix_fmt", "yuvj420p", "-huffman", "default", "-start_number", "0", dir.resolve(name + "-%d.jpg").toString());
            }
            List<byte[]> jpegs = new ArrayList<>();
            for (int s = 0; s < SECONDS; s++) {
                jpegs.add(Files.readAllBytes(dir.resolve(name + "-" + s + ".jpg")));
            }
            return new Clip(width, height, Files.readAllBytes(h264), jpegs);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot make the " + width + "x" + height + " clip with ffmpeg", e);
        }
    }

    /** The microphone's sound, G.711 mu-law samples at 8 kHz, as long as the video clips. */
    synchronized byte[] pcmu() {
        if (pcmu == null) {
            try {
                Files.createDirectories(dir);
                Path ulaw = dir.resolve("audio.ulaw");
                if (!Files.exists(ulaw)) {
                    ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:beep_factor=4:sample_rate=8000", "-t",
                            String.valueOf(SECONDS), "-c:a", "pcm_mulaw", "-f", "mulaw", ulaw.toString());
                }
                pcmu = Files.readAllBytes(ulaw);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot make the audio clip with ffmpeg", e);
            }
        }
        return pcmu;
    }

    private static void ffmpeg(String... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-y", "-loglevel", "error"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        try {
            if (p.waitFor() != 0) {
                throw new IOException("ffmpeg failed: " + String.join(" ", cmd));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /**
     * One clip: its access units (each a list of NAL units without start codes), in order.
     */
    static final class Clip {
        final int width;
        final int height;
        final List<List<byte[]>> frames = new ArrayList<>();
        final List<byte[]> jpegs;
        byte[] sps;
        byte[] pps;

        Clip(int width, int height, byte[] annexB, List<byte[]> jpegs) {
            this.width = width;
            this.height = height;
            this.jpegs = jpegs;
            List<byte[]> pending = new ArrayList<>();
            for (byte[] nal : split(annexB)) {
                int type = nal[0] & 0x1f;
                if (type == 7 && sps == null) {
                    sps = nal;
                } else if (type == 8 && pps == null) {
                    pps = nal;
                }
                boolean slice = type == 1 || type == 5;
                // A slice whose first_mb_in_slice is 0 starts a new picture.
                if (slice && (nal[1] & 0x80) != 0 && pending.stream().anyMatch(Clip::isSlice)) {
                    frames.add(pending);
                    pending = new ArrayList<>();
                }
                pending.add(nal);
            }
            if (!pending.isEmpty()) {
                frames.add(pending);
            }
        }

        private static boolean isSlice(byte[] nal) {
            int type = nal[0] & 0x1f;
            return type == 1 || type == 5;
        }

        /** The frame shown at a time into the loop, as a JPEG. */
        byte[] jpegAt(long millis) {
            return jpegs.get((int) ((millis / 1000) % jpegs.size()));
        }

        String fmtp() {
            return String.format("packetization-mode=1;profile-level-id=%02X%02X%02X;sprop-parameter-sets=%s,%s",
                    sps[1], sps[2], sps[3], Base64.getEncoder().encodeToString(sps),
                    Base64.getEncoder().encodeToString(pps));
        }

        private static List<byte[]> split(byte[] b) {
            List<byte[]> nals = new ArrayList<>();
            int start = -1;
            for (int i = 0; i + 2 < b.length; i++) {
                if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
                    if (start >= 0) {
                        int end = i;
                        while (end > start && b[end - 1] == 0) {
                            end--;
                        }
                        nals.add(java.util.Arrays.copyOfRange(b, start, end));
                    }
                    start = i + 3;
                    i += 2;
                }
            }
            if (start >= 0 && start < b.length) {
                nals.add(java.util.Arrays.copyOfRange(b, start, b.length));
            }
            return nals;
        }
    }
}
