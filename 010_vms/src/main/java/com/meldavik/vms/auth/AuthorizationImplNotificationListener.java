package com.meldavik.vms.auth;

import com.meldavik.vms.cluster.api.MessageListener;

/**
 * Drops the cached permissions a notification names. The publishing member has dropped them
 * already; doing it again there is harmless.
 */
class AuthorizationImplNotificationListener implements MessageListener<AuthorizationImplNotification> {

    private final AuthorizationImpl authorization;

    AuthorizationImplNotificationListener(AuthorizationImpl authorization) {
        this.authorization = authorization;
    }

    @Override
    public void onMessage(AuthorizationImplNotification message, boolean localPublisher) {
        switch (message.getType()) {
            case INVALIDATE_CACHE:
                authorization.handleInvalidateCachedPermissionNotification();
                break;
            case INVALIDATE_CACHE_ENTRY:
                authorization.handleInvalidateCachedPermissionNotification(message.getDomain().orElse(null),
                        message.getUser().orElse(null));
                break;
        }
    }
}
