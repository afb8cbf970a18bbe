package com.meldavik.vms.eventdistribution;

import com.google.common.collect.ImmutableSetMultimap;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.NotificationInfo;
import com.meldavik.vms.vxs.db.types.RoleInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The database reads of event distribution: which situations each user is notified of, and which
 * situations have the requested types.
 */
@Component
class Persistence {

    private static final Logger LOG = LoggerFactory.getLogger(Persistence.class);

    private final DataStore dataStore;

    @Inject
    Persistence(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    <T extends EntityBase> void registerDbHook(Class<T> clazz, DbHook<T> dbHook) {
        dataStore.registerDbHook(clazz, dbHook);
    }

    /**
     * Every enabled user mapped to the situations that are logged and notified through a
     * notification of one of the user's roles; empty when the database can't be read.
     */
    Optional<ImmutableBiMultimap<String, Long>> getUserIdToSituationId() {
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            ImmutableSetMultimap.Builder<String, Long> builder = ImmutableSetMultimap.builder();
            for (UserInfo user : dataStore.readAll(UserInfo.class)) {
                if (!Boolean.TRUE.equals(user.isEnabled())) {
                    continue;
                }
                for (RoleInfo role : user.getRoles()) {
                    for (NotificationInfo notification : role.getNotifications()) {
                        for (SituationInfo situation : notification.getSituations()) {
                            if (Boolean.TRUE.equals(situation.isLog()) && Boolean.TRUE.equals(situation.isNotify())) {
                                situation.getSituationId().ifPresent(id -> builder.put(user.getId(), id));
                            }
                        }
                    }
                }
            }
            return Optional.of(new ImmutableBiMultimap<>(builder.build()));
        } catch (DataStoreException ex) {
            LOG.warn("Could not read the situations users are notified of", ex);
            return Optional.empty();
        }
    }

    Set<Long> getSituationIdsForRequestedTypes(Collection<String> situationTypes) {
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            return dataStore.readAll(SituationInfo.class).stream()
                    .filter(situation -> situationTypes.contains(situation.getType()))
                    .map(SituationInfo::getSituationId)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toSet());
        }
    }
}
