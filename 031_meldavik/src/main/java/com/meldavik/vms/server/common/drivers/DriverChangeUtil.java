/*
 * Shared reconciliation steps for stored child entities when a device's driver changes, used by
 * the alarm and relay helpers. Callers first call setPositionalIndexIfNeeded so each stored entity
 * has an index, then handleDriverChangeGeneric to collapse duplicates per key and rename the
 * survivors to the new driver's ids.
 */
package com.meldavik.vms.server.common.drivers;

import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.vxs.db.types.EntityWithDdid;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriverChangeUtil {
    private static final Logger LOG = LoggerFactory.getLogger(DriverChangeUtil.class);

    private DriverChangeUtil() {
        LOG.debug("Unused");
    }

    static <T extends EntityWithDdid> void setPositionalIndexIfNeeded(Collection<T> existing, Collection<T> current) {
        // All stored entities are re-indexed only when at least one index is missing. With a
        // shared id, each takes its position in the current list, or -1 if absent: current [a, b,
        // c] with stored b and x gives 1 and -1.
        if (existing.stream().anyMatch(e -> !e.getPositionalIndex().isPresent())) {
            List<String> currentIds = current.stream().map(EntityWithId::getId).collect(Collectors.toList());
            if (existing.stream().map(EntityWithId::getId).anyMatch(currentIds::contains)) {
                // pick by id. might be wrong, but some is better than none
                existing.stream().forEach(e -> e.setPositionalIndex(currentIds.indexOf(e.getId())));
            } else {
                // give it our best guess, order by id
                List<T> sorted = existing.stream().sorted(Comparator.comparing(EntityWithId::getId)).collect(Collectors.toList());
                existing.forEach(e -> e.setPositionalIndex(sorted.indexOf(e)));
            }
        }
    }

    static <T extends EntityWithDdid> void handleDriverChangeGeneric(List<T> currentEntities, Collection<T> existing, Function<T, Object> keyFn, BiConsumer<List<T>, List<T>> merge) {
        // if there ever is more than one entity at the same position (= dataSource.getPositionalIndex())
        // we need to eliminate any duplicates
        Map<Object, List<T>> existingSourcesByIndexAndType = existing.stream().collect(Collectors.groupingBy(keyFn));
        existingSourcesByIndexAndType.values().stream()
                .filter(list -> list.size() > 1)
                .forEach(entitiesWithSameKey -> merge.accept(currentEntities, entitiesWithSameKey));

        for (T current : currentEntities) {
            // Example: a stored entity at position 1 with id old-2 and a driver entity in-2 at
            // position 1 leave the stored one with id and ddid in-2; current entities with no
            // stored match are skipped.
            Optional.ofNullable(existingSourcesByIndexAndType.get(keyFn.apply(current)))
                    .ifPresent(ds -> ds.get(0).setDdid(current.getDdid().get())
                            .setId(current.getId()));
        }
    }
}
