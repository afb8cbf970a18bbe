package com.meldavik.vms.licensing.impl;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.vms.licensing.api.ExpirationChecker;
import com.meldavik.vms.licensing.api.FeatureDeviceTransferHandler;
import com.meldavik.vms.licensing.api.FeatureExpirer;
import com.meldavik.vms.licensing.api.LicensingDao;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Feature Expirer runs periodically on a fixed period to check if features
 * have expired or been tampered with, and hands the expired features to the
 * transfer handler.
 * 
 * This class must be started in order for it to work. This class is not started 
 * by itself.
 * 
 */
public class FeatureExpirerImpl implements FeatureExpirer {

	private static final Logger log = LoggerFactory.getLogger(FeatureExpirerImpl.class);

	private static final String FEATURE_EXPIRER_LOG_PREFIX = "FEATURE EXPIRER :";
	private static final String SHUTDOW_MESSAGE_PREFIX = "FEATURE EXPIRER SHUTDOWN :";
	private static final long DEFAULT_EXECUTION_START_DELAY_IN_SECONDS = 0l;
	private static final int SHUTDOWN_WAIT_IN_SECONDS = 60;

	private final LicensingDao licensingDao;
	private final FeatureDeviceTransferHandler featureDeviceTransferHandler;
	private final ExpirationChecker expirationChecker;
	private ScheduledExecutorService executorService;

	/**
	 * Constructs ...
	 * @param licensingDao
	 * @param featureDeviceTransferHandler
	 * @param expirationChecker
	 */
	@Inject
	public FeatureExpirerImpl(LicensingDao licensingDao, FeatureDeviceTransferHandler featureDeviceTransferHandler, ExpirationChecker expirationChecker) {
		this.licensingDao = licensingDao;
		this.featureDeviceTransferHandler = featureDeviceTransferHandler;
		this.expirationChecker = expirationChecker;
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldavik.vms.licensing.api.FeatureExpirer#start(int, java.util.concurrent.TimeUnit)
	 */
	@Override
	public void start(int pollTimeInterval, TimeUnit timeUnit) {

		// Restarting is allowed once stop() has run (field set back to null) or the previous
		// executor has fully terminated; otherwise a second schedule would run alongside the
		// first.
		if (executorService != null && !executorService.isTerminated()) {
			throw new IllegalStateException("The FeatureExpirer is already started.  The stop() method must be called first.");
		}

		ThreadFactory threadFactory = new ThreadFactoryBuilder()
		.setNameFormat("FeatureExpirerPollingThread-%d").build();
		// A single thread means polls never overlap. With fixed-rate scheduling, a run that takes
		// longer than the interval delays the next run rather than running it concurrently.
		executorService = Executors.newSingleThreadScheduledExecutor(threadFactory);

		// One runnable instance is reused for every poll; it holds no per-run state.
		final Runnable featureExpirerRunnable = new FeatureExpirerRunnable(licensingDao, featureDeviceTransferHandler, expirationChecker);
		log.info("{} Starting periodic montitoring of Expired License Features with polling time [{}] in [{}].", FEATURE_EXPIRER_LOG_PREFIX, pollTimeInterval, timeUnit.toString());
		// The first check runs immediately (zero delay). The runnable logs a failing run and returns,
		// so a failure does not cancel the later runs.
		executorService.scheduleAtFixedRate(featureExpirerRunnable, DEFAULT_EXECUTION_START_DELAY_IN_SECONDS, pollTimeInterval, timeUnit);
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldavik.vms.licensing.api.FeatureExpirer#stop()
	 */
	@Override
	public void stop() {
		if (executorService != null) {
			try {
				log.info("{} Attempting to shut down executor service to prevent new tasks from starting.", SHUTDOW_MESSAGE_PREFIX);
				// Lets an in-flight check finish but blocks new runs. The worst case is about two
				// minutes in total: 60 s graceful, then 60 s after interrupting.
				executorService.shutdown();

				if (!executorService.awaitTermination(SHUTDOWN_WAIT_IN_SECONDS, TimeUnit.SECONDS)) {
					log.info("{} Attempting to shut down executor service to stop any running tasks.", SHUTDOW_MESSAGE_PREFIX);
					// Interrupts a check still running after the first 60 s wait.
					executorService.shutdownNow();

					if (!executorService.awaitTermination(SHUTDOWN_WAIT_IN_SECONDS, TimeUnit.SECONDS)) {
						log.error("{} Failed shutting down executor service.", SHUTDOW_MESSAGE_PREFIX);
					}
				}
			} catch (InterruptedException ex) {
				log.info("{} Initial shutdown was interrupted. Attempting to shut down executor service now!.", SHUTDOW_MESSAGE_PREFIX);
				// The interrupt status of the calling thread is not restored here, so callers
				// cannot see that stop() was interrupted.
				executorService.shutdownNow();
			} finally {
				// Always cleared, even if termination failed, so start() can create a fresh
				// executor afterwards.
				executorService = null;
			}

			log.info("{} Executor Service shutdown complete.", SHUTDOW_MESSAGE_PREFIX);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldavik.vms.licensing.api.FeatureExpirer#processExpiredFeatures()
	 */
	@Override
	public void processExpiredFeatures() {
		// Runs one check synchronously on the caller's thread. It is independent of start()/stop()
		// and may run concurrently with a scheduled poll.
		new FeatureExpirerRunnable(licensingDao, featureDeviceTransferHandler, expirationChecker).run();
	}

}
