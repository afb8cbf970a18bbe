/*
 * Grants read access to clips, bookmarks, data sources, storage, devices and media playback, and
 * broader access to data sessions and pixel search. The constructor gathers the ids of devices
 * that own the data sources of the privilege's restriction tag. withinRestrict matches DEVICE ids
 * and CONFIG parent ids against that set, and sends the types in restricts to the base check. The
 * three restriction getters build query filters that the caller applies. They filter devices,
 * exports and bookmarks by the tag, and exports also by owner.
 */
package com.meldavik.vms.permissions.invest;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.auth.AuthContext;
import com.meldavik.vms.auth.api.ResourceRestrictions;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.PermissionIDEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.expressions.LogicalContradiction;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.ExportClipInfo;
import com.meldavik.vms.vxs.db.types.ExportInfo;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PlaybackPermission extends PermissionBase {

    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
        new Permit(ResourceTypeEnum.CLIP, CrudOperationEnum.CREATE, CrudOperationEnum.READ),
        new Permit(ResourceTypeEnum.BOOKMARK, CrudOperationEnum.READ),
        new Permit(ResourceTypeEnum.BOOKMARKS, CrudOperationEnum.READ),
        new Permit(ResourceTypeEnum.CLIPS, CrudOperationEnum.READ),
        new Permit(ResourceTypeEnum.DATA_SOURCE, CrudOperationEnum.READ),
        new Permit(ResourceTypeEnum.DATA_SOURCES, CrudOperationEnum.READ),
        new Permit(ResourceTypeEnum.DATA_INTERFACE, CrudOperationEnum.READ),
        new Permit(ResourceTypeEnum.DATA_SESSION, allOps),
        new Permit(ResourceTypeEnum.DATA_STORAGE, CrudOperationEnum.READ),
        new Permit(ResourceTypeEnum.DATA_STORAGES, CrudOperationEnum.READ),
        new Permit(ResourceTypeEnum.DEVICE, CrudOperationEnum.READ),
        new Permit(ResourceTypeEnum.DEVICES, CrudOperationEnum.READ),
        new Permit(ResourceTypeEnum.PIXEL_SEARCH, allOps),
        new Permit(ResourceTypeEnum.MEDIA_PLAYBACK, CrudOperationEnum.READ),
        new Permit(ResourceTypeEnum.PIXEL_SEARCH, allOps)
    );
    
    /**
     * Types sent to the base restriction check. Any other type except DEVICE and CONFIG always
     * passes withinRestrict.
     */
    private static final Set<ResourceTypeEnum> restricts = EnumSet.of(
        ResourceTypeEnum.BOOKMARK, ResourceTypeEnum.DATA_SOURCE, ResourceTypeEnum.DATA_INTERFACE, 
        ResourceTypeEnum.CLIP, ResourceTypeEnum.EXPORT_CLIP, ResourceTypeEnum.MEDIA_PLAYBACK
    );
    /**
     * Holds the ids of devices that own a data source of the restriction tag. It is empty when the
     * privilege has no restriction tag.
     */
    private Set<String> devices;

    public PlaybackPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
        // If the tag covers ds1 and ds2 on cam1 and ds3 on cam2, the set becomes {cam1, cam2},
        // because collecting to a set drops duplicates.
        this.devices = privilege.getRestrictions()
            .map(TagInfo::getDataSources)
            .map(Collection::stream)
            .orElseGet(Stream::empty)
            .map(DataSourceInfo::getParent)
            .map(DeviceInfo::getId)
            .collect(Collectors.toSet());
    }

    @Override // data sessions may only be accessed by the session owner
    protected boolean isPermittedBySubclass(
            ResourceTypeEnum resourceType,
            Optional<Object>            resource,
            Optional<String>            resourceId,
            Optional<String>            parentId,
            CrudOperationEnum           op) {
        // parentId carries the session owner's user id. When it is absent, as when listing or
        // creating, the request is allowed.
        if (resourceType == ResourceTypeEnum.DATA_SESSION) {
            return !parentId.isPresent() || parentId.get().equals(AuthContext.getUserId());
        }
        else {
            return true;
        }
    }

    @Override // DEVICES must be restricted, and all other restricted resources use default impl
    protected boolean withinRestrict(ResourceTypeEnum resourceType, Optional<String> id, Optional<String> parentId) {
        // The XOR flips the test. With devices {cam1} and excludingRestrictions false, id cam1
        // gives true. With excludingRestrictions true, the same id gives false and cam2 gives
        // true.
        if (id.isPresent() && resourceType == ResourceTypeEnum.DEVICE) {
            return excludingRestrictions ^ devices.contains(id.get());
        }
        else if (parentId.isPresent() && resourceType == ResourceTypeEnum.CONFIG) {
            // For CONFIG, the parent id is treated as a device id and matched against the same
            // set.
            return excludingRestrictions ^ devices.contains(parentId.get());
        }
        else if (restricts.contains(resourceType)) {
            return super.withinRestrict(resourceType, id, parentId);
        }
        else {
            return true;
        }
    }

    @Override // inform the caller to impose restrictions on its own side for DEVICE & remove irrelevant restrictions
    public void getResourceRestrictions(ResourceTypeEnum type, ResourceRestrictions resourceRestrictions) {
        // For an unrestricted privilege on DEVICE, all devices are allowed. For a restricted one,
        // resourceRestrictions is left unchanged.
        if (type == ResourceTypeEnum.DEVICE) {
            if (! restricted) {
                resourceRestrictions.setAllowsAll();
            }
        }
        else if (type != ResourceTypeEnum.EXPORT) {
            super.getResourceRestrictions(type, resourceRestrictions);
        }
    }

    @Override // may need to restrict by tag
    public Optional<Operation<DeviceInfo>> getDeviceRestrictions() {
        // The path runs from device to its data sources to their tags.
        return makeRestrictionOperation(
            DeviceInfo.Field.DATA_SOURCES,
            DataSourceInfo.Field.TAGS);
    }

    @Override // may need to restrict by tag, or only-owner
    public Optional<Operation<ExportInfo>> getExportRestrictions() {
        // When EXPORT READ is not permitted, no filter is built and the result is empty.
        if (isPermitted(ResourceTypeEnum.EXPORT, CrudOperationEnum.READ)) {
            @SuppressWarnings("unchecked")
            List<Operation<ExportInfo>> ops = new ArrayList<Operation<ExportInfo>>(2);

            // user can only fetch exports he owns unless he also has the clip-exports permission
            if (! hasChild(PermissionIDEnum.INVEST_CLIPS_EXPORTS)) {
                // Without the INVEST_CLIPS_EXPORTS child, results are limited to exports owned by
                // the current user.
                ops.add(ExportInfo.Field.OWNER.isEqualTo(AuthContext.getUserInfo()));
            }

            // user can only fetch exports composed of data from appropriate data sources
            if (restricted) {
                // A restricted privilege may have no tag, and that case gives null.
                final var restrictionTag = privilege.getRestrictions().orElse(null);
                if (restrictionTag != null) {
                    @SuppressWarnings("unchecked")
                    var op = ExportClipInfo.Field.DATA_SOURCE.join(
                        excludingRestrictions ?
                            DataSourceInfo.Field.TAGS.contains(restrictionTag) :
                            DataSourceInfo.Field.TAGS.doesNotContain(restrictionTag)
                    );
                    // The tag condition on each clip's data source is applied to the export's
                    // clips through antiJoin.
                    ops.add(ExportInfo.Field.CLIPS.antiJoin(op));
                }
                else { // a restricted privilege lacking a tag matches nothing
                    // Adding a contradiction makes the combined filter match no exports.
                    ops.add(new LogicalContradiction());
                }
            }

            // Zero filters give an empty Optional, and one filter is returned as it is. Two are
            // joined with Query.and. For example, with no child and an unrestricted privilege,
            // only the owner filter is returned.
            return ops.stream().reduce((left, right) -> Query.and(left, right));
        }
        return Optional.empty();
    }

    @Override // may need to restrict by tag
    public Optional<Operation<BookmarkInfo>> getBookmarkRestrictions() {
        Operation<BookmarkInfo> result = null;
        // An unrestricted privilege leaves result null, so an empty Optional comes back. A
        // restricted privilege with no tag gets a contradiction.
        if (restricted) {
            // When excluding, bookmarks whose data source lacks the tag are kept. Otherwise only
            // bookmarks whose data source carries it are kept.
            result = privilege.getRestrictions().isPresent() ? 
                BookmarkInfo.Field.DATA_SOURCE.join(
                    excludingRestrictions ? 
                    DataSourceInfo.Field.TAGS.doesNotContain(privilege.getRestrictions().get()) :
                    DataSourceInfo.Field.TAGS.contains(privilege.getRestrictions().get())
                ) : 
                new LogicalContradiction();
        }
        return Optional.ofNullable(result);
    }
}
