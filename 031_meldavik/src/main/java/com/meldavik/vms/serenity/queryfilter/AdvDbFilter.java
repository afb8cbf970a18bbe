package com.meldavik.vms.serenity.queryfilter;

import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.vxs.db.types.UserInfo;

/**
 * A query parameter that becomes a database condition built from its value and the user making
 * the request (private tags, ownership, joins that a plain DbFilter can't express).
 *
 * @param <DbT> the stored type queried
 */
@FunctionalInterface
public interface AdvDbFilter<DbT> extends QueryFilter {

    /**
     * @param currentUser the user making the request
     * @param value the raw value of the query parameter
     */
    Operation<DbT> filterFor(UserInfo currentUser, String value);
}
