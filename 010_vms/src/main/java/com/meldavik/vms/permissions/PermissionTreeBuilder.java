/*
 * Turns a user's roles into one permission tree that can be evaluated. build walks each role's
 * privileges downward from the top-level permission IDs. buildNode recursively creates a node only
 * for IDs the same role grants, picks the node class from the static ctors table and passes it the
 * children it has already built. Each role contributes its own subtrees, and a UserPermission for
 * the user is added beside them. All of these hang under one root built on fakePrivilege with no
 * permits, so the root grants no operation itself: a permitted answer has to come from a subtree,
 * and the lowest priority among them wins.
 */
package com.meldavik.vms.permissions;

import com.meldavik.vms.permissions.dev.DisplaysPermission;
import com.meldavik.vms.permissions.dev.IOPermission;
import com.meldavik.vms.permissions.dev.MonitorsPermission;
import com.meldavik.vms.permissions.dev.SettingsPermission;
import com.meldavik.vms.permissions.dev.TagsPermission;
import com.meldavik.vms.permissions.dev.UpdatePermission;
import com.meldavik.vms.permissions.events.EventsSettingsPermission;
import com.meldavik.vms.permissions.events.HandleEventsPermission;
import com.meldavik.vms.permissions.events.ViewEventsPermission;
import com.meldavik.vms.permissions.internal.AdminPermission;
import com.meldavik.vms.permissions.internal.UserPermission;
import com.meldavik.vms.permissions.invest.ExportPermission;
import com.meldavik.vms.permissions.invest.ManageExportsPermission;
import com.meldavik.vms.permissions.invest.PlaybackPermission;
import com.meldavik.vms.permissions.plugins.ManageMapsPermission;
import com.meldavik.vms.permissions.plugins.PlaceOnMapsPermission;
import com.meldavik.vms.permissions.plugins.ViewMapsPermission;
import com.meldavik.vms.permissions.supervisor.AuditEventsPermission;
import com.meldavik.vms.permissions.supervisor.ManagePtzPermission;
import com.meldavik.vms.permissions.supervisor.MultiviewPermission;
import com.meldavik.vms.permissions.supervisor.ReportsPermission;
import com.meldavik.vms.permissions.supervisor.SystemWorkspacesPermission;
import com.meldavik.vms.permissions.supervisor.ViewWorkspacesPermission;
import com.meldavik.vms.permissions.surveil.AlarmsPermission;
import com.meldavik.vms.permissions.surveil.BookmarksPermission;
import com.meldavik.vms.permissions.surveil.LaunchTabsPermission;
import com.meldavik.vms.permissions.surveil.LockedBookmarksPermission;
import com.meldavik.vms.permissions.surveil.PtzConfigPermission;
import com.meldavik.vms.permissions.surveil.PtzLockPermission;
import com.meldavik.vms.permissions.surveil.PtzPermission;
import com.meldavik.vms.permissions.surveil.RecordMediaPermission;
import com.meldavik.vms.permissions.surveil.RelaysPermission;
import com.meldavik.vms.permissions.surveil.VideoPermission;
import com.meldavik.vms.permissions.sys.ConfigureRecordingPermission;
import com.meldavik.vms.permissions.sys.LicensingPermission;
import com.meldavik.vms.permissions.sys.ServerMembersPermission;
import com.meldavik.vms.permissions.sys.ServersPermission;
import com.meldavik.vms.permissions.sys.SetLocalePermission;
import com.meldavik.vms.permissions.sys.ViewHealthPermission;
import com.meldavik.vms.permissions.usr.AccountsPermission;
import com.meldavik.vms.permissions.usr.AssignRolesPermission;
import com.meldavik.vms.permissions.usr.ManageAggregatorPermission;
import com.meldavik.vms.permissions.usr.ManageRolesPermission;
import com.meldavik.vms.permissions.usr.ResetPasswordPermission;
import com.meldavik.vms.serenity.types.PermissionIDEnum;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;
import com.meldavik.vms.vxs.db.types.RoleInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main builder class for the permissions tree. The permission tree stores every permission in the system in a single
 * representation. A user object is mapped into a permission tree for use / evaluation.
 */
public class PermissionTreeBuilder {

	/**
	 * Static and shared by every tree that is built; it is used only to fill the role of
	 * fakePrivilege below.
	 */
	public final static RoleInfo fakeRole = RoleInfo.builder().id("fake").name("fake").build();

	/**
	 * Privilege of the root node that build creates. The root has no permits, so isPermittedByThis
	 * is false there, and this privilege's own priority never becomes the root's answer.
	 */
	public final static PrivilegeInfo fakePrivilege = PrivilegeInfo.builder()
			.role(fakeRole).permission(PermissionIDEnum.INTERNAL_USER).id("fake").build();

	/**
	 * Map of all permission IDs this builder knows how to handle.
	 */
	private static final Map<PermissionIDEnum, PermissionCtor> ctors = new HashMap<>();
	private static final Logger LOG = LoggerFactory.getLogger(PermissionTreeBuilder.class);

	/**
	 * Matches the (privilege, children) constructor shape, so most table entries can be
	 * constructor references; a lambda adapts any class that takes other arguments.
	 */
	private interface PermissionCtor {
		Permission build(PrivilegeInfo privilege, Set<Permission> children);
	}

	static {
		// The table is filled once when the class loads; build and buildNode only read it
		// afterwards.
		ctors.put(PermissionIDEnum.DEV_DISPLAYS, DisplaysPermission::new);
		ctors.put(PermissionIDEnum.DEV_SETTINGS, SettingsPermission::new);
		// DEV_LICENSES and SYS_LICENSES both build a LicensingPermission, so the two IDs grant
		// through the same class.
		ctors.put(PermissionIDEnum.DEV_LICENSES, LicensingPermission::new);
		ctors.put(PermissionIDEnum.DEV_IO, IOPermission::new);
		ctors.put(PermissionIDEnum.DEV_MONITORWALLS, MonitorsPermission::new);
		ctors.put(PermissionIDEnum.DEV_TAGS, TagsPermission::new);
		ctors.put(PermissionIDEnum.DEV_SOFTWARE, UpdatePermission::new);

		ctors.put(PermissionIDEnum.EVENTS_SETTINGS, EventsSettingsPermission::new);
		ctors.put(PermissionIDEnum.EVENTS_HANDLE, HandleEventsPermission::new);
		ctors.put(PermissionIDEnum.EVENTS_VIEWSYSEVENTS, ViewEventsPermission::new);

		// The lambda ignores both the privilege and the built children. An INTERNAL_ADMIN node is
		// therefore a bare AdminPermission, and privileges that sit under it in the role add
		// nothing to the tree.
		ctors.put(PermissionIDEnum.INTERNAL_ADMIN, (p, c) -> new AdminPermission());
		ctors.put(PermissionIDEnum.INVEST_CLIPS, PlaybackPermission::new);
		ctors.put(PermissionIDEnum.INVEST_CLIPS_PRIEXPORTS, ExportPermission::new);
		ctors.put(PermissionIDEnum.INVEST_CLIPS_EXPORTS, ManageExportsPermission::new);

		//placeholder constructor. Grouping node for more control
		ctors.put(PermissionIDEnum.PLUGIN_USEEC,  PermissionBase::new);

		// PermissionBase::new resolves to the public two-argument constructor, which has no
		// permits. This node grants nothing itself; it only passes on its children's priorities,
		// restrictions and query operations.
		ctors.put(PermissionIDEnum.PLUGIN_USEMAP, PermissionBase::new);
		ctors.put(PermissionIDEnum.PLUGIN_USEMAP_VIEW, ViewMapsPermission::new);
		ctors.put(PermissionIDEnum.PLUGIN_USEMAP_VIEW_MARKERS, PlaceOnMapsPermission::new);
		ctors.put(PermissionIDEnum.PLUGIN_USEMAP_VIEW_CONFIG, ManageMapsPermission::new);

		ctors.put(PermissionIDEnum.SUPER_MULTIVIEW, MultiviewPermission::new);
		ctors.put(PermissionIDEnum.SUPER_PTZPRESETS, ManagePtzPermission::new);
		ctors.put(PermissionIDEnum.SUPER_REPORTS, ReportsPermission::new);
		ctors.put(PermissionIDEnum.SUPER_VIEWUSREVENTS, AuditEventsPermission::new);
		ctors.put(PermissionIDEnum.SUPER_VIEWWORKSPACES, ViewWorkspacesPermission::new);
		ctors.put(PermissionIDEnum.SUPER_WORKSPACES, SystemWorkspacesPermission::new);

		ctors.put(PermissionIDEnum.SURVEIL_VIDEO, VideoPermission::new);
		ctors.put(PermissionIDEnum.SURVEIL_VIDEO_ALARMS, AlarmsPermission::new);
		ctors.put(PermissionIDEnum.SURVEIL_VIDEO_PTZ, PtzPermission::new);
		ctors.put(PermissionIDEnum.SURVEIL_VIDEO_PTZ_LOCK, PtzLockPermission::new);
		ctors.put(PermissionIDEnum.SURVEIL_VIDEO_PTZ_CONFIG, PtzConfigPermission::new);
		ctors.put(PermissionIDEnum.SURVEIL_VIDEO_MARKS, BookmarksPermission::new);
		ctors.put(PermissionIDEnum.SURVEIL_VIDEO_MARKS_LOCKS, LockedBookmarksPermission::new);
		ctors.put(PermissionIDEnum.SURVEIL_VIDEO_RECORD, RecordMediaPermission::new);
		ctors.put(PermissionIDEnum.SURVEIL_VIDEO_RELAYS, RelaysPermission::new);
		ctors.put(PermissionIDEnum.SURVEIL_VIDEO_LAUNCHTABS, LaunchTabsPermission::new);

		ctors.put(PermissionIDEnum.SYS_LICENSES, LicensingPermission::new);
		ctors.put(PermissionIDEnum.SYS_RECORDING, ConfigureRecordingPermission::new);
		ctors.put(PermissionIDEnum.SYS_SERVERS, ServersPermission::new);
		ctors.put(PermissionIDEnum.SYS_SERVERS_MEMBERS, ServerMembersPermission::new);
		ctors.put(PermissionIDEnum.SYS_LOCALE, SetLocalePermission::new);
		ctors.put(PermissionIDEnum.SYS_VIEWHEALTH, ViewHealthPermission::new);

		ctors.put(PermissionIDEnum.USR_ACCOUNTS, AccountsPermission::new);
		ctors.put(PermissionIDEnum.USR_ACCOUNTS_AGGREGATOR, ManageAggregatorPermission::new);
		ctors.put(PermissionIDEnum.USR_ACCOUNTS_ASSIGNROLES, AssignRolesPermission::new);
		ctors.put(PermissionIDEnum.USR_RESETPW, ResetPasswordPermission::new);
		ctors.put(PermissionIDEnum.USR_ROLES, ManageRolesPermission::new);

		LOG.debug("Initialized ctors map");
	}

	/**
	 * Not instantiable; the builder is used only through its static build method.
	 */
	private PermissionTreeBuilder() {

	}

	/**
	 * Build the permission tree from the user parameter.
	 */
	public static Permission build(UserInfo user) {
		LOG.trace("User {} has roles {}", user.getName(), user.getRoles());

		Set<RoleInfo> roles = user.getRoles();

		Stream<Permission> permStream = roles.stream().flatMap(role -> {

			// Keys each privilege of the role by its permission ID. Collectors.toMap throws
			// IllegalStateException if one role holds two privileges with the same ID. Building
			// one map per role keeps each role's restriction tags and priorities on its own nodes
			// instead of merging them across roles.
			Map<PermissionIDEnum, PrivilegeInfo> privileges = role.getPrivileges().stream()
					.collect(Collectors.toMap(PrivilegeInfo::getPermission, Function.identity()));
			return buildTree(privileges);
		});

		// Added once per user, outside any role, so it is part of the tree even when the user has
		// no roles.
		permStream = Stream.concat(permStream, Stream.of(new UserPermission(user)));

		// A check against this root returns the minimum priority over every role's subtrees and
		// the user node. The privilege with the highest priority (lowest number) in any role
		// decides, and Integer.MAX_VALUE means nothing applied.
		return new PermissionBase(fakePrivilege, permStream.collect(Collectors.toSet()));
	}

	private static Stream<Permission> buildTree(Map<PermissionIDEnum, PrivilegeInfo> privileges) {
		// Only top-level IDs start a tree, and other IDs are reached only by descending from a
		// granted parent. A privilege whose parent the role does not grant is therefore never
		// built.
		return PermissionIDEnum.TOP_LEVEL_PERMISSIONS.stream().filter(privileges::containsKey)
				.map(p -> buildNode(p, privileges));
	}

	private static Permission buildNode(PermissionIDEnum root, Map<PermissionIDEnum, PrivilegeInfo> privileges) {
		PrivilegeInfo priv = privileges.get(root);
		// Children are built depth first, before their parent, so each constructor receives its
		// finished subtree. Example: a role holding a top-level ID and one immediate child of it
		// yields one node with one child. A role holding only that child yields no node for it.
		Set<Permission> perms = root.getImmediateChildren().stream().filter(privileges::containsKey)
				.map(p -> buildNode(p, privileges)).collect(Collectors.toSet());

		if (!ctors.containsKey(root)) {
			// unknown permission: plain node that still carries its children
			LOG.warn("Missing {}", root);
			return new PermissionBase(priv, perms);
		}

		// Reached only after the containsKey check above, so get returns an entry and the
		// privilege plus built children go to that entry's constructor.
		return ctors.get(root).build(priv, perms);
	}

}
