package com.meldavik.vms.util.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes local files on a background thread, so that a caller removing many large recordings
 * does not wait while the file system frees their space. The number of deletions waiting is
 * bounded: when the queue is full fast delete is unavailable and callers delete the file
 * themselves, which holds them back until the deleter catches up. Failures are only logged.
 */
public class FastFileDelete {

    private static final Logger LOG = LoggerFactory.getLogger(FastFileDelete.class);

    private static final int MAX_PENDING = 256;

    private static final BlockingQueue<String> PENDING = new ArrayBlockingQueue<>(MAX_PENDING);

    private static final Thread DELETER = new Thread(FastFileDelete::deleteLoop, "FastFileDelete");

    static {
        DELETER.setDaemon(true);
        DELETER.start();
    }

    private FastFileDelete() {
    }

    /**
     * True while the deleter runs and has room for another file.
     */
    public static boolean isFastDeleteAvailable() {
        return DELETER.isAlive() && PENDING.remainingCapacity() > 0;
    }

    /**
     * Hands the file to the deleter and returns at once; should the queue have filled up since
     * {@link #isFastDeleteAvailable()} was asked, the file is deleted here instead.
     */
    public static void deleteFile(String absolutePath) {
        if (!PENDING.offer(absolutePath)) {
            delete(absolutePath);
        }
    }

    private static void deleteLoop() {
        while (true) {
            try {
                delete(PENDING.take());
            } catch (InterruptedException e) {
                LOG.info("Fast file delete stopped; {} files left undeleted", PENDING.size());
                return;
            }
        }
    }

    private static void delete(String absolutePath) {
        try {
            Files.deleteIfExists(Paths.get(absolutePath));
        } catch (IOException | RuntimeException e) {
            LOG.warn("Failed to delete file {}", absolutePath, e);
        }
    }
}
