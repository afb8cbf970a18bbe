/*
 * Grants read access to recorded media (clips, bookmarks, data sources, storage, devices,
 * retention, playback) and full access to data sessions, then narrows that access by the
 * privilege's restriction tag. The constructor collects the ids of the devices that own the tag's
 * data sources. withinRestrict checks device ids against that set, checks an export by asking
 * isPermitted about each video and audio data source of its clips, and hands the other listed
 * types to PermissionBase. isPermittedBySubclass adds session-owner and storage-type checks, while
 * the get*Restrictions methods turn the same tag rule into query operations for listing devices,
 * exports and bookmarks.
 */
package com.meldavik.vms.permissions.invest;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Streams;
import com.meldavik.vms.auth.AuthContext;
import com.meldavik.vms.auth.api.PermitRequest;
import com.meldavik.vms.auth.api.ResourceRestrictions;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.PermissionIDEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.expressions.LogicalContradiction;
import com.meldavik.vms.util.expressions.LogicalTautology;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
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

    /**
     * Request naming only the EXPORT resource type; getExportRestrictions uses it to decide
     * whether any export filter is returned at all.
     */
    private static final PermitRequest READ_EXPORT_PERMIT = PermitRequest.builder()
            .resourceType(ResourceTypeEnum.EXPORT)
            .build();
    /**
     * Resource types and CRUD operations this privilege grants, passed to PermissionBase;
     * DATA_SESSION and PIXEL_SEARCH take allOps, every other entry is read only.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(ResourceTypeEnum.CLIP, CrudOperationEnum.READ),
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
            new Permit(ResourceTypeEnum.DEVICE_ASSIGNMENT, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DEVICE_ASSIGNMENTS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.PIXEL_SEARCH, allOps),
            new Permit(ResourceTypeEnum.MEDIA_PLAYBACK, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.PIXEL_SEARCH, allOps),
            new Permit(ResourceTypeEnum.RETENTION, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.RETENTIONS, CrudOperationEnum.READ)
    );

    /**
     * Types whose restriction check is handed to PermissionBase.withinRestrict; a type in neither
     * this set nor exportRestrictions, other than DEVICE with an id, passes the restriction check
     * unconditionally.
     */
    private static final Set<ResourceTypeEnum> restricts = EnumSet.of(
            ResourceTypeEnum.BOOKMARK,
            ResourceTypeEnum.DATA_SOURCE,
            ResourceTypeEnum.DATA_INTERFACE,
            ResourceTypeEnum.CLIP,
            ResourceTypeEnum.EXPORT_CLIP,
            ResourceTypeEnum.MEDIA_PLAYBACK,
            ResourceTypeEnum.RETENTION,
            ResourceTypeEnum.DATA_STORAGE
    );

    /**
     * Export types that withinRestrict checks clip by clip, but only when the export object itself
     * is supplied with the request.
     */
    private static final Set<ResourceTypeEnum> exportRestrictions = EnumSet.of(
            ResourceTypeEnum.EXPORT,
            ResourceTypeEnum.EXPORT_DOWNLOAD,
            ResourceTypeEnum.EXPORT_STREAM
    );

    /**
     * Ids of the devices owning the restriction tag's data sources; empty when the privilege has
     * no restriction tag.
     */
    private Set<String> devices;

    public PlaybackPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);

        // Each data source maps to its parent device, so several data sources on one device yield
        // a single id; an absent tag yields an empty set rather than null.
        devices = privilege.getRestrictions()
                .map(TagInfo::getDataSources)
                .map(Collection::stream)
                .orElseGet(Stream::empty)
                .map(DataSourceInfo::getParent)
                .map(DeviceInfo::getId)
                .collect(Collectors.toSet());
    }

    @Override
    protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> resourceId, Optional<String> parentId, CrudOperationEnum op, PermitRequest permitRequest) {
        // Session owner check: a session with no parent id passes, otherwise its parent id must
        // equal the current user's id.
        if (resourceType == ResourceTypeEnum.DATA_SESSION) {
            return !parentId.isPresent() || parentId.get().equals(AuthContext.getUserId());
        }
        // The storage check runs only when the resource object is supplied; it may be a device,
        // whose storage is looked up, or the storage itself, and any other object or a device
        // without storage falls through to true.
        if (resourceType == ResourceTypeEnum.DATA_STORAGE && resource.isPresent()) {
            DataStorageInfo dataStorageInfo = null;
            if (resource.get() instanceof DeviceInfo) {
                DeviceInfo dev = (DeviceInfo) resource.get();
                dataStorageInfo = dev.getDataStorage().orElse(null);
            } else if (resource.get() instanceof DataStorageInfo){
                dataStorageInfo = (DataStorageInfo) resource.get();
            }
            if(dataStorageInfo != null){
                // EDGE storage is refused; every other storage type is allowed.
                return dataStorageInfo.getType() != DataStorageTypeEnum.EDGE;
            }
        }

        return true;
    }

    @Override
    protected boolean withinRestrict(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> id, Optional<String> parentId) {
        if (id.isPresent() && resourceType == ResourceTypeEnum.DEVICE) {
            // XOR with excludingRestrictions: in include mode a device is within the restriction
            // only if it is in the set, in exclude mode only if it is not; e.g. devices {"d1"},
            // excluding true, id "d1" gives true ^ true = false.
            return excludingRestrictions ^ devices.contains(id.get());
        } else if (exportRestrictions.contains(resourceType) && resource.isPresent()) {
            // export allowed if all video & audio data sources of its clips are permitted
            ExportInfo export = (ExportInfo) resource.get();
            // Each clip contributes its video data source plus its audio data source when one is
            // present; two clips, one with audio, give three checks.
            Stream<DataSourceInfo> dataSourcesToCheck = Streams.concat(
                export.getClips().stream().map(ExportClipInfo::getDataSource),
                export.getClips().stream().filter(clip -> clip.getAudioDataSource().isPresent()).map(clip -> clip.getAudioDataSource().get())
            );
            // Each source is checked as an EXPORT_CLIP request with the data source id as parent;
            // EXPORT_CLIP is in restricts, so when withinRestrict sees it the base-class rule
            // applies. allMatch stops at the first refusal and returns true for an export with no
            // clips.
            return dataSourcesToCheck.allMatch(ds -> isPermitted(
                PermitRequest.builder()
                    .resourceType(ResourceTypeEnum.EXPORT_CLIP)
                    .parentId(ds.getId())
                    .resource(ds)
                    .build()
            ));
        } else if (restricts.contains(resourceType)) {
            return super.withinRestrict(resourceType, resource, id, parentId);
        } else {
            // Types outside both sets are not narrowed by the tag.
            return true;
        }
    }

    @Override
    public void getResourceRestrictions(ResourceTypeEnum type, ResourceRestrictions resourceRestrictions) {
        // device restrictions
        if (type == ResourceTypeEnum.DEVICE) {
            // An unrestricted privilege lets the caller see every device; a restricted one adds
            // nothing to resourceRestrictions for devices.
            if (!restricted) {
                resourceRestrictions.setAllowsAll();
            }
        } else if (type != ResourceTypeEnum.EXPORT){
            super.getResourceRestrictions(type, resourceRestrictions);
        }
    }

    @Override
    public Optional<Operation<DeviceInfo>> getDeviceRestrictions() {
        // Device filter built by the base helper from each device's data sources and their tags.
        return makeRestrictionOperation(DeviceInfo.Field.DATA_SOURCES, DataSourceInfo.Field.TAGS);
    }

    @Override
    public Optional<Operation<ExportInfo>> getExportRestrictions() {
        // No export filter at all when this privilege does not grant reading exports.
        if(isPermitted(READ_EXPORT_PERMIT)) {
            List<Operation<ExportInfo>> ops = new ArrayList<>(2);

            // The tautology seeds the list so the reduce below always has an element and returns a
            // present Optional even when no other condition is added.
            ops.add(new LogicalTautology());

            // Without the INVEST_CLIPS_EXPORTS child, only exports owned by the current user
            // match.
            if(!hasChild(PermissionIDEnum.INVEST_CLIPS_EXPORTS)){
                ops.add(ExportInfo.Field.OWNER.isEqualTo(AuthContext.getUserInfo()));
            }

            if (restricted) {
                TagInfo restrictionTag = privilege.getRestrictions().orElse(null);

                // In include mode op matches clips whose data source lacks the tag, so the
                // anti-join drops any export with such a clip; in exclude mode op matches tagged
                // clips, dropping any export that has one.
                if(restrictionTag != null) {
                    Operation<ExportClipInfo> op = ExportClipInfo.Field.DATA_SOURCE.join(
                            (excludingRestrictions ?
                                    DataSourceInfo.Field.TAGS.contains(restrictionTag) :
                                    DataSourceInfo.Field.TAGS.doesNotContain(restrictionTag)
                            ));

                    ops.add(ExportInfo.Field.CLIPS.antiJoin(op));
                } else {
                    // Restricted but with no tag: the contradiction makes no export match.
                    ops.add(new LogicalContradiction());
                }
            }

            // Folds the conditions left to right with AND; with owner and clip conditions added
            // this is and(and(tautology, owner), clips).
            return ops.stream().reduce((left, right) -> Query.and(left,right));
        }

        return Optional.empty();
    }

    @Override
    public Optional<Operation<BookmarkInfo>> getBookmarkRestrictions() {
        // Null means no bookmark filter; Optional.ofNullable turns it into an empty result when
        // the privilege is unrestricted.
        Operation<BookmarkInfo> o = null;
        if (restricted) {
            // Include mode keeps bookmarks whose data source carries the tag, exclude mode those
            // whose data source lacks it; restricted without a tag matches nothing.
            if (privilege.getRestrictions().isPresent())
              // Bookmark has a parent datasource and that data source has tags
              // 1. join (datasource to bookmark) - BookmarkInfo.Field.DATA_SOURCE.join( ... );
              // 2. datasource tag filter - DataSourceInfo.Field.TAGS.contains(privilege.getRestrictions().get()));
                o = BookmarkInfo.Field.DATA_SOURCE.join(excludingRestrictions ?
                        DataSourceInfo.Field.TAGS.doesNotContain(privilege.getRestrictions().get()) :
                        DataSourceInfo.Field.TAGS.contains(privilege.getRestrictions().get()));
            else
                o = new LogicalContradiction();
        }
        return Optional.ofNullable(o);
    }

}
