/*
 * Stands in as the Aggregation implementation when the cluster feature is absent: every operation
 * refuses by throwing UnsupportedOperationException, so callers reaching member refresh, remote
 * connection checks or remote resource sync fail at once instead of doing partial work.
 */
package com.meldavik.vms.vxs.aggregation;

import com.meldavik.vms.aggregation.api.Aggregation;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.vxs.db.types.AggregatedInfo;
import com.meldavik.vms.vxs.db.types.MemberInfo;

/**
 * Gated by ConditionUtil.doesNotHaveFeature with the argument "cluster", so it is meant to be
 * selected only in setups without clustering.
 */
@Component
@Condition(
        target = ConditionUtil.class,
        method = "doesNotHaveFeature",
        args = "cluster")
public class AggregationNotAvailableImpl implements Aggregation {

    @Override
    public void requestMemberRefresh(MemberInfo newMember) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String verifyConnectionToRemoteSite(MemberInfo newMember) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void syncRemoteSiteResourceWithLocalDb(AggregatedInfo localAggregatedInfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void syncRemoteSiteNewResourceWithLocalDb(
            String remoteSystemId, SerenityResource remoteSerenityResource) {
        throw new UnsupportedOperationException();
    }
}
