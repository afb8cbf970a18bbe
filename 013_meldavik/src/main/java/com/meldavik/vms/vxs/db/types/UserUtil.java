/*
 * Builds user principal names from a UserInfo's name and domain through Upn, and turns a UPN,
 * given as a string or a parsed Upn, into a query for the matching UserInfo rows.
 */
package com.meldavik.vms.vxs.db.types;

import com.meldavik.vms.serenity.types.Upn;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;

/**
 * Utilities for fiddling with UserInfo objects.
 */
public class UserUtil {

    private UserUtil() {
        // No ctor for utility class
    }

    public static Upn newUpn(UserInfo user) {
        return new Upn(user.getName(), user.getDomain());
    }

    public static String makeUpn(UserInfo user) {
        return newUpn(user).toString();
    }

    public static String makeUpn(String name, String domain) {
        return new Upn(name, domain).toString();
    }

    public static Query<UserInfo> queryByUpn(String upnString) {
        Upn upn = Upn.parseUpn(upnString);
        return queryByUpn(upn);
    }

    /**
     * The name is compared ignoring case while the domain must match exactly; a UPN without a
     * domain matches only users whose domain does not exist, not users in any domain.
     */
    public static Query<UserInfo> queryByUpn(Upn upn) {
        Query<UserInfo> q = Query.and(UserInfo.Field.NAME.isEqualIgnoringCase(upn.getUserName()));
        if (upn.getDomain().isPresent()) {
            q.addOperation(UserInfo.Field.DOMAIN.isEqualTo(upn.getDomain().get()));
        } else {
            q.addOperation(UserInfo.Field.DOMAIN.doesNotExist());
        }
        return q;
    }
}
