/*
 * Tracks which situation ids each client session wants to be told about and keeps the cluster's
 * situation requests in line with them. A session is registered with the ids that persistence
 * finds for its requested situation types, and the cluster is also asked for the situations
 * UserSituationsCache ties to its user. Database hooks add or drop an inserted or removed
 * situation id on sessions whose types match, and drop every session of a deleted user. A
 * cache-reload listener rebuilds the whole cluster request from all sessions. Register,
 * unregister, removeUser, the rebuild and clearAllSessions each hold the lock on sessions while
 * they change the set and call the coordinator.
 */
package com.meldavik.vms.eventdistribution;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.vxs.db.types.SituationInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

@Component
class SituationRegister {

    private final UserSituationsCache userSituationsCache;
    private final ClusterSituationCoordinator clusterSituations;
    private final Persistence persistence;
    /**
     * SessionData does not override equals or hashCode, so entries compare by identity: two
     * registrations with the same session id are both kept, and unregister removes every entry
     * carrying that id.
     */
    private final Set<SessionData> sessions;

    /**
     * One entry per register call; requestedSituationIds is swapped for a new immutable set rather
     * than changed in place, so a reader iterating the old set never sees it change.
     */
    private static class SessionData {

        private String userId;
        private String sessionId;
        private ImmutableSet<Long> requestedSituationIds;
        private ImmutableSet<String> requestedSituationTypes;
        private boolean isUserNotify;

        private SessionData(String userId, String sessionId, ImmutableSet<Long> requestedSituationIds, ImmutableSet<String> requestedSituationTypes, boolean isUserNotify) {
            this.userId = userId;
            this.sessionId = sessionId;
            this.requestedSituationIds = requestedSituationIds;
            this.requestedSituationTypes = requestedSituationTypes;
            this.isUserNotify = isUserNotify;
        }
    }

    private final DbHook<UserInfo> userDeletedHook = new DbHook<UserInfo>() {
        @Override
        public void postRemove(UserInfo entity) {
            removeUser(entity.getId());
        }
    };

    private final DbHook<SituationInfo> situationAddedDeletedHook = new DbHook<SituationInfo>() {

        @Override
        public void postInsert(SituationInfo entity) {
            // Situations with no id are skipped. Example: a session with types {"X"} and ids {1,2}
            // gets {1,2,7} when a type "X" situation with id 7 is inserted; sessions without "X"
            // are untouched, and the cluster coordinator is not called here.
            Long situationId = entity.getSituationId().orElse(null);
            if (situationId != null) {
                Iterator<SessionData> iter = sessions.iterator();
                while (iter.hasNext()) {
                    SessionData sessionData = iter.next();
                    if (sessionData.requestedSituationTypes.contains(entity.getType())) {
                        ImmutableSet<Long> newIds = ImmutableSet.<Long>builder().addAll(sessionData.requestedSituationIds).add(situationId).build();
                        sessionData.requestedSituationIds = newIds;
                    }
                }
            }
        }

        @Override
        public void postRemove(SituationInfo entity) {
            Long situationId = entity.getSituationId().orElse(null);
            if (situationId != null) {
                ImmutableSet<Long> toRemove = ImmutableSet.of(situationId);
                Iterator<SessionData> iter = sessions.iterator();
                while (iter.hasNext()) {
                    SessionData sessionData = iter.next();
                    if (sessionData.requestedSituationTypes.contains(entity.getType())) {
                        // Sets.difference is a live view, so it is copied before being stored;
                        // removing an id the session never had leaves an equal set.
                        ImmutableSet<Long> newIds = Sets.difference(sessionData.requestedSituationIds, toRemove).immutableCopy();
                        sessionData.requestedSituationIds = newIds;
                    }
                }
            }
        }

    };

    @Inject
    SituationRegister(UserSituationsCache userSituationCache, Persistence persistence,
            ClusterSituationCoordinator clusterSituations) {
        this.userSituationsCache = userSituationCache;
        this.persistence = persistence;
        this.clusterSituations = clusterSituations;
        // A set backed by ConcurrentHashMap lets the hooks and getSessionsAndUsersNeedingSituation
        // iterate without the lock and without ConcurrentModificationException.
        this.sessions = Collections.newSetFromMap(new ConcurrentHashMap<>());
        persistence.registerDbHook(UserInfo.class, userDeletedHook);
        persistence.registerDbHook(SituationInfo.class, situationAddedDeletedHook);
        // The cache keeps a single listener, so each completed cache reload replaces the cluster
        // request with the ids computed from all current sessions.
        userSituationCache.registerListener(() -> reRequestSituationsFromCluster());
    }

    void activate() {
        userSituationsCache.activate();
    }

    /**
     * Only the cache is activated in activate, but both the cache and the coordinator are shut
     * down here.
     */
    void deactivate() {
        userSituationsCache.deactivate();
        clusterSituations.deactivate();
    }

    /**
     * Retrieve all session ids that have the provided situation id in which the
     * user needs to be notified.
     *
     * @param situationId the situation to search
     * @return A map of session id's to user id's that need to be notified
     */
    Map<String, String> getSessionsAndUsersNeedingSituation(Long situationId) {
        // Keyed by session id, so several entries sharing one session id yield one map entry whose
        // user is the one from the last matching entry.
        Map<String, String> sessionToUser = new HashMap<>();
        Set<String> usersForSituation = userSituationsCache.getUserIdsForSituation(situationId);
        Iterator<SessionData> iter = sessions.iterator();
        while (iter.hasNext()) {
            SessionData sessionData = iter.next();
            // A user-notify session matches through its user's situations; otherwise, or if the
            // user lacks this situation, the explicit ids decide. Example: a session with
            // isUserNotify false and ids {5} is returned for situation 5 and not for 6.
            if (sessionData.isUserNotify && usersForSituation.contains(sessionData.userId)) {
                sessionToUser.put(sessionData.sessionId, sessionData.userId);
            } else if (sessionData.requestedSituationIds.contains(situationId)) {
                sessionToUser.put(sessionData.sessionId, sessionData.userId);
            }
        }
        return sessionToUser;
    }

    /**
     * Get all of the nodes subscribed to a situation id
     *
     * @param situationId the situation to search
     * @return Set of host names
     */
    Set<String> getNodesNeedingSituation(Long situationId) {
        return clusterSituations.getHostsNeedingSituation(situationId);
    }

    /**
     * Register the notification request for this session id
     *
     * @param sessionId the session id
     * @param notificationRequest the specification for the notification
     */
    void register(String sessionId, NotificationRequestWrapper notificationRequest) {
        // Ids are resolved once here from the requested types; later inserts and removals reach
        // the session only through situationAddedDeletedHook.
        ImmutableSet<Long> requestedSituationIds = ImmutableSet.copyOf(getRequestedSituations(notificationRequest));
        // The comparison with Boolean.TRUE makes a null isUserNotification count as false.
        SessionData sessionData = new SessionData(
                notificationRequest.userId,
                sessionId,
                requestedSituationIds,
                ImmutableSet.copyOf(notificationRequest.notificationRequest.getSituationTypes()),
                notificationRequest.notificationRequest.isUserNotification() == Boolean.TRUE
        );
        synchronized (sessions) {
            sessions.add(sessionData);
            // The cluster is asked for both the explicit ids and the user's cached situation ids,
            // matching what getSessionsAndUsersNeedingSituation can later select.
            clusterSituations.requestSituations(ImmutableSet.<Long>builder()
                    .addAll(requestedSituationIds)
                    .addAll(userSituationsCache.getSituationIdsForUser(notificationRequest.userId))
                    .build());
        }
    }

    /**
     * Unregister the notification request for this session id
     *
     * @param sessionId the session id
     */
    void unregister(String sessionId) {
        synchronized (sessions) {
            // Ids still needed by any other session, explicitly or through its user, must stay
            // requested. Example: session A needs {1,2}, B needs {2,3}; unregistering A leaves {1}
            // after removeAll, and only 1 is unrequested.
            Set<Long> allOtherSubscribedSituationIds = new HashSet<>();
            Set<Long> thisSessionSubscribedSituationIds = new HashSet<>();
            Iterator<SessionData> iter = sessions.iterator();
            while (iter.hasNext()) {
                SessionData sessionData = iter.next();
                if (sessionData.sessionId.equals(sessionId)) {
                    thisSessionSubscribedSituationIds.addAll(sessionData.requestedSituationIds);
                    thisSessionSubscribedSituationIds.addAll(userSituationsCache.getSituationIdsForUser(sessionData.userId));
                    iter.remove();
                } else {
                    allOtherSubscribedSituationIds.addAll(sessionData.requestedSituationIds);
                    allOtherSubscribedSituationIds.addAll(userSituationsCache.getSituationIdsForUser(sessionData.userId));
                }
            }
            thisSessionSubscribedSituationIds.removeAll(allOtherSubscribedSituationIds);
            // For an unknown session id the set is empty, and the coordinator is called with an
            // empty set.
            clusterSituations.unrequestSituations(thisSessionSubscribedSituationIds);
        }
    }

    private void removeUser(String userId) {
        synchronized (sessions) {
            Iterator<SessionData> iter = sessions.iterator();
            while (iter.hasNext()) {
                SessionData sessionData = iter.next();
                // Cluster requests are not changed here; deleting a user whose id is in the cache
                // also triggers a cache reload, whose listener later replaces the cluster request.
                if (sessionData.userId.equals(userId)) {
                    iter.remove();
                }
            }
        }
    }
    
    private void reRequestSituationsFromCluster() {
        synchronized (sessions) {
            // Built from scratch and passed to replaceRequestedSituations, so ids that no session
            // needs any more are dropped rather than left requested.
            Set<Long> newSituationIds = new HashSet<>();
            Iterator<SessionData> iter = sessions.iterator();
            while (iter.hasNext()) {
                SessionData sessionData = iter.next();
                newSituationIds.addAll(sessionData.requestedSituationIds);
                newSituationIds.addAll(userSituationsCache.getSituationIdsForUser(sessionData.userId));
            }            
            clusterSituations.replaceRequestedSituations(newSituationIds);
        }
    }

    void clearAllSessions() {
        synchronized(sessions) {
            sessions.clear();
            // Clears the cluster subscriptions too, so no requests outlive the removed sessions.
            clusterSituations.clearSituationSubscriptions();
        }
    }

    /**
     * Load all of the situations that this particular request wants to receive
     *
     * @param request notification request information
     * @return A set of situations selected by the request, empty if it names no situation types
     */
    private Set<Long> getRequestedSituations(NotificationRequestWrapper request) {
        // No situation types means no query and an empty set, so such a session matches only
        // through its user.
        if (!request.notificationRequest.getSituationTypes().isEmpty()) {
            return persistence.getSituationIdsForRequestedTypes(request.notificationRequest.getSituationTypes());
        } else {
            return new HashSet<Long>();
        }
    }

}
