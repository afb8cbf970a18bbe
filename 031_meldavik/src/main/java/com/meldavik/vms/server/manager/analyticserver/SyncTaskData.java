/*
 * Holds the per-device state that the periodic task manager stores and passes to each sync run:
 * when the last sync completed and when the next full sync is due.
 */
package com.meldavik.vms.server.manager.analyticserver;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import jersey.repackaged.com.google.common.base.Preconditions;

import org.joda.time.DateTime;

/**
 * Jackson reads and writes the private fields directly and builds instances through the annotated
 * constructor, whose property names match those fields.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
class SyncTaskData {
    private DateTime lastSyncTime;
    private DateTime nextFullSyncTime;

    @JsonCreator
    SyncTaskData(@JsonProperty("lastSyncTime") DateTime lastSyncTime, @JsonProperty("nextFullSyncTime") DateTime nextFullSyncTime) {
        // Both times are required, so the manager uses the epoch rather than null to mean that no
        // sync has happened yet.
        Preconditions.checkNotNull(lastSyncTime);
        Preconditions.checkNotNull(nextFullSyncTime);
        this.lastSyncTime = lastSyncTime;
        this.nextFullSyncTime = nextFullSyncTime;
    }

    DateTime getLastCompletedSyncTime() {
        return lastSyncTime;
    }

    DateTime getNextScheduledFullSyncTime() {
        return nextFullSyncTime;
    }
}
