package com.meldavik.vms.auth;

import com.google.common.base.Preconditions;
import com.meldavik.vms.vxs.db.types.UserInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread-local context class for storing user information of the current
 * request.
 */
public class AuthContext {

    private final static Logger LOG = LoggerFactory.getLogger(AuthContext.class);

    private static ThreadLocal<Context> permCtx = new ThreadLocal<>();

    private AuthContext() {
    }

    static class Context {
        String runAsHeader;
        String username;
        String agent;
        String domain;
        String password;
        String authToken;
        UserInfo userDbObj;
    }

    public static void register(String username, String domain, String password, String agent, String as) {
        permCtx.set(new Context());
        permCtx.get().username = username;
        permCtx.get().agent = agent;
        permCtx.get().domain = domain;
        permCtx.get().password = password;
        permCtx.get().runAsHeader = as;
        LOG.trace("AuthCtx is {}@{}", username, domain);
    }

    public static void register(String authToken) {
        permCtx.set(new Context());
        permCtx.get().authToken = authToken;
        LOG.trace("AuthCtx is set from auth token");
    }

    public static void unregister() {
        Context context = permCtx.get();
        permCtx.remove();
        LOG.trace("Unregistering {} from auth ctx", context.username);
    }

    static boolean hasContext() {
        return permCtx.get() != null;
    }

    static Context getContext() {
        return Preconditions.checkNotNull(permCtx.get());
    }

    public static String getUserName() {
        return getContext().username;
    }

    public static UserInfo getUserInfo() {
        return getContext().userDbObj;
    }

    public static String getUserId() {
        return getContext().userDbObj.getId();
    }

}
