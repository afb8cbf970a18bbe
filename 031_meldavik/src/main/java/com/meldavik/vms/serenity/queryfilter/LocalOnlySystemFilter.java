package com.meldavik.vms.serenity.queryfilter;

import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.util.expressions.LogicalContradiction;
import com.meldavik.vms.util.expressions.LogicalTautology;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.vxs.db.types.UserInfo;

/**
 * The "_system_id" parameter of a type held only by the local system: the local system id matches
 * every row, any other id none.
 *
 * @param <DbT> the stored type queried
 */
public class LocalOnlySystemFilter<DbT> implements AdvDbFilter<DbT> {

    @Override
    public Operation<DbT> filterFor(UserInfo currentUser, String value) {
        return SystemIdProvider.getSystemId().equals(value)
                ? new LogicalTautology<>()
                : new LogicalContradiction<>();
    }
}
