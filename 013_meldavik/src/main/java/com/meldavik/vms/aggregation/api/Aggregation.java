package com.meldavik.vms.aggregation.api;

import com.meldavik.vms.inject.Cardinality;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.vxs.db.types.AggregatedInfo;
import com.meldavik.vms.vxs.db.types.MemberInfo;

/**
 * Keeps the local copies of member systems' resources (aggregation) in step with the members.
 */
@Cardinality(optional = true)
public interface Aggregation {

    /**
     * Asks for the member's resources to be read again.
     */
    void requestMemberRefresh(MemberInfo newMember);

    /**
     * Connects to the member with its stored credentials.
     *
     * @return the member's system id
     */
    String verifyConnectionToRemoteSite(MemberInfo newMember);

    /**
     * Reads the member's current state of a resource into its local copy, after a change made on
     * the member through a proxied request.
     */
    void syncRemoteSiteResourceWithLocalDb(AggregatedInfo localAggregatedInfo);

    /**
     * Stores the local copy of a resource just created on the member.
     */
    void syncRemoteSiteNewResourceWithLocalDb(String remoteSystemId, SerenityResource remoteSerenityResource);
}
