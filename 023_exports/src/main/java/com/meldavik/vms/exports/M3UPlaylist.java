/*
 * Writes a collection of clip entries, one per line, into a new temporary .m3u file. The
 * constructor does all the writing, so a constructed instance always refers to a finished playlist
 * whose path getDestination returns.
 */
package com.meldavik.vms.exports;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class M3UPlaylist {

    private static final Logger LOG = LoggerFactory.getLogger(M3UPlaylist.class);

    private Path destination;

    M3UPlaylist(Collection<String> clips) throws IOException {

        Preconditions.checkNotNull(clips);
        // A null or empty collection is rejected before any file is created.
        Preconditions.checkArgument(!clips.isEmpty());

        destination = Files.createTempFile("playlist", ".m3u");
        addClips(clips);

    }

    private void addClips(Collection<String> clips) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(destination, Charsets.UTF_8)) {
            for (String clip : clips) {
                LOG.debug("Adding clip {} to playlist", clip);
                // Each entry is written as given, followed by the platform line separator, and no
                // playlist header is added.
                writer.append(clip.concat(System.lineSeparator()));
            }
            writer.flush();
        }
    }

    public Path getDestination() {
        return destination;
    }

}
