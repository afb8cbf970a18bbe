/*
 * Defines every permission id as an enum constant arranged in a tree: a constant built with a
 * parent registers itself in that parent's child list, and one built with a resource type records
 * the restriction. Each constant's name is turned into a slash path (SURVEIL_VIDEO_PTZ becomes
 * "/surveil/video/ptz"), which is both its official string and its JSON form. Once all constants
 * exist, the static initializer collects the parentless ones, groups them by their first path
 * segment and builds the nested PermissionSchema tree recursively. Instance methods walk the same
 * parent links and child lists to answer root, ancestor, descendant and path questions.
 */
package com.meldavik.vms.serenity.types;

import static com.meldavik.vms.serenity.types.ResourceTypeEnum.ALARM_INPUT;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.DATA_SOURCE;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.DEVICE;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.DRAWING;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.NONE;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.RELAY_OUTPUT;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.USER;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ListMultimap;
import com.meldavik.vms.util.collections.ImmutableListCollector;
import com.meldavik.vms.util.collections.MultimapCollector;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the official permissions enum
 */
public enum PermissionIDEnum {

    /**
     * Special internal permissions
     */
    INTERNAL_ADMIN,
    INTERNAL_USER,

    /**
     * Stands for a stored permission id this version does not know.
     */
    INVALID_UNKNOWN,


// surveil
    SURVEIL_VIDEO(DATA_SOURCE),
    /**
     * Enum constants are constructed in declaration order, so a parent must appear above its
     * children; each child is appended to its parent's child list, and that order is the child
     * order used everywhere.
     */
    SURVEIL_VIDEO_ALARMS(SURVEIL_VIDEO),
    /**
     * The two-argument form sets both a parent and a resource restriction; the restriction is
     * recorded on this constant only and does not pass down to its children.
     */
    SURVEIL_VIDEO_PTZ(SURVEIL_VIDEO, DATA_SOURCE),
    SURVEIL_VIDEO_PTZ_CONFIG(SURVEIL_VIDEO_PTZ, DATA_SOURCE),
    SURVEIL_VIDEO_PTZ_LOCK(SURVEIL_VIDEO_PTZ, DATA_SOURCE),
    SURVEIL_VIDEO_MARKS(SURVEIL_VIDEO, DATA_SOURCE),
    SURVEIL_VIDEO_MARKS_LOCKS(SURVEIL_VIDEO_MARKS, DATA_SOURCE),
    SURVEIL_VIDEO_RECORD(SURVEIL_VIDEO, DATA_SOURCE),
    SURVEIL_VIDEO_RELAYS(SURVEIL_VIDEO, RELAY_OUTPUT),
    SURVEIL_VIDEO_LAUNCHTABS(SURVEIL_VIDEO),
    SURVEIL_ALARMS(ALARM_INPUT),
    SURVEIL_RELAYS(RELAY_OUTPUT),


// invest
    INVEST_CLIPS(DATA_SOURCE),
    INVEST_CLIPS_MARKS(INVEST_CLIPS, DATA_SOURCE),
    INVEST_CLIPS_MARKS_LOCKS(INVEST_CLIPS_MARKS, DATA_SOURCE),
    INVEST_CLIPS_EXPORTS(INVEST_CLIPS, DATA_SOURCE),
    INVEST_CLIPS_EXPORTS_MANAGE(INVEST_CLIPS_EXPORTS, DATA_SOURCE),
    INVEST_CLIPS_EXPORTS_STREAM(INVEST_CLIPS_EXPORTS, DATA_SOURCE),
    INVEST_CLIPS_EXPORTS_DOWNLOAD(INVEST_CLIPS_EXPORTS, DATA_SOURCE),
    INVEST_CLIPS_PRIEXPORTS(INVEST_CLIPS, DATA_SOURCE),
    INVEST_CLIPS_PRIEXPORTS_TO(INVEST_CLIPS_PRIEXPORTS, DATA_SOURCE),
    INVEST_CLIPS_PRIEXPORTS_STREAM(INVEST_CLIPS_PRIEXPORTS, DATA_SOURCE),
    INVEST_CLIPS_PRIEXPORTS_DOWNLOAD(INVEST_CLIPS_PRIEXPORTS, DATA_SOURCE),


// plugin
    PLUGIN_USEMAP,
    /**
     * A constant's parent need not share its name prefix; the path always comes from the
     * constant's own name.
     */
    PLUGIN_USEMAP_VIEW(PLUGIN_USEMAP, DRAWING),
    PLUGIN_USEMAP_VIEW_MARKERS(PLUGIN_USEMAP_VIEW, DRAWING),
    PLUGIN_USEMAP_VIEW_CONFIG(PLUGIN_USEMAP_VIEW, DRAWING),
    PLUGIN_USEEC,


//supervis
    SUPER_MULTIVIEW,
    SUPER_PTZPRESETS(DATA_SOURCE),
    SUPER_REPORTS,
    SUPER_TOURS,
    SUPER_VIEWWORKSPACES(USER),
    SUPER_WORKSPACES(USER),
    SUPER_VIEWUSREVENTS,


// events
    EVENTS_VIEWSYSEVENTS,
    EVENTS_HANDLE,
    EVENTS_SETTINGS,


// user
    USR_ACCOUNTS(USER),
    USR_ACCOUNTS_AGGREGATOR(USR_ACCOUNTS),
    USR_ACCOUNTS_ASSIGNROLES(USR_ACCOUNTS),
    USR_RESETPW(USER),
    USR_ROLES,


// device
    DEV_TAGS,
    DEV_LICENSES(DEVICE),
    DEV_IO,
    DEV_SOFTWARE(DEVICE),
    DEV_SETTINGS(DEVICE),
    DEV_DISPLAYS,
    DEV_MONITORWALLS,


// system
    SYS_LICENSES,
    SYS_LOCALE,
    SYS_SHORTCUTS,
    SYS_RECORDING,
    SYS_VIEWHEALTH,
    SYS_SERVERS,
    SYS_SERVERS_MEMBERS(SYS_SERVERS);


    /**
     * Enum static fields are initialized after every constant is constructed, so by the time the
     * static block runs all child lists are complete.
     */
    public static final PermissionSchema SCHEMA;
    public static final ImmutableList<PermissionIDEnum> TOP_LEVEL_PERMISSIONS;
    private static final Logger LOG = LoggerFactory.getLogger(PermissionIDEnum.class);

    static {
        ImmutableList.Builder<PermissionIDEnum> builder = ImmutableList.builder();
        // A constant is top level only when it was given no parent, and these are kept in
        // declaration order.
        Arrays.stream(values())
                .filter(perm -> !perm.parent.isPresent())
                .forEach(builder::add);
        TOP_LEVEL_PERMISSIONS = builder.build();

        // Groups top-level permissions by first path segment, so SURVEIL_VIDEO, SURVEIL_ALARMS and
        // SURVEIL_RELAYS all fall under "/surveil".
        ListMultimap<String, PermissionIDEnum> permsMap = TOP_LEVEL_PERMISSIONS.stream()
                .collect(MultimapCollector.create(perm -> perm.parts[0], Function.identity()));

        final PermissionSchema.Builder permBuilder = PermissionSchema.builder();
        // Each group becomes one schema node, with each member's subtree built below it.
        permBuilder.permissions(permsMap.asMap().entrySet().stream()
                .map(group -> buildGroup(group.getKey(), group.getValue()))
                .collect(ImmutableListCollector.create()));

        SCHEMA = permBuilder.build();
        LOG.debug("Successfully built the permission schema: {}", SCHEMA);
    }

    private static PermissionSchema buildGroup(final String name, final Collection<PermissionIDEnum> group) {
        return PermissionSchema.builder()
                .name(name)
                .permissions(group.stream()
                        .map(PermissionIDEnum::buildSchema)
                        .collect(ImmutableListCollector.create()))
                .group(true)
                .build();
    }

    /**
     * The node is named by the last path segment including its slash, for example "/ptz";
     * restrictions and child permissions are set only when present, otherwise they are left at the
     * schema builder's defaults.
     */
    private static PermissionSchema buildSchema(final PermissionIDEnum perm) {
        final PermissionSchema.Builder builder = PermissionSchema.builder();
        builder.name(perm.parts[perm.parts.length - 1]);
        builder.group(false);
        // NONE marks an unrestricted permission, so it produces no restriction entry.
        if (perm.restrictType != NONE) {
            builder.restrictions(ImmutableList.of(perm.restrictType.toString()));
        }
        if (!perm.children.isEmpty()) {
            builder.permissions(perm.children.stream()
                    .map(PermissionIDEnum::buildSchema)
                    .collect(ImmutableListCollector.create()));
        }

        return builder.build();
    }


    private final String officialName;
    private final String[] parts;
    /**
     * Filled only by child constructors during enum initialization and never changed after.
     */
    private final ArrayList<PermissionIDEnum> children = new ArrayList<>();
    private final Optional<PermissionIDEnum> parent;
    /**
     * Holds NONE when the permission has no resource restriction.
     */
    private ResourceTypeEnum restrictType;

    PermissionIDEnum() {
        this(NONE);
    }

    PermissionIDEnum(final PermissionIDEnum parent) {
        this(parent, NONE);
    }

    PermissionIDEnum(final ResourceTypeEnum restrictType) {
        this(null, restrictType);
    }

    PermissionIDEnum(final PermissionIDEnum parent, final ResourceTypeEnum restrictType) {
        this.restrictType = restrictType;
        // name() works here because the enum name is already set; underscores become slashes and
        // the text is lowercased with a fixed locale so the result does not depend on the default
        // locale.
        this.officialName = "/" + name().replaceAll("_", "/").toLowerCase(Locale.US);
        // Splitting before each slash keeps the slash on every piece, so "/surveil/video/ptz"
        // gives "/surveil", "/video", "/ptz"; Java's split drops the zero-width match at the
        // start, so no empty first piece appears.
        parts = officialName.split("(?=/)");
        this.parent = Optional.ofNullable(parent);

        if (this.parent.isPresent()) {
            // Uses the parameter directly; the Optional was only needed for the stored field.
            parent.children.add(this);
        }
    }

    public static Optional<PermissionIDEnum> fromString(final String value) {
        return EnumUtil.toEnum(values(), value);
    }

    /**
     * Reverses the naming rule: "/surveil/video/ptz" becomes "SURVEIL_VIDEO_PTZ" and is resolved
     * with valueOf.
     */
    public static PermissionIDEnum getEnum(String permissionIdStr) {
        Preconditions.checkNotNull(permissionIdStr);
        String permStr = permissionIdStr;

        //remove first /
        permStr = permStr.substring(1);

        //replace all others with underscore
        permStr = permStr.replace("/", "_");

        // The first character is dropped without checking that it is a slash, so an empty string
        // throws StringIndexOutOfBoundsException at the substring step, and an unknown name throws
        // IllegalArgumentException from valueOf.
        permStr = permStr.toUpperCase(Locale.US);

        return PermissionIDEnum.valueOf(permStr);
    }

    /**
     * Get the parent pemission id
     */
    public Optional<PermissionIDEnum> getParentPermissionIdEnum() {
        return parent;
    }

    /**
     * Get the root permission.
     */
    public PermissionIDEnum getRootPermission() {
        // Recurses up the parent chain; for SURVEIL_VIDEO_PTZ_LOCK it passes SURVEIL_VIDEO_PTZ and
        // returns SURVEIL_VIDEO.
        return parent.map(PermissionIDEnum::getRootPermission).orElse(this);
    }

    /**
     * Gets all permission enums that share the same root of this permission
     */
    public Set<PermissionIDEnum> getPermissionTreeMembers() {
        // Climbs to the root first, so every member of one tree returns the same set: the root and
        // all of its descendants.
        if (parent.isPresent()) {
            return parent.get().getPermissionTreeMembers();
        } else {
            return Stream.concat(Stream.of(this), getChildrenStream()).collect(Collectors.toSet());
        }
    }

    public ImmutableList<PermissionIDEnum> getAllParentPermissions()
    {
        final List<PermissionIDEnum> permissionIdEnums = new ArrayList<>();

        // The list runs nearest first: SURVEIL_VIDEO_PTZ_LOCK gives SURVEIL_VIDEO_PTZ and then
        // SURVEIL_VIDEO; a top-level permission gives an empty list.
        PermissionIDEnum parentPermissionIdEnum = getParentPermissionIdEnum().orElse(null);
        while (parentPermissionIdEnum != null)
        {
            permissionIdEnums.add(parentPermissionIdEnum);
            parentPermissionIdEnum = parentPermissionIdEnum.getParentPermissionIdEnum().orElse(null);
        }

        return ImmutableList.copyOf(permissionIdEnums);
    }

    /**
     * Gets all parent permissions plus this permission plus all chilren permissions.
     */
    public ImmutableSet<PermissionIDEnum> getAllParentAndAllChildrenPermissions() {

        // Siblings and cousins are not included, only the direct ancestor line, this permission
        // and its subtree; the set removes any overlap.
        Set<PermissionIDEnum> permissionIdEnumSet = new HashSet<>();
        permissionIdEnumSet.add(this);

        permissionIdEnumSet.addAll(getAllParentPermissions());
        permissionIdEnumSet.addAll(getAllChildren());

        return ImmutableSet.copyOf(permissionIdEnumSet);
    }

    /**
     * @return the official string representation of this permission.
     */
    @Override
    @JsonValue
    public String toString() {
        // Annotated as the JSON value, so the permission serializes as its slash path.
        return officialName;
    }

    public int getLevel() {
        // Two parts give level 0, so "/surveil/video" is 0 and "/surveil/video/ptz" is 1.
        return parts.length - 2;
    }

    /**
     * @return the name of the group this permission is in. For example
     * "/surveil/view/ptz" and "/surveil/view/config" would both return the
     * group name "/surveil"
     */
    public String getGroupName() {
        // Returns the first segment including its slash, for example "/surveil".
        return parts[0];
    }

    /**
     * @return the name of this permission without any parent prepended.
     */
    public String getBaseName() {
        return parts[parts.length - 1];
    }

    public ImmutableList<PermissionIDEnum> getImmediateChildren() {
        // Returns a copy, so callers cannot change the tree.
        return ImmutableList.copyOf(children);
    }

    /**
     * @return a stream of all children of this permission (not just direct
     * children).
     */
    private Stream<PermissionIDEnum> getChildrenStream() {
        // Immediate children come first, then each child's whole subtree in turn; for
        // SURVEIL_VIDEO the six direct children are followed by PTZ_CONFIG, PTZ_LOCK and
        // MARKS_LOCKS.
        final Collection<PermissionIDEnum> myChildren = children;
        final Stream<PermissionIDEnum> theirChildren = myChildren.stream()
                .flatMap(PermissionIDEnum::getChildrenStream);

        return Stream.concat(myChildren.stream(), theirChildren);
    }

    /**
     * @return a list of all children for a given permission (not just
     * immediate).
     */
    public ImmutableList<PermissionIDEnum> getAllChildren()
    {
        return getChildrenStream().collect(ImmutableListCollector.create());
    }

    /**
     * Checks if the given potentialChildPermission is a child of this permission.
     * @return true if current permission is the parent or a parent of the potentialChildPermission
     */
    public boolean isDescendent(final PermissionIDEnum potentialChildPermission) {
        // Builds the full descendant list on every call; a permission is never its own descendant.
        return getAllChildren().contains(potentialChildPermission);
    }

    /**
     * Checks if the given potentialParentPermission is a parent of this permission.
     */
    public boolean isAscendent(final PermissionIDEnum potentialParentPermission) {
        // The walk starts at the parent, so a permission is never its own ascendant, and it ends
        // at the root.
        for (Optional<PermissionIDEnum> optionalCurrentParent = getParentPermissionIdEnum(); optionalCurrentParent.isPresent();
        optionalCurrentParent = optionalCurrentParent.get().getParentPermissionIdEnum()) {
            final PermissionIDEnum currentParent = optionalCurrentParent.get();

            if (currentParent.equals(potentialParentPermission)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns NONE for unrestricted permissions rather than null.
     */
    public ResourceTypeEnum getRestrictedResourceType() {
        return restrictType;
    }
}
