package com.meldavik.vms.authentication;

import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.AuthConfigInfo;

import java.util.concurrent.CompletableFuture;

/**
 * When password expiration is switched on, starts every user's password age from now, so that
 * passwords set long ago do not all expire at once. That write runs on another thread: a hook
 * runs inside the committing transaction and must not write to the data store itself.
 */
class AuthConfigDbHook implements DbHook<AuthConfigInfo> {

    private final AuthenticationImpl authentication;

    AuthConfigDbHook(AuthenticationImpl authentication) {
        this.authentication = authentication;
    }

    @Override
    public void postUpdate(AuthConfigInfo original, AuthConfigInfo modified) {
        if (!original.isPasswordExpirationEnabled() && modified.isPasswordExpirationEnabled()) {
            CompletableFuture.runAsync((RunnableWithCatch) authentication::setLastPasswordChanged);
        }
    }
}
