/*
 * Turns each stored update of a VxConnectionConfigInfo into an audit event, but only when its
 * status or status reason changed. start registers the handler as a DbHook and creates a
 * single-thread executor. Each postUpdate hands the comparison to that thread. The old and new
 * records are reduced to small property maps, the unchanged entries are filtered out, and the rest
 * are reported as ADMIN_CONFIG_VX_CONNECTION_MODIFIED. The report carries the new values and the
 * prior values for the same keys. stop unregisters the hook and shuts the executor down, with each
 * step's failure suppressed so the other still runs.
 */
package com.meldavik.vms.serenity.handler.events;

import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.vxs.db.types.VxConnectionConfigInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ConfigVxConnectionChangeEventHandler implements DbHook<VxConnectionConfigInfo> {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigVxConnectionChangeEventHandler.class);

    private final DataStore dataStore;
    private final EventReporting eventReporting;
    /**
     * Created in start and shut down in stop; it is null until start runs, so postUpdate depends
     * on start having been called.
     */
    private ExecutorService executor;

    @Inject
    public ConfigVxConnectionChangeEventHandler(DataStore dataStore, EventReporting eventReporting) {
        this.dataStore = dataStore;
        this.eventReporting = eventReporting;
    }

    @Activate
    public void start() {
        dataStore.registerDbHook(VxConnectionConfigInfo.class, this);
        executor = Executors.newSingleThreadExecutor();
    }

    @Deactivate
    public void stop() {
        Suppressor.start()
            .doSuppressed(() -> dataStore.unregisterDbHook(VxConnectionConfigInfo.class, this))
            .doSuppressed(executor::shutdownNow)
        .finish();
    }

    @Override
    public void postUpdate(VxConnectionConfigInfo config,
            VxConnectionConfigInfo modified) {
        // The work runs on the single background thread, so events are reported in the order
        // updates arrive and the database callback returns without waiting for reporting.
        executor.execute(() -> {
            LOG.debug("Handling config modified event");
            Map<EventPropertyKey, Object> props = new HashMap<>();

            Map<String, Object> original = buildConfigProperties(config);
            Map<String, Object> modChanges = buildModChanges(modified, original);

            // No event is reported for an update that left both status and status reason as they
            // were, for example one that touched only other fields.
            if (!modChanges.isEmpty()) {
                Map<String, Object> modOriginal = buildModOriginal(modChanges, original);

                props.put(EventPropertyKey.MOD_CHANGES, modChanges);
                props.put(EventPropertyKey.MOD_ORIGINAL, modOriginal);
                eventReporting.report(InternalSituationTypeEnum.ADMIN_CONFIG_VX_CONNECTION_MODIFIED, props);
            }
        });
    }

    /**
     * "status" is always put, while "status_reason" is put only when present. A reason dropped by
     * the update therefore leaves no key in the new map, and its removal produces no change entry.
     */
    private static Map<String, Object> buildConfigProperties(VxConnectionConfigInfo config) {
        Map<String, Object> updated = new HashMap<>();
        updated.put("status", config.getStatus());
        config.getStatusReason().ifPresent(r -> updated.put("status_reason", r));
        return updated;
    }

    private static Map<String, Object> buildModOriginal(Map<String, Object> modChanges, Map<String, Object> original) {
        // Maps.asMap gives a view keyed by the changed keys, with each value looked up in the
        // original map through original::get.
        Map<String, Object> modOriginal = Maps.asMap(modChanges.keySet(), original::get);
        return modOriginal;
    }

    private static Map<String, Object> buildModChanges(VxConnectionConfigInfo config,
            Map<String, Object> original) {

        // Example: original {status=A} and new {status=B, status_reason=R}. Neither entry appears
        // in the original entry set, so both stay. If only the status changes, the status_reason
        // entry matches and is filtered out. Entries match only when both key and value are equal.
        Map<String, Object> updated = buildConfigProperties(config);

        // Remove entries from the updated values that pre-exist within the
        // original
        Map<String, Object> modChanges = Maps.filterEntries(updated,
            e -> !original.entrySet().contains(e));

        return modChanges;
    }
}
