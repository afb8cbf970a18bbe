package com.meldavik.vms.auth.api;

import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.vxs.db.types.AnalyticBehaviorInfo;
import com.meldavik.vms.vxs.db.types.AnalyticSessionInfo;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataObjectInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DrawingInfo;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.ExportInfo;
import com.meldavik.vms.vxs.db.types.RelayOutputInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Optional;

import javax.ws.rs.core.Response;

/**
 * Authorization API that provides a method to determine if an operation is
 * permissible on a particular resource.
 */
public interface Authorization {

    /**
     * Gets the highest (lowest value) priority in the roles that are
     * permissible on an operation at the specific resource.
     * 
     * @param resourceType
     *            The type of the resource the operation is being performed on.
     * @param resource
     *            The resource the operation is being performed on.
     * @param resourceId
     *            Resource Id
     * @param parentId
     *            Parent Id of associated resource.
     * @param operation
     *            The operation being performed.
     *            
     * @return The role priority of the role that allows the operation at the
     *         specified resource.
     */
    public int getPriority(ResourceTypeEnum resourceType,
                           Optional<Object> resource,
                           Optional<String> resourceId,
                           Optional<String> parentId,
                           CrudOperationEnum operation);

    /**
     * Helper function, works like
     * {@link Authorization#getPriority(ResourceTypeEnum, Optional, Optional, Optional, CrudOperationEnum)}
     * for a required parent id only.
     */
    default public int getPriority(ResourceTypeEnum resourceType, String parentId, CrudOperationEnum operation) {
        // parentId is wrapped with Optional.of, so a null parentId throws NullPointerException
        // here. Use the nullable overload when the parent may be absent.
        return getPriority(resourceType,
                           Optional.empty(),
                           Optional.empty(),
                           Optional.of(parentId),
                           operation);
    }

    /**
     * Helper function, works like
     * {@link Authorization#getPriority(ResourceTypeEnum, Optional, Optional, Optional, CrudOperationEnum)}
     * but takes nullable arguments instead of optionals.
     */
    default public int getPriority(ResourceTypeEnum resourceType,
                                   Object resource,
                                   String resourceId,
                                   String parentId,
                                   CrudOperationEnum operation) {
        // Each null argument becomes Optional.empty(), so this overload and the Optional one give
        // the same result for the same inputs.
        return getPriority(resourceType,
                           Optional.ofNullable(resource),
                           Optional.ofNullable(resourceId),
                           Optional.ofNullable(parentId),
                           operation);
    }

    /**
     * Determines if a role/user combination is permissible for an operation on
     * a particular resource.
     * 
     * @param resourceType
     *            The type of the resource the operation is being performed on.
     * @param resource
     *            The resource the operation is being performed on.
     * @param resourceId
     *            Resource Id
     * @param parentId
     *            Parent Id of associated resource.
     * @param operation
     *            The operation being performed.
     * 
     * @return true if the role is permissible for the operation on the resource
     *         and false otherwise.
     */
    public default boolean isPermissible(ResourceTypeEnum resourceType,
                                         Optional<Object> resource,
                                         Optional<String> resourceId,
                                         Optional<String> parentId,
                                         CrudOperationEnum operation) {
        // Integer.MAX_VALUE is the "no role allows it" result of getPriority. Any other value,
        // including a negative one, counts as permitted. An implementation must return exactly
        // Integer.MAX_VALUE to deny; a lower priority value means a higher-priority role.
        return getPriority(resourceType, resource, resourceId, parentId, operation) < Integer.MAX_VALUE;
    }

    /**
     * Helper function, works like
     * {@link Authorization#isPermissible(ResourceTypeEnum, Optional, Optional, Optional, CrudOperationEnum)}
     * but takes nullable arguments instead of optionals.
     */
    default public boolean isPermissible(ResourceTypeEnum resourceType,
                                         Object resource,
                                         String resourceId,
                                         Optional<String> parentId,
                                         CrudOperationEnum op) {
        // parentId is passed through unchanged, so the caller must supply a non-null Optional,
        // even though resource and resourceId may be null.
        return isPermissible(resourceType,
                             Optional.ofNullable(resource),
                             Optional.ofNullable(resourceId),
                             parentId,
                             op);
    }

    /**
     * This works like the overload above, but all three identifying arguments may be null, and
     * each null becomes Optional.empty().
     */
    default public boolean isPermissible(ResourceTypeEnum resourceType,
                                         Object resource,
                                         String resourceId,
                                         String parentId,
                                         CrudOperationEnum op) {
        // A null resource, resourceId or parentId is treated as "not given", not as a value to
        // match.
        return isPermissible(resourceType,
                             Optional.ofNullable(resource),
                             Optional.ofNullable(resourceId),
                             Optional.ofNullable(parentId),
                             op);
    }

    /**
     * Checks permission without any parent context. Use the parentId overloads when the resource
     * is scoped under a parent.
     */
    default public boolean isPermissible(ResourceTypeEnum resourceType,
                                         Object resource,
                                         String resourceId,
                                         CrudOperationEnum op) {
        return isPermissible(resourceType,
                             Optional.ofNullable(resource),
                             Optional.ofNullable(resourceId),
                             Optional.empty(),
                             op);
    }

    /**
     * This type-level check passes no resource, id or parent. Whether any role allows the
     * operation at that level depends entirely on getPriority.
     */
    default public boolean isPermissible(ResourceTypeEnum resourceType, CrudOperationEnum op) {
        return isPermissible(resourceType, Optional.empty(), Optional.empty(), Optional.empty(), op);
    }

    /**
     * Unlike getPriority(ResourceTypeEnum, String, CrudOperationEnum), a null parentId is accepted
     * here and treated as empty.
     */
    default public boolean isPermissible(ResourceTypeEnum resourceType, String parentId, CrudOperationEnum op) {
        return isPermissible(resourceType, Optional.empty(), Optional.empty(), Optional.ofNullable(parentId), op);
    }

    /**
     * Invalidate cached permissions.
     */
    public void invalidateCachedPermissions();

    /**
     * Invalidate cached permissions for a given user.
     */
    public void invalidateCachedPermissions(String userId, String webAuthToken);

    /**
     * Gets the context user making the request.
     */
    public Optional<UserInfo> getContextUser();

    /**
     * Update the list of restrictions for the user being cached
     *
     * @param resourceType
     * @param resource
     */
    public void updateRestrictions(ResourceTypeEnum resourceType, EntityWithId resource);

    /**
     * Retrieves restrictions provided in serenity call chains. This informs consumers about what
     * resources of different types are allowed for the given user.
     *
     * @return the call chain restrictions.
     */
    public Object getAuthorizationContext();


    /**
     * Link onto a RESTful object which "runs as" whatever UserInfo and UserRestrictions are passed
     * @param operation  restrictions on the user
     * @return
     */
    public Resource runAs(Object operation);

    /**
     * "Runs as" the priority 1 internal user. An exception is thrown if no such user exists.
     *
     * @return
     */
    public Resource runAsInternalUser();

    /**
     * Gets the optional oauth agent id if a serenity API was called from with in the oauth context.
     *
     * @return
     */
    public Optional<String> getAgentId();

    /**
     * Gets the optional runAsPriority if the system is running as another user
     *
     * @return
     */
    public Optional<Integer> getRunAsPriority();

    /**
     * Gets the optional runAsUser if the system is running as another user
     *
     * @return
     */
    public Optional<String> getRunAsUser();

    /**
     * This returns a JAX-RS Response, so callers can hand it straight back from a resource method.
     */
    public Response clearAuthToken();

    /**
     * Get the restrictions for the user and resource type of the requester
     *
     * @param resourceType
     */
    public ResourceRestrictions getRestrictions(ResourceTypeEnum resourceType);

    /**
     * Device, user, data source, drawing and relay output restrictions always return an Operation.
     * Event, data object, export, bookmark and analytic restrictions may be empty, so callers must
     * handle Optional.empty() for those types.
     */
    public Operation<DeviceInfo> getDeviceRestrictions();

    public Optional<Operation<EventInfo>> getEventRestrictions();

    public Operation<UserInfo> getUserRestrictions();

    public Optional<Operation<DataObjectInfo>> getDataObjectRestrictions();

    public Optional<Operation<ExportInfo>> getExportsRestrictions();

    public Optional<Operation<BookmarkInfo>> getBookmarkRestrictions();

    public Operation<DataSourceInfo> getDataSourceRestrictions();

    public Operation<DrawingInfo> getDrawingRestrictions();

    public Operation<RelayOutputInfo> getRelayOutputRestrictions();

    public Optional<Operation<AnalyticBehaviorInfo>> getAnalyticBehaviorRestrictions();

    public Optional<Operation<AnalyticSessionInfo>> getAnalyticSessionRestrictions();

}
