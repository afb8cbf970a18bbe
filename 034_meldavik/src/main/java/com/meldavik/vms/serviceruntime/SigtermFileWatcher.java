package com.meldavik.vms.serviceruntime;

import com.meldavik.vms.util.threading.LoopingThreadService;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SigtermFileWatcher extends LoopingThreadService {
    private static final Logger LOG = LoggerFactory.getLogger(SigtermFileWatcher.class);

    private WatchService watcher;
    private Path sigtermFile;

    @Override
    protected void startUp() throws Exception {
        try {
            //once this file appears we immediately shut ourselves down
            sigtermFile = Paths.get(System.getProperty("sigterm.file")).toAbsolutePath();

            // Deletes any leftover file first, otherwise a stale file would end the process on the
            // first iteration.
            Files.deleteIfExists(sigtermFile);
            LOG.info("Watching for sigterm file {}", sigtermFile);

            watcher = FileSystems.getDefault().newWatchService();
            // The path is made absolute so that getParent also works for a bare file name. Any
            // exception here is only logged.
            sigtermFile.getParent().register(watcher, StandardWatchEventKinds.ENTRY_CREATE);
        }
        catch (Exception ex) {
            LOG.warn("Fail!!", ex);
        }
    }

    @Override
    protected void runOneIteration() throws Exception {
        try {
            LOG.debug("Checking for sigterm file");
            // Used only as a wait of up to 333 ms per iteration. The returned key is ignored and
            // never reset, so the existence check below decides.
            if (watcher != null) {
                watcher.poll(333, TimeUnit.MILLISECONDS);
            } else {
                Thread.sleep(333);
            }

            //check the file itself rather than relying on the polled events
            if (sigtermFile != null && Files.exists(sigtermFile)) {
                LOG.info("sigterm file found");

                // The catch below does not intercept exit; the shutdown hook runs on the way out.
                System.exit(0);
            }
        }
        catch (Throwable t) {
            LOG.warn("Failed", t);
        }
    }
}
