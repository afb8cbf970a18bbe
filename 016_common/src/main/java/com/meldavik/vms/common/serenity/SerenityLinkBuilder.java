/*
 * Builds the links (an href paired with a relation) and bare URIs for the resources under /system.
 * Most public methods fill a UriBuilder path template with the given ids, then pass the URI with a
 * SerenityRelationEnum value to SerenityLink.builder(). Many methods share one href and differ
 * only in relation, such as SELF, EDIT or MELDAVIK_REL_DELETE. Some fixed links are built once
 * into static fields and their getters return the same instance; other methods build a new link on
 * each call. Three static maps from ResourceTypeEnum to path templates drive the paging,
 * marker-resource and na-resource hrefs.
 */
package com.meldavik.vms.common.serenity;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.datamodel.serenity.SerenityLink;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.StringUtils;

public final class SerenityLinkBuilder {

    /**
     * Private, so the class is used only through its static methods; with final on the class it
     * can be neither instantiated nor extended from outside.
     */
    private SerenityLinkBuilder() {
    }

    /**
     * Shared prefix for the NullPointerException messages below: buildTagHref reports "null tagId"
     * and the data-storage href builders report "null datastorageId" when given a null id.
     */
    private static final String NULL_MESSAGE_PREFIX = "null ";

    private static final String NULL_TAG_ID_MESSAGE = NULL_MESSAGE_PREFIX + "tagId";

    private static final String NULL_DATASTORAGE_ID_MESSAGE = NULL_MESSAGE_PREFIX + "datastorageId";

    /**
     * Maps a resource type to the path template of one referenced resource. Only DATA_SOURCE has
     * an entry, so buildMarkerResourceHref works for that type alone and gets null from the map
     * for every other type.
     */
    private static final ImmutableMap<ResourceTypeEnum, String> RESOURCE_TYPE_TO_RESOURCE_REF_HREF_MAP =
            ImmutableMap.of(ResourceTypeEnum.DATA_SOURCE, "/system/datasources/{datasourceId}");

    /**
     * Collection path that is the base of the na-resource queries in buildMarkersNaResourceHref
     * and buildDataStoragesNaResourceHref; like the map above it holds only DATA_SOURCE.
     */
    private static final ImmutableMap<ResourceTypeEnum, String> RESOURCE_TYPE_TO_NA_RESOURCE_HREF_MAP =
            ImmutableMap.of(ResourceTypeEnum.DATA_SOURCE, "/system/datasources");

    /**
     * Collection templates for the next and previous page links. The map is filled by a static
     * method declared near the end of the class. This works because static fields initialise in
     * textual order and that method reads only literals; if it read a static field declared below
     * this line, it would see null.
     */
    private static final ImmutableMap<ResourceTypeEnum, String> RESOURCE_TYPE_TO_RESOURCE_COLLECTION_HREF_MAP =
            buildResourceTypeEnumToResourceCollectionHrefMap();

    /**
     * Fixed links built once at class initialisation; the matching getter hands out this same
     * object on every call, so all callers share one instance.
     */
    private static final SerenityLink LINK_TO_CONFIG_AGGREGATION = SerenityLink.builder()
            .href(URI.create("/system/config-aggregation"))
            .rel(SerenityRelationEnum.MELDAVIK_REL_AGGREGATION_CONFIG)
            .build();

    /**
     * Aggregate data-source collection across members. It has the same MELDAVIK_REL_DATA_SOURCES
     * relation as LINK_TO_DATA_SOURCES, so only the href separates the two.
     */
    private static final SerenityLink LINK_TO_MEMBERS_DATASOURCES = SerenityLink.builder()
            .href(URI.create("/system/members/datasources"))
            .rel(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES)
            .build();

    private static final SerenityLink LINK_TO_DEVICES = SerenityLink.builder()
            .href(URI.create("/system/devices"))
            .rel(SerenityRelationEnum.MELDAVIK_REL_DEVICES)
            .build();

    private static final SerenityLink LINK_TO_CLIPS = SerenityLink.builder()
            .href(URI.create("/system/clips"))
            .rel(SerenityRelationEnum.MELDAVIK_REL_CLIPS)
            .build();

    private static final SerenityLink LINK_TO_TAGS = SerenityLink.builder()
            .href(URI.create("/system/tags"))
            .rel(SerenityRelationEnum.MELDAVIK_REL_TAGS)
            .build();

    private static final SerenityLink LINK_TO_LICENSE = SerenityLink.builder()
            .href(URI.create("/system/license"))
            .rel(SerenityRelationEnum.MELDAVIK_REL_LICENSE)
            .build();

    private static final SerenityLink LINK_TO_DATA_OBJECTS = SerenityLink.builder()
            .href(URI.create("/system/dataobjects"))
            .rel(SerenityRelationEnum.MELDAVIK_REL_DATA_OBJECTS)
            .build();

    private static final SerenityLink LINK_TO_DATA_SOURCES = SerenityLink.builder()
            .href(URI.create("/system/datasources"))
            .rel(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES)
            .build();

    private static final SerenityLink LINK_TO_DATA_STORAGES = SerenityLink.builder()
            .href(URI.create("/system/datastorages"))
            .rel(SerenityRelationEnum.MELDAVIK_REL_DATA_STORAGES)
            .build();

    private static final SerenityLink LINK_TO_EXPORTS = SerenityLink.builder()
            .href(URI.create("/system/exports"))
            .rel(SerenityRelationEnum.MELDAVIK_REL_EXPORTS)
            .build();

    private static final SerenityLink LINK_TO_MEMBERS = SerenityLink.builder()
            .href(URI.create("/system/members"))
            .rel(SerenityRelationEnum.MELDAVIK_REL_MEMBERS)
            .build();

    private static final SerenityLink LINK_TO_MULTIEDIT = SerenityLink.builder()
            .href(URI.create("/system/multiedit"))
            .rel(SerenityRelationEnum.MELDAVIK_REL_MULTIEDIT)
            .build();

    /**
     * LINK_TO_SYSTEM and EDIT_LINK_TO_SYSTEM both point at /system; the relation, SELF versus
     * EDIT, is the only difference between them.
     */
    private static final SerenityLink LINK_TO_SYSTEM = SerenityLink.builder()
            .href(URI.create("/system"))
            .rel(SerenityRelationEnum.SELF)
            .build();

    private static final SerenityLink EDIT_LINK_TO_SYSTEM = SerenityLink.builder()
            .href(URI.create("/system"))
            .rel(SerenityRelationEnum.EDIT)
            .build();

    private static final SerenityLink LINK_TO_NOTIFICATIONS = SerenityLink.builder()
            .href(URI.create("/system/notifications"))
            .rel(SerenityRelationEnum.MELDAVIK_REL_NOTIFICATIONS)
            .build();

    /**
     * LINK_TO_MEMBERS_CLIPS and LINK_TO_CLIPS share the MELDAVIK_REL_CLIPS relation. Only the href
     * tells them apart.
     */
    private static final SerenityLink LINK_TO_MEMBERS_CLIPS = SerenityLink.builder()
            .href(URI.create("/system/members/clips"))
            .rel(SerenityRelationEnum.MELDAVIK_REL_CLIPS)
            .build();

    /**
     * Has the same MELDAVIK_REL_EXPORTS relation as LINK_TO_EXPORTS; the /system/members/exports
     * href is what tells the two apart.
     */
    private static final SerenityLink LINK_TO_ALL_MEMBERS_EXPORTS = SerenityLink.builder()
            .href(URI.create("/system/members/exports"))
            .rel(SerenityRelationEnum.MELDAVIK_REL_EXPORTS)
            .build();

    /**
     * The export-player collection sits under /system/external-artifacts rather than directly
     * under /system, the same prefix buildMemberExportPlayerHref uses for one player.
     */
    private static final SerenityLink LINK_TO_EXPORT_PLAYERS = SerenityLink.builder()
            .href(URI.create("/system/external-artifacts/exportplayers"))
            .rel(SerenityRelationEnum.MELDAVIK_REL_EXPORT_PLAYERS)
            .build();

    private static final SerenityLink LINK_TO_EVENTS = SerenityLink.builder()
            .href(URI.create("/system/events"))
            .rel(SerenityRelationEnum.MELDAVIK_REL_EVENTS)
            .build();

    private static final SerenityLink LINK_TO_SITUATIONS = SerenityLink.builder()
            .href(URI.create("/system/situations"))
            .rel(SerenityRelationEnum.MELDAVIK_REL_SITUATIONS)
            .build();

    private static final SerenityLink LINK_TO_DRAWINGS = SerenityLink.builder()
            .href(URI.create("/system/drawings"))
            .rel(SerenityRelationEnum.MELDAVIK_REL_DRAWINGS)
            .build();

    private static final SerenityLink LINK_TO_QUICKREPORT = SerenityLink.builder()
            .href(URI.create("/system/quickreport"))
            .rel(SerenityRelationEnum.MELDAVIK_REL_QUICKREPORT)
            .build();

    /**
     * Checks both ids first, so a null fails with NullPointerException here rather than inside
     * UriBuilder. UriBuilder.build fills placeholders in the order they first appear: ids m1 and
     * d7 give /system/members/m1/datasources/d7. buildRemoteSiteDataSourceSelfLink returns this
     * same URI bare, without the SELF relation.
     */
    public static SerenityLink buildSelfLinkForMemberDataSource(String remoteSiteId, String dataSourceId) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(dataSourceId);

        URI href = UriBuilder.fromPath("/system/members/{memberId}/datasources/{datasourceId}")
                .build(remoteSiteId, dataSourceId);

        return SerenityLink.builder()
                .href(href)
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    /**
     * Same href as buildSelfLinkForMember. Only the relation differs (MELDAVIK_REL_MEMBER).
     */
    public static SerenityLink buildMemberLink(String remoteSiteId) {
        // A null remoteSiteId is rejected with NullPointerException by buildMemberHrefBase before
        // the builder is used.
        return SerenityLink.builder()
                .href(buildMemberHrefBase(remoteSiteId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_MEMBER)
                .build();
    }

    /**
     * The per-member data-source collection; buildDataSourceLinkForGroup uses the same path and
     * narrows it with a groupId query parameter.
     */
    public static SerenityLink buildDataSourcesLinkForMember(String remoteSiteId) {
        Preconditions.checkNotNull(remoteSiteId);

        URI href = UriBuilder.fromPath("/system/members/{memberId}/datasources")
                .build(remoteSiteId);

        return SerenityLink.builder()
                .href(href)
                .rel(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES)
                .build();
    }

    /**
     * The datasources segment sits under the storage collection, so data source d7 gives
     * /system/datastorages/datasources/d7, with relation MELDAVIK_REL_DATA_STORAGES.
     */
    public static SerenityLink buildDataStorageLinkForDataSources(String dataSourceId) {
        Preconditions.checkNotNull(dataSourceId);

        URI href = UriBuilder.fromPath("/system/datastorages/datasources/{datasourceId}")
                .build(dataSourceId);

        return SerenityLink.builder()
                .href(href)
                .rel(SerenityRelationEnum.MELDAVIK_REL_DATA_STORAGES)
                .build();
    }

    /**
     * Base member URI used by the member self, delete, edit and member links;
     * parseMemberIdFromMemberSelfLink takes the id back out of it.
     */
    public static URI buildMemberHrefBase(String remoteSiteId) {
        Preconditions.checkNotNull(remoteSiteId);
        return UriBuilder.fromPath("/system/members/{memberId}").build(remoteSiteId);
    }

    /**
     * Removes the first occurrence of /system/members/ from the path and returns the rest.
     * replaceFirst treats it as a regular expression, which here has no special characters.
     * getPath returns the decoded path, so an id encoded on the way in comes back decoded. A self
     * URI /system/members/m1 gives m1, but a deeper path such as /system/members/m1/groups gives
     * m1/groups, so the input must be a member self URI. A null URI throws NullPointerException.
     */
    public static String parseMemberIdFromMemberSelfLink(URI memberSelfUri) {
        return memberSelfUri.getPath().replaceFirst("/system/members/", "");
    }

    /**
     * Remote view-object href: the caller's encodedUri becomes the last segment after
     * ptzviewobject. All three arguments are checked for null before building.
     */
    private static URI buildPtzViewObjectHref(String remoteSiteId, String dataSourceId, String encodedUri) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(dataSourceId);
        Preconditions.checkNotNull(encodedUri);
        return UriBuilder.fromPath("/system/members/{memberId}/datasources/{datasourceId}/ptzcontroller/ptzviewobject/{encodedUri}")
                .build(remoteSiteId, dataSourceId, encodedUri);
    }

    /**
     * Local overload with no member and no trailing segment; its last segment is viewobject, not
     * the ptzviewobject of the remote form. Id d7 gives
     * /system/datasources/d7/ptzcontroller/viewobject.
     */
    private static URI buildPtzViewObjectHref(String dataSourceId) {
        Preconditions.checkNotNull(dataSourceId);

        return UriBuilder.fromPath("/system/datasources/{datasourceId}/ptzcontroller/viewobject")
                .build(dataSourceId);
    }

    /**
     * Remote lock-state href used by buildRemoteSitePtzLockLink, buildRemoteSitePtzLockSelfLink
     * and buildRemoteSitePtzLockEditLink, which differ only in relation.
     */
    private static URI buildPtzLockStateHref(String remoteSiteId, String dataSourceId, String encodedUri) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(dataSourceId);
        Preconditions.checkNotNull(encodedUri);
        return UriBuilder.fromPath("/system/members/{memberId}/datasources/{datasourceId}/ptzcontroller/ptzlockstate/{encodedUri}")
                .build(remoteSiteId, dataSourceId, encodedUri);
    }

    /**
     * Local lock-state href reused by four public methods, with relations MELDAVIK_REL_PTZ_LOCK
     * (twice), SELF and EDIT.
     */
    private static URI buildPtzLockStateHref(String dataSourceId) {
        Preconditions.checkNotNull(dataSourceId);

        return UriBuilder.fromPath("/system/datasources/{datasourceId}/ptzcontroller/ptzlockstate")
                .build(dataSourceId);
    }

    /**
     * Local controller href behind the controller, self and edit links;
     * buildDataSourcePtzControllerHref builds the same path.
     */
    private static URI buildPtzControllerHref(String dataSourceId) {
        Preconditions.checkNotNull(dataSourceId);

        return UriBuilder.fromPath("/system/datasources/{datasourceId}/ptzcontroller")
                .build(dataSourceId);
    }

    /**
     * Member-scoped data-source edit href; encodedUri is appended as one more segment after the
     * data-source id, and all three arguments must be non-null.
     */
    private static URI buildRemoteSiteDataSourceEditHref(String remoteSiteId, String dataSourceId, String encodedUri) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(dataSourceId);
        Preconditions.checkNotNull(encodedUri);
        return UriBuilder.fromPath("/system/members/{memberId}/datasources/{datasourceId}/{encodedUri}")
                .build(remoteSiteId, dataSourceId, encodedUri);
    }

    /**
     * Storage counterpart of the data-source edit href. The link and unlink helpers below insert a
     * fixed link or unlink segment before encodedUri and keep the same three null checks.
     */
    private static URI buildRemoteSiteDataStorageEditHref(String remoteSiteId, String dataStorageId, String encodedUri) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(dataStorageId);
        Preconditions.checkNotNull(encodedUri);
        return UriBuilder.fromPath("/system/members/{memberId}/datastorages/{datastorageId}/{encodedUri}")
                .build(remoteSiteId, dataStorageId, encodedUri);
    }

    private static URI buildRemoteSiteDataStorageLinkHref(String remoteSiteId, String dataStorageId, String encodedUri) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(dataStorageId);
        Preconditions.checkNotNull(encodedUri);
        return UriBuilder.fromPath("/system/members/{memberId}/datastorages/{datastorageId}/link/{encodedUri}")
                .build(remoteSiteId, dataStorageId, encodedUri);
    }

    private static URI buildRemoteSiteDataStorageUnlinkHref(String remoteSiteId, String dataStorageId, String encodedUri) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(dataStorageId);
        Preconditions.checkNotNull(encodedUri);
        return UriBuilder.fromPath("/system/members/{memberId}/datastorages/{datastorageId}/unlink/{encodedUri}")
                .build(remoteSiteId, dataStorageId, encodedUri);
    }

    /**
     * The delete helper below builds exactly this path; only the relation chosen by the public
     * methods separates an edit link from a delete link.
     */
    private static URI buildRemoteSiteDeviceEditHref(String remoteSiteId, String deviceId, String encodedUri) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(deviceId);
        Preconditions.checkNotNull(encodedUri);
        return UriBuilder.fromPath("/system/members/{memberId}/devices/{deviceId}/{encodedUri}")
                .build(remoteSiteId, deviceId, encodedUri);
    }

    private static URI buildRemoteSiteDeviceDeleteHref(String remoteSiteId, String deviceId, String encodedUri) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(deviceId);
        Preconditions.checkNotNull(encodedUri);
        return UriBuilder.fromPath("/system/members/{memberId}/devices/{deviceId}/{encodedUri}")
                .build(remoteSiteId, deviceId, encodedUri);
    }

    /**
     * Only remoteSiteId and encodedUri are checked here. A null dataSourceId still fails, but
     * inside UriBuilder.build with IllegalArgumentException rather than NullPointerException.
     */
    private static URI buildRemoteSitePtzControllerHref(String remoteSiteId, String dataSourceId, String encodedUri) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(encodedUri);
        return UriBuilder.fromPath("/system/members/{memberId}/datasources/{datasourceId}/ptzcontroller/{encodedUri}")
                .build(remoteSiteId, dataSourceId, encodedUri);
    }

    /**
     * The data source goes into the data_source_id query parameter, not a path segment, so build
     * gets only two values, for {memberId} and {encodedUri}. m1, d7 and e9 give
     * /system/members/m1/clips/e9?data_source_id=d7.
     */
    private static URI buildRemoteSiteClipsHref(String remoteSiteId, String dataSourceId, String encodedUri) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(dataSourceId);
        Preconditions.checkNotNull(encodedUri);
        return UriBuilder.fromPath("/system/members/{memberId}/clips/{encodedUri}")
                .queryParam("data_source_id", dataSourceId)
                .build(remoteSiteId, encodedUri);
    }

    /**
     * Role URI within a member, with encodedRoleId in {roleId}. The users, add_user and
     * remove_user variants below each extend this path by one segment.
     */
    public static URI buildRemoteSiteHrefForRole(String remoteSiteId, String encodedRoleId) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(encodedRoleId);
        return UriBuilder.fromPath("/system/members/{memberId}/roles/{roleId}")
                .build(remoteSiteId, encodedRoleId);
    }

    public static URI buildRemoteSiteLinkToUsersWithThisRole(String remoteSiteId, String encodedRoleId) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(encodedRoleId);
        return UriBuilder.fromPath("/system/members/{memberId}/roles/{roleId}/users")
                .build(remoteSiteId, encodedRoleId);
    }

    /**
     * Same two checks and placeholder order as the role URI; m1 and r2 give
     * /system/members/m1/roles/r2/add_user, and the remove variant ends in remove_user.
     */
    public static URI buildRemoteSiteLinkToUsersWithThisRoleAddUser(String remoteSiteId, String encodedRoleId) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(encodedRoleId);
        URI uri = UriBuilder.fromPath("/system/members/{memberId}/roles/{roleId}/add_user")
                .build(remoteSiteId, encodedRoleId);
        return uri;
    }

    public static URI buildRemoteSiteLinkToUsersWithThisRoleRemoveUser(String remoteSiteId, String encodedRoleId) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(encodedRoleId);
        URI uri = UriBuilder.fromPath("/system/members/{memberId}/roles/{roleId}/remove_user")
                .build(remoteSiteId, encodedRoleId);
        return uri;
    }

    /**
     * User URI within a member, /system/members/{memberId}/users/{userId}; buildHrefForUserRoles
     * appends a roles segment to it.
     */
    public static URI buildUsersHrefWithEncodedLinkForMember(String remoteSiteId, String encodedUserId) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(encodedUserId);
        return UriBuilder.fromPath("/system/members/{memberId}/users/{userId}")
                .build(remoteSiteId, encodedUserId);
    }

    public static URI buildHrefForUserRoles(String remoteSiteId, String encodedUserId) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(encodedUserId);
        return UriBuilder.fromPath("/system/members/{memberId}/users/{userId}/roles")
                .build(remoteSiteId, encodedUserId);
    }

    /**
     * Uses a singular user segment, so m1 and u2 give /system/members/m1/user/u2;
     * buildAddUserLinkHrefForUsers pairs it with MELDAVIK_REL_ADD_USER.
     */
    private static URI buildUsersHrefForAddUser(String remoteSiteId, String encodedUserId) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(encodedUserId);
        return UriBuilder.fromPath("/system/members/{memberId}/user/{userId}")
                .build(remoteSiteId, encodedUserId);
    }

    /**
     * Returns eight links for one member in a fixed order: self, delete, edit, roles, users,
     * exports, data sources and groups, each built from the same remoteSiteId. A null id fails
     * with NullPointerException in the first builder, buildSelfLinkForMember, before any list is
     * made.
     */
    public static ImmutableList<SerenityLink> buildWithoutEditLinksForMember(String remoteSiteId) {
        return ImmutableList.of(buildSelfLinkForMember(remoteSiteId),
                buildDeleteLinkForMember(remoteSiteId),
                buildEditLinkForMember(remoteSiteId),
                buildRolesLinkForMember(remoteSiteId),
                buildUsersLinkForMember(remoteSiteId),
                buildExportsLinkForMember(remoteSiteId),
                buildDataSourcesLinkForMember(remoteSiteId),
                buildGroupsLinkForMember(remoteSiteId));
    }

    /**
     * The first five links of buildWithoutEditLinksForMember in the same order; the exports, data
     * sources and groups links are left out.
     */
    public static ImmutableList<SerenityLink> buildMemberLinksForSuperAdmin(String remoteSiteId) {
        return ImmutableList.of(buildSelfLinkForMember(remoteSiteId),
                buildDeleteLinkForMember(remoteSiteId),
                buildEditLinkForMember(remoteSiteId),
                buildRolesLinkForMember(remoteSiteId),
                buildUsersLinkForMember(remoteSiteId));
    }

    /**
     * Two collection-level links with fixed hrefs, add-member then validate, built new on every
     * call.
     */
    public static ImmutableList<SerenityLink> buildAddAndCheckMemberLinksForMembers() {
        return ImmutableList.of(buildAddMemberLinkForMembers(),
                buildValidateMemberLinkForMembers());
    }

    /**
     * Self, delete and edit links for a member all point at buildMemberHrefBase(remoteSiteId); the
     * relation alone tells a client which action each one offers.
     */
    public static SerenityLink buildSelfLinkForMember(String remoteSiteId) {
        return SerenityLink.builder()
                .href(buildMemberHrefBase(remoteSiteId))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    public static SerenityLink buildDeleteLinkForMember(String remoteSiteId) {
        return SerenityLink.builder()
                .href(buildMemberHrefBase(remoteSiteId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_DELETE)
                .build();
    }

    public static SerenityLink buildEditLinkForMember(String remoteSiteId) {
        return SerenityLink.builder()
                .href(buildMemberHrefBase(remoteSiteId))
                .rel(SerenityRelationEnum.EDIT)
                .build();
    }

    /**
     * Uses relation MELDAVIK_REL_CLIPS. buildRemoteSiteSnapshotsLinkForClip builds the same href with
     * MELDAVIK_REL_SNAPSHOTS and without null checks.
     */
    public static SerenityLink buildTranslatedSnapshotsLinkForClip(String remoteSiteId, String encodedUri) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(encodedUri);

        return SerenityLink.builder()
                .href(UriBuilder.fromPath("/system/members/{memberId}/clips/snapshots/{encodedUri}")
                        .build(remoteSiteId, encodedUri))
                .rel(SerenityRelationEnum.MELDAVIK_REL_CLIPS)
                .build();
    }

    public static SerenityLink buildValidateMemberLinkForMembers() {
        return SerenityLink.builder()
                .href(URI.create("/system/members/validate"))
                .rel(SerenityRelationEnum.MELDAVIK_REL_VALIDATE)
                .build();
    }

    /**
     * Same href as LINK_TO_MEMBERS, /system/members, but with MELDAVIK_REL_ADD_MEMBER, so the
     * collection and its add action share one URI.
     */
    public static SerenityLink buildAddMemberLinkForMembers() {
        return SerenityLink.builder()
                .href(URI.create("/system/members"))
                .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_MEMBER)
                .build();
    }

    /**
     * The remote and local view-object links both carry MELDAVIK_REL_VIEW_OBJECT; they differ in
     * path shape, and only the remote form takes an encodedUri segment.
     */
    public static SerenityLink buildRemoteSitePtzControllerViewObjectLink(String remoteSiteId, String dataSourceId, String encodedUri) {
        return SerenityLink.builder()
                .href(buildPtzViewObjectHref(remoteSiteId, dataSourceId, encodedUri))
                .rel(SerenityRelationEnum.MELDAVIK_REL_VIEW_OBJECT)
                .build();
    }

    public static SerenityLink buildPtzControllerViewObjectLink(String dataSourceId) {
        return SerenityLink.builder()
                .href(buildPtzViewObjectHref(dataSourceId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_VIEW_OBJECT)
                .build();
    }

    public static SerenityLink buildRemoteSitePtzLockLink(String remoteSiteId, String dataSourceId, String encodedUri) {
        return SerenityLink.builder()
                .href(buildPtzLockStateHref(remoteSiteId, dataSourceId, encodedUri))
                .rel(SerenityRelationEnum.MELDAVIK_REL_PTZ_LOCK)
                .build();
    }

    /**
     * buildPtzControllerLockStateLink and buildPtzLockGetLink return equal links: the same href
     * from buildPtzLockStateHref and the same MELDAVIK_REL_PTZ_LOCK relation.
     */
    public static SerenityLink buildPtzControllerLockStateLink(String dataSourceId) {
        return SerenityLink.builder()
                .href(buildPtzLockStateHref(dataSourceId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_PTZ_LOCK)
                .build();
    }

    /**
     * The encodedUri parameter is passed through as the encodedUri segment.
     */
    public static SerenityLink buildRemoteSiteDataSourceEditLink(String remoteSiteId, String dataSourceId, String encodedUri) {
        // Null remoteSiteId, dataSourceId or encodedUri fails with NullPointerException in
        // buildRemoteSiteDataSourceEditHref, before the link builder is created.
        return SerenityLink.builder()
                .href(buildRemoteSiteDataSourceEditHref(remoteSiteId, dataSourceId, encodedUri))
                .rel(SerenityRelationEnum.EDIT)
                .build();
    }

    /**
     * Storage edit, link and unlink links use three separate hrefs, ending in the encodedUri,
     * link/encodedUri and unlink/encodedUri segments, with relations EDIT, MELDAVIK_REL_LINK and
     * MELDAVIK_REL_UNLINK.
     */
    public static SerenityLink buildRemoteSiteDataStorageEditLink(String remoteSiteId, String dataStorageId, String encodedUri) {
        return SerenityLink.builder()
                .href(buildRemoteSiteDataStorageEditHref(remoteSiteId, dataStorageId, encodedUri))
                .rel(SerenityRelationEnum.EDIT)
                .build();
    }

    /**
     * The doubled word in the method name reflects its result: a link whose relation is
     * MELDAVIK_REL_LINK and whose href ends in link/{encodedUri}.
     */
    public static SerenityLink buildRemoteSiteDataStorageLinkLink(String remoteSiteId, String dataStorageId, String encodedUri) {
        return SerenityLink.builder()
                .href(buildRemoteSiteDataStorageLinkHref(remoteSiteId, dataStorageId, encodedUri))
                .rel(SerenityRelationEnum.MELDAVIK_REL_LINK)
                .build();
    }

    /**
     * Unlink href, with relation MELDAVIK_REL_UNLINK.
     */
    public static SerenityLink buildRemoteSiteDataStorageUnlinkLink(String remoteSiteId, String dataStorageId, String encodedUri) {
        return SerenityLink.builder()
                .href(buildRemoteSiteDataStorageUnlinkHref(remoteSiteId, dataStorageId, encodedUri))
                .rel(SerenityRelationEnum.MELDAVIK_REL_UNLINK)
                .build();
    }

    /**
     * Remote controller, controller-self and controller-edit links all come from
     * buildRemoteSitePtzControllerHref and differ only in relation.
     */
    public static SerenityLink buildRemoteSitePtzControllerLink(String remoteSiteId, String dataSourceId, String encodedUri) {
        return SerenityLink.builder()
                .href(buildRemoteSitePtzControllerHref(remoteSiteId, dataSourceId, encodedUri))
                .rel(SerenityRelationEnum.MELDAVIK_REL_PTZ_CONTROLLER)
                .build();
    }

    /**
     * Remote clips link; the data source rides in the query string built by
     * buildRemoteSiteClipsHref, and the relation is MELDAVIK_REL_CLIPS.
     */
    public static SerenityLink buildRemoteSiteClipsLink(String remoteSiteId, String dataSourceId, String encodedUri) {
        return SerenityLink.builder()
                .href(buildRemoteSiteClipsHref(remoteSiteId, dataSourceId, encodedUri))
                .rel(SerenityRelationEnum.MELDAVIK_REL_CLIPS)
                .build();
    }

    public static SerenityLink buildPtzControllerLink(String dataSourceId) {
        return SerenityLink.builder()
                .href(buildPtzControllerHref(dataSourceId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_PTZ_CONTROLLER)
                .build();
    }

    public static SerenityLink buildPtzLockSelfLink(String dataSourceId) {
        return SerenityLink.builder()
                .href(buildPtzLockStateHref(dataSourceId))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    public static SerenityLink buildRemoteSitePtzLockSelfLink(String remoteSiteId, String dataSourceId, String encodedUri) {
        return SerenityLink.builder()
                .href(buildPtzLockStateHref(remoteSiteId, dataSourceId, encodedUri))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    public static SerenityLink buildPtzLockGetLink(String dataSourceId) {
        return SerenityLink.builder()
                .href(buildPtzLockStateHref(dataSourceId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_PTZ_LOCK)
                .build();
    }

    public static SerenityLink buildPtzLockEditLink(String dataSourceId) {
        return SerenityLink.builder()
                .href(buildPtzLockStateHref(dataSourceId))
                .rel(SerenityRelationEnum.EDIT)
                .build();
    }

    public static SerenityLink buildRemoteSitePtzLockEditLink(String remoteSiteId, String dataSourceId, String encodedUri) {
        return SerenityLink.builder()
                .href(buildPtzLockStateHref(remoteSiteId, dataSourceId, encodedUri))
                .rel(SerenityRelationEnum.EDIT)
                .build();
    }

    /**
     * Controller self, edit and MELDAVIK_REL_PTZ_CONTROLLER links share one href per form:
     * buildPtzControllerHref for the local form and buildRemoteSitePtzControllerHref for the
     * remote form.
     */
    public static SerenityLink buildPtzControllerSelfLink(String dataSourceId) {
        return SerenityLink.builder()
                .href(buildPtzControllerHref(dataSourceId))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    public static SerenityLink buildRemoteSitePtzControllerSelfLink(String remoteSiteId, String dataSourceId, String encodedUri) {
        return SerenityLink.builder()
                .href(buildRemoteSitePtzControllerHref(remoteSiteId, dataSourceId, encodedUri))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    public static SerenityLink buildRemoteSitePtzControllerEditLink(String remoteSiteId, String dataSourceId, String encodedUri) {
        return SerenityLink.builder()
                .href(buildRemoteSitePtzControllerHref(remoteSiteId, dataSourceId, encodedUri))
                .rel(SerenityRelationEnum.EDIT)
                .build();
    }

    public static SerenityLink buildPtzControllerEditLink(String dataSourceId) {
        return SerenityLink.builder()
                .href(buildPtzControllerHref(dataSourceId))
                .rel(SerenityRelationEnum.EDIT)
                .build();
    }

    /**
     * Single device URI, reused with six relations: self, device, source device, generator device,
     * delete and edit.
     */
    public static URI buildDeviceUri(String deviceId) {
        Preconditions.checkNotNull(deviceId);

        return UriBuilder.fromPath("/system/devices/{deviceId}").build(deviceId);
    }

    public static URI buildDevicesUri() {
        return UriBuilder.fromPath("/system/devices").build();
    }

    /**
     * Built through UriBuilder, so each call returns a new URI for /system/exports;
     * buildExportsAddExportLink wraps it.
     */
    public static URI buildExportsUri() {
        return UriBuilder.fromPath("/system/exports").build();
    }

    public static SerenityLink buildDeviceSelfLink(String deviceId) {
        return SerenityLink.builder()
                .href(buildDeviceUri(deviceId))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    public static SerenityLink buildDeviceLinkForDataSource(String deviceId) {
        return SerenityLink.builder()
                .href(buildDeviceUri(deviceId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_DEVICE)
                .build();
    }

    /**
     * The argument named dataSourceId is passed on as the device id and fills the {deviceId}
     * segment of the device edit href.
     */
    public static SerenityLink buildRemoteSiteDeviceEditLink(String remoteSiteId, String dataSourceId, String encodedUri) {
        return SerenityLink.builder()
                .href(buildRemoteSiteDeviceEditHref(remoteSiteId, dataSourceId, encodedUri))
                .rel(SerenityRelationEnum.EDIT)
                .build();
    }

    /**
     * Builds the same href as the edit variant, with relation MELDAVIK_REL_DELETE.
     */
    public static SerenityLink buildRemoteSiteDeviceDeleteLink(String remoteSiteId, String dataSourceId, String encodedUri) {
        // Here too the dataSourceId argument fills the {deviceId} segment, so edit and delete
        // links for the same arguments have identical hrefs.
        return SerenityLink.builder()
                .href(buildRemoteSiteDeviceDeleteHref(remoteSiteId, dataSourceId, encodedUri))
                .rel(SerenityRelationEnum.MELDAVIK_REL_DELETE)
                .build();
    }

    /**
     * Equal in href and relation to the link from buildExportRequestLink() with no arguments.
     */
    public static SerenityLink buildExportsAddExportLink() {
        return SerenityLink.builder()
                .href(buildExportsUri())
                .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_EXPORT)
                .build();
    }

    /**
     * The devices collection URI is reused for the edit and add-device links, which differ only in
     * relation.
     */
    public static SerenityLink buildEditLinkForDevices() {
        return SerenityLink.builder()
                .href(buildDevicesUri())
                .rel(SerenityRelationEnum.EDIT)
                .build();
    }

    public static SerenityLink buildAddLinkForDevices() {
        return SerenityLink.builder()
                .href(buildDevicesUri())
                .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_DEVICE)
                .build();
    }

    /**
     * Source-device and generator-device links both point at /system/devices/{deviceId}; a null id
     * fails with NullPointerException in buildDeviceUri.
     */
    public static SerenityLink buildSourceDeviceLink(String deviceId) {
        return SerenityLink.builder()
                .href(buildDeviceUri(deviceId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_SOURCE_DEVICE)
                .build();
    }

    public static SerenityLink buildGeneratorDeviceLink(String generatorDeviceId) {
        return SerenityLink.builder()
                .href(buildDeviceUri(generatorDeviceId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_GENERATOR_DEVICE)
                .build();
    }

    /**
     * Points at the global user URI /system/users/{userId}, not the member-scoped user path; a
     * null userId fails in buildUserHref.
     */
    public static SerenityLink buildSourceUserLink(String userId) {
        return SerenityLink.builder()
                .href(buildUserHref(userId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_SOURCE_USER)
                .build();
    }

    /**
     * The singular /system/user path is shared by the self link here and the new-password request
     * link below.
     */
    public static SerenityLink buildSelfLinkForSystemUser() {
        return SerenityLink.builder()
                .href(URI.create("/system/user"))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    public static SerenityLink buildNewPasswordRequestLinkForSystemUser() {
        return SerenityLink.builder()
                .href(URI.create("/system/user"))
                .rel(SerenityRelationEnum.MELDAVIK_REL_NEW_PASSWORD)
                .build();
    }

    /**
     * Fixed diagnostic and configuration links, built new on each call rather than kept in static
     * fields.
     */
    public static SerenityLink buildLinkToSystemDiagnostic() {
        return SerenityLink.builder()
                .href(URI.create("/system/diagnostic"))
                .rel(SerenityRelationEnum.MELDAVIK_REL_DIAGNOSTIC)
                .build();
    }

    public static SerenityLink buildLinkToSystemConfiguration() {
        return SerenityLink.builder()
                .href(URI.create("/system/config"))
                .rel(SerenityRelationEnum.MELDAVIK_REL_CONFIGURATION)
                .build();
    }

    /**
     * The group narrows the member's data-source collection through a groupId query parameter: m1
     * and g3 give /system/members/m1/datasources?groupId=g3, the same path as
     * buildDataSourcesLinkForMember.
     */
    public static SerenityLink buildDataSourceLinkForGroup(String remoteSiteId, String groupId) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(groupId);

        URI href = UriBuilder.fromPath("/system/members/{memberId}/datasources")
                .queryParam("groupId", groupId)
                .build(remoteSiteId);

        return SerenityLink.builder()
                .href(href)
                .rel(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES)
                .build();
    }

    private static URI buildMemberGroupsHref(String remoteSiteId) {
        Preconditions.checkNotNull(remoteSiteId);
        return UriBuilder.fromPath("/system/members/{memberId}/groups")
                .build(remoteSiteId);
    }

    private static URI buildMemberRolesHref(String remoteSiteId) {
        Preconditions.checkNotNull(remoteSiteId);
        return UriBuilder.fromPath("/system/members/{memberId}/roles")
                .build(remoteSiteId);
    }

    private static URI buildMemberUsersHref(String remoteSiteId) {
        Preconditions.checkNotNull(remoteSiteId);
        return UriBuilder.fromPath("/system/members/{memberId}/users")
                .build(remoteSiteId);
    }

    /**
     * Group path under the data-source collection,
     * /system/members/{memberId}/datasources/groups/{groupId}, distinct from the query-string
     * filter of buildDataSourceLinkForGroup.
     */
    public static URI buildMemberDatasourcesGroupHref(String remoteSiteId, String groupId) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(groupId);
        return UriBuilder.fromPath("/system/members/{memberId}/datasources/groups/{groupId}")
                .build(remoteSiteId, groupId);
    }

    /**
     * Group URI reused by buildSelfLinkForGroup and buildParentLinkForGroup, so a parent link is
     * the self href of whatever group id is passed, with MELDAVIK_REL_PARENT.
     */
    public static URI buildMemberGroupHref(String remoteSiteId, String groupId) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(groupId);
        return UriBuilder.fromPath("/system/members/{memberId}/groups/{groupId}")
                .build(remoteSiteId, groupId);
    }

    /**
     * The children segment comes before the group id: m1 and g3 give
     * /system/members/m1/groups/children/g3.
     */
    private static URI buildMemberGroupChildrenHref(String remoteSiteId, String groupId) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(groupId);
        return UriBuilder.fromPath("/system/members/{memberId}/groups/children/{groupId}")
                .build(remoteSiteId, groupId);
    }

    /**
     * One export player, under /system/external-artifacts/exportplayers;
     * buildSelfLinkForExportPlayer wraps it with SELF.
     */
    public static URI buildMemberExportPlayerHref(String exportPlayerId) {
        Preconditions.checkNotNull(exportPlayerId);
        return UriBuilder.fromPath("/system/external-artifacts/exportplayers/{exportplayerId}")
                .build(exportPlayerId);
    }

    /**
     * The groups, roles and users links check remoteSiteId here and the private href helper checks
     * it again, so a null fails before any URI work.
     */
    public static SerenityLink buildGroupsLinkForMember(String remoteSiteId) {
        Preconditions.checkNotNull(remoteSiteId);

        return SerenityLink.builder()
                .href(buildMemberGroupsHref(remoteSiteId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_GROUPS)
                .build();
    }

    public static SerenityLink buildRolesLinkForMember(String remoteSiteId) {
        Preconditions.checkNotNull(remoteSiteId);
        return SerenityLink.builder()
                .href(buildMemberRolesHref(remoteSiteId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_ROLES)
                .build();
    }

    public static SerenityLink buildUsersLinkForMember(String remoteSiteId) {
        Preconditions.checkNotNull(remoteSiteId);
        return SerenityLink.builder()
                .href(buildMemberUsersHref(remoteSiteId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_USERS)
                .build();
    }

    public static SerenityLink buildSelfLinkForGroup(String remoteSiteId, String groupId) {
        return SerenityLink.builder()
                .href(buildMemberGroupHref(remoteSiteId, groupId))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    public static SerenityLink buildParentLinkForGroup(String remoteSiteId, String groupId) {
        return SerenityLink.builder()
                .href(buildMemberGroupHref(remoteSiteId, groupId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_PARENT)
                .build();
    }

    public static SerenityLink buildChildrenLinkForGroup(String remoteSiteId, String groupId) {
        return SerenityLink.builder()
                .href(buildMemberGroupChildrenHref(remoteSiteId, groupId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_CHILDREN)
                .build();
    }

    public static SerenityLink buildAddUserLinkHrefForUsers(String remoteSiteId, String encodedUserId) {
        return SerenityLink.builder()
                .href(buildUsersHrefForAddUser(remoteSiteId, encodedUserId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_USER)
                .build();
    }

    /**
     * The member export path is built inline here and again in buildExportRequestLink(String);
     * both links have the same href and differ in relation, MELDAVIK_REL_EXPORTS versus
     * MELDAVIK_REL_ADD_EXPORT.
     */
    public static SerenityLink buildExportsLinkForMember(String remoteSiteId) {
        Preconditions.checkNotNull(remoteSiteId);

        URI href = UriBuilder.fromPath("/system/members/{memberId}/exports").build(remoteSiteId);

        return SerenityLink.builder()
                .href(href)
                .rel(SerenityRelationEnum.MELDAVIK_REL_EXPORTS)
                .build();
    }

    /**
     * Local add-export link on /system/exports; the String overload below scopes the same action
     * to one member.
     */
    public static SerenityLink buildExportRequestLink() {
        URI href = UriBuilder.fromPath("/system/exports").build();
        return SerenityLink.builder()
                .href(href)
                .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_EXPORT)
                .build();
    }

    public static SerenityLink buildExportRequestLink(String remoteSiteId) {
        Preconditions.checkNotNull(remoteSiteId);

        URI href = UriBuilder.fromPath("/system/members/{memberId}/exports")
                .build(remoteSiteId);

        return SerenityLink.builder()
                .href(href)
                .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_EXPORT)
                .build();
    }

    /**
     * Stream interface and stream session links delegate to public href builders, which check both
     * ids for null.
     */
    public static SerenityLink buildStreamInterfacesLinkForMember(String remoteSiteId, String datasourceId) {
        return SerenityLink.builder()
                .href(buildStreamInterfacesHrefForMember(remoteSiteId, datasourceId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_STREAM_INTERFACES)
                .build();
    }

    public static SerenityLink buildStreamSessionsLinkForMember(String remoteSiteId, String datasourceId) {
        return SerenityLink.builder()
                .href(buildStreamSessionsHrefForMember(remoteSiteId, datasourceId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_STREAM_SESSIONS)
                .build();
    }

    public static SerenityLink buildSelfLinkForExport(String exportId) {
        return SerenityLink.builder()
                .href(buildExportHref(exportId))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    public static SerenityLink buildSelfLinkForExportPlayer(String exportPlayerId) {
        return SerenityLink.builder()
                .href(buildMemberExportPlayerHref(exportPlayerId))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    /**
     * The URI is used exactly as given, with no template and no null check in this method.
     */
    public static SerenityLink buildDataLinkForExportPlayer(URI exportPlayerUri) {
        return SerenityLink.builder()
                .href(exportPlayerUri)
                .rel(SerenityRelationEnum.MELDAVIK_REL_DATA)
                .build();
    }

    public static SerenityLink buildDataLinkForExport(String exportId) {
        return SerenityLink.builder()
                .href(buildExportDataHref(exportId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_DATA)
                .build();
    }

    public static SerenityLink getLinkToConfigAggregation() {
        return LINK_TO_CONFIG_AGGREGATION;
    }

    public static SerenityLink getLinkToMembersClips() {
        return LINK_TO_MEMBERS_CLIPS;
    }

    /**
     * Returns the /system/members/datasources constant, not the per-member link from
     * buildDataSourcesLinkForMember.
     */
    public static SerenityLink getLinkToAllMembersDataSources() {
        return LINK_TO_MEMBERS_DATASOURCES;
    }

    public static SerenityLink getLinkToDevices() {
        return LINK_TO_DEVICES;
    }

    public static SerenityLink getLinkToClips() {
        return LINK_TO_CLIPS;
    }

    public static SerenityLink getLinkToTags() {
        return LINK_TO_TAGS;
    }

    public static SerenityLink getLinkToLicense() {
        return LINK_TO_LICENSE;
    }

    public static SerenityLink getLinkToDataSources() {
        return LINK_TO_DATA_SOURCES;
    }

    public static SerenityLink getLinkToDataObjects() {
        return LINK_TO_DATA_OBJECTS;
    }

    public static SerenityLink getLinkToDataStorages() {
        return LINK_TO_DATA_STORAGES;
    }

    public static SerenityLink getLinkToExports() {
        return LINK_TO_EXPORTS;
    }

    public static SerenityLink getLinkToAllMembersExports() {
        return LINK_TO_ALL_MEMBERS_EXPORTS;
    }

    public static SerenityLink getLinkToMultiEdit() {
        return LINK_TO_MULTIEDIT;
    }

    public static SerenityLink getLinkToSystem() {
        return LINK_TO_SYSTEM;
    }

    /**
     * Uses the fixed id deprecated, so the href is always /system/users/deprecated; a new link
     * object is built on every call.
     */
    public static SerenityLink getLinkToSuperadminUser() {
        return SerenityLink.builder()
                .href(buildUserHref("deprecated"))
                .rel(SerenityRelationEnum.MELDAVIK_REL_USER)
                .build();
    }

    /**
     * Builds a new link per call, unlike the field-backed getters around it; it is equal to
     * buildDataObjectUserLink for the same id.
     */
    public static SerenityLink getLinkToUser(String userId) {
        return SerenityLink.builder()
                .href(buildUserHref(userId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_USER)
                .build();
    }

    public static SerenityLink getLinkToMembers() {
        return LINK_TO_MEMBERS;
    }

    public static SerenityLink getLinkToExportPlayers() {
        return LINK_TO_EXPORT_PLAYERS;
    }

    public static SerenityLink getLinkToEvents() {
        return LINK_TO_EVENTS;
    }

    public static SerenityLink getLinkToSituations() {
        return LINK_TO_SITUATIONS;
    }

    public static SerenityLink getLinkToDrawings() {
        return LINK_TO_DRAWINGS;
    }

    public static SerenityLink getLinkToQuickReport() {
        return LINK_TO_QUICKREPORT;
    }

    /**
     * Returns a bare URI equal to the href of buildSelfLinkForMemberDataSource for the same ids.
     */
    public static URI buildRemoteSiteDataSourceSelfLink(String remoteSiteId, String datasourceId) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(datasourceId);

        return UriBuilder.fromPath("/system/members/{memberId}/datasources/{datasourceId}")
                .build(remoteSiteId, datasourceId);
    }

    /**
     * Public so callers can get the URI without a link; buildStreamSessionsLinkForMember wraps
     * this one and buildStreamInterfacesLinkForMember wraps the next.
     */
    public static URI buildStreamSessionsHrefForMember(String remoteSiteId, String datasourceId) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(datasourceId);

        return UriBuilder.fromPath("/system/members/{memberId}/datasources/{datasourceId}/sessions")
                .build(remoteSiteId, datasourceId);
    }

    public static URI buildStreamInterfacesHrefForMember(String remoteSiteId, String datasourceId) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(datasourceId);

        return UriBuilder.fromPath("/system/members/{memberId}/datasources/{datasourceId}/streaminterfaces")
                .build(remoteSiteId, datasourceId);
    }

    /**
     * Export URI; the data variant below appends one segment, so e5 gives /system/exports/e5 and
     * /system/exports/e5/data.
     */
    public static URI buildExportHref(String exportId) {
        Preconditions.checkNotNull(exportId);

        return UriBuilder.fromPath("/system/exports/{exportId}").build(exportId);
    }

    public static URI buildExportDataHref(String exportId) {
        Preconditions.checkNotNull(exportId);

        return UriBuilder.fromPath("/system/exports/{exportId}/data").build(exportId);
    }

    /**
     * Member-scoped export href with a trailing encodedUri; all three arguments are checked for
     * null.
     */
    public static URI buildRemoteSiteExportHref(String remoteSiteId, String exportId, String encodedUri) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(exportId);
        Preconditions.checkNotNull(encodedUri);
        return UriBuilder.fromPath("/system/members/{memberId}/exports/{exportId}/{encodedUri}")
                .build(remoteSiteId, exportId, encodedUri);
    }

    /**
     * The data segment sits between the export id and encodedUri: m1, e5 and x give
     * /system/members/m1/exports/e5/data/x.
     */
    public static URI buildRemoteSiteExportBinaryDataHref(String remoteSiteId, String exportId, String encodedUri) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(exportId);
        Preconditions.checkNotNull(encodedUri);
        return UriBuilder.fromPath("/system/members/{memberId}/exports/{exportId}/data/{encodedUri}")
                .build(remoteSiteId, exportId, encodedUri);
    }

    /**
     * Member-scoped stream interface URI. The session URIs below follow the same pattern and add
     * jpeg, refresh or frameadvance after the session id.
     */
    public static URI buildRemoteSiteStreamInterfacesHrefWithEncodedLink(String remoteSiteId, String dataSourceId, String streamInterfaceId) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(dataSourceId);
        Preconditions.checkNotNull(streamInterfaceId);
        return UriBuilder.fromPath("/system/members/{memberId}/datasources/{datasourceId}/streaminterfaces/{streaminterfaceId}")
                .build(remoteSiteId, dataSourceId, streamInterfaceId);
    }

    public static URI buildRemoteSiteStreamSessionHrefWithEncodedLink(String remoteSiteId, String dataSourceId, String sessionId) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(dataSourceId);
        Preconditions.checkNotNull(sessionId);
        return UriBuilder.fromPath("/system/members/{memberId}/datasources/{datasourceId}/sessions/{sessionId}")
                .build(remoteSiteId, dataSourceId, sessionId);
    }

    /**
     * Each of the three session action URIs repeats all three null checks before building.
     */
    public static URI buildRemoteSiteStreamSessionHrefWithEncodedLinkAndJpeg(String remoteSiteId, String dataSourceId, String sessionId) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(dataSourceId);
        Preconditions.checkNotNull(sessionId);
        return UriBuilder.fromPath("/system/members/{memberId}/datasources/{datasourceId}/sessions/{sessionId}/jpeg")
                .build(remoteSiteId, dataSourceId, sessionId);
    }

    public static URI buildRemoteStreamSessionHrefWithEncodedLinkAndRefresh(String remoteSiteId, String dataSourceId, String sessionId) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(dataSourceId);
        Preconditions.checkNotNull(sessionId);
        return UriBuilder.fromPath("/system/members/{memberId}/datasources/{datasourceId}/sessions/{sessionId}/refresh")
                .build(remoteSiteId, dataSourceId, sessionId);
    }

    public static URI buildRemoteSiteStreamSessionHrefWithEncodedLinkAndFrameAdvance(String remoteSiteId, String dataSourceId, String sessionId) {
        Preconditions.checkNotNull(remoteSiteId);
        Preconditions.checkNotNull(dataSourceId);
        Preconditions.checkNotNull(sessionId);
        return UriBuilder.fromPath("/system/members/{memberId}/datasources/{datasourceId}/sessions/{sessionId}/frameadvance")
                .build(remoteSiteId, dataSourceId, sessionId);
    }

    /**
     * Public single-event URI; the ack and silence helpers below extend it by one segment.
     */
    public static URI buildEventHref(String eventId) {
        Preconditions.checkNotNull(eventId);

        return UriBuilder.fromPath("/system/events/{eventId}").build(eventId);
    }

    /**
     * Reached only through buildEventAckLink, as is the silence helper through
     * buildEventSilenceLink.
     */
    private static URI buildEventAckHref(String eventId) {
        Preconditions.checkNotNull(eventId);

        return UriBuilder.fromPath("/system/events/{eventId}/ack").build(eventId);
    }

    private static URI buildEventSilenceHref(String eventId) {
        Preconditions.checkNotNull(eventId);

        return UriBuilder.fromPath("/system/events/{eventId}/silence").build(eventId);
    }

    /**
     * The String overload returns one situation and backs the delete, self, edit and situation
     * links; the no-argument overload returns the collection used by buildSituationAddLink.
     */
    public static URI buildSituationsHref(String situationId) {
        Preconditions.checkNotNull(situationId);

        return UriBuilder.fromPath("/system/situations/{situationId}").build(situationId);
    }

    public static URI buildSituationsHref() {
        return UriBuilder.fromPath("/system/situations").build();
    }

    /**
     * Two add paths: /system/events for events and /system/events/systemclient for client events,
     * used by buildEventAddLink and buildClientEventAddLink.
     */
    private static URI buildEventAddHref() {
        return UriBuilder.fromPath("/system/events").build();
    }

    private static URI buildEventSystemClientAddHref() {
        return UriBuilder.fromPath("/system/events/systemclient").build();
    }

    /**
     * Builds the event socket URI in one of two shapes, chosen by whether websocketBaseURL is
     * present; a null Optional itself fails with NullPointerException at isPresent().
     */
    public static URI buildEventWebSocketHref(Optional<String> websocketBaseURL,
                                              String authToken,
                                              String clientId) {
        // With a base, /eventsockets is appended to whatever path the base has and both auth_token
        // and client_id go into the query; a null authToken or clientId makes queryParam throw
        // IllegalArgumentException.
        if(websocketBaseURL.isPresent()) {
            return UriBuilder.fromUri(websocketBaseURL.get())
                    .path("/eventsockets")
                    .queryParam("auth_token", authToken)
                    .queryParam("client_id", clientId)
                    .build();
        } else {
            // Without a base the result is the relative URI /eventsockets?client_id=C, with no
            // host and no auth_token; authToken is not used in this branch.
            return UriBuilder.fromPath("/eventsockets")
                    .queryParam("client_id", clientId)
                    .build();
        }
    }

    /**
     * Reached only through getLinkToNotificationRequest, which pairs it with
     * MELDAVIK_REL_EVENT_WSS.
     */
    private static URI buildNotificationRequestHref() {
        return UriBuilder.fromPath("/system/notificationRequest").build();
    }

    /**
     * Data source URI used by buildDataSourceSelfLink, buildSelfLinkForDataSource and
     * buildEditLinkForDataSource; the first two return equal links.
     */
    public static URI buildDataSourceHref(String dataSourceId) {
        Preconditions.checkNotNull(dataSourceId);

        return UriBuilder.fromPath("/system/datasources/{datasourceId}").build(dataSourceId);
    }

    /**
     * Clips for one data source are the /system/clips collection filtered by data_source_id, so d7
     * gives /system/clips?data_source_id=d7.
     */
    private static URI buildDataSourceClipsHref(String dataSourceId) {
        Preconditions.checkNotNull(dataSourceId);

        return UriBuilder.fromPath("/system/clips").queryParam("data_source_id", dataSourceId).build();
    }

    /**
     * Data sources of a device are the data source collection filtered by deviceId: v1 gives
     * /system/datasources?deviceId=v1.
     */
    private static URI buildDataSourcesForDeviceHref(String deviceId) {
        Preconditions.checkNotNull(deviceId);

        return UriBuilder.fromPath("/system/datasources").queryParam("deviceId", deviceId).build();
    }

    private static URI buildStreamInterfacesHref(String dataSourceId) {
        Preconditions.checkNotNull(dataSourceId);

        return UriBuilder.fromPath("/system/datasources/{datasourceId}/streaminterfaces").build(dataSourceId);
    }

    /**
     * Both ids are checked; the interface id fills {streaminterfaceId} after the data source id.
     */
    private static URI buildStreamInterfaceHref(String dataSourceId, String streamInterfaceId) {
        Preconditions.checkNotNull(dataSourceId);
        Preconditions.checkNotNull(streamInterfaceId);

        return UriBuilder.fromPath("/system/datasources/{datasourceId}/streaminterfaces/{streaminterfaceId}")
                .build(dataSourceId, streamInterfaceId);
    }

    public static SerenityLink buildEventSelfLink(String eventId) {
        return SerenityLink.builder()
                .href(buildEventHref(eventId))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    /**
     * Ack and silence links point at their own sub-paths of the event, not at the event URI
     * itself.
     */
    public static SerenityLink buildEventAckLink(String eventId) {
        return SerenityLink.builder()
                .href(buildEventAckHref(eventId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_ACK)
                .build();
    }

    public static SerenityLink buildEventSilenceLink(String eventId) {
        return SerenityLink.builder()
                .href(buildEventSilenceHref(eventId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_SILENCE)
                .build();
    }

    /**
     * Add-event and add-client-event links use different collection paths and different relations.
     */
    public static SerenityLink buildEventAddLink() {
        return SerenityLink.builder()
                .href(buildEventAddHref())
                .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_EVENT)
                .build();
    }

    public static SerenityLink buildClientEventAddLink() {
        return SerenityLink.builder()
                .href(buildEventSystemClientAddHref())
                .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_CLIENT_EVENT)
                .build();
    }

    /**
     * Built new on each call, unlike the field-backed getters.
     */
    public static SerenityLink getLinkToNotificationRequest() {
        return SerenityLink.builder()
                .href(buildNotificationRequestHref())
                .rel(SerenityRelationEnum.MELDAVIK_REL_EVENT_WSS)
                .build();
    }

    /**
     * Add-situation link on the collection; the delete, self, edit and situation links below all
     * share the single-situation href and differ only in relation.
     */
    public static SerenityLink buildSituationAddLink() {
        return SerenityLink.builder()
                .href(buildSituationsHref())
                .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_SITUATION)
                .build();
    }

    /**
     * A null situationId fails with NullPointerException in buildSituationsHref(String).
     */
    public static SerenityLink buildSituationDeleteLink(String situationId) {
        return SerenityLink.builder()
                .href(buildSituationsHref(situationId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_DELETE)
                .build();
    }

    public static SerenityLink buildSituationSelfLink(String situationId) {
        return SerenityLink.builder()
                .href(buildSituationsHref(situationId))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    public static SerenityLink buildSituationEditLink(String situationId) {
        return SerenityLink.builder()
                .href(buildSituationsHref(situationId))
                .rel(SerenityRelationEnum.EDIT)
                .build();
    }

    public static SerenityLink buildSituationLink(String situationId) {
        return SerenityLink.builder()
                .href(buildSituationsHref(situationId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_SITUATION)
                .build();
    }

    /**
     * Returns a link equal to buildSelfLinkForDataSource for the same id.
     */
    public static SerenityLink buildDataSourceSelfLink(String dataSourceId) {
        return SerenityLink.builder()
                .href(buildDataSourceHref(dataSourceId))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    public static SerenityLink buildEditLinkForDataSource(String dataSourceId) {
        return SerenityLink.builder()
                .href(buildDataSourceHref(dataSourceId))
                .rel(SerenityRelationEnum.EDIT)
                .build();
    }

    public static SerenityLink buildClipsLinkForDataSource(String dataSourceId) {
        Preconditions.checkNotNull(dataSourceId);

        return SerenityLink.builder()
                .href(buildDataSourceClipsHref(dataSourceId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_CLIPS)
                .build();
    }

    /**
     * Pairs the deviceId-filtered collection with MELDAVIK_REL_DATA_SOURCES.
     */
    public static SerenityLink buildDataSourcesLinkForDevice(String deviceId) {
        return SerenityLink.builder()
                .href(buildDataSourcesForDeviceHref(deviceId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES)
                .build();
    }

    public static SerenityLink buildStreamInterfacesLinkForDataSource(String dataSourceId) {
        return SerenityLink.builder()
                .href(buildStreamInterfacesHref(dataSourceId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_STREAM_INTERFACES)
                .build();
    }

    public static SerenityLink buildStreamInterfaceSelfLink(String dataSourceId, String streamInterfaceId) {
        return SerenityLink.builder()
                .href(buildStreamInterfaceHref(dataSourceId, streamInterfaceId))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    /**
     * Reuses the stream interface self href; MELDAVIK_REL_START_SESSION alone marks the action.
     */
    public static SerenityLink buildStreamInterfaceStartSessionLink(String dataSourceId, String streamInterfaceId) {
        return SerenityLink.builder()
                .href(buildStreamInterfaceHref(dataSourceId, streamInterfaceId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_START_SESSION)
                .build();
    }

    /**
     * The string is parsed as is by URI.create: bad syntax throws IllegalArgumentException and
     * null throws NullPointerException. No /system prefix or template applies.
     */
    public static SerenityLink buildStreamInterfaceControlLink(String rtspUrl) {
        return SerenityLink.builder()
                .href(URI.create(rtspUrl))
                .rel(SerenityRelationEnum.MELDAVIK_REL_CONTROL)
                .build();
    }

    /**
     * These three methods go through the buildLink helper instead of the builder chain, giving a
     * link of the same shape.
     */
    public static SerenityLink buildDeleteLinkForDevice(String deviceId) {
        return buildLink(SerenityRelationEnum.MELDAVIK_REL_DELETE, buildDeviceUri(deviceId));
    }

    public static SerenityLink buildEditLinkForDevice(String deviceId) {
        return buildLink(SerenityRelationEnum.EDIT, buildDeviceUri(deviceId));
    }

    public static SerenityLink buildDeleteLinkForExport(String exportId) {
        return buildLink(SerenityRelationEnum.MELDAVIK_REL_DELETE, buildExportHref(exportId));
    }

    /**
     * Pairs any relation with an existing URI; neither argument is checked here.
     */
    private static SerenityLink buildLink(SerenityRelationEnum rel, URI uri) {
        return SerenityLink.builder()
                .href(uri)
                .rel(rel)
                .build();
    }

    public static URI buildDrawingHref() {
        return UriBuilder.fromPath("/system/drawings").build();
    }

    /**
     * Adds start and count query parameters to a collection template and fills its placeholders
     * from pathParams in order of first appearance. The MARKER template
     * /system/markers/drawings/{drawingId} with pathParams [d1], start 20 and size 10 gives
     * /system/markers/drawings/d1?start=20&count=10; templates without placeholders take an empty
     * list.
     */
    private static URI buildPagedCollectionHref(String resourceHref,
                                                long pageStartIndex,
                                                long pageSize,
                                                ImmutableList<Object> pathParams) {

        Preconditions.checkNotNull(resourceHref);
        Preconditions.checkArgument(!resourceHref.isEmpty());
        // Only the start index is range-checked; pageSize goes into count as given, zero or
        // negative included.
        Preconditions.checkArgument(pageStartIndex >= 0);
        Preconditions.checkNotNull(pathParams);

        // If pathParams has fewer values than the template has placeholders, UriBuilder.build
        // throws IllegalArgumentException.
        return UriBuilder.fromPath(resourceHref)
                .queryParam("start", pageStartIndex)
                .queryParam("count", pageSize)
                .build(pathParams.toArray());
    }

    public static URI buildDrawingHref(String drawingId) {
        Preconditions.checkNotNull(drawingId);
        return UriBuilder.fromPath("/system/drawings/{drawingId}").build(drawingId);
    }

    /**
     * Image and binary each extend the drawing URI by one segment, and each backs set, get and
     * delete links that differ only in relation.
     */
    public static URI buildDrawingImageHref(String drawingId) {
        Preconditions.checkNotNull(drawingId);
        return UriBuilder.fromPath("/system/drawings/{drawingId}/image").build(drawingId);
    }

    public static URI buildDrawingBinaryHref(String drawingId) {
        Preconditions.checkNotNull(drawingId);
        return UriBuilder.fromPath("/system/drawings/{drawingId}/binary").build(drawingId);
    }

    public static URI buildClipHref(String clipId) {
        Preconditions.checkNotNull(clipId);
        return UriBuilder.fromPath("/system/clips/{clipId}").build(clipId);
    }

    /**
     * clipId fills the {snapshotId} placeholder. legacyId, startTime and endTime go into the query
     * unchecked, and a null among them makes queryParam throw IllegalArgumentException. c1 with L,
     * S and E gives /system/clips/snapshots/c1?legacyId=L&defaultStartTime=S&defaultEndTime=E.
     */
    public static URI buildSnapshotHref(String clipId, String legacyId, String startTime, String endTime) {
        Preconditions.checkNotNull(clipId);
        return UriBuilder.fromPath("/system/clips/snapshots/{snapshotId}")
                .queryParam("legacyId", legacyId)
                .queryParam("defaultStartTime", startTime)
                .queryParam("defaultEndTime", endTime)
                .build(clipId);
    }

    /**
     * The caller supplies the start of the page to link to; this method does not add pageSize
     * itself, so from a page at 0 of size 10 the caller passes 10.
     */
    public static SerenityLink buildNextPageLink(ResourceTypeEnum resourceTypeEnum,
                                                 long pageStartIndex,
                                                 long pageSize,
                                                 ImmutableList<Object> pathParams) {

        // ImmutableMap.get returns null for a type with no entry, and the next line turns that
        // into NullPointerException.
        final String resourceHref = RESOURCE_TYPE_TO_RESOURCE_COLLECTION_HREF_MAP.get(resourceTypeEnum);
        Preconditions.checkNotNull(resourceHref);
        Preconditions.checkArgument(!resourceHref.isEmpty());
        Preconditions.checkNotNull(pathParams);

        return SerenityLink.builder()
                .href(buildPagedCollectionHref(resourceHref, pageStartIndex, pageSize, pathParams))
                .rel(SerenityRelationEnum.NEXT)
                .build();
    }

    /**
     * Same steps as buildNextPageLink apart from the PREVIOUS relation; the caller's start must
     * still be zero or more, or buildPagedCollectionHref rejects it with IllegalArgumentException.
     */
    public static SerenityLink buildPreviousPageLink(ResourceTypeEnum resourceTypeEnum,
                                                     long pageStartIndex,
                                                     long pageSize,
                                                     ImmutableList<Object> pathParams) {

        final String resourceHref = RESOURCE_TYPE_TO_RESOURCE_COLLECTION_HREF_MAP.get(resourceTypeEnum);
        Preconditions.checkNotNull(resourceHref);
        Preconditions.checkArgument(!resourceHref.isEmpty());
        Preconditions.checkNotNull(pathParams);

        return SerenityLink.builder()
                .href(buildPagedCollectionHref(resourceHref, pageStartIndex, pageSize, pathParams))
                .rel(SerenityRelationEnum.PREVIOUS)
                .build();
    }

    public static SerenityLink buildSelfLinkForDrawing(String drawingId) {
        return SerenityLink.builder()
                .href(buildDrawingHref(drawingId))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    public static SerenityLink buildDeleteLinkForDrawing(String drawingId) {
        return SerenityLink.builder()
                .href(buildDrawingHref(drawingId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_DELETE)
                .build();
    }

    public static SerenityLink buildEditLinkForDrawing(String drawingId) {
        return SerenityLink.builder()
                .href(buildDrawingHref(drawingId))
                .rel(SerenityRelationEnum.EDIT)
                .build();
    }

    /**
     * Collection-level edit and add-drawing links both use /system/drawings from the no-argument
     * buildDrawingHref.
     */
    public static SerenityLink buildDrawingsCollectionEditLink() {
        return SerenityLink.builder()
                .href(buildDrawingHref())
                .rel(SerenityRelationEnum.EDIT)
                .build();
    }

    public static SerenityLink buildDrawingAddLink() {
        return SerenityLink.builder()
                .href(buildDrawingHref())
                .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_DRAWING)
                .build();
    }

    /**
     * Set, get and delete image links share buildDrawingImageHref and differ only in relation.
     */
    public static SerenityLink buildSetImageLinkForDrawing(String drawingId) {
        return SerenityLink.builder()
                .href(buildDrawingImageHref(drawingId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_SET_IMAGE)
                .build();
    }

    public static SerenityLink buildGetImageLinkForDrawing(String drawingId) {
        return SerenityLink.builder()
                .href(buildDrawingImageHref(drawingId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_IMAGE)
                .build();
    }

    public static SerenityLink buildDeleteImageLinkForDrawing(String drawingId) {
        return SerenityLink.builder()
                .href(buildDrawingImageHref(drawingId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_DELETE_IMAGE)
                .build();
    }

    /**
     * The binary links follow the image scheme with buildDrawingBinaryHref and the HEOB relations.
     */
    public static SerenityLink buildSetBinaryLinkForDrawing(String drawingId) {
        return SerenityLink.builder()
                .href(buildDrawingBinaryHref(drawingId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_SET_HEOB)
                .build();
    }

    public static SerenityLink buildGetBinaryLinkForDrawing(String drawingId) {
        return SerenityLink.builder()
                .href(buildDrawingBinaryHref(drawingId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_HEOB)
                .build();
    }

    public static SerenityLink buildDeleteBinaryLinkForDrawing(String drawingId) {
        return SerenityLink.builder()
                .href(buildDrawingBinaryHref(drawingId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_DELETE_HEOB)
                .build();
    }

    public static SerenityLink buildSnapshotLinkForClip(String clipId, String legacyId, String startTime, String endTime) {
        return SerenityLink.builder()
                .href(buildSnapshotHref(clipId, legacyId, startTime, endTime))
                .rel(SerenityRelationEnum.MELDAVIK_REL_SNAPSHOTS)
                .build();
    }

    public static URI buildMarkerHref() {
        return UriBuilder.fromPath("/system/markers").build();
    }

    /**
     * The placeholder is named markersId; the single id fills it regardless of the name.
     */
    public static URI buildMarkerHref(String markerId) {
        Preconditions.checkNotNull(markerId);
        return UriBuilder.fromPath("/system/markers/{markersId}").build(markerId);
    }

    /**
     * Markers of one drawing; this path is also the MARKER paging template, and it backs both the
     * markers-get and add-marker links.
     */
    public static URI buildMarkerDrawingsHref(String drawingId) {
        Preconditions.checkNotNull(drawingId);
        return UriBuilder.fromPath("/system/markers/drawings/{drawingId}").build(drawingId);
    }

    /**
     * The template comes from RESOURCE_TYPE_TO_RESOURCE_REF_HREF_MAP, which covers DATA_SOURCE
     * only, so DATA_SOURCE with id d7 gives /system/datasources/d7. For any other type the map
     * returns null and UriBuilder.fromPath throws IllegalArgumentException. This happens before
     * the id check runs, because the receiver is evaluated before the build argument.
     */
    public static URI buildMarkerResourceHref(String id, ResourceTypeEnum type) {
        return UriBuilder.fromPath(RESOURCE_TYPE_TO_RESOURCE_REF_HREF_MAP.get(type)).build(Preconditions.checkNotNull(id));
    }

    /**
     * Builds a q query value of id ne followed by the ids joined with commas and no quotes: ids a1
     * and a2 give id ne a1,a2, which UriBuilder encodes into the query. The path is the
     * DATA_SOURCE collection; for any other type fromPath gets null and throws
     * IllegalArgumentException.
     */
    public static URI buildMarkersNaResourceHref(ImmutableList<String> ids, ResourceTypeEnum type) {
        StringBuilder queryValue = new StringBuilder("id ne ").append(StringUtils.join(ids, ","));
        return UriBuilder.fromPath(RESOURCE_TYPE_TO_NA_RESOURCE_HREF_MAP.get(type)).queryParam("q", queryValue.toString()).build();
    }

    public static SerenityLink buildSelfLinkForMarker(String markerId) {
        return SerenityLink.builder()
                .href(buildMarkerHref(markerId))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    /**
     * Markers-get and add-marker links share buildMarkerDrawingsHref and differ only in relation.
     */
    public static SerenityLink buildMarkersGetLink(String drawingId) {
        return SerenityLink.builder()
                .href(buildMarkerDrawingsHref(drawingId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_MARKERS)
                .build();
    }

    public static SerenityLink buildEditLinkForMarker(String markerId) {
        return SerenityLink.builder()
                .href(buildMarkerHref(markerId))
                .rel(SerenityRelationEnum.EDIT)
                .build();
    }

    public static SerenityLink buildMarkersNaResourcesLink(ImmutableList<String> ids, ResourceTypeEnum type) {
        return SerenityLink.builder()
                .href(buildMarkersNaResourceHref(ids, type))
                .rel(SerenityRelationEnum.MELDAVIK_REL_NA_RESOURCES)
                .build();
    }

    public static SerenityLink buildDeleteLinkForMarker(String markerId) {
        return SerenityLink.builder()
                .href(buildMarkerHref(markerId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_DELETE)
                .build();
    }

    public static SerenityLink buildDrawingLinkForMarker(String drawingId) {
        return SerenityLink.builder()
                .href(buildDrawingHref(drawingId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_DRAWING)
                .build();
    }

    public static SerenityLink buildMarkerResourceLink(String id, ResourceTypeEnum type) {
        return SerenityLink.builder()
                .href(buildMarkerResourceHref(id, type))
                .rel(SerenityRelationEnum.MELDAVIK_REL_RESOURCE)
                .build();
    }

    public static SerenityLink buildAddLinkForMarkers(String drawingId) {
        return SerenityLink.builder()
                .href(buildMarkerDrawingsHref(drawingId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_MARKER)
                .build();
    }

    /**
     * The id goes first and the type second, matching the placeholder order. The type segment is
     * whatever asLowerCase() returns, unlike buildSerenityResourcesLink, which uses the constant's
     * toString().
     */
    public static URI buildResourceLockHref(String resourceId, ResourceTypeEnum resourceType) {
        Preconditions.checkNotNull(resourceType);
        Preconditions.checkNotNull(resourceId);

        return UriBuilder.fromPath("/system/resourcelocks/{resourceLockId}/{resourceLockType}")
                .build(resourceId, resourceType.asLowerCase());
    }

    /**
     * Delete, get and set lock links share buildResourceLockHref and differ only in relation.
     */
    public static SerenityLink buildResourceLockDeleteLink(String resourceLockId, ResourceTypeEnum resourceType) {
        return SerenityLink.builder()
                .href(buildResourceLockHref(resourceLockId, resourceType))
                .rel(SerenityRelationEnum.MELDAVIK_REL_DELETE)
                .build();
    }

    public static SerenityLink buildResourceLockGetLink(String resourceLockId, ResourceTypeEnum resourceType) {
        return SerenityLink.builder()
                .href(buildResourceLockHref(resourceLockId, resourceType))
                .rel(SerenityRelationEnum.MELDAVIK_REL_LOCK)
                .build();
    }

    public static SerenityLink buildResourceLockSetLink(String resourceLockId, ResourceTypeEnum resourceType) {
        return SerenityLink.builder()
                .href(buildResourceLockHref(resourceLockId, resourceType))
                .rel(SerenityRelationEnum.MELDAVIK_REL_SET_LOCK)
                .build();
    }

    public static SerenityLink buildSelfLinkForDataSession(String dataSessionId) {
        return SerenityLink.builder()
                .href(URI.create("FIXME"))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    public static SerenityLink buildSelfLinkForDataSource(String dataSourceId) {
        return SerenityLink.builder()
                .href(buildDataSourceHref(dataSourceId))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    /**
     * Role URI /system/roles/{roleId}, shared by the self, edit and delete role links.
     */
    public static SerenityLink buildSelfLinkForRole(String roleId) {
        return SerenityLink.builder()
                .href(buildRoleHref(roleId))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    private static URI buildRoleHref(String roleId) {
        Preconditions.checkNotNull(roleId);

        return UriBuilder.fromPath("/system/roles/{roleId}").build(roleId);
    }

    /**
     * Add-role uses its own path, /system/roles/add_role, not the roles collection.
     */
    public static SerenityLink buildAddRoleLinkForRoles() {
        return SerenityLink.builder()
                .href(buildRolesAddRoleHref())
                .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_ROLE_CREATE)
                .build();
    }

    private static URI buildRolesHref() {
        return UriBuilder.fromPath("/system/roles").build();
    }

    private static URI buildRolesAddRoleHref() {
        return UriBuilder.fromPath("/system/roles/add_role").build();
    }

    /**
     * Built new on each call; the roles collection is the same path as buildRolesHref.
     */
    public static SerenityLink getLinkToRoles() {
        return SerenityLink.builder()
                .href(buildRolesHref())
                .rel(SerenityRelationEnum.MELDAVIK_REL_ROLES)
                .build();
    }

    public static SerenityLink buildEditLinkForRole(String roleId) {
        return SerenityLink.builder()
                .href(buildRoleHref(roleId))
                .rel(SerenityRelationEnum.EDIT)
                .build();
    }

    public static SerenityLink buildDeleteLinkForRole(String roleId) {
        return SerenityLink.builder()
                .href(buildRoleHref(roleId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_DELETE)
                .build();
    }

    /**
     * buildUserHref is used by seven link methods, including self, edit, delete, source-user and
     * both MELDAVIK_REL_USER links.
     */
    public static SerenityLink buildSelfLinkForUser(String userId) {
        return SerenityLink.builder()
                .href(buildUserHref(userId))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    private static URI buildUserHref(String userId) {
        Preconditions.checkNotNull(userId);
        return UriBuilder.fromPath("/system/users/{userId}").build(userId);
    }

    /**
     * buildAddUserHrefForUsers and buildUsersHref build the same /system/users path; the add-user
     * and users links differ only in relation.
     */
    public static SerenityLink buildAddUserLinkForUsers() {
        return SerenityLink.builder()
                .href(buildAddUserHrefForUsers())
                .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_USER)
                .build();
    }

    private static URI buildAddUserHrefForUsers() {
        return UriBuilder.fromPath("/system/users").build();
    }

    public static SerenityLink buildEditLinkForUser(String userId) {
        return SerenityLink.builder()
                .href(buildUserHref(userId))
                .rel(SerenityRelationEnum.EDIT)
                .build();
    }

    public static SerenityLink buildDeleteLinkForUser(String userId) {
        return SerenityLink.builder()
                .href(buildUserHref(userId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_DELETE)
                .build();
    }

    public static SerenityLink getLinkToUsers() {
        return SerenityLink.builder()
                .href(buildUsersHref())
                .rel(SerenityRelationEnum.MELDAVIK_REL_USERS)
                .build();
    }

    private static URI buildUsersHref() {
        return UriBuilder.fromPath("/system/users").build();
    }

    /**
     * Same href as buildPtzControllerLink; buildDataSourcePtzControllerHref has no null check, so
     * a null id fails in UriBuilder.build with IllegalArgumentException.
     */
    public static SerenityLink buildPtzControllerLinkForDataSource(String dataSourceId) {
        return SerenityLink.builder()
                .href(buildDataSourcePtzControllerHref(dataSourceId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_PTZ_CONTROLLER)
                .build();
    }

    private static URI buildDataSourcePtzControllerHref(String dataSourceId) {
        return UriBuilder.fromPath("/system/datasources/{datasourceId}/ptzcontroller").build(dataSourceId);
    }

    public static SerenityLink buildAddRoleLinkForRolesForMember(String remoteSiteId) {
        URI href = UriBuilder.fromPath("Not Supported")
                .build();

        return SerenityLink.builder()
                .href(href)
                .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_ROLE_CREATE)
                .build();
    }

    /**
     * Fixed path /system/roles/permission_schema with MELDAVIK_REL_PERMISSION_SCHEMA.
     */
    public static SerenityLink buildPermissionSchemaLinkForRoles() {
        URI href = UriBuilder.fromPath("/system/roles/permission_schema")
                .build();

        return SerenityLink.builder()
                .href(href)
                .rel(SerenityRelationEnum.MELDAVIK_REL_PERMISSION_SCHEMA)
                .build();
    }

    /**
     * No null check: a null userId fails inside UriBuilder.build with IllegalArgumentException.
     * The same holds for the password, auth and account links of a user below.
     */
    public static SerenityLink buildRolesLinkForUser(String userId) {
        URI href = UriBuilder.fromPath("/system/users/{userId}/roles")
                .build(userId);

        return SerenityLink.builder()
                .href(href)
                .rel(SerenityRelationEnum.MELDAVIK_REL_ROLES)
                .build();
    }

    /**
     * Both password links carry MELDAVIK_REL_NEW_PASSWORD; only the last segment, new_password or
     * change_expired_password, differs.
     */
    public static SerenityLink buildNewPasswordLinkForUser(String userId) {
        URI href = UriBuilder.fromPath("/system/users/{userId}/new_password")
                .build(userId);

        return SerenityLink.builder()
                .href(href)
                .rel(SerenityRelationEnum.MELDAVIK_REL_NEW_PASSWORD)
                .build();
    }

    public static SerenityLink buildNewPasswordLinkForUserWithExpiredPassword(String userId) {
        URI href = UriBuilder.fromPath("/system/users/{userId}/change_expired_password")
                .build(userId);

        return SerenityLink.builder()
                .href(href)
                .rel(SerenityRelationEnum.MELDAVIK_REL_NEW_PASSWORD)
                .build();
    }

    /**
     * Goes through buildDataObjectsUsers, which checks userId, giving
     * /system/dataobjects/users/{userId}.
     */
    public static SerenityLink buildDataObjectsLinkForUser(String userId) {
        return SerenityLink.builder()
                .href(buildDataObjectsUsers(userId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_DATA_OBJECTS)
                .build();
    }

    /**
     * The auth link and buildSelfLinkForUserAuth share /system/users/{userId}/auth; add_role,
     * remove_role and roles extend it.
     */
    public static SerenityLink buildAuthLinkForUser(String userId) {
        URI href = UriBuilder.fromPath("/system/users/{userId}/auth")
                .build(userId);

        return SerenityLink.builder()
                .href(href)
                .rel(SerenityRelationEnum.MELDAVIK_REL_AUTH)
                .build();
    }

    /**
     * The account link, buildSelfLinkForUserAccount and buildPatchLinkForUserAccount share
     * /system/users/{userId}/account and differ only in relation.
     */
    public static SerenityLink buildAccountLinkForUser(String userId) {
        URI href = UriBuilder.fromPath("/system/users/{userId}/account")
                .build(userId);

        return SerenityLink.builder()
                .href(href)
                .rel(SerenityRelationEnum.MELDAVIK_REL_ACCOUNT)
                .build();
    }

    public static SerenityLink buildSelfLinkForUserAuth(String userId) {
        URI href = UriBuilder.fromPath("/system/users/{userId}/auth")
                .build(userId);

        return SerenityLink.builder()
                .href(href)
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    public static SerenityLink buildAddRoleLinkForUserAuth(String userId) {
        URI href = UriBuilder.fromPath("/system/users/{userId}/auth/add_role")
                .build(userId);

        return SerenityLink.builder()
                .href(href)
                .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_ROLE_CREATE)
                .build();
    }

    public static SerenityLink buildRemoveRoleLinkForUserAuth(String userId) {
        URI href = UriBuilder.fromPath("/system/users/{userId}/auth/remove_role")
                .build(userId);

        return SerenityLink.builder()
                .href(href)
                .rel(SerenityRelationEnum.MELDAVIK_REL_REMOVE_ROLE)
                .build();
    }

    public static SerenityLink buildRolesLinkForUserAuth(String userId) {
        URI href = UriBuilder.fromPath("/system/users/{userId}/auth/roles")
                .build(userId);

        return SerenityLink.builder()
                .href(href)
                .rel(SerenityRelationEnum.MELDAVIK_REL_ROLES)
                .build();
    }

    /**
     * Same path as buildAddPrivilegeLinkForPrivileges, /system/roles/{roleId}/privileges, but here
     * without a null check and with MELDAVIK_REL_PRIVILEGES.
     */
    public static SerenityLink buildPrivilegesLinkForRole(String roleId) {
        URI href = UriBuilder.fromPath("/system/roles/{roleId}/privileges")
                .build(roleId);

        return SerenityLink.builder()
                .href(href)
                .rel(SerenityRelationEnum.MELDAVIK_REL_PRIVILEGES)
                .build();
    }

    /**
     * Users that hold a role are reached through /system/users/roles/{roleId}, under the users
     * collection rather than under the role.
     */
    public static SerenityLink buildUsersLinkForRole(String roleId) {
        URI href = UriBuilder.fromPath("/system/users/roles/{roleId}")
                .build(roleId);

        return SerenityLink.builder()
                .href(href)
                .rel(SerenityRelationEnum.MELDAVIK_REL_USERS)
                .build();
    }

    public static SerenityLink buildSelfLinkForUserAccount(String userId) {
        URI href = UriBuilder.fromPath("/system/users/{userId}/account")
                .build(userId);

        return SerenityLink.builder()
                .href(href)
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    public static SerenityLink buildPatchLinkForUserAccount(String userId) {
        URI href = UriBuilder.fromPath("/system/users/{userId}/account")
                .build(userId);

        return SerenityLink.builder()
                .href(href)
                .rel(SerenityRelationEnum.EDIT)
                .build();
    }

    public static SerenityLink buildDataObjectSelfLink(String dataObjectId) {
        return SerenityLink.builder()
                .href(buildDataObjectHref(dataObjectId))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    public static SerenityLink buildEditLinkForDataObject(String dataObjectId) {
        return SerenityLink.builder()
                .href(buildDataObjectHref(dataObjectId))
                .rel(SerenityRelationEnum.EDIT)
                .build();
    }

    public static SerenityLink buildDeleteLinkForDataObject(String dataObjectId) {
        return SerenityLink.builder()
                .href(buildDataObjectHref(dataObjectId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_DELETE)
                .build();
    }

    /**
     * Equal to getLinkToUser for the same id: same href and MELDAVIK_REL_USER relation.
     */
    public static SerenityLink buildDataObjectUserLink(String userId) {
        return SerenityLink.builder()
                .href(buildUserHref(userId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_USER)
                .build();
    }

    /**
     * Private add goes to the plain collection /system/dataobjects, public add to
     * /system/dataobjects/public.
     */
    public static SerenityLink buildAddLinkForPrivateDataObjects() {
        return SerenityLink.builder()
                .href(buildDataObjectHref())
                .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_PRIVATE_DATA_OBJECT)
                .build();
    }

    public static SerenityLink buildAddLinkForPublicDataObjects() {
        return SerenityLink.builder()
                .href(buildDataObjectPublicHref())
                .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_PUBLIC_DATA_OBJECT)
                .build();
    }

    public static URI buildDataObjectHref() {
        return UriBuilder.fromPath("/system/dataobjects").build();
    }

    public static URI buildDataObjectPublicHref() {
        return UriBuilder.fromPath("/system/dataobjects/public").build();
    }

    /**
     * Both data-object URI builders check their id; the single-object placeholder is dataobjectid.
     */
    public static URI buildDataObjectsUsers(String userId) {
        Preconditions.checkNotNull(userId);
        return UriBuilder.fromPath("/system/dataobjects/users/{userId}").build(userId);
    }

    public static URI buildDataObjectHref(String dataobjectId) {
        Preconditions.checkNotNull(dataobjectId);
        return UriBuilder.fromPath("/system/dataobjects/{dataobjectid}").build(dataobjectId);
    }

    /**
     * Notification URI shared by the self and delete links; add_role and remove_role sit one
     * segment below it.
     */
    public static SerenityLink buildSelfLinkForNotification(String id) {
        return SerenityLink.builder()
                .href(buildNotificationHref(id))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    private static URI buildNotificationHref(String id) {
        Preconditions.checkNotNull(id);
        return UriBuilder.fromPath("/system/notifications/{notificationId}").build(id);
    }

    /**
     * Add-role and remove-role links for a notification use MELDAVIK_REL_ADD_ROLE_CREATE and
     * MELDAVIK_REL_REMOVE_ROLE, the same relations as the user-auth role links.
     */
    public static SerenityLink buildAddRoleLinkForNotification(String id) {
        return SerenityLink.builder()
                .href(buildAddRoleToNotificationHref(id))
                .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_ROLE_CREATE)
                .build();
    }

    private static URI buildAddRoleToNotificationHref(String id) {
        Preconditions.checkNotNull(id);
        return UriBuilder.fromPath("/system/notifications/{notificationId}/add_role").build(id);
    }

    public static SerenityLink buildRemoveRoleLinkForNotification(String id) {
        return SerenityLink.builder()
                .href(buildRemoveRoleToNotificationHref(id))
                .rel(SerenityRelationEnum.MELDAVIK_REL_REMOVE_ROLE)
                .build();
    }

    private static URI buildRemoveRoleToNotificationHref(String id) {
        Preconditions.checkNotNull(id);
        return UriBuilder.fromPath("/system/notifications/{notificationId}/remove_role").build(id);
    }

    /**
     * The href is a filtered roles collection built from roleIds alone.
     */
    public static SerenityLink buildRolesLinkForNotification(String id, ImmutableList<String> roleIds) {
        return SerenityLink.builder()
                .href(buildNotificationRolesHref(roleIds))
                .rel(SerenityRelationEnum.MELDAVIK_REL_ROLES)
                .build();
    }

    private static URI buildNotificationRolesHref(ImmutableList<String> roleIds) {
        Preconditions.checkNotNull(roleIds);
        // Wraps each id in single quotes and separates them with commas: r1 and r2 give id eq
        // 'r1','r2', sent as the q parameter on /system/roles.
        StringBuilder queryValue = new StringBuilder("id eq '").append(StringUtils.join(roleIds, "','")).append("'");
        return UriBuilder.fromPath("/system/roles").queryParam("q", queryValue.toString()).build();
    }

    public static SerenityLink buildDeleteLinkForNotification(String id) {
        return SerenityLink.builder()
                .href(buildNotificationHref(id))
                .rel(SerenityRelationEnum.MELDAVIK_REL_DELETE)
                .build();
    }

    public static SerenityLink buildAddNotificationLinkForNotifications() {
        return SerenityLink.builder()
                .href(UriBuilder.fromPath("/system/notifications").build())
                .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_NOTIFICATION)
                .build();
    }

    /**
     * Add and remove notification links for a situation have no null check; a null situationId
     * fails in UriBuilder.build with IllegalArgumentException.
     */
    public static SerenityLink buildAddNotificationToSituationLink(String situationId) {
        return SerenityLink.builder()
                    .href(UriBuilder.fromPath("/system/situations/{situationId}/add_notification").build(situationId))
                    .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_NOTIFICATION)
                    .build();
    }

    public static SerenityLink getLinkToNotifications() {
        return LINK_TO_NOTIFICATIONS;
    }

    public static SerenityLink buildSituationRemoveNotificationLink(String situationId) {
        return SerenityLink.builder()
                    .href(UriBuilder.fromPath("/system/situations/{situationId}/remove_notification").build(situationId))
                    .rel(SerenityRelationEnum.MELDAVIK_REL_REMOVE_NOTIFICATION)
                    .build();
    }

    /**
     * Same quoting scheme as the role filter: n1 and n2 give q=id eq 'n1','n2' on
     * /system/notifications.
     */
    public static URI buildSituationNotificationsHref(ImmutableList<String> ids) {
        StringBuilder queryValue = new StringBuilder("id eq '").append(StringUtils.join(ids, "','")).append("'");
        return UriBuilder.fromPath("/system/notifications").queryParam("q", queryValue.toString()).build();
    }

    public static SerenityLink buildSituationNotificationsLink(ImmutableList<String> ids) {
        return SerenityLink.builder()
                .href(buildSituationNotificationsHref(ids))
                .rel(SerenityRelationEnum.MELDAVIK_REL_NOTIFICATIONS)
                .build();
    }

    /**
     * Preset hrefs: collection, add_preset, one preset by id and its trigger, each below the local
     * controller path.
     */
    private static URI buildPtzPresetsHref(String dataSourceId) {
        Preconditions.checkNotNull(dataSourceId);
        return UriBuilder.fromPath("/system/datasources/{datasourceId}/ptzcontroller/presets").build(dataSourceId);
    }

    private static URI buildPtzPresetsAddPresetHref(String dataSourceId) {
        Preconditions.checkNotNull(dataSourceId);
        return UriBuilder.fromPath("/system/datasources/{datasourceId}/ptzcontroller/presets/add_preset").build(dataSourceId);
    }

    /**
     * presetId fills {ptzPresetId} after the data source id; the self and delete preset links
     * share this href.
     */
    private static URI buildPtzPresetHref(String dataSourceId, String presetId) {
        Preconditions.checkNotNull(dataSourceId);
        Preconditions.checkNotNull(presetId);
        return UriBuilder.fromPath("/system/datasources/{datasourceId}/ptzcontroller/presets/{ptzPresetId}").build(dataSourceId, presetId);
    }

    /**
     * The trigger segment follows the preset id: d7 and p1 give
     * /system/datasources/d7/ptzcontroller/presets/p1/trigger.
     */
    private static URI buildPtzPresetTriggerHref(String dataSourceId, String presetId) {
        Preconditions.checkNotNull(dataSourceId);
        Preconditions.checkNotNull(presetId);
        return UriBuilder.fromPath("/system/datasources/{datasourceId}/ptzcontroller/presets/{ptzPresetId}/trigger").build(dataSourceId, presetId);
    }

    public static SerenityLink buildPtzPresetsLinkForPtzController(String dataSourceId) {
        return SerenityLink.builder()
                .href(buildPtzPresetsHref(dataSourceId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_PTZ_PRESETS)
                .build();
    }

    /**
     * Remote preset collection; the three values fill memberId, datasourceId and encodedUri in
     * order. None is checked first, so a null raises IllegalArgumentException from
     * UriBuilder.build, as in the other remote preset, pattern and event links below.
     */
    public static SerenityLink buildRemoteSitePtzPresetsLinkForPtzController(String remoteSiteId, String dataSourceId, String encodedUri) {
        URI uri = UriBuilder.fromPath("/system/members/{memberId}/datasources/{datasourceId}/ptzcontroller/presets/{encodedUri}").build(remoteSiteId, dataSourceId, encodedUri);
        return SerenityLink.builder()
                .href(uri)
                .rel(SerenityRelationEnum.MELDAVIK_REL_PTZ_PRESETS)
                .build();
    }

    public static SerenityLink buildRemoteSitePtzPatternsLinkForPtzController(String remoteSiteId, String dataSourceId, String encodedUri) {
        URI uri = UriBuilder.fromPath("/system/members/{memberId}/datasources/{datasourceId}/ptzcontroller/patterns/{encodedUri}").build(remoteSiteId, dataSourceId, encodedUri);
        return SerenityLink.builder()
                .href(uri)
                .rel(SerenityRelationEnum.MELDAVIK_REL_PTZ_PATTERNS)
                .build();
    }

    public static SerenityLink buildAddPresetLinkForPtzPresets(String dataSourceId) {
        return SerenityLink.builder()
                .href(buildPtzPresetsAddPresetHref(dataSourceId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_PRESET)
                .build();
    }

    public static SerenityLink buildSelfLinkForPtzPreset(String dataSourceId, String ptzPresetId) {
        return SerenityLink.builder()
                .href(buildPtzPresetHref(dataSourceId, ptzPresetId))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }
    
     /**
      * Fixed words go before encodedUri: presets/preset here, presets/trigger/preset for the
      * trigger link, and the pattern variants use patterns/pattern and patterns/trigger/pattern.
      */
     public static SerenityLink buildRemoteSiteSelfLinkForPtzPreset(String remoteSiteId, String dataSourceId, String encodedUri) {
        URI uri = UriBuilder.fromPath("/system/members/{memberId}/datasources/{datasourceId}/ptzcontroller/presets/preset/{encodedUri}").build(remoteSiteId, dataSourceId, encodedUri);
        return SerenityLink.builder()
                .href(uri)
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    public static SerenityLink buildRemoteSiteSelfLinkForPtzPattern(String remoteSiteId, String dataSourceId, String encodedUri) {
        URI uri = UriBuilder.fromPath("/system/members/{memberId}/datasources/{datasourceId}/ptzcontroller/patterns/pattern/{encodedUri}").build(remoteSiteId, dataSourceId, encodedUri);
        return SerenityLink.builder()
                .href(uri)
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    public static SerenityLink buildTriggerLinkForPtzPreset(String dataSourceId, String ptzPresetId) {
        return SerenityLink.builder()
                .href(buildPtzPresetTriggerHref(dataSourceId, ptzPresetId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_TRIGGER)
                .build();
    }

    public static SerenityLink buildRemoteSiteTriggerLinkForPtzPreset(String remoteSiteId, String dataSourceId, String encodedUri) {
        // Both remote trigger links carry MELDAVIK_REL_TRIGGER; only the preset or pattern path
        // tells them apart.
        URI uri = UriBuilder.fromPath("/system/members/{memberId}/datasources/{datasourceId}/ptzcontroller/presets/trigger/preset/{encodedUri}").build(remoteSiteId, dataSourceId, encodedUri);
        return SerenityLink.builder()
                .href(uri)
                .rel(SerenityRelationEnum.MELDAVIK_REL_TRIGGER)
                .build();
    }

    public static SerenityLink buildRemoteSiteTriggerLinkForPtzPattern(String remoteSiteId, String dataSourceId, String encodedUri) {
        URI uri = UriBuilder.fromPath("/system/members/{memberId}/datasources/{datasourceId}/ptzcontroller/patterns/trigger/pattern/{encodedUri}").build(remoteSiteId, dataSourceId, encodedUri);
        return SerenityLink.builder()
                .href(uri)
                .rel(SerenityRelationEnum.MELDAVIK_REL_TRIGGER)
                .build();
    }

    /**
     * encodedUri follows the action word: m1, ev4 and e9 give
     * /system/members/m1/events/ev4/silence/e9, and the ack link uses ack in the same place.
     */
    public static SerenityLink buildRemoteSiteSilenceForEvent(String remoteSiteId, String eventId, String encodedUri) {
        URI uri = UriBuilder.fromPath("/system/members/{memberId}/events/{eventId}/silence/{encodedUri}").build(remoteSiteId, eventId, encodedUri);
        return SerenityLink.builder()
                .href(uri)
                .rel(SerenityRelationEnum.MELDAVIK_REL_SILENCE)
                .build();
    }

    public static SerenityLink buildRemoteSiteAckForEvent(String remoteSiteId, String eventId, String encodedUri) {
        URI uri = UriBuilder.fromPath("/system/members/{memberId}/events/{eventId}/ack/{encodedUri}").build(remoteSiteId, eventId, encodedUri);
        return SerenityLink.builder()
                .href(uri)
                .rel(SerenityRelationEnum.MELDAVIK_REL_ACK)
                .build();
    }

    /**
     * Checks both ids here; buildPtzPresetHref checks them again.
     */
    public static SerenityLink buildDeleteLinkForPtzPreset(String dataSourceId, String ptzPresetId) {
        Preconditions.checkNotNull(dataSourceId);
        Preconditions.checkNotNull(ptzPresetId);

        return SerenityLink.builder()
                .href(buildPtzPresetHref(dataSourceId, ptzPresetId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_DELETE)
                .build();
    }

    /**
     * Pattern hrefs mirror the preset ones, with patterns, add_pattern and {ptzPatternId} in place
     * of the preset segments.
     */
    private static URI buildPtzPatternsHref(String dataSourceId) {
        Preconditions.checkNotNull(dataSourceId);
        return UriBuilder.fromPath("/system/datasources/{datasourceId}/ptzcontroller/patterns").build(dataSourceId);
    }

    private static URI buildPtzPatternsAddPatternHref(String dataSourceId) {
        Preconditions.checkNotNull(dataSourceId);
        return UriBuilder.fromPath("/system/datasources/{datasourceId}/ptzcontroller/patterns/add_pattern").build(dataSourceId);
    }

    private static URI buildPtzPatternHref(String dataSourceId, String patternId) {
        Preconditions.checkNotNull(dataSourceId);
        Preconditions.checkNotNull(patternId);
        return UriBuilder.fromPath("/system/datasources/{datasourceId}/ptzcontroller/patterns/{ptzPatternId}").build(dataSourceId, patternId);
    }

    private static URI buildPtzPatternTriggerHref(String dataSourceId, String patternId) {
        Preconditions.checkNotNull(dataSourceId);
        Preconditions.checkNotNull(patternId);
        return UriBuilder.fromPath("/system/datasources/{datasourceId}/ptzcontroller/patterns/{ptzPatternId}/trigger").build(dataSourceId, patternId);
    }

    public static SerenityLink buildPtzPatternsLinkForPtzController(String dataSourceId) {
        return SerenityLink.builder()
                .href(buildPtzPatternsHref(dataSourceId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_PTZ_PATTERNS)
                .build();
    }

    public static SerenityLink buildAddPatternLinkForPtzPatterns(String dataSourceId) {
        return SerenityLink.builder()
                .href(buildPtzPatternsAddPatternHref(dataSourceId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_PATTERN)
                .build();
    }

    public static SerenityLink buildSelfLinkForPtzPattern(String dataSourceId, String ptzPatternId) {
        return SerenityLink.builder()
                .href(buildPtzPatternHref(dataSourceId, ptzPatternId))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    public static SerenityLink buildTriggerLinkForPtzPattern(String dataSourceId, String ptzPatternId) {
        return SerenityLink.builder()
                .href(buildPtzPatternTriggerHref(dataSourceId, ptzPatternId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_TRIGGER)
                .build();
    }

    /**
     * Unlike the preset delete, null checks are left to buildPtzPatternHref, which still throws
     * NullPointerException.
     */
    public static SerenityLink buildDeleteLinkForPtzPattern(String dataSourceId, String ptzPatternId) {
        return SerenityLink.builder()
                .href(buildPtzPatternHref(dataSourceId, ptzPatternId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_DELETE)
                .build();
    }

    /**
     * Tags collection URI, built new on each call, same path as LINK_TO_TAGS.
     */
    public static URI buildTagsHref() {
        return UriBuilder.fromPath("/system/tags").build();
    }

    /**
     * checkNotNull returns its argument, so the check and the substitution happen in one
     * expression; a null id throws NullPointerException with the message null tagId. An empty id
     * passes here.
     */
    public static URI buildTagHref(String tagId) {
        return UriBuilder.fromPath("/system/tags/{tagId}").build(Preconditions.checkNotNull(tagId, NULL_TAG_ID_MESSAGE));
    }

    /**
     * Rejects a null tag id with NullPointerException and an empty one with
     * IllegalArgumentException before buildTagHref runs; the delete, edit, link, unlink and merge
     * tag methods apply the same two checks.
     */
    public static SerenityLink buildTagSelfLink(String tagId) {
        Preconditions.checkArgument(!Preconditions.checkNotNull(tagId).isEmpty());

        return SerenityLink.builder()
                .href(buildTagHref(tagId))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    public static SerenityLink buildTagDeleteLink(String tagId) {
        Preconditions.checkArgument(!Preconditions.checkNotNull(tagId).isEmpty());

        return SerenityLink.builder()
                .href(buildTagHref(tagId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_DELETE)
                .build();
    }

    public static SerenityLink buildTagEditLink(String tagId) {
        Preconditions.checkArgument(!Preconditions.checkNotNull(tagId).isEmpty());

        return SerenityLink.builder()
                .href(buildTagHref(tagId))
                .rel(SerenityRelationEnum.EDIT)
                .build();
    }

    /**
     * Add-tag uses its own path, /system/tags/add_tag, not the tags collection.
     */
    public static SerenityLink buildTagsAddTagLink() {
        URI addTagUri = UriBuilder.fromPath("/system/tags/add_tag").build();

        return SerenityLink.builder()
                .href(addTagUri)
                .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_TAG)
                .build();
    }

    /**
     * Tag link and unlink use MELDAVIK_REL_LINK and MELDAVIK_REL_UNLINK, the same relations as the
     * situation, privilege and data storage link/unlink methods.
     */
    public static SerenityLink buildTagAddResourceRefsLink(String tagId) {
        Preconditions.checkArgument(!Preconditions.checkNotNull(tagId).isEmpty());

        URI addResourceRefsUri = UriBuilder.fromPath("/system/tags/{tagId}/link").build(tagId);

        return SerenityLink.builder()
                .href(addResourceRefsUri)
                .rel(SerenityRelationEnum.MELDAVIK_REL_LINK)
                .build();
    }

    public static SerenityLink buildTagRemoveResourceRefsLink(String tagId) {
        Preconditions.checkArgument(!Preconditions.checkNotNull(tagId).isEmpty());

        URI removeResourceRefsUri = UriBuilder.fromPath("/system/tags/{tagId}/unlink").build(tagId);

        return SerenityLink.builder()
                .href(removeResourceRefsUri)
                .rel(SerenityRelationEnum.MELDAVIK_REL_UNLINK)
                .build();
    }

    /**
     * Merge path /system/tags/{tagId}/merge with MELDAVIK_REL_MERGE, after the same null and empty
     * checks.
     */
    public static SerenityLink buildTagMergeLink(String tagId) {
        Preconditions.checkArgument(!Preconditions.checkNotNull(tagId).isEmpty());

        URI mergeUri = UriBuilder.fromPath("/system/tags/{tagId}/merge").build(tagId);

        return SerenityLink.builder()
                .href(mergeUri)
                .rel(SerenityRelationEnum.MELDAVIK_REL_MERGE)
                .build();
    }

    /**
     * Sixteen entries. ImmutableMap.Builder throws IllegalArgumentException at build() if a key is
     * repeated, so each ResourceTypeEnum may appear once; a type left out makes the paging links
     * throw NullPointerException.
     */
    private static ImmutableMap<ResourceTypeEnum, String> buildResourceTypeEnumToResourceCollectionHrefMap() {
        ImmutableMap.Builder<ResourceTypeEnum, String> map = ImmutableMap.builder();
        map.put(ResourceTypeEnum.DATA_OBJECT, "/system/dataobjects");
        map.put(ResourceTypeEnum.DEVICE, "/system/devices");
        map.put(ResourceTypeEnum.DATA_SOURCE, "/system/datasources");
        map.put(ResourceTypeEnum.DATA_STORAGE, "/system/datastorages");
        map.put(ResourceTypeEnum.DRAWING, "/system/drawings");
        map.put(ResourceTypeEnum.EVENT, "/system/events");
        map.put(ResourceTypeEnum.EXPORT, "/system/exports");
        // This and the two PTZ templates need one path parameter each, which paging callers supply
        // through pathParams.
        map.put(ResourceTypeEnum.MARKER, "/system/markers/drawings/{drawingId}");
        map.put(ResourceTypeEnum.MEMBERS, "/system/members");
        map.put(ResourceTypeEnum.SITUATION, "/system/situations");
        map.put(ResourceTypeEnum.PTZ_PRESET, "/system/datasources/{datasourceId}/ptzcontroller/presets");
        map.put(ResourceTypeEnum.PTZ_PATTERN, "/system/datasources/{datasourceId}/ptzcontroller/patterns");
        map.put(ResourceTypeEnum.ROLE, "/system/roles");
        // Needs two path parameters, resource type then resource id, in that order.
        map.put(ResourceTypeEnum.RESOURCES, "/system/resources/{resource_type}/{resource_id}");
        map.put(ResourceTypeEnum.TAG, "/system/tags");
        map.put(ResourceTypeEnum.USER, "/system/users");
        return map.build();
    }

    /**
     * Privilege URI shared by the self, edit and delete links; link, unlink and resources extend
     * it by one segment.
     */
    public static SerenityLink buildSelfLinkForPrivilege(String roleId, String privilegeId) {
        Preconditions.checkNotNull(roleId);
        Preconditions.checkNotNull(privilegeId);

        URI privilegeUri = UriBuilder.fromPath("/system/roles/{roleId}/privileges/{privilegeId}").build(roleId, privilegeId);

        return SerenityLink.builder()
                .href(privilegeUri)
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    /**
     * Add-privilege uses the privileges collection of the role; only roleId is needed.
     */
    public static SerenityLink buildAddPrivilegeLinkForPrivileges(String roleId) {
        Preconditions.checkNotNull(roleId);

        URI addPrivilegeUri = UriBuilder.fromPath("/system/roles/{roleId}/privileges").build(roleId);

        return SerenityLink.builder()
                .href(addPrivilegeUri)
                .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_PRIVILEGE)
                .build();
    }

    public static SerenityLink buildEditLinkForPrivilege(String roleId, String privilegeId) {
        Preconditions.checkNotNull(roleId);
        Preconditions.checkNotNull(privilegeId);

        URI editPrivilegeUri = UriBuilder.fromPath("/system/roles/{roleId}/privileges/{privilegeId}").build(roleId, privilegeId);

        return SerenityLink.builder()
                .href(editPrivilegeUri)
                .rel(SerenityRelationEnum.EDIT)
                .build();
    }

    public static SerenityLink buildDeleteLinkForPrivilege(String roleId, String privilegeId) {
        Preconditions.checkNotNull(roleId);
        Preconditions.checkNotNull(privilegeId);

        URI deletePrivilegeUri = UriBuilder.fromPath("/system/roles/{roleId}/privileges/{privilegeId}").build(roleId, privilegeId);

        return SerenityLink.builder()
                .href(deletePrivilegeUri)
                .rel(SerenityRelationEnum.MELDAVIK_REL_DELETE)
                .build();
    }

    /**
     * Link, resources and unlink privilege hrefs each check both ids, then add their own segment
     * after the privilege id.
     */
    public static SerenityLink buildLinkLinkForPrivilege(String roleId, String privilegeId) {
        Preconditions.checkNotNull(roleId);
        Preconditions.checkNotNull(privilegeId);

        URI linkUri = UriBuilder.fromPath("/system/roles/{roleId}/privileges/{privilegeId}/link").build(roleId, privilegeId);

        return SerenityLink.builder()
                .href(linkUri)
                .rel(SerenityRelationEnum.MELDAVIK_REL_LINK)
                .build();
    }

    public static SerenityLink buildResourcesLinkForPrivilege(String roleId, String privilegeId) {
        Preconditions.checkNotNull(roleId);
        Preconditions.checkNotNull(privilegeId);

        URI resourcesUri = UriBuilder.fromPath("/system/roles/{roleId}/privileges/{privilegeId}/resources").build(roleId, privilegeId);

        return SerenityLink.builder()
                .href(resourcesUri)
                .rel(SerenityRelationEnum.MELDAVIK_REL_RESOURCES)
                .build();
    }

    public static SerenityLink buildUnlinkLinkForPrivilege(String roleId, String privilegeId) {
        Preconditions.checkNotNull(roleId);
        Preconditions.checkNotNull(privilegeId);

        URI unlinkUri = UriBuilder.fromPath("/system/roles/{roleId}/privileges/{privilegeId}/unlink").build(roleId, privilegeId);

        return SerenityLink.builder()
                .href(unlinkUri)
                .rel(SerenityRelationEnum.MELDAVIK_REL_UNLINK)
                .build();
    }

    /**
     * Situation link and unlink reject null (NullPointerException) and empty
     * (IllegalArgumentException) ids before building.
     */
    public static SerenityLink buildSituationAddResourceRefsLink(String situationId) {
        Preconditions.checkArgument(!Preconditions.checkNotNull(situationId).isEmpty());

        URI addResourceRefsUri = UriBuilder.fromPath("/system/situations/{situationId}/link").build(situationId);

        return SerenityLink.builder()
                .href(addResourceRefsUri)
                .rel(SerenityRelationEnum.MELDAVIK_REL_LINK)
                .build();
    }

    public static SerenityLink buildSituationRemoveResourceRefsLink(String situationId) {
        Preconditions.checkArgument(!Preconditions.checkNotNull(situationId).isEmpty());

        URI removeResourceRefsUri = UriBuilder.fromPath("/system/situations/{situationId}/unlink").build(situationId);

        return SerenityLink.builder()
                .href(removeResourceRefsUri)
                .rel(SerenityRelationEnum.MELDAVIK_REL_UNLINK)
                .build();
    }

    /**
     * The enum fills {resource_type} through its toString(), which differs from the asLowerCase()
     * form used by buildResourceLockHref; the id fills {resource_id}.
     */
    public static SerenityLink buildSerenityResourcesLink(ResourceTypeEnum resourceTypeEnum, String resourceId) {
        Preconditions.checkNotNull(resourceTypeEnum);
        Preconditions.checkNotNull(resourceId);

        URI serenityResourcesHref = UriBuilder.fromPath("/system/resources/{resource_type}/{resource_id}").build(resourceTypeEnum, resourceId);

        return SerenityLink.builder()
                .href(serenityResourcesHref)
                .rel(SerenityRelationEnum.MELDAVIK_REL_RESOURCES)
                .build();
    }

    /**
     * Only the type goes into the path, under a fixed na segment:
     * /system/resources/na/{resource_type}.
     */
    public static SerenityLink buildSerenityNaResourcesLink(ResourceTypeEnum resourceTypeEnum) {
        Preconditions.checkNotNull(resourceTypeEnum);

        URI serenityResourcesHref = UriBuilder.fromPath("/system/resources/na/{resource_type}").build(resourceTypeEnum);

        return SerenityLink.builder()
                .href(serenityResourcesHref)
                .rel(SerenityRelationEnum.MELDAVIK_REL_NA_RESOURCES)
                .build();
    }

    /**
     * Returns the shared EDIT_LINK_TO_SYSTEM instance.
     */
    public static SerenityLink getEditLinkForSystem() {
        return EDIT_LINK_TO_SYSTEM;
    }

    /**
     * License activation and license add links use fixed paths below /system/license.
     */
    public static SerenityLink buildLicenseAddActivationLink() {
        URI addActivationUri = UriBuilder.fromPath("/system/license/add_activation").build();

        return SerenityLink.builder()
                .href(addActivationUri)
                .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_ACTIVATION)
                .build();
    }

    public static SerenityLink buildLicenseAddLicenseLink() {
        URI addLicenseUri = UriBuilder.fromPath("/system/license/add_license").build();

        return SerenityLink.builder()
                .href(addLicenseUri)
                .rel(SerenityRelationEnum.MELDAVIK_REL_ADD_LICENSE)
                .build();
    }

    /**
     * Booleans become true or false in the query: activation A, pending true, grace false give
     * /system/license/features/A?pending=true&grace=false. A null activationId fails in
     * UriBuilder.build with IllegalArgumentException.
     */
    public static SerenityLink buildFeatureSelf(String activationId, boolean pending, boolean grace) {
        URI featureSelfUri = UriBuilder.fromPath("/system/license/features/{activationId}")
                .queryParam("pending", pending)
                .queryParam("grace", grace)
                .build(activationId);

        return SerenityLink.builder()
                .href(featureSelfUri)
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    /**
     * Same href as buildFeatureSelf for the same arguments; only the delete relation differs.
     */
    public static SerenityLink buildFeatureDelete(String activationId, boolean pending, boolean grace) {
        URI featureDeleteUri = UriBuilder.fromPath("/system/license/features/{activationId}")
                .queryParam("pending", pending)
                .queryParam("grace", grace)
                .build(activationId);

        return SerenityLink.builder()
                .href(featureDeleteUri)
                .rel(SerenityRelationEnum.MELDAVIK_REL_DELETE)
                .build();
    }

    /**
     * The capabilities segment sits between features and the activation id.
     */
    public static SerenityLink buildFeatureCapabilities(String activationId, boolean pending, boolean grace) {
        URI featureCapabilitiesUri = UriBuilder.fromPath("/system/license/features/capabilities/{activationId}")
                .queryParam("pending", pending)
                .queryParam("grace", grace)
                .build(activationId);

        return SerenityLink.builder()
                .href(featureCapabilitiesUri)
                .rel(SerenityRelationEnum.MELDAVIK_REL_CAPABILITIES)
                .build();
    }

    /**
     * Storage collection URI; the single, link and unlink storage URIs below add the id and then a
     * link or unlink segment.
     */
    public static URI buildDataStoragesHref() {
        return UriBuilder.fromPath("/system/datastorages").build();
    }

    public static URI buildDataStorageHref(String dataStorageId) {
        // A null id throws NullPointerException with the message null datastorageId; an empty id
        // passes here.
        return UriBuilder.fromPath("/system/datastorages/{datastorageId}").build(Preconditions.checkNotNull(dataStorageId, NULL_DATASTORAGE_ID_MESSAGE));
    }

    public static URI buildDataStorageLinkHref(String dataStorageId) {
        return UriBuilder.fromPath("/system/datastorages/{datastorageId}/link").build(Preconditions.checkNotNull(dataStorageId, NULL_DATASTORAGE_ID_MESSAGE));
    }

    public static URI buildDataStorageUnlinkHref(String dataStorageId) {
        return UriBuilder.fromPath("/system/datastorages/{datastorageId}/unlink").build(Preconditions.checkNotNull(dataStorageId, NULL_DATASTORAGE_ID_MESSAGE));
    }

    /**
     * Gives the same result as buildMarkersNaResourceHref for the same arguments: the same map and
     * the same id ne query.
     */
    public static URI buildDataStoragesNaResourceHref(ImmutableList<String> ids, ResourceTypeEnum type) {
        StringBuilder queryValue = new StringBuilder("id ne ").append(StringUtils.join(ids, ","));
        return UriBuilder.fromPath(RESOURCE_TYPE_TO_NA_RESOURCE_HREF_MAP.get(type)).queryParam("q", queryValue.toString()).build();
    }

    /**
     * The self, edit, link and unlink storage links reject a null (NullPointerException) or empty
     * (IllegalArgumentException) id before building.
     */
    public static SerenityLink buildDataStorageSelfLink(String dataStorageId) {
        Preconditions.checkArgument(!Preconditions.checkNotNull(dataStorageId).isEmpty());

        return SerenityLink.builder()
                .href(buildDataStorageHref(dataStorageId))
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    public static SerenityLink buildEditLinkForDataStorage(String dataStorageId) {
        Preconditions.checkArgument(!Preconditions.checkNotNull(dataStorageId).isEmpty());

        return SerenityLink.builder()
                .href(buildDataStorageHref(dataStorageId))
                .rel(SerenityRelationEnum.EDIT)
                .build();
    }

    public static SerenityLink buildLinkLinkForDataStorages(String dataStorageId) {
        Preconditions.checkArgument(!Preconditions.checkNotNull(dataStorageId).isEmpty());

        return SerenityLink.builder()
                .href(buildDataStorageLinkHref(dataStorageId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_LINK)
                .build();
    }

    public static SerenityLink buildUnlinkLinkForDataStorages(String dataStorageId) {
        Preconditions.checkArgument(!Preconditions.checkNotNull(dataStorageId).isEmpty());

        return SerenityLink.builder()
                .href(buildDataStorageUnlinkHref(dataStorageId))
                .rel(SerenityRelationEnum.MELDAVIK_REL_UNLINK)
                .build();
    }

    /**
     * Unlike buildTranslatedSnapshotsLinkForClip, a null argument reaches UriBuilder.build and
     * fails there with IllegalArgumentException.
     */
    public static SerenityLink buildRemoteSiteSnapshotsLinkForClip(String remoteSiteId, String encodedUri) {
        URI uri = UriBuilder.fromPath("/system/members/{memberId}/clips/snapshots/{encodedUri}").build(remoteSiteId, encodedUri);
        return SerenityLink.builder()
                .href(uri)
                .rel(SerenityRelationEnum.MELDAVIK_REL_SNAPSHOTS)
                .build();
    }

    /**
     * The previous and next links build the same href pattern; which page each reaches depends
     * only on the encodedUri the caller passes.
     */
    public static SerenityLink buildRemoteSitePreviousLinkForClips(String remoteSiteId, String encodedUri) {
        URI uri = UriBuilder.fromPath("/system/members/{memberId}/clips/{encodedUri}").build(remoteSiteId, encodedUri);
        return SerenityLink.builder()
                .href(uri)
                .rel(SerenityRelationEnum.PREVIOUS)
                .build();
    }

    public static SerenityLink buildRemoteSiteNextLinkForClips(String remoteSiteId, String encodedUri) {
        URI uri = UriBuilder.fromPath("/system/members/{memberId}/clips/{encodedUri}").build(remoteSiteId, encodedUri);
        return SerenityLink.builder()
                .href(uri)
                .rel(SerenityRelationEnum.NEXT)
                .build();
    }

    /**
     * Device config link and device config self link share /system/deviceconfig/{deviceId};
     * neither checks for null before UriBuilder.build.
     */
    public static SerenityLink buildDeviceConfigLink(String deviceId) {
        URI uri = UriBuilder.fromPath("/system/deviceconfig/{deviceId}").build(deviceId);
        return SerenityLink.builder()
                .href(uri)
                .rel(SerenityRelationEnum.MELDAVIK_REL_CONFIGURATION)
                .build();
    }

    public static SerenityLink buildDeviceConfigSelfLink(String deviceId) {
        URI uri = UriBuilder.fromPath("/system/deviceconfig/{deviceId}").build(deviceId);
        return SerenityLink.builder()
                .href(uri)
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    /**
     * The interface self link uses a separate path, /system/deviceconfiginterface/{deviceId}.
     */
    public static SerenityLink buildDeviceConfigInterfaceSelfLink(String deviceId) {
        URI uri = UriBuilder.fromPath("/system/deviceconfiginterface/{deviceId}").build(deviceId);
        return SerenityLink.builder()
                .href(uri)
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    /**
     * Self, edit and MELDAVIK_REL_CLUSTER links all point at /system/clusterconfig, each built new
     * on every call.
     */
    public static SerenityLink buildClusterConfigSelfLink() {
        URI uri = UriBuilder.fromPath("/system/clusterconfig").build();
        return SerenityLink.builder()
                .href(uri)
                .rel(SerenityRelationEnum.SELF)
                .build();
    }

    public static SerenityLink buildClusterConfigEditLink() {
        URI uri = UriBuilder.fromPath("/system/clusterconfig").build();
        return SerenityLink.builder()
                .href(uri)
                .rel(SerenityRelationEnum.EDIT)
                .build();
    }

    public static SerenityLink buildClusterConfigLink() {
        URI uri = UriBuilder.fromPath("/system/clusterconfig").build();
        return SerenityLink.builder()
                .href(uri)
                .rel(SerenityRelationEnum.MELDAVIK_REL_CLUSTER)
                .build();
    }
}
