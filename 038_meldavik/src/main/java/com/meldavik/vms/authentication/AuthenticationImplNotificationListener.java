package com.meldavik.vms.authentication;

import com.meldavik.vms.cluster.api.MessageListener;

/**
 * Drops the cached users a notification names. The publishing member has dropped them already;
 * doing it again there is harmless.
 */
class AuthenticationImplNotificationListener implements MessageListener<AuthenticationImplNotification> {

    private final AuthenticationImpl authentication;

    AuthenticationImplNotificationListener(AuthenticationImpl authentication) {
        this.authentication = authentication;
    }

    @Override
    public void onMessage(AuthenticationImplNotification message, boolean localPublisher) {
        switch (message.getType()) {
            case INVALIDATE_CACHE:
                authentication.invalidateCache();
                break;
            case INVALIDATE_CACHE_ENTRY:
                if (message.getDomain().isPresent() && message.getUser().isPresent()) {
                    authentication.invalidateCache(message.getDomain().get(), message.getUser().get());
                }
                break;
        }
    }
}
