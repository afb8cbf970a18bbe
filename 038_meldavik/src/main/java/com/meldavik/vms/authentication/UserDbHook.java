package com.meldavik.vms.authentication;

import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.vxs.db.types.UserInfo;

/**
 * Drops a user from the authentication caches of every cluster member when the user record is
 * updated or removed, so the next login reads the new password, tokens and flags.
 */
class UserDbHook implements DbHook<UserInfo> {

    private final AuthenticationImpl authentication;
    private final Cluster cluster;

    UserDbHook(AuthenticationImpl authentication, Cluster cluster) {
        this.authentication = authentication;
        this.cluster = cluster;
    }

    @Override
    public void postUpdate(UserInfo original, UserInfo modified) {
        invalidate(original);
        if (!original.getName().equalsIgnoreCase(modified.getName())
                || !original.getDomain().equals(modified.getDomain())) {
            invalidate(modified);
        }
    }

    @Override
    public void postRemove(UserInfo user) {
        invalidate(user);
    }

    @Override
    public void postDataStoreRestart() {
        authentication.invalidateCache();
        cluster.publishMessage(AuthenticationImplNotification.class.getSimpleName(),
                AuthenticationImplNotification.createInvalidateCacheNotification());
    }

    private void invalidate(UserInfo user) {
        authentication.invalidateCache(user.getDomain(), user.getName());
        cluster.publishMessage(AuthenticationImplNotification.class.getSimpleName(),
                AuthenticationImplNotification.createInvalidateCacheEntryNotification(user.getDomain(), user.getName()));
    }
}
