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
 * Picks one volume from a fixed set, rechecking the choice at most every five seconds and keeping
 * it between rechecks unless it goes offline, becomes critically full, or a fill state changes.
 */
class BestVolumeSelector {

    /**
     * Available volumes sort before unavailable ones; among available, filling volumes come first,
     * least free first, then non-filling volumes, freest first.
     */
    static final Comparator<Volume> PREFERENCE_ORDER_COMPARATOR = BestVolumeSelector::volumeCompare;

    private static final Logger LOG = LoggerFactory.getLogger(BestVolumeSelector.class);

    private final ImmutableList<Volume> volumes;

    private final boolean isArchive;

    /**
     * Starts expired so the first reloadIfNeeded call selects immediately.
     */
    private final Timer recheckTimer = Timer.createExpired(5, TimeUnit.SECONDS);

    private final Lock recheckLock = new ReentrantLock();

    /**
     * Throttles the error-level log to once a minute; other occurrences go to debug only.
     */
    private volatile Timer lastCriticalFullPrint = Timer.createExpired(1, TimeUnit.MINUTES);

    // updated only while holding the recheck lock, but read externally at any time
    private volatile Volume bestVolume;

    private volatile boolean wasFillingOnLastCheck;

    /**
     * Create a volume selector which uses the passed is-archive state
     * for all its selection actions with the initial volume list,
     * will not change over the lifetime of the selector.
     *
     * @param latestVolumes the latest volumes list
     * @param isAnArchive is this selector for an archive of volumes?
     */
    BestVolumeSelector(Collection<Volume> latestVolumes, boolean isAnArchive) {
        volumes = latestVolumes.stream().filter(Objects::nonNull).collect(ImmutableListCollector.create());
        isArchive = isAnArchive;
        // Runs an immediate selection so select can return a volume on its first call.
        this.reloadIfNeeded();
    }

    /**
     * Returns empty when no volume is below CRITICAL_FULL; archive selectors skip the logging for
     * that case.
     */
    Optional<Volume> select() {
        reloadIfNeeded();

        Volume currentBestVolume = bestVolume;
        if (currentBestVolume == null && !isArchive) {
            if (volumes.isEmpty()) {
                LOG.warn("No volumes in group");
            } else if (lastCriticalFullPrint.resetIfExpired()) {
                LOG.error("All volumes in group are critically full. For more information, enable debug logging. Stack trace:",
                    new RuntimeException("All volumes in group are critically full"));
            } else if (LOG.isDebugEnabled()) {
                LOG.debug("All volumes in group are critically full. Stack trace:",
                    new RuntimeException("All volumes in group are critically full"));
            }
        }

        return Optional.ofNullable(currentBestVolume);
    }

    private void reloadIfNeeded() {
        if (recheckTimer.hasExpired()) {
            // A caller that loses the race keeps the current bestVolume rather than waiting; the
            // winner updates it for everyone.
            boolean locked = recheckLock.tryLock(); // don't block on recheck lock -we'll recheck usable volume later anyway
            if (locked) {
                try {
                    if (shouldReselectBestVolume()) {
                        bestVolume = getBestVolumeOrNull(volumes);
                        // Remembered so the next recheck can see a volume that has stopped
                        // filling.
                        wasFillingOnLastCheck = bestVolume == null ? false : bestVolume.getSnapshot().isFilling();
                    }

                    // Reset even when nothing is reselected, so shouldReselectBestVolume runs at
                    // most once per interval.
                    recheckTimer.reset();
                } finally {
                    recheckLock.unlock();
                }
            }
        }
    }

    /**
     * Called only with recheckLock held, so bestVolume cannot change underneath it.
     */
    private boolean shouldReselectBestVolume() {
        LOG.debug("Selecting a new best volume");

        if (bestVolume == null) {
            return true;
        }

        VolumeSnapshot currentState = bestVolume.getSnapshot();

        // Always reselect when offline or critically full
        if (!currentState.isAvailable() || currentState.getFullnessState() == VolumeSnapshot.FullnessState.CRITICAL_FULL) {
            LOG.warn("Volume is offline or critically full, available: {}, fullness state: {}", currentState.isAvailable(), currentState.getFullnessState());
            return true;
        }

        // In between
        if (wasFillingOnLastCheck) {
            if (wasFillingOnLastCheck && !currentState.isFilling()) {
                LOG.warn("Volume {} was filling on the last check but now is no longer filling", bestVolume.getSnapshot().getRootPath());
            }

            // If we were filling last check but are no longer filling, reselect
            return !currentState.isFilling();
        } else {
            // We weren't filling - check if any volumes are now filling
            if (volumes.stream().map(Volume::getSnapshot).anyMatch(VolumeSnapshot::isFilling)) {
                return true;
            }

            // No more filling - stick with the one we have for now
            return false;
        }
    }

    /**
     * Returns the "best" volume in this volume group according to the following rules:
     * <ul>
     *  <li> Critically full volumes are removed </li>
     *  <li> Volumes that are filling come first, sorted in order of least free -> freest </li>
     *  <li> Unavailable volumes are sent to the end</li>
     *  <li> Volumes that are not filling are sorted in order of freest -> least free </li>
     * </ul>
     * @param theVolumes the list of volumes to choose from
     * @return the "best" volume
     */
    private static Volume getBestVolumeOrNull(List<Volume> theVolumes) {
        // An empty list, or every volume at CRITICAL_FULL or above, yields null.
        return theVolumes
            .stream()
            .filter(v -> Comparables.lessThan(v.getSnapshot().getFullnessState(), VolumeSnapshot.FullnessState.CRITICAL_FULL))
            .sorted(PREFERENCE_ORDER_COMPARATOR)
            .findFirst()
            .orElse(null);
    }

    private static int volumeCompare(Volume v1, Volume v2) {

        VolumeSnapshot v1s = v1.getSnapshot();
        VolumeSnapshot v2s = v2.getSnapshot();

        // Once either side is unavailable, only availability decides, so two unavailable volumes
        // compare equal.
        if (!v1s.isAvailable() || !v2s.isAvailable()) {
            return Boolean.compare(v2s.isAvailable(), v1s.isAvailable());   // true before false
        }

        if ( (!v1s.isFilling()) && (!v2s.isFilling())) {
            return Double.compare(v2s.getFreeUsableSpacePercent(), v1s.getFreeUsableSpacePercent()); // higher percentages first
        } else if (v1s.isFilling() && v2s.isFilling()) {
            return Double.compare(v1s.getFreeUsableSpacePercent(), v2s.getFreeUsableSpacePercent()); // lower percentages first
        } else {
            // Exactly one side is filling here; the filling one sorts first.
            return Boolean.compare(v2s.isFilling(), v1s.isFilling());   // true before false
        }
    }
}
