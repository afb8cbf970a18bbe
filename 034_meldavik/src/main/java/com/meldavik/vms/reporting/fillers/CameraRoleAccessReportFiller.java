/*
 * Builds the camera role access report: one row per role and data source pair, with a Yes/No
 * column for each reported permission. doFill first loads every data source, with its device
 * embedded, page by page. It then pages through the roles with their privileges embedded and hands
 * each role that passes the ROLE filter to processRole. processRole applies the role's privileges
 * in ascending permission level, and processPrivilege resolves each one into the data sources it
 * covers, recording them in a per-role map keyed by data source id whose entries become the rows.
 * The rolesProcessed counter is read by getProgress, which turns it into a percentage after each
 * page of roles.
 */
package com.meldavik.vms.reporting.fillers;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMultimap;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportFilter;
import com.meldavik.vms.reporting.api.ReportUnauthorizedException;
import com.meldavik.vms.reporting.api.ReportWriter;
import com.meldavik.vms.reporting.util.SerenityUriBuilder;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.PermissionIDEnum;
import com.meldavik.vms.serenity.types.Privilege;
import com.meldavik.vms.serenity.types.Privileges;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Resources;
import com.meldavik.vms.serenity.types.Role;
import com.meldavik.vms.serenity.types.Roles;
import com.meldavik.vms.serenity.types.SystemRepresentation;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Produces one row for each DataSource assigned to a role.  Each DataSource
 * will have flags indicating what permissions the role has.  In order to produce flags access to
 * resources must be resolved.
 */
public class CameraRoleAccessReportFiller extends BaseReportFiller {

    /**
     * Fallback used when a role carries no embedded privileges entry.
     */
    private static final Privileges NONE = Privileges.builder().build();

    private static final Logger LOG = LoggerFactory.getLogger(CameraRoleAccessReportFiller.class);

    /**
     * Maps a report field type to permission
     */
    private static final ImmutableMultimap<ReportField.Type, PermissionIDEnum> reportFieldTypeToPermissionId =
            new ImmutableMultimap.Builder<ReportField.Type, PermissionIDEnum>()
                    .put(ReportField.Type.PERMISSION_SURVEIL_VIDEO, PermissionIDEnum.SURVEIL_VIDEO)
                    .put(ReportField.Type.PERMISSION_SURVEIL_VIDEO_PTZ_LOCK, PermissionIDEnum.SURVEIL_VIDEO_PTZ_LOCK)
                    .put(ReportField.Type.PERMISSION_SURVEIL_VIDEO_RECORD, PermissionIDEnum.SURVEIL_VIDEO_RECORD)
                    .put(ReportField.Type.PERMISSION_INVEST_CLIPS, PermissionIDEnum.INVEST_CLIPS)
                    .put(ReportField.Type.PERMISSION_INVEST_CLIPS_MARKS, PermissionIDEnum.INVEST_CLIPS_MARKS)
                            // SURVEIL_VIDEO_MARKS also counts as INVEST_CLIPS_MARKS
                    .put(ReportField.Type.PERMISSION_INVEST_CLIPS_MARKS, PermissionIDEnum.SURVEIL_VIDEO_MARKS)
                    .put(ReportField.Type.PERMISSION_INVEST_CLIPS_MARKS_LOCKS, PermissionIDEnum.INVEST_CLIPS_MARKS_LOCKS)
                            // SURVEIL_VIDEO_MARKS_LOCKS also counts as INVEST_CLIPS_MARKS_LOCKS
                    .put(ReportField.Type.PERMISSION_INVEST_CLIPS_MARKS_LOCKS, PermissionIDEnum.SURVEIL_VIDEO_MARKS_LOCKS)
                    .put(ReportField.Type.PERMISSION_SUPER_PTZPRESETS, PermissionIDEnum.SUPER_PTZPRESETS)
                    .put(ReportField.Type.PERMISSION_DEV_SETTINGS, PermissionIDEnum.DEV_SETTINGS)
                    .put(ReportField.Type.PERMISSION_SYS_RECORDING, PermissionIDEnum.SYS_RECORDING)
                    .put(ReportField.Type.PERMISSION_SURVEIL_VIDEO_PTZ, PermissionIDEnum.SURVEIL_VIDEO_PTZ)
                    .build();

    /**
     * Written for any selected field that getFieldValue has no case for.
     */
    private static final String NA = "N/A";

    /**
     * Count of roles that passed the filter and were written out; getProgress divides it by the
     * total reported by the server.
     */
    private int rolesProcessed;

    public CameraRoleAccessReportFiller(ReportWriter reportWriter, SerenityClientBuilder clientBuilder) {
        super(reportWriter, clientBuilder, Report.Type.CAMERA_ROLE_ACCESS);
    }

    @Override
    public void doFill(Report report, SerenityClient serenityClient, SystemRepresentation systemResource) {
        // All data sources are loaded before any role, because unrestricted and INTERNAL_ADMIN
        // privileges mark every one of them. A missing data-source link therefore fails here with
        // IllegalStateException before the roles link is checked.
        List<DataSource> availableDataSources = fetchAllDataSources(serenityClient, systemResource);

        Optional<URI> nextLink = systemResource.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ROLES);

        if (!nextLink.isPresent()) {
            // Unlike the data-source check, a missing roles link is reported as
            // ReportUnauthorizedException.
            throw new ReportUnauthorizedException("User does not have permission to read Roles");
        }

        // An empty set means no ROLE filter was given, so every role is processed.
        Set<String> includedRoles = getFilterIds(report);

        // Get the collection of roles
        while (nextLink.isPresent()) {
            // Privileges are embedded so that processRole can read them from the role without a
            // request per role.
            URI rolesUri = new SerenityUriBuilder(nextLink.get())
                    .embed(SerenityRelationEnum.MELDAVIK_REL_PRIVILEGES)
                    .limit(555)
                    .build();

            Roles roles = serenityClient
                    .requestUri(rolesUri)
                    .get(Roles.class);

            roles.getRoles()
                    .stream()
                    .filter(d -> includedRoles.isEmpty() || includedRoles.contains(d.getId()))
                    .forEach(role -> processRole(report, serenityClient, availableDataSources, role));

            Optional<CollectionHeader> collectionHeader = roles.getCollectionHeader();
            // Paging ends when a page has no collection header or the header has no NEXT link.
            nextLink = collectionHeader.flatMap(ch -> ch.getLinkUri(SerenityRelationEnum.NEXT));
            // Progress is updated only when the server reports a total, and it reflects roles
            // processed so far, not pages fetched.
            collectionHeader.flatMap(CollectionHeader::getTotalItems).ifPresent(t -> report.updateProgress(getProgress(t)));
        }
    }

    /**
     * Applies all of one role's privileges to a fresh map and writes that role's rows, so no
     * permission state carries over between roles.
     */
    private void processRole(Report report, SerenityClient serenityClient, List<DataSource> availableDataSources, Role role) {
        LOG.info("Processing the resources for role : {}", role.getName());

        // Maps a data source id to the data source and the permissions this role holds on it.
        // processPrivilege fills it and its entries become this role's rows, so a data source on
        // which the role holds no reported permission produces no row.
        final Map<String, Pair<DataSource, Set<PermissionIDEnum>>> dataSourceToPermissionMap = new HashMap<>();

        Privileges privileges = (Privileges) role.getEmbedded().getOrDefault(SerenityRelationEnum.MELDAVIK_REL_PRIVILEGES, NONE);
        // Privileges whose permission maps to no report column are dropped, since the inverse
        // multimap returns an empty collection for them; INTERNAL_ADMIN is kept because it stands
        // for all columns. Sorting by level fixes the order of application, which matters because
        // a child permission is only added to data sources that already hold its parent by then.
        privileges.getPrivileges()
                .stream()
                .sorted((p1, p2) -> Integer.compare(p1.getPermission().getLevel(), p2.getPermission().getLevel()))
                .filter(p -> !reportFieldTypeToPermissionId.inverse().get(p.getPermission()).isEmpty() || p.getPermission() == PermissionIDEnum.INTERNAL_ADMIN)
                .forEach(privilege -> processPrivilege(serenityClient, availableDataSources, dataSourceToPermissionMap, privilege));

        // One row per data source recorded for this role, in HashMap order, so row order within a
        // role is not fixed.
        dataSourceToPermissionMap.values().forEach(permissionPair -> writeRow(getData(role, permissionPair, report.getSelectedFields())));
        // Counted after the rows are written, so progress reported for the current page includes
        // this role.
        incrementRolesProcessed();
    }

    /**
     * An absent isRestricted or isExcludeRestricted flag counts as false, so a privilege with
     * neither flag set is handled as unrestricted.
     */
    private void processPrivilege(SerenityClient serenityClient, List<DataSource> availableDataSources, Map<String, Pair<DataSource, Set<PermissionIDEnum>>> dataSourceToPermissionMap, Privilege privilege) {
        // INTERNAL_ADMIN marks every available data source with every permission in the mapping,
        // including the SURVEIL_VIDEO_MARKS variants, so all permission columns read Yes.
        if (privilege.getPermission() == PermissionIDEnum.INTERNAL_ADMIN) {
            // mark all resources with available permissions
            availableDataSources
                    .forEach(dataSource -> reportFieldTypeToPermissionId.values()
                            .forEach(permission -> markPermission(dataSourceToPermissionMap, permission, dataSource)));
        } else if (!privilege.isRestricted().orElse(false)) {
            // mark all cameras with this specific permission,
            // unless the permission is a child of permission
            // granted to the resource.

            // if the role already has access to a parent
            // permission, then the permission is inherited by
            // the child without explicitly marking the resource
            if (privilege.getPermission().getParentPermissionIdEnum().isPresent()) {
                // The child is added only to data sources already in the map with the parent;
                // others get nothing even though the privilege is unrestricted. Example: if the
                // parent was recorded on data sources A and B, only A and B gain the child.
                markPermissionsForChildMatchingParent(dataSourceToPermissionMap, privilege.getPermission(), privilege.getPermission().getParentPermissionIdEnum().get());
            } else {
                // Unrestricted permission without a parent: every data source fetched in doFill
                // receives it.
                availableDataSources
                        .forEach(dataSource -> markPermission(dataSourceToPermissionMap, privilege.getPermission(), dataSource));
            }
        } else if (!privilege.isExcludeRestricted().orElse(false)) {
            // A restricted privilege applies only to the resources linked under
            // MELDAVIK_REL_RESOURCES.
            fetchResourcesAndMarkPermissions(serenityClient, dataSourceToPermissionMap, privilege, SerenityRelationEnum.MELDAVIK_REL_RESOURCES);
        } else {
            // Exclude-restricted privileges take their resources from the MELDAVIK_REL_NA_RESOURCES
            // link instead.
            fetchResourcesAndMarkPermissions(serenityClient, dataSourceToPermissionMap, privilege, SerenityRelationEnum.MELDAVIK_REL_NA_RESOURCES);
        }
    }

    /**
     * Pages through the resources linked from the privilege under the given relation and marks the
     * privilege's permission on each data source they resolve to.
     */
    private void fetchResourcesAndMarkPermissions(SerenityClient serenityClient, Map<String, Pair<DataSource, Set<PermissionIDEnum>>> dataSourceToPermissionMap, Privilege privilege, SerenityRelationEnum serenityRelation) {
        // fetch the resources and mark the permissions
        Optional<URI> nextLink = privilege.getLinkUri(serenityRelation);
        while (nextLink.isPresent()) {
            // Devices and their data sources are embedded so that a device resource can be
            // expanded into data sources without further requests.
            URI uri = new SerenityUriBuilder(nextLink.get())
                    .embed(SerenityRelationEnum.MELDAVIK_REL_DEVICE)
                    .embed(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES)
                    .limit(555)
                    .build();

            Resources resources = serenityClient.requestUri(uri).get(Resources.class);

            // Resources of any other type are ignored.
            resources.getResources().forEach(resource -> {
                if (resource.getResourceType() == ResourceTypeEnum.DEVICE) {
                    Device device = (Device) resource;
                    // A device with no embedded data sources contributes nothing.
                    Optional<DataSources> dataSources = Optional.ofNullable((DataSources) device.getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES));
                    // Each data source is rebuilt with its device embedded so that getFieldValue
                    // can fill the device columns. If the id is already in the map, markPermission
                    // keeps the data source stored earlier and only adds the permission.
                    dataSources.ifPresent(ds -> ds.getDataSources().forEach(d -> markPermission(dataSourceToPermissionMap, privilege.getPermission(), DataSource.builder(d).addEmbedded(SerenityRelationEnum.MELDAVIK_REL_DEVICE, device).build())));
                } else if (resource.getResourceType() == ResourceTypeEnum.DATA_SOURCE) {
                    DataSource dataSource = (DataSource) resource;
                    // A directly linked data source is stored as returned; without an embedded
                    // device, its device columns come out null.
                    markPermission(dataSourceToPermissionMap, privilege.getPermission(), dataSource);
                }
            });

            Optional<CollectionHeader> collectionHeader = resources.getCollectionHeader();
            nextLink = collectionHeader.flatMap(ch -> ch.getLinkUri(SerenityRelationEnum.NEXT));
        }
    }

    /**
     * Mark all resources that currently have a parent permission with the specified permission
     * @param dataSourceToPermissionMap
     * @param permission
     * @param parentPermission
     */
    private void markPermissionsForChildMatchingParent(Map<String, Pair<DataSource, Set<PermissionIDEnum>>>
                                                               dataSourceToPermissionMap,
                                                       PermissionIDEnum permission,
                                                       PermissionIDEnum parentPermission) {
        // Changes the existing permission sets in place and never adds map entries.
        dataSourceToPermissionMap.values().forEach(pair -> {
            if (pair.getRight().contains(parentPermission)) {
                pair.getRight().add(permission);
            }
        });
    }

    private void markPermission(Map<String, Pair<DataSource, Set<PermissionIDEnum>>> dataSourceToPermissionMap, PermissionIDEnum permission, DataSource dataSource) {
        // The first DataSource stored for an id is kept, and later calls with the same id only add
        // to its set. Adding a permission that is already present changes nothing, since the set
        // is a HashSet.
        dataSourceToPermissionMap.computeIfAbsent(dataSource.getId(), id -> Pair.of(dataSource, new HashSet<>()));
        dataSourceToPermissionMap.get(dataSource.getId()).getRight().add(permission);
    }

    /**
     * Collects every data source page by page, each with its device embedded. Throws
     * IllegalStateException through Preconditions when the system resource has no data-sources
     * link.
     */
    private List<DataSource> fetchAllDataSources(SerenityClient serenityClient, SystemRepresentation systemResource) {
        List<DataSource> dataSourceList = new ArrayList<>();

        Optional<URI> nextLink = systemResource.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES);

        Preconditions.checkState(nextLink.isPresent(), "User does not have permission to read DataSources");

        while (nextLink.isPresent()) {
            URI dataSourcesUri = new SerenityUriBuilder(nextLink.get())
                    .embed(SerenityRelationEnum.MELDAVIK_REL_DEVICE)
                    .limit(555)
                    .build();

            DataSources dataSources = serenityClient
                    .requestUri(dataSourcesUri)
                    .get(DataSources.class);

            dataSources.getDataSources()
                    .stream()
                    .forEach(dataSourceList::add);

            Optional<CollectionHeader> collectionHeader = dataSources.getCollectionHeader();
            nextLink = collectionHeader.flatMap(ch -> ch.getLinkUri(SerenityRelationEnum.NEXT));
        }

        return dataSourceList;
    }

    /**
     * Builds a row whose values line up index for index with the selected report fields.
     */
    private Object[] getData(Role role, Pair<DataSource, Set<PermissionIDEnum>> permissionPair, List<ReportField> reportFields) {
        final Object[] values = new Object[reportFields.size()];
        for (int fieldIndex = 0; fieldIndex < reportFields.size(); fieldIndex++) {
            ReportField reportField = reportFields.get(fieldIndex);
            values[fieldIndex] = getFieldValue(role, permissionPair, reportField);
        }

        return values;
    }

    private Object getFieldValue(Role role, Pair<DataSource, Set<PermissionIDEnum>> permissionPair, ReportField reportField) {
        DataSource dataSource = permissionPair.getLeft();
        // Absent when the data source has no embedded device, in which case every device column is
        // null.
        Optional<Device> device = Optional.ofNullable((Device) dataSource.getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_DEVICE));
        switch (reportField.getType()) {
            case ROLE_NAME:
                return role.getName();
            case DATASOURCE_NAME:
                return dataSource.getName().orElse(null);
            case DEVICE_NAME:
                return device.flatMap(Device::getName).orElse(null);
            case DEVICE_IP:
                return device.map(Device::getIp).orElse(null);
            case DATASOURCE_NUMBER:
                return dataSource.getNumber().orElse(null);
            case DEVICE_COMMISSIONED:
                return device.map(Device::isCommissioned).orElse(null);
            case PERMISSION_SURVEIL_VIDEO:
            case PERMISSION_SURVEIL_VIDEO_PTZ:
            case PERMISSION_SURVEIL_VIDEO_PTZ_LOCK:
            case PERMISSION_SURVEIL_VIDEO_RECORD:
            case PERMISSION_INVEST_CLIPS:
            case PERMISSION_INVEST_CLIPS_MARKS:
            case PERMISSION_INVEST_CLIPS_MARKS_LOCKS:
            case PERMISSION_SUPER_PTZPRESETS:
            case PERMISSION_DEV_SETTINGS:
            case PERMISSION_SYS_RECORDING:
                // A permission column reads Yes when any permission held on the data source is one
                // of those mapped to the column. For PERMISSION_INVEST_CLIPS_MARKS, holding only
                // SURVEIL_VIDEO_MARKS is enough, because the multimap lists both for that column.
                return permissionPair.getRight().stream()
                        .filter(p -> reportFieldTypeToPermissionId.get(reportField.getType()).contains(p))
                        .findAny()
                        .isPresent() ? "Yes" : "No";
            case DEVICE_ID:
                return device.map(Device::getId).orElse(null);
            case DATASOURCE_ID:
                return dataSource.getId();
            default:
                return NA;
        }
    }

    /**
     * Union of the ids from all ROLE-type filters; duplicates collapse in the set.
     */
    private Set<String> getFilterIds(Report report) {
        return report
                .getFilters()
                .stream()
                .filter(rf -> rf.getType() == ReportFilter.Type.ROLE)
                .flatMap(rf -> rf.getFilterIds().stream())
                .collect(Collectors.toSet());
    }


    /**
     * Progress as the percentage of roles processed out of the total.
     * @param totalItems
     * @return
     */
    @Override
    protected int getProgress(int totalItems) {
        // Example: 3 roles processed out of 12 gives (100 * 3) / 12 = 25; integer division
        // truncates, so 1 of 3 gives 33. A total of zero or less reports 0 instead of dividing by
        // zero.
        if (totalItems > 0) {
            // Throws IllegalStateException if more roles have been counted than the reported
            // total.
            Preconditions.checkState(rolesProcessed <= totalItems, "Invalid progress state");
            return (100 * rolesProcessed) / totalItems;
        } else {
            return 0;
        }
    }

    private void incrementRolesProcessed() {
        this.rolesProcessed++;
    }
}
