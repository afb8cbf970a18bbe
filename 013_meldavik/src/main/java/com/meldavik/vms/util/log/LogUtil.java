package com.meldavik.vms.util.log;

import com.meldavik.vms.util.smb.LocalOrRemoteFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The log archives of a server: the folder they are kept in, writing one, and listing them.
 */
public final class LogUtil {

    private static final Logger LOG = LoggerFactory.getLogger(LogUtil.class);
    private static final String ARCHIVE_EXTENSION = ".zip";

    private LogUtil() {
    }

    /**
     * Creates the archive folder when it is missing and answers it.
     */
    public static Path verifyArchiveDirectory(Path archiveDir) {
        try {
            Files.createDirectories(archiveDir);
        } catch (IOException ex) {
            LOG.warn("Could not create log archive directory {}", archiveDir, ex);
        }
        return archiveDir;
    }

    /**
     * Writes a zip file holding each file under the folder named beside it.
     */
    public static void compressLogs(List<Pair<LocalOrRemoteFile, String>> files, String zipFile) throws IOException {
        try (OutputStream out = Files.newOutputStream(Paths.get(zipFile));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Pair<LocalOrRemoteFile, String> file : files) {
                LocalOrRemoteFile source = file.getLeft();
                String entryName = file.getRight() + "/" + source.getName();
                try (InputStream in = source.getInputStream(true)) {
                    zip.putNextEntry(new ZipEntry(entryName));
                    in.transferTo(zip);
                    zip.closeEntry();
                } catch (IOException ex) {
                    // A log that can't be read (removed or rolled over meanwhile) is left out.
                    LOG.warn("Could not add {} to the log archive", source.getPath(), ex);
                }
            }
        }
    }

    /**
     * The finished archives in the folder, oldest first, so the newest is the last.
     */
    public static List<Path> getLogArchives(Path archiveDir) throws IOException {
        if (!Files.isDirectory(archiveDir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> files = Files.list(archiveDir)) {
            return files.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(ARCHIVE_EXTENSION))
                    .sorted(Comparator.comparing(LogUtil::lastModified).thenComparing(Path::getFileName))
                    .collect(Collectors.toList());
        }
    }

    private static Long lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
