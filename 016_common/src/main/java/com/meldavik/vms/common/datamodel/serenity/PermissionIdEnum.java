package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SpecDivergence(value = "The enum values that are commented out are for initial release in order to meet timeline")
public enum PermissionIdEnum {
    INTERNAL_ADMIN (true),

    INTERNAL_USER (true),

    SURVEIL_VIDEO (true),
    SURVEIL_VIDEO_LAUNCHTABS (true),
    SURVEIL_VIDEO_PTZ (true),
    SURVEIL_VIDEO_PTZ_LOCK (true),
    /**
     * The boolean is only exposed through isActive(); declaring an inactive constant still places
     * it in the tree and lets it be parsed.
     */
    SURVEIL_VIDEO_MARKS(false),
    SURVEIL_VIDEO_MARKS_DELETE(false),
    SURVEIL_VIDEO_RECORD(false),

    INVEST_CLIPS (true),
    INVEST_CLIPS_LOCKS (false),
    INVEST_CLIPS_EXPORTS (true),
    INVEST_CLIPS_EXPORTS_DELETE (true),
    INVEST_CLIPS_EXPORTS_PROTECT (false),

    PLUGIN_USEMAP (true),
    PLUGIN_USEMAP_VIEW (true),
    PLUGIN_USEMAP_VIEW_MARKERS (true),
    PLUGIN_USEMAP_VIEW_CONFIG(true),
    
    PLUGIN_USEEC(true),
    PLUGIN_USEEC_VIEW(true),

    SUPER_PTZPRESETS (false),
    SUPER_TOURS (false),
    SUPER_VIEWWORKSPACES (true),
    SUPER_WORKSPACES (true),
    SUPER_VIEWUSREVENTS (true),

    EVENTS_VIEWSYSEVENTS(true),
    EVENTS_SETTINGS(true),

    USR_ACCOUNTS(true),
    USR_ACCOUNTS_AGGREGATOR(true),
    USR_RESETPW (false),
    USR_ROLES (false),
    USR_ASSIGNROLES (true),

    DEV_TAGS (true),
    DEV_LICENSES (false),
    DEV_COMMISSION (false),
    DEV_SOFTWARE (false),
    DEV_SETTINGS(true),

    SYS_LICENSES (true),
    SYS_LOCALE (false),
    SYS_SHORTCUTS (false),
    SYS_RECORDING (false),
    SYS_VIEWHEALTH (false),
    SYS_SERVERS (false),
    SYS_SERVERS_MEMBERS (false);

    private final boolean active;

    PermissionIdEnum(final boolean active) {
        this.active = active;
    }

    public static Optional<PermissionIdEnum> fromString(String value) {
        return Optional.fromJavaUtil(EnumUtil.toEnum(PermissionIdEnum.values(), value));
    }

    /**
     * Returns the enum representation of a permission Id
     * @return the enum representation if it exists
     */
    public static PermissionIdEnum getEnum(String permissionIdStr) {
        // Null is rejected up front; an empty string fails in substring with an index error, and a
        // name matching no constant makes valueOf throw IllegalArgumentException.
        Preconditions.checkNotNull(permissionIdStr);
        String permStr = permissionIdStr;
        //Strip off the leading '/'
        permStr = permStr.substring(1);
        //Replace all '/' with '_'
        permStr = permStr.replace("/", "_");
        //Not concerned about local specific transformations of case
        permStr = permStr.toUpperCase(Locale.US);
        //Since the enum name should correspond to that then use valueOf
        return PermissionIdEnum.valueOf(permStr);
    }

    /**
     * Gets a collection of all the permission groups that define the permission tree
     * @return The set of all permission groups
     */
    public static ImmutableSet<String> getGroups() {
        ImmutableSet.Builder<String> groupSet = new ImmutableSet.Builder<>();
        for (PermissionIdEnum permission : PermissionIdEnum.values()) {
            groupSet.add(permission.getGroupName());
        }
        return groupSet.build();
    }

    /**
     * Gets all of the "parent" permissions that can be used at the top of the hierachy
     * @return A list of permissions that serve as the "parents" in the hierachy
     */
    public static ImmutableList<PermissionIdEnum> getImmediateChildrenOfGroup(String groupName) {
        ImmutableList.Builder<PermissionIdEnum> children = new ImmutableList.Builder<>();
        // Group names come from toString(), so they are lower case; an upper-case or unknown name
        // throws instead of returning an empty list.
        if(!getGroups().contains(groupName)) {
            throw new IllegalArgumentException("The permission group " + groupName + " doesn't exist");
        }
        for (PermissionIdEnum permission : PermissionIdEnum.values()) {
            Optional<PermissionIdEnum> optionalParentPermission = permission.getParentPermission();
            // A permission with no parent may still have two nodes, so both the group itself and
            // its two-node entries like "/invest/clips" are returned.
            if (!optionalParentPermission.isPresent()&& permission.getGroupName().equals(groupName)) {
                //We have a parent permission
                children.add(permission);
            }
        }
        return children.build();
    }

    /**
     * Gets whether the permission is active or not
     */
    public boolean isActive() {
        return active;
    }

    /**
     * A permission that contains another permission node is the parent of that
     * permission.  The only case a permission has no parent is if it does not
     * have more than three permission nodes
     * @return Optional.absent() if the permission doesn't have a parent, else
     *              return an Optional that has the permission enum for the parent
     */
    public Optional<PermissionIdEnum> getParentPermission() {
        // toString() always begins with "/", so the first split element is empty;
        // "/invest/clips/exports" splits to ["", "invest", "clips", "exports"], four elements.
        String[] permissionNodes = toString().split("/");

        // Four or more elements means at least three named nodes; a name with one or two nodes,
        // such as "/invest/clips", is top level in its group and has no parent.
        if (permissionNodes.length >= LENGTH_OF_PERMISSION_WITH_PARENT__SPLIT_ON_SLASH) {
            // Nulling the last node and joining with skipNulls drops it while keeping the empty
            // leading element, so the result still starts with "/", e.g. "/invest/clips".
            permissionNodes[permissionNodes.length - 1] = null;
            String parentPermissionAsString = Joiner.on('/').skipNulls().join(permissionNodes);

            Optional<PermissionIdEnum> optionalParentPermissionIdEnum = PermissionIdEnum.fromString(parentPermissionAsString);
            if(!optionalParentPermissionIdEnum.isPresent()) {
                // Every name with three or more nodes must have its two-or-more-node prefix
                // declared as a constant too; a missing intermediate constant fails here at
                // runtime rather than at compile time.
                throw new RuntimeException("The permissions schema has been incorrectly configured in the class '"
                                + PermissionIdEnum.class.getSimpleName() + "'");
            }
            return optionalParentPermissionIdEnum;
        } else {
            return Optional.absent();
        }
    }

    @Override
    @JsonValue
    public String toString() {
        // This is the wire form through @JsonValue: INVEST_CLIPS_EXPORTS becomes
        // "/invest/clips/exports". Constant names must therefore never contain characters that
        // would not survive this mapping.
        return "/" + super.toString().replaceAll("_", "/").toLowerCase(Locale.US);
    }

    /**
     * A permission id will have a level associated with it based on the amount of slashes
     * in string representation. A root node of an authorization tree is generally a level
     * of zero, each children below is incrementally a level higher than the previous node.
     * // TODO -> We should be able to pull the top level node  from the permissionPrefix
     * // TODO: We should probably cache this information
     * @return the level of the permission
     */
    public int getLevel() {
        // With the empty leading element, "/invest" gives level 0, "/invest/clips" gives 1 and
        // "/invest/clips/exports" gives 2.
        return toString().split("/").length - 2;
    }

    /**
     * The group that this permission resides in
     * // TODO: We should probably cache this information
     */
    public String getGroupName() {
        // The element after the empty leading one is always the group, e.g. "invest" for any
        // INVEST_* constant.
        return toString().split("/")[1];
    }

    /**
     * Gets just the base permission name
     */
    public String getBaseName() {
        String[] nodes = toString().split("/");
        return nodes[nodes.length - 1];
    }

    public ImmutableList<PermissionIdEnum> getImmediateChildren() {
        ImmutableList.Builder<PermissionIdEnum> children = new ImmutableList.Builder<>();
        // Scans every constant and recomputes parents each time, so the cost grows with the enum
        // size on every call.
        for (PermissionIdEnum permission : PermissionIdEnum.values()) {
            Optional<PermissionIdEnum> optionalParentPermission = permission.getParentPermission();
            // Only add the permission if its direct parent is this permission
            if (optionalParentPermission.isPresent() && optionalParentPermission.get() == this) {
                children.add(permission);
            }
        }
        return children.build();
    }

    /**
     * Breadth-first walk: the list grows as it is scanned, and stops once a pass adds nothing. The
     * tree has no cycles because each parent name is strictly shorter.
     */
    private List<PermissionIdEnum> getAllChildrenRecursively() {
        List<PermissionIdEnum> children = new ArrayList<>(getImmediateChildren());

        int curIndex = 0;
        while (curIndex < children.size()) {
            PermissionIdEnum permission = children.get(curIndex);
            children.addAll(permission.getImmediateChildren());
            curIndex++;
        }

        return children;
    }

    public boolean isDescendent(PermissionIdEnum potentialChildPermission) {
        return getAllChildrenRecursively().contains(potentialChildPermission);
    }

    /**
     * Walks up the chain of parents; it ends because each parent has one node fewer, and it
     * returns false for top-level permissions.
     */
    public boolean isAscendent(PermissionIdEnum potentialParentPermission) {
        Optional<PermissionIdEnum> optionalCurrentParent = this.getParentPermission();
        while (optionalCurrentParent.isPresent()) {
            PermissionIdEnum currentParent = optionalCurrentParent.get();
            if (currentParent.equals(potentialParentPermission)) {
                return true;
            }
            optionalCurrentParent = currentParent.getParentPermission();
        }

        return false;
    }

    /* Statics */

    private static final int LENGTH_OF_PERMISSION_WITH_PARENT__SPLIT_ON_SLASH = 4;
}
