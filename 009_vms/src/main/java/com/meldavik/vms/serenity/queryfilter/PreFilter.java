package com.meldavik.vms.serenity.queryfilter;

import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.function.Predicate;

/**
 * A query parameter that the database query cannot express: it becomes a test of each loaded
 * stored object, before the objects are translated into resources.
 *
 * @param <DbT> the stored type tested
 */
@FunctionalInterface
public interface PreFilter<DbT> extends QueryFilter {

    /**
     * @param value the raw value of the query parameter
     * @param contextUser the user making the request; null when the collection gives none
     */
    Predicate<DbT> filterFor(String value, UserInfo contextUser);
}
