/*
 * Calls the DAO's tick on a background thread every 300 seconds between start and stop. start
 * creates a single-thread scheduler once. Each tick passes 1 plus the number of failed ticks
 * before it, so missed intervals are reported on the next success. stop shuts the scheduler down
 * in stages and clears it so a later start can create a fresh one; both methods are synchronized,
 * so they cannot interleave.
 */
package com.meldavik.vms.licensing.impl;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.vms.licensing.api.LicensingDao;
import com.meldavik.vms.licensing.api.TimeTracker;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeTrackerImpl implements TimeTracker {

    private static final Logger log = LoggerFactory.getLogger(TimeTrackerImpl.class);
    
    private final LicensingDao licensingDao;
    private ScheduledExecutorService executorService;
    
    @Inject
    public TimeTrackerImpl(LicensingDao licensingDao) {
        this.licensingDao=licensingDao;
    }
    
    @Override
    public synchronized void start() {
        // Calling start while it is already running does nothing. A new scheduler, with a fresh
        // zero deficit, is created only after stop has cleared the field.
        if(executorService == null) {
            ThreadFactory threadFactory = new ThreadFactoryBuilder()
                    .setNameFormat("Licensing-time-tracker-thread-%d")
                    .build();
            
            executorService = Executors.newSingleThreadScheduledExecutor (threadFactory);
            
            // Counts failed ticks. Example: two ticks throw, raising it to 2; the third calls
            // tick(3) and resets it to 0.
            final AtomicInteger deficit = new AtomicInteger();
            Runnable ticker = new Runnable() {
                @Override
                public void run() {
                    try {
                        licensingDao.tick(1 + deficit.getAndSet(0));
                    }
                    catch (RuntimeException e) {
                        deficit.incrementAndGet();
                    }
                }
            };
            
            log.info("Starting time ticker");
            
            // The first tick comes one full interval after start, not immediately.
            executorService.scheduleAtFixedRate(
                    ticker,
                    getTickIntervalInSeconds(),
                    getTickIntervalInSeconds(), 
                    TimeUnit.SECONDS);
        }
    }

    @Override
    public synchronized void stop() {
	if (executorService != null) {
	    try {
		log.info("Attempting to shut down executor service");

		// shutdown lets a running tick finish. If that takes more than 30 seconds, shutdownNow
		// interrupts it, and stop waits another 30 seconds before logging an error.
		executorService.shutdown();

		if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) {
		    log.info("Attempting to shut down executor service to stop any running tasks.");

		    executorService.shutdownNow();
		    if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) {
			log.error("Failed shutting down executor service.");
		    }
		}
	    } catch (final InterruptedException ex) {
		log.info("Initial shutdown was interrupted. Attempting to shut down executor service now!.");
		executorService.shutdownNow();
	    } finally {
		// Cleared even when shutdown fails or is interrupted, so a later start always builds a new
		// scheduler.
		executorService = null;
	    }

	    log.info("Executor Service shutdown attempt complete.");
	}
    }

    @Override
    public int getTickIntervalInSeconds() {
        return 300;
    }

}
