package com.meldavik.vms.volume;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.recorder.api.VolumeSnapshot;
import com.meldavik.vms.util.Comparables;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.collections.ImmutableListCollector;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks the volume to write to, re-evaluating at most every 5 seconds so callers can query it
 * cheaply and often.
 */
class BestVolumeSelector {
    /**
     * Orders volumes so that the volume with the highest preference for writing comes first.
     */
    static final Comparator<Volume> PREFERENCE_ORDER_COMPARATOR = BestVolumeSelector::volumeCompare;
	private static final Logger LOG = LoggerFactory.getLogger(BestVolumeSelector.class);

	private final ImmutableList<Volume> volumes;
	private final boolean isArchive;
	/**
	 * Created already expired so the first call, from the constructor, selects a volume at once.
	 */
	private final Timer recheckTimer = Timer.createExpired(5, TimeUnit.SECONDS);
	private final Lock recheckLock = new ReentrantLock();
	private volatile Volume bestVolume;
	private volatile boolean wasFillingOnLastCheck;
	
	BestVolumeSelector(
			final Collection<Volume> latestVolumes,
			final boolean isAnArchive) {
		
		// Null entries are dropped; an empty group leaves no best volume and select() returns
		// empty.
		volumes = latestVolumes.stream().filter(Objects::nonNull).collect(ImmutableListCollector.create());
		isArchive = isAnArchive;
		reloadIfNeeded();
	}
	
	/**
	 * Try to determine the best volume to write to
	 *
	 * @return the best volume to write to
	 */
	Optional<Volume> select() {
		reloadIfNeeded();
		final Volume currentBestVolume = bestVolume;
		// Archive groups may legitimately have no writable volume, so only non-archive groups
		// warn.
		if (currentBestVolume == null && !isArchive) {
			if (volumes.isEmpty()) {
				LOG.warn("No volumes in group");
			} else {
				LOG.warn("All volumes in group are critically full");
			}
		}
		
		return Optional.ofNullable(currentBestVolume);
	}
	
	private void reloadIfNeeded() {
		if (recheckTimer.hasExpired()) {
			// tryLock lets concurrent callers skip the recheck and use the previous choice instead
			// of blocking.
			final boolean locked = recheckLock.tryLock();
			if (locked) {
				try {
					if (shouldReselectBestVolume()) {
						bestVolume = getBestVolumeOrNull(volumes);
						// Remembered so the next check knows whether to leave this volume when it
						// stops filling.
						wasFillingOnLastCheck = (bestVolume == null) ? false : bestVolume.getSnapshot().isFilling();
					}
					// The timer resets even when nothing was reselected, so snapshots are polled
					// at most every 5 seconds.
					recheckTimer.reset();
				} finally {
					recheckLock.unlock();
				}
			}
		}
	}
	
	/**
	 * Is it time to select a new "best" volume to write.
	 * <p/>
	 *
	 * @return true if we have no current volume, the current volume is unavailable
	 * or critically full, it has stopped filling, or some volume is filling
	 */
	private boolean shouldReselectBestVolume() {
		LOG.debug("Selecting a new best volume");
		if (bestVolume == null) {
			return true;
		}
		
		final VolumeSnapshot currentState = bestVolume.getSnapshot();
		if (!currentState.isAvailable() ||
				currentState.getFullnessState() == VolumeSnapshot.FullnessState.CRITICAL_FULL) {
			return true;
		}
		// While on a filling volume, stay there until it stops filling; otherwise switch as soon
		// as any volume starts filling.
		if (wasFillingOnLastCheck) {
			//try and find a replacement if we're not in a filling state
			return !currentState.isFilling();
		} else {
			//current volume isn't filling, but we have a new filler, so swap over to it
			return volumes.stream()
			              .map(Volume::getSnapshot)
			              .anyMatch(VolumeSnapshot::isFilling);
		}
	}
	
	/**
	 * Critically full volumes are excluded; the rest are sorted by preference and the first wins,
	 * or null if none remain.
	 */
	private static Volume getBestVolumeOrNull(
			final List<Volume> theVolumes) {
		
		return theVolumes.stream()
		                 .filter(v ->
				                         Comparables.lessThan(
						                         v.getSnapshot().getFullnessState(),
						                         VolumeSnapshot.FullnessState.CRITICAL_FULL))
		                 .sorted(PREFERENCE_ORDER_COMPARATOR)
		                 .findFirst()
		                 .orElse(null);
	}
	
	private static int volumeCompare(
			final Volume v1,
			final Volume v2) {
		
		final VolumeSnapshot v1s = v1.getSnapshot();
		final VolumeSnapshot v2s = v2.getSnapshot();
		// Order: available before unavailable, filling before not filling; among filling volumes
		// the fullest (least free percent) goes first, so one volume is filled before the next;
		// among non-filling ones the most free goes first.
		if (!v1s.isAvailable() || !v2s.isAvailable()) {
			// unavailable volumes go last
			return Boolean.compare(v2s.isAvailable(), v1s.isAvailable());
		} else if (!v1s.isFilling() && !v2s.isFilling()) {
			//else usable percent descending order
			return Double.compare(v2s.getFreeUsableSpacePercent(), v1s.getFreeUsableSpacePercent());
		} else {
			if (v1s.isFilling() && v2s.isFilling()) {
				// both filling: usable percent ascending order
				return Double.compare(v1s.getFreeUsableSpacePercent(), v2s.getFreeUsableSpacePercent());
			} else {
				// whoever is filling goes first
				return Boolean.compare(v2s.isFilling(), v1s.isFilling());
			}
		}
	}
}
