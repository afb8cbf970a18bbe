/*
 * Holds a snapshot mapping each user id to the situation ids that user should be notified about,
 * and answers lookups in both directions. Hooks on users, roles, notifications and situations
 * never reload directly; they publish on a cluster topic, and onMessage asks the DelayedCaller to
 * run loadCache. loadCache swaps in a new snapshot from persistence and then runs the single
 * registered change listener. The snapshot field is volatile and replaced whole, so lookups take
 * no lock. activate registers for the topic, starts the caller and loads once; deactivate undoes
 * this and empties the snapshot.
 */
package com.meldavik.vms.eventdistribution;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.cluster.api.MessageListener;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.test.PristineCleaning;
import com.meldavik.vms.vxs.db.types.NotificationInfo;
import com.meldavik.vms.vxs.db.types.RoleInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of what user should receive what situation events.
 */
@Component
public class UserSituationsCache implements MessageListener<String> {

    private static final Logger LOG = LoggerFactory.getLogger(UserSituationsCache.class);
    private static final String TOPIC_NAME = "reload-situation-cache";

    /**
     * Replaced whole, never modified; starts empty until the first load.
     */
    private volatile ImmutableBiMultimap<String, Long> userIdToSituationIds;
    private final Persistence persistence;
    private final DelayedCaller delayedCaller;
    private Runnable changeListener;

    private DbHook<UserInfo> userDbHook = new DbHook<UserInfo>() {
        @Override
        public void postUpdate(UserInfo original, UserInfo modified) {
            // Only changes to enabled state or roles can change which situations a user receives.
            if (modified.hasModifiedFields(UserInfo.Field.ENABLED, UserInfo.Field.ROLES)) {
                requestCacheReload();
            }
        }

        @Override
        public void postRemove(UserInfo entity) {
            // Removing a user who has no situations in the snapshot leaves it as it is, so no
            // reload is requested.
            if (userIdToSituationIds.containsKey(entity.getId())) {
                requestCacheReload();
            }
        }
    };

    private DbHook<RoleInfo> roleDbHook = new DbHook<RoleInfo>() {
        @Override
        public void postRemove(RoleInfo entity) {
            requestCacheReload();
        }
    };

    private DbHook<NotificationInfo> notificationDbHook = new DbHook<NotificationInfo>() {
        @Override
        public void postInsert(NotificationInfo entity) {
            requestCacheReload();
        }
        @Override
        public void postUpdate(NotificationInfo original, NotificationInfo modified) {
            requestCacheReload();
        }
        @Override
        public void postRemove(NotificationInfo entity) {
            requestCacheReload();
        }
    };

    private DbHook<SituationInfo> situationDbHook = new DbHook<SituationInfo>() {
        @Override
        public void postUpdate(SituationInfo original, SituationInfo modified) {
            if (modified.hasModifiedFields(SituationInfo.Field.LOG, SituationInfo.Field.NOTIFY)) {
                requestCacheReload();
            }
        }

        @Override
        public void postRemove(SituationInfo entity) {
            // A removed situation can only affect the mapping if it was both logged and notified.
            if (entity.isLog() && entity.isNotify()) {
                requestCacheReload();
            }
        }
    };

    private Cluster cluster;
    private String reloadTopicRegistrationId;

    @Inject
    UserSituationsCache(Cluster cluster, Persistence persistence) {
        this.cluster = cluster;
        this.persistence = persistence;
        this.userIdToSituationIds = new ImmutableBiMultimap<>(ImmutableSetMultimap.of());
        // The delayed caller runs loadCache when asked through requestCall.
        this.delayedCaller = new DelayedCaller(5, 60, this::loadCache);
        persistence.registerDbHook(UserInfo.class, userDbHook);
        persistence.registerDbHook(SituationInfo.class, situationDbHook);
        persistence.registerDbHook(RoleInfo.class, roleDbHook);
        persistence.registerDbHook(NotificationInfo.class, notificationDbHook);
    }

    @Activate
    void activate() {
        reloadTopicRegistrationId = cluster.registerMessageListener(TOPIC_NAME, String.class, this);
        delayedCaller.startup();
        // The first load runs at once instead of through the delayed caller, so lookups right
        // after activation see persisted data.
        loadCache();
    }

    @Deactivate
    void deactivate() {
        cluster.unregisterMessageListener(TOPIC_NAME, reloadTopicRegistrationId);
        delayedCaller.shutdown();
        this.userIdToSituationIds = new ImmutableBiMultimap<>(ImmutableSetMultimap.of());
    }

    private synchronized void loadCache() {
        reloadCacheAtomically();
        // The listener runs after the swap, so a listener reading ids back through the lookups
        // sees the new snapshot; the monitor on this is reentrant, so those lookups can lock it
        // again.
        notifyListener();
    }

    private synchronized void reloadCacheAtomically() {
        // If persistence returns an empty Optional, the previous snapshot is kept.
        persistence.getUserIdToSituationId().ifPresent(m -> this.userIdToSituationIds = m);
    }

    private synchronized void notifyListener() {
        // Read once into a local so a concurrent registerListener cannot change the listener
        // between the null check and the call.
        Runnable localListener = changeListener;
        if (localListener != null) {
            try {
                localListener.run();
            } catch (RuntimeException e) {
                // Exceptions are logged and swallowed so loadCache returns normally.
                LOG.error("Ignoring exception thrown by listener of cache reload", e);
            }
        }
    }

    private void requestCacheReload() {
        // The payload is empty because onMessage reads neither the message nor its publisher.
        cluster.publishMessage(TOPIC_NAME, "");
    }

    @Override
    public void onMessage(String message, boolean localPublisher) {
        this.delayedCaller.requestCall();
    }

    public ImmutableSet<Long> getSituationIdsForUser(String userId) {
        // TestIndicator checks a system property; in that mode the snapshot is reloaded
        // synchronously before every lookup.
        if (TestIndicator.isRunningTests()) {
            // reload cache now, so all events within a test are visible
            synchronized (this) {
                reloadCacheAtomically();
            }
        }
        return userIdToSituationIds.getValueOfKey(userId);
    }

    ImmutableSet<String> getUserIdsForSituation(Long situationId) {
        if (TestIndicator.isRunningTests()) {
            // reload cache now, so all events within a test are visible
            synchronized (this) {
                reloadCacheAtomically();
            }
        }
        return userIdToSituationIds.getKeyOfValue(situationId);
    }

    /**
     * Listeners only work if there is only one registered; a new registration
     * replaces the previous listener.
     */
    void registerListener(Runnable listener) {
        this.changeListener = listener;
    }

    @PristineCleaning
    public void cleanForTest() {
        // Deactivating then activating resets the topic registration, restarts the delayed caller
        // and loads a fresh snapshot.
        deactivate();
        activate();
    }
}
