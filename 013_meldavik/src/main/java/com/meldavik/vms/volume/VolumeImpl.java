/*
 * Monitors the health and space of one volume on a signal thread and publishes the result as a
 * snapshot that is replaced on every check. Every 20 seconds, or earlier when invalidate()
 * signals, onInterval rebuilds the snapshot from the latest config pair stored by refresh(). The
 * check creates and deletes a test file and requires at least 30 GiB of total space. Any failure
 * or exception produces an unavailable snapshot. When the result differs from the availability
 * stored in VolumeInfo, it sends an ONLINE or OFFLINE event and updates the data store. A
 * deadlock-monitor heartbeat wraps each check and is unregistered on shutdown.
 */
package com.meldavik.vms.volume;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.framestore.common.FileAccessUtil;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.recorder.api.VolumeSnapshot;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.util.threading.DeadlockMonitor;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.util.threading.SignalThread;
import com.meldavik.vms.vxs.api.event.StatusEvent;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles state of a local or remote volume
 */
class VolumeImpl extends SignalThread implements Volume {
	
	private static final Logger LOG = LoggerFactory.getLogger(VolumeImpl.class);
	private DataStore dataStore;
	private DeadlockMonitor dlm;
	private BiConsumer<StatusEvent.Status, VolumeInfo> eventSender;
	private DeadlockMonitor.Heartbeat heartbeat;

	/**
	 * Replaced as a whole on each check, so readers always see one consistent snapshot. It starts
	 * out unavailable until the first check finishes.
	 */
	private volatile VolumeSnapshotImpl state;
	/**
	 * Config and archive flag are kept as one pair, so a check never mixes values from two
	 * different refresh calls.
	 */
	private volatile Pair<VolumeInfo, Boolean> latestChange;

	VolumeImpl(
			final DataStore dataStore,
			final DeadlockMonitor dlm,
			final BiConsumer<StatusEvent.Status, VolumeInfo> eventSender,
			final VolumeInfo volumeInfo,
			final boolean volumesHaveArchive
	) {
		// Passes a no-op action because this::onInterval cannot be referenced in the super call.
		// The real action is assigned on the next line.
		super("Volume-" + volumeInfo.getPath(), RunnableWithCatch.NO_OP);
		this.action = this::onInterval;
		withRunInterval(20, TimeUnit.SECONDS);
		withSignalDelay(250, TimeUnit.MILLISECONDS);
		this.dataStore = dataStore;
		this.dlm = dlm;
		this.eventSender = eventSender;
		
		// Each check opens this heartbeat, so a check that runs longer than two minutes can be
		// reported by the monitor.
		this.heartbeat = dlm.register(Duration.standardMinutes(2));
		this.state = VolumeSnapshotImpl.buildUnavailable(volumeInfo, volumesHaveArchive);
		this.latestChange = Pair.of(volumeInfo, volumesHaveArchive);
	}
	
	@Override
	protected void shutDown() {
		dlm.unregister(heartbeat);
	}
	
	@Override
	protected String serviceName() {
		// Guards the case where state has not been assigned yet.
		final String rootPathStr = state == null
				                           ? "uninitialized"
				                           : state.getRootPath().toString();
		
		return "VolumeMonitor-" + rootPathStr;
	}
	
	protected void onInterval() throws DataStoreException, IOException {
		rebuildStateAndHealthCheck(latestChange);
	}

	/**
	 * Refresh the state based on incoming config state
	 * @param newInfo
	 * @param hasArchive
	 */
	@Override
	public void refresh(VolumeInfo newInfo, boolean hasArchive) {
		// Only stores the new config; it takes effect on the next interval or signal.
		latestChange = Pair.of(newInfo, hasArchive);
	}
	
	
	private void rebuildStateAndHealthCheck(Pair<VolumeInfo, Boolean> latest) {
		VolumeInfo latestInfo = latest.getLeft();
		Boolean hasArchive = latest.getRight();
		
		boolean isAvailable;
		try (
				final DeadlockMonitor.HeartbeatClose hb = heartbeat.open();
				final LocalOrRemoteFile volumeFile =
						FileAccessUtil.getFile(
								Paths.get(latestInfo.getPath()),
								latestInfo,
								20)
		) {
			isAvailable = checkVolumeHealth(latestInfo, volumeFile);
			// Compares against the previous snapshot, so the log fires only on a transition.
			if(state.isAvailable() != isAvailable) {
				LOG.info("Volume {} status changed to {}", latestInfo.getPath(), isAvailable ? "online" : "offline");
			}
			state = new VolumeSnapshotImpl(dataStore,
					latestInfo,
					hasArchive,
					volumeFile,
					isAvailable);
		} catch (Exception e) {
			// An interrupt anywhere in the cause chain is logged at info level and anything else
			// at warn. Both cases fall back to an unavailable snapshot.
			if (ExceptionUtils.indexOfThrowable(e, InterruptedException.class) != -1) {
				LOG.info("Interrupted while {} of volume {}", "refreshing", latestInfo.getPath());
			} else {
				LOG.warn("Caught exception while {} of volume {}, marking volume offline", "refreshing", latestInfo.getPath(), e);
			}
			state = VolumeSnapshotImpl.buildUnavailable(latestInfo, hasArchive);
		}
		
		
	}
	
	
	@Override
	public VolumeSnapshot getSnapshot() {
		return state;
	}
	
	@Override
	public int hashCode() {
		// Hash and equality follow the VolumeInfo of the current snapshot, so they can change
		// after a refresh.
		return state.getVolumeInfo().hashCode();
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		} else if (obj instanceof VolumeImpl) {
			return state.getVolumeInfo().equals(((VolumeImpl) obj).state.getVolumeInfo());
		} else {
			return false;
		}
	}

	/**
	 * Test access to volume, create a dummy file to test access, and send the event when availability changes
	 * @param info
	 * @param volumePath
	 * @return
	 */
	private boolean checkVolumeHealth(final VolumeInfo info, final LocalOrRemoteFile volumePath) {
		final boolean available = testVolumeWriteAccessAndSpace(info, volumePath);

		// Compares against the flag stored in the passed VolumeInfo, not the previous snapshot.
		// The event and the update therefore repeat on every check until refresh() supplies info
		// that carries the new value.
		if ( available != info.isAvailable() ) {

			eventSender.accept(
					available ? StatusEvent.Status.ONLINE : StatusEvent.Status.OFFLINE,
					info);
			try {

				dataStore.update(VolumeInfo.class,
						info.identity(),
						VolumeInfo.Field.AVAILABLE.set(available));
			} catch (DataStoreException e) {
				// The event has already been sent, so a failed update is only logged.
				LOG.warn("Caught exception:", e);
			}
		}
		return available;
	}
	
	private static boolean testVolumeWriteAccessAndSpace(
			final VolumeInfo info,
			final LocalOrRemoteFile volumePath) {
		try (
				SteppedTimeLogger log =
						new SteppedTimeLogger(LOG, 100, "Check Volume")
		) {
			// A missing directory is created. If creation fails, the volume counts as unavailable.
			if (!volumePath.exists() && !volumePath.mkdirs()) {
				LOG.warn("Failed to make parent dirs for {}", volumePath);
				return false;
			}
			
			try (final LocalOrRemoteFile file = volumePath.newRelativeInstance("volume-test.tmp")) {
				final String path = file.getPath();
				
				boolean isExistingFile = file.isFile();
				// A test file left over from an earlier check counts the same as a newly created
				// one.
				if (isExistingFile || file.createNewFile()) {
					if (isExistingFile) {
						LOG.debug("Test file {} already existed", path);
					} else {
						LOG.debug("Test file {} created on target volume", path);
					}

					// Read before the test file is deleted. It is only used if that delete
					// succeeds.
					long totalSpace = volumePath.getTotalSpace();
					if (file.delete()) {

						// Volumes smaller than 30GB are not allowed to record.
						if (totalSpace < 32212254720L) {
							LOG.info("Selected volume is too small to record. Needs to be atleast 30GB in size");
							return false;
						}
						
						return true;
					} else {
						// Falls through to the failure log below and returns false.
						LOG.warn("Unable to delete test file {} on target volume", path);
					}
				} else {
					LOG.error("Unable to create test file {} on target volume", path);
				}
			}
			LOG.info("Test of volume {} failed", info);
		} catch (IOException e) {
			LOG.debug("Failed to test volume {}", info, e);
		} catch (Exception e) {
			LOG.debug("Runtime exception testing volume {}", info, e);
		}
		
		return false;
	}

	@Override
	public void printDiagnosticOutput(OutputTable table) {
		VolumeSnapshot currentState = getSnapshot();
		if (currentState.isAvailable()) {

			table.addRow(
					currentState.getRootPath(),
					AutoScale.bytes(currentState.getTotalUsableSpace()),
					AutoScale.bytes(currentState.getFullThreshold()),
					AutoScale.bytes(currentState.getVolumeBuffer()),
					currentState.isFilling(),
					currentState.getFullnessState()
					);
		} else {
			// Unavailable volumes are printed to standard output instead of being added to the
			// table.
			System.out.printf("Volume %s is not available%n", currentState.getRootPath());
		}
	}

	@Override
	public void invalidate() {
		// Signals the thread so the volume is checked before the next regular interval.
		signal();
	}
}
