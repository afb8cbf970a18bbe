package com.meldavik.vms.auth.api;

import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.inject.Cardinality;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ReportTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.vxs.db.types.AnalyticBehaviorInfo;
import com.meldavik.vms.vxs.db.types.AnalyticConfigInfo;
import com.meldavik.vms.vxs.db.types.AnalyticSessionInfo;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataObjectInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DrawingInfo;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.ExportInfo;
import com.meldavik.vms.vxs.db.types.MarkerInfo;
import com.meldavik.vms.vxs.db.types.OrganizationInfo;
import com.meldavik.vms.vxs.db.types.RelayOutputInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.VxConnectionInfo;

import java.util.Optional;
import java.util.Set;

/**
 * Permission checks and the authorization context for the current caller. Every isPermissible
 * overload funnels into requestPermission, so an implementation only has to get that one method
 * right for all of them to agree.
 */
@Cardinality(optional = true)
public interface Authorization {

    /*
     * METHODS FOR DETERMINING FINE GRAINED PERMISSIONS TO SPECIFIC RESOURCES
     */

    /**
     * Checks permission on a specific resource for the user defined in the current authorization context.
     *
     * @param resourceType Resource type
     * @param resource a potential resource instance that must match the operation restrictions
     * @param id the id of the resource
     * @param parentId The id of the resource the 'type'-resource belongs to.
     * @param op The operation to check.
     * @return boolean indiciating if the operation is permitted
     */
    default boolean isPermissible(ResourceTypeEnum resourceType, Object resource, String id, Optional<String> parentId, CrudOperationEnum op) {
        // A null resource or id becomes Optional.empty, and so reaches the request as null rather
        // than throwing.
        return isPermissible(resourceType, Optional.ofNullable(resource), Optional.ofNullable(id), parentId, op);
    }

    /**
     * Checks permission on a specific resource for the user defined in the current authorization context.
     *
     * @param resourceType Resource type
     * @param resource a potential resource instance that must match the operation restrictions
     * @param id the id of the resource
     * @param parentId The id of the resource the 'type'-resource belongs to.
     * @param op The operation to check.
     * @return boolean indiciating if the operation is permitted
     */
    default boolean isPermissible(ResourceTypeEnum resourceType, Object resource, String id, String parentId, CrudOperationEnum op) {
        // Same as the Optional parentId overload, except a null parentId is also allowed and
        // treated as absent.
        return isPermissible(resourceType, Optional.ofNullable(resource), Optional.ofNullable(id), Optional.ofNullable(parentId), op);
    }

    /**
     * Checks permission on a specific resource for the user defined in the current authorization context.
     *
     * @param resourceType Resource type
     * @param resource a potential resource instance that must match the operation restrictions
     * @param id the id of the resource
     * @param op The operation to check.
     * @return boolean indiciating if the operation is permitted
     */
    default boolean isPermissible(ResourceTypeEnum resourceType, Object resource, String id, CrudOperationEnum op) {
        // No parent is supplied, so the check is made without any owning resource.
        return isPermissible(resourceType, Optional.ofNullable(resource), Optional.ofNullable(id), Optional.empty(), op);
    }

    /**
     * Checks permission on a specific resource for the user defined in the current authorization context.
     *
     * @param resourceType Resource type
     * @param op The operation to check.
     */
    default boolean isPermissible(ResourceTypeEnum resourceType, CrudOperationEnum op) {
        // Type-level check only: resource, id and parent are all absent, so the answer cannot
        // depend on any one instance.
        return isPermissible(resourceType, Optional.empty(), Optional.empty(), Optional.empty(), op);
    }

    /**
     * Checks permission on a specific resource for the user defined in the current authorization context.
     *
     * @param resourceType Resource type
     * @param parentId The id of the resource the 'type'-resource belongs to.
     * @param op The operation to check.
     */
    default boolean isPermissible(ResourceTypeEnum resourceType, String parentId, CrudOperationEnum op) {
        // Checks against a parent with no specific child. This suits, for example, creating a new
        // resource under that parent, where no child id exists yet.
        return isPermissible(resourceType, Optional.empty(), Optional.empty(), Optional.ofNullable(parentId), op);
    }

    /**
     * Checks permission on a specific resource for the user defined in the current authorization context.
     *
     * @param resourceType Resource type
     * @param resource The resource to check or that will contain the resource to check depending on crud operation
     * @param resourceId The resourceId to check or null if the resource should be enough to determine permission
     * @param parentId The id of the resource the 'type'-resource belongs to.
     * @param op The operation to check.
     */
    default boolean isPermissible(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> resourceId, Optional<String> parentId, CrudOperationEnum op) {
        // Empty Optionals are turned back into nulls here, since the PermitRequest builder takes
        // plain values. Only the permitted flag is kept; the priority in the response is dropped.
        return requestPermission(PermitRequest.builder().resourceType(resourceType)
                .resource(resource.orElse(null)).id(resourceId.orElse(null)).parentId(parentId.orElse(null)).operation(op).build()).isPermitted();
    }

    /**
     * Requests permission for the given PermitRequest.
     * 
     * @param request the PermitRequest to determine permission on
     * @return PermitResponse indiciating if the operation is permitted plus the priority
     */
    PermitResponse requestPermission(PermitRequest request);

    /**
     * Request permission on a specific resource for the user defined in the current authorization context. The
     * purpose is to retrieve priority for the specific resource/operation in order to determine preemption
     * for an operation requiring device control like ptz.
     *
     * @param resourceType Resource type
     * @param parentId The id of the resource the 'type'-resource belongs to.
     * @param op The operation to check.
     * @return priority
     */
    default int getPriority(ResourceTypeEnum resourceType, String parentId, CrudOperationEnum op) {
        // Uses the same request path as isPermissible but keeps only the priority. The permitted
        // flag is ignored, so a caller must check permission on its own; a priority is returned
        // even when the operation is denied.
        return requestPermission(PermitRequest.builder().resourceType(resourceType).parentId(parentId).operation(op).build()).getPriority();
    }

    /**
     * Checks, as the given user rather than the current context, whether recorded video of the data
     * source may be played back. Used where a request carries only a user name (RTSP playback).
     *
     * @param user the user's UPN; null is never permitted
     * @param dataSourceId the data source to play back
     * @return true if the user exists and may play back the data source
     */
    boolean authorizedForPlayback(String user, String dataSourceId);

    /**
     * Clear cache of all permissions
     */
    void invalidateCachedPermissions();

    /**
     * Clear cache of permissions for the specific domain/user combination
     */
    void invalidateCachedPermissions(String domain, String user);

    /*
     * AUTHORIZATION CONTEXT
     */

    /**
     * Fetches the current UserInfo. This in order determined by the following.
     *
     * 1. The explicitly defined user in the Authorization Scope
     * 2. The authorization object known as a user
     * 3. The domain/user if the object is a principal
     *
     * @return the user
     */
    Optional<UserInfo> getContextUser();

    /**
     * Instructs the authorization module to update it's representation of the authorization context for the generic type.
     * By using the type and the context, the authorization can ask the resource if permission to perform the operation
     * is granted.
     *
     * @param requestor The ResourceType requesting permission
     * @param resource The resource to generate the context with. This was extracted by the securitycontext via the
     *         annotation
     */
    void updateRestrictions(ResourceTypeEnum requestor, EntityWithId resource);

    /**
     * Gets the current Authorization context
     * @return null or the context object
     */
    Object getAuthorizationContext();

    /**
     * Derive required authorizations based on the new context
     *
     * @param context intended security context
     * @return resource destructor for context
     */
    Resource runAs(Object context);

    /**
     * Runs as a system defined user. This is required if for example internally a process needs to access
     * DefinitionSource on another device. That other device may require authentication and the current authorization
     * settings may not be sufficient.
     *
     * @return resource destructor for context
     */
    Resource runAsInternalUser();

    /**
     * Technically you can get this from the authorization context itself, but in the general case where you're
     * not passed the authorization context and you need this information, this just saves a few steps from the off
     * chance you don't, for whatever reason, already have the authorization context. This is the "reuse" agent.
     *
     * @return reuse agent or optional empty
     */
    public Optional<String> getAgentId();

    /**
     * Technically you can get this from the authorization context itself, but in the general case where you're
     * not passed the authorization context and you need this information, this just saves a few steps from the off
     * chance you don't, for whatever reason, already have the authorization context.
     *
     * @return overridden run as ptz priority
     */
    Optional<Integer> getRunAsPriority();

    /**
     * Technically you can get this from the authorization context itself, but in the general case where you're
     * not passed the authorization context and you need this information, this just saves a few steps from the off
     * chance you don't, for whatever reason, already have the authorization context.
     *
     * @return overridden run as user
     */
    Optional<String> getRunAsUser();


    /*
     * TYPED ACCESSORS
     */

    /**
     * Returns the restrictions of ResourceType
     *
     * !!DANGER!!
     * use the given explicitly typed operation
     * but you probably want to use them less
     *
     * @param rType type to get restrictions for
     * @return the resource restrictions for the type
     */
    public ResourceRestrictions getRestrictions(ResourceTypeEnum rType);

    /**
     * Returns the operation for modifying Devices
     *
     * @return operation for devices
     */
    public Operation<DeviceInfo> getDeviceRestrictions();

    /**
     * Returns the operation for reading events, may be empty
     *
     * @return operation for events
     */
    public Optional<Operation<EventInfo>> getEventRestrictions();

    /**
     * Returns the operation for modifying Users
     *
     * @return operation for users
     */
    public Operation<UserInfo> getUserRestrictions();

    /**
     * Returns the operation for data objects
     *
     * @return operation for data objects
     */
    public Optional<Operation<DataObjectInfo>> getDataObjectRestrictions();

    /**
     * Returns the export operation
     *
     * @return the export operation
     */
    public Optional<Operation<ExportInfo>> getExportsRestrictions();

    /**
     * get the bookmark operation
     *
     * @return the bookmark operation
     */
    public Optional<Operation<BookmarkInfo>> getBookmarkRestrictions();

    /**
     * Returns the operation for data sources
     *
     * @return operation for data sources
     */
    public Operation<DataSourceInfo> getDataSourceRestrictions();

    /**
     * Returns the Drawing operation
     *
     * @return the Drawing operation
     */
    public Operation<DrawingInfo> getDrawingRestrictions();

    /**
     * Returns the operation for RelayOutputs
     *
     * @return the operation for RelayOutputs
     */
    public Operation<RelayOutputInfo> getRelayOutputRestrictions();

    /**
     * Returns the AnalyticBehavior operation
     *
     * @return the AnalyticBehavior operation
     */
    public Optional<Operation<AnalyticBehaviorInfo>> getAnalyticBehaviorRestrictions();

    /**
     * Returns the AnalyticConfig operation
     *
     * @return the AnalyticConfig operation
     */
    public Optional<Operation<AnalyticConfigInfo>> getAnalyticConfigRestrictions();

    /**
     * Returns the AnalyticSession operation
     *
     * @return the AnalyticSession operation
     */
    public Optional<Operation<AnalyticSessionInfo>> getAnalyticSessionRestrictions();

    /**
     * Returns the marker operation
     *
     * @return the marker operation
     */
    public Operation<MarkerInfo> getMarkerRestrictions();

    /**
     * Returns the organization operation
     *
     * @return the organization operation
     */
    public Optional<Operation<OrganizationInfo>> getOrganizationRestrictions();

    /**
     * Returns the vxconnection operation
     *
     * @return the vxconnection operation
     */
    public Optional<Operation<VxConnectionInfo>> getVxConnectionRestrictions();

    /**
     * Restrictions on which report owners are visible; empty when none apply.
     */
    public Optional<Operation<UserInfo>> getReportOwnerRestrictions();

    /**
     * Report types the context user may access. An empty set means none.
     */
    public Set<ReportTypeEnum> getPermittedReportTypes();

}
