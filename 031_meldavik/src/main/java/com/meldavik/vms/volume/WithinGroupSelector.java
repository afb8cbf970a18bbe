/*
 * Keeps one chosen volume per group and reuses it until a check says to choose again. update
 * supplies new membership and reselects only if the chosen volume left the group. select returns
 * the current choice, reselecting at once when it becomes unavailable or critically full. At most
 * every five seconds it also reselects when nothing is chosen, when a filling choice needs
 * collection, or when a non-filling choice could give way to a filling volume. volumeCompare ranks
 * the candidates.
 */
package com.meldavik.vms.volume;

import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.util.Comparables;
import com.meldavik.vms.util.Timer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides which volume within a volume group to select.
 */
class WithinGroupSelector {
    private static final Logger LOG = LoggerFactory.getLogger(WithinGroupSelector.class);

    private List<Volume> volumes;
    private Volume selectedVolume;
    private boolean isFilling;
    private Timer recheckTimer = Timer.createExpired(5, TimeUnit.SECONDS);
    private boolean archive;

    public WithinGroupSelector(boolean archive) {
        this.archive = archive;
    }


    /**
     * The current choice survives if it is still in the list; otherwise a new one is picked
     * immediately.
     */
    void update(List<Volume> list) {
        volumes = list;
        if (!list.contains(selectedVolume)) {
            if (selectedVolume != null) {
                LOG.info("Volume {} is no longer assigned to this group", selectedVolume.getRootPath());
            }
            selectVolume();
        }
    }

    private void selectVolume() {
        // Drops null and critically full volumes, then takes the best by volumeCompare, or null if
        // none remain.
        selectedVolume = volumes.stream()
                .filter(v -> v != null)
                .filter(v -> Comparables.lessThan(v.getFullnessState(), Volume.FullnessState.CRITICAL_FULL))
                .sorted(WithinGroupSelector::volumeCompare)
                .findFirst()
                .orElse(null);

        // Cached at selection time and read by shouldReselect to decide which periodic check
        // applies.
        isFilling = selectedVolume == null ? false : selectedVolume.isFilling();
    }


    Volume select() {
        if (shouldReselect()) {
            selectVolume();

            if (selectedVolume == null && !archive) {
                if (volumes.isEmpty()) {
                    LOG.warn("No volumes in group");
                } else {
                    LOG.warn("All volumes in group are critically full");
                }
            }
        }
        return selectedVolume;
    }

    boolean shouldReselect() {
        if (selectedVolume != null && (!selectedVolume.isAvailable() || selectedVolume.getFullnessState() == Volume.FullnessState.CRITICAL_FULL)) {
            return true;
        }

        if (recheckTimer.resetIfExpired()) {
            if (selectedVolume == null) {
                return true;
            }

            if (isFilling) {
                // check whether the filling volume needs collection
                return selectedVolume.needsCollection();
            } else {
                // check if a filling volume has become available
                if (volumes.stream().anyMatch(v -> v.isFilling())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Available volumes come before unavailable ones, then filling before non-filling. Filling
     * volumes sort by ascending free percent (10% before 40%), and non-filling ones by descending
     * retention period.
     */
    static int volumeCompare(Volume v1, Volume v2) {
        if (v1.isAvailable() && v2.isAvailable()) {
            if (!v1.isFilling() && !v2.isFilling()) {
                return (v2.getRetentionPeriod()).compareTo(v1.getRetentionPeriod());
            } else if (v1.isFilling() && v2.isFilling()) {
                return Double.compare(v1.getFreeUsableSpacePercent(), v2.getFreeUsableSpacePercent());
            } else {
                return Boolean.compare(v2.isFilling(), v1.isFilling());
            }
        } else {
            return Boolean.compare(v2.isAvailable(), v1.isAvailable());
        }
    }

}
