package com.meldavik.vms.pelcotools.application;

import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.threading.PeriodicExecutor;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically calls gc to reduce the heap.
 *
 * A gc is only forced when more than 100 MiB and more than 10% of the allocated heap are free,
 * and at most once every five minutes.
 */
@Component
public class PeriodicHeapReducer extends PeriodicExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(PeriodicHeapReducer.class);
    /**
     * Created already started, so a forced gc needs five minutes of uptime first.
     */
    private final Timer forcedGcTimeout = Timer.createStarted(5, TimeUnit.MINUTES);

    public PeriodicHeapReducer() {
        // Checks memory once a minute; the five-minute timer caps how often gc actually runs.
        super(1, TimeUnit.MINUTES);
    }

    @Activate
    public void activate() {
        // Starts the periodic checks when the component is activated.
        startAsync();
    }

    @Override
    protected void onInterval() throws Exception {
        Runtime runtime = Runtime.getRuntime();
        long freeMemory = runtime.freeMemory();
        long totalMemory = runtime.totalMemory();

        // Both an absolute (100 MiB) and a relative (10% of total) free threshold must be exceeded.
        if (freeMemory > (100 << 20) && freeMemory / (totalMemory / 100) > 10) {
            // resetIfExpired restarts the timer when it fires, so two forced gcs are always at
            // least five minutes apart.
            if (forcedGcTimeout.resetIfExpired()) {
                LOG.info("Attempting to return free memory ({}) to the OS", AutoScale.bytes(freeMemory));
                // A forced collection, so the free heap can go back to the OS.
                runtime.gc();
            } else {
                // Logged at info so skipped collections stay visible.
                LOG.info("Free memory ({}) seems high but forced GC was too recent.", AutoScale.bytes(freeMemory));
            }
        } else {
            LOG.debug("Heap acceptable {} free of {}", AutoScale.bytes(freeMemory), AutoScale.bytes(totalMemory));
        }
    }
}
