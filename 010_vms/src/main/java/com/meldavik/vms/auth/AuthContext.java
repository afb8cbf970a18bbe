/*
 * Keeps the authenticated principal, its stored user and its permission tree for the current
 * thread, so code deeper in a request can find out who is calling without passing it along. A
 * caller registers a context at the start of the work and unregisters it at the end, and the
 * getters read whatever this thread currently holds.
 */
package com.meldavik.vms.auth;

import com.google.common.base.Preconditions;
import com.meldavik.vms.auth.api.SerenityPrincipal;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread-local context class for storing user information of the current
 * request.
 */
public class AuthContext {

    private final static Logger LOG = LoggerFactory.getLogger(AuthContext.class);

    /**
     * Each thread sees only its own value; a pooled thread that skips unregister keeps the old
     * context into its next task.
     */
    private static ThreadLocal<Context> permCtx = new ThreadLocal<>();

    private AuthContext() {
    }

    /**
     * The authenticated principal of the request, its user and the permission tree built for that
     * user.
     */
    static class Context {
        private final SerenityPrincipal serenityPrincipal;
        private final UserInfo userDbObj;
        private final Permission perms;

        Context(SerenityPrincipal serenityPrincipal, UserInfo userDbObj, Permission perms) {
            this.serenityPrincipal = serenityPrincipal;
            this.userDbObj = userDbObj;
            this.perms = perms;
        }

        SerenityPrincipal getSerenityPrincipal() {
            return serenityPrincipal;
        }

        UserInfo getUserDbObj() {
            return userDbObj;
        }

        Permission getPerms() {
            return perms;
        }
    }

    /**
     * Replaces any context this thread already holds.
     */
    public static void register(SerenityPrincipal serenityPrincipal, UserInfo userInfo, Permission perms) {
        setContext(new Context(serenityPrincipal, userInfo, perms));
        LOG.trace("AuthCtx is {}", serenityPrincipal);
    }

    /**
     * Installs a context taken earlier (a run-as, or a context carried to another thread).
     */
    static void setContext(Context context) {
        permCtx.set(context);
    }

    /**
     * The context is read before removal only so the trace line can name the principal; calling
     * this with nothing registered just logs null.
     */
    public static void unregister() {
        Context context = permCtx.get();
        permCtx.remove();
        LOG.trace("Unregistering {} from auth ctx", context == null ? null : context.serenityPrincipal);
    }

    static boolean hasContext() {
        return permCtx.get() != null;
    }

    /**
     * The context of this thread, or null when none is registered.
     */
    static Context getContext() {
        return permCtx.get();
    }

    /**
     * Unlike getContext, this lets callers handle a missing context without a null check.
     */
    static Optional<Context> getContextOpt() {
        return Optional.ofNullable(permCtx.get());
    }

    public static SerenityPrincipal getSerenityPrincipal() {
        return checkedContext().serenityPrincipal;
    }

    public static String getUserName() {
        return checkedContext().userDbObj.getName();
    }

    public static UserInfo getUserInfo() {
        return checkedContext().userDbObj;
    }

    public static String getUserId() {
        return checkedContext().userDbObj.getId();
    }

    /**
     * Every public getter goes through here, so each one throws NullPointerException when this
     * thread has no registered context.
     */
    private static Context checkedContext() {
        return Preconditions.checkNotNull(permCtx.get());
    }

}
