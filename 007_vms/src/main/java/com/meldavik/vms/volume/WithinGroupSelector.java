package com.meldavik.vms.volume;

import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.util.Comparables;
import com.meldavik.vms.util.Timer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to select one volume per volume group
 */
class WithinGroupSelector {

    private static final Logger LOG = LoggerFactory.getLogger(WithinGroupSelector.class);

    private List<Volume> volumes;

    private Volume selectedVolume;

    private boolean isFilling;

    /**
     * The timer starts expired, so the first timed check in shouldReselect passes at once. After
     * that it passes at most once every five seconds.
     */
    private Timer recheckTimer = Timer.createExpired(5, TimeUnit.SECONDS);

    /**
     * Updates the candidate list of volumes for this group
     *
     * @param updatedVolumes the new list
     */
    void update(List<Volume> updatedVolumes) {
        volumes = updatedVolumes;

        // contains(null) is false unless the list holds a null, so an empty selection is
        // re-evaluated on every update. The list must not be null.
        if (!volumes.contains(selectedVolume)) {
            if (selectedVolume != null) {
                LOG.info("Volume {} is no longer assigned to this group", selectedVolume.getRootPath());
            }
            selectVolume();
        }
    }

    /**
     * Selects the best ranked volume below critical fullness from the current list of volumes
     *
     */
    private void selectVolume() {
        // Availability is not filtered here. Unavailable volumes only sort last, so one can still
        // be chosen when it is the sole candidate below critical.
        selectedVolume = volumes.stream()
                .filter(volume -> volume != null)
                .filter(v -> Comparables.lessThan(v.getFullnessState(), Volume.FullnessState.CRITICAL_FULL))
                .sorted(WithinGroupSelector::volumeCompare)
                .findFirst()
                .orElse(null);

        // The filling flag is captured when the volume is selected. The timed check uses this
        // value, not the volume's current state.
        isFilling = selectedVolume == null ? false : selectedVolume.isFilling();
    }

    /**
     * Gets the volume that should currently be used for this group
     *
     * @return the selected volume or null if none are currently viable
     */
    Volume select() {
        if (shouldReselect()) {
            selectVolume();
        }

        return selectedVolume;
    }

    /**
     * Checks whether the previously selected volume is no longer usable or, once the
     * recheck timer has expired, whether the selection should be re-evaluated
     *
     * @return true if a new volume should be selected, false if selection should be retained
     */
    boolean shouldReselect() {
        // An unavailable or critically full selection is replaced right away, without waiting for
        // the timer.
        if (selectedVolume != null && (!selectedVolume.isAvailable()
                || selectedVolume.getFullnessState() == Volume.FullnessState.CRITICAL_FULL)) {
            // Something happened with the selected volume so select a new one.
            return true;
        } else if (recheckTimer.resetIfExpired()) {
            if (selectedVolume == null) {
                return true;
            } else if (isFilling) {
                // A volume that was filling when chosen is kept until it reports that it needs
                // collection.
                return selectedVolume.needsCollection();
            } else if (volumes.stream().anyMatch(Volume::isFilling)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts best first: available volumes first; among filling volumes, the least free space
     * first; among non-filling volumes, the longest retention first.
     */
    static int volumeCompare(Volume v1, Volume v2) {
        if (v1.isAvailable() && v2.isAvailable()) {
            // If both volumes are available
            if (!v1.isFilling() && !v2.isFilling()) {
                // If no volumes are filling prefer the one with the longest retention period
                return v2.getRetentionPeriod().compareTo(v1.getRetentionPeriod());
            } else if (v1.isFilling() && v2.isFilling()) {
                // If both are filling take the one with the least free usable space
                return Double.compare(v1.getFreeUsableSpacePercent(), v2.getFreeUsableSpacePercent());
            } else {
                // Take the volume that is filling
                return Boolean.compare(v2.isFilling(), v1.isFilling());
            }
        } else {
            // If only one volume is available prefer that one
            return Boolean.compare(v2.isAvailable(), v1.isAvailable());
        }
    }
}
