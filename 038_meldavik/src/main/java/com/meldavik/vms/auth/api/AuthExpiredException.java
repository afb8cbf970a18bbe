package com.meldavik.vms.auth.api;

import com.meldavik.vms.vxs.db.types.UserInfo;

/**
 * The credentials are right but the user's password has expired. Carries the user and the principal
 * so the password reset, and nothing else, can still be let through.
 */
public class AuthExpiredException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final transient UserInfo userInfo;
    private final SerenityPrincipal serenityPrincipal;

    public AuthExpiredException(String message, UserInfo userInfo, SerenityPrincipal serenityPrincipal) {
        super(message);
        this.userInfo = userInfo;
        this.serenityPrincipal = serenityPrincipal;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public SerenityPrincipal getSerenityPrincipal() {
        return serenityPrincipal;
    }
}
