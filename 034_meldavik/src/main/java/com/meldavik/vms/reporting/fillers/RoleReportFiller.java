/*
 * Produces the role report by paging through roles, with their privileges embedded in the same
 * response, and writing one row per role. Each selected field is resolved by its type. The
 * FIELD_GROUP column becomes a list that holds one inner list per privilege, with the selected
 * sub-field values in order after homogenizeValues. When the role has no privileges, that column
 * is instead a flat list of empty strings. Progress is updated after each page from the total item
 * count in the page header.
 */
package com.meldavik.vms.reporting.fillers;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportWriter;
import com.meldavik.vms.reporting.util.PermissionIdNameMapper;
import com.meldavik.vms.reporting.util.SerenityUriBuilder;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.Privilege;
import com.meldavik.vms.serenity.types.Privileges;
import com.meldavik.vms.serenity.types.Role;
import com.meldavik.vms.serenity.types.Roles;
import com.meldavik.vms.serenity.types.SystemRepresentation;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills the Role report data.
 *
 */
public class RoleReportFiller extends BaseReportFiller {

    private static final Logger LOG = LoggerFactory.getLogger(RoleReportFiller.class);
    /**
     * Placeholder for unhandled field types, used both for top-level fields and for privilege
     * sub-fields.
     */
    private static final String NA = "N/A";

    /**
     * Creates a {@link RoleReportFiller} which is used
     * to retrieve the specific Serenity resources for the Role report.
     *
     * @param writer The report writer.
     * @param clientBuilder The builder for the serenity client.
     */
    public RoleReportFiller(ReportWriter writer, SerenityClientBuilder clientBuilder) {
        super(writer, clientBuilder, Report.Type.ROLE);
    }

    /**
     * This method executes the actual logic to read the roles data from the Serenity service.
     *
     * @param report The report to fill.
     * @param serenityClient The serenity client.
     * @param system The VmsSystem resource.
     */
    @Override
    public void doFill(Report report, SerenityClient serenityClient, SystemRepresentation system) {
        Optional<URI> nextLink = system.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ROLES);
        // A missing roles link is treated as lacking permission, and checkState throws
        // IllegalStateException before any request is made.
        Preconditions.checkState(nextLink.isPresent(), "User does not have permission to read Roles");
        while (nextLink.isPresent()) {
            // Embedding privileges means getData can read them from each role without a separate
            // request per role.
            URI rolesUri = new SerenityUriBuilder(nextLink.get())
                    .embed(SerenityRelationEnum.MELDAVIK_REL_PRIVILEGES)
                    .limit(555)
                    .build();
            Roles roles = serenityClient.requestUri(rolesUri).get(Roles.class);
            roles.getRoles().forEach(role -> writeRow(getData(report.getSelectedFields(), role)));
            Optional<CollectionHeader> collectionHeader = roles.getCollectionHeader();
            // Optional.map turns the null from orElse into an empty Optional, so a header without
            // a NEXT link ends the loop just as a missing header does.
            nextLink = collectionHeader
                    .map(ch -> ch.getLinkUri(SerenityRelationEnum.NEXT).orElse(null));
            collectionHeader
                    .flatMap(CollectionHeader::getTotalItems)
                    .ifPresent(t -> report.updateProgress(getProgress(t)));
        }
    }

    private Object[] getData(List<ReportField> reportFields, Role role) {
        LOG.info("Fetching the Roles info for {}", role.getId());
        Object[] values = new Object[reportFields.size()];
        // A role with no embedded privileges entry gives an empty Optional, which getPermissions
        // treats the same as an empty privilege list.
        Optional<Privileges> privileges = Optional.ofNullable(
                (Privileges)role
                        .getEmbedded()
                        .get(SerenityRelationEnum.MELDAVIK_REL_PRIVILEGES));

        for (int fieldIndex = 0; fieldIndex < reportFields.size(); fieldIndex++) {
            ReportField reportField = reportFields.get(fieldIndex);
            switch (reportField.getType()) {
                case ROLE_ID:
                    values[fieldIndex] = role.getId();
                    break;
                case ROLE_NAME:
                    values[fieldIndex] = role.getName();
                    break;
                case FIELD_GROUP:
                    values[fieldIndex] = getPermissions(privileges, reportField);
                    break;
                default:
                    values[fieldIndex] = NA;
            }
        }
        return values;
    }

    private Object getPermissions(Optional<Privileges> rolePrivileges, ReportField reportField) {
        // Both a missing privileges entry and an empty list lead to the else branch below.
        List<Privilege> privileges = rolePrivileges.map(Privileges::getPrivileges).orElseGet(ImmutableList::of);
        if (!privileges.isEmpty()) {
            ImmutableList.Builder<ImmutableList<Object>> rolesPermissionInfo = new ImmutableList.Builder<>();
            privileges.stream().forEach(privilege -> {
                int reportSubFieldSize = reportField.getSelectedSubFields().size();
                Object[] subValues = new Object[reportSubFieldSize];
                for (int subFieldIndex = 0; subFieldIndex < reportSubFieldSize; subFieldIndex++) {
                    ReportField subReportField = reportField.getSelectedSubFields().get(subFieldIndex);
                    switch (subReportField.getType()) {
                        case PRIVILEGE_PERMISSION:
                            subValues[subFieldIndex] = PermissionIdNameMapper.getPermissionName(privilege.getPermission());
                            break;
                        case PRIVILEGE_PRIORITY:
                            // Priority and restricted values may be null here.
                            subValues[subFieldIndex] = privilege.getPriority().orElse(null);
                            break;
                        case PRIVILEGE_RESTRICTED:
                            subValues[subFieldIndex] = privilege.isRestricted().orElse(null);
                            break;
                        default:
                            subValues[subFieldIndex] = NA;
                            break;
                    }
                }
                // ImmutableList.copyOf rejects null elements, so any null priority or restricted
                // value must already have been replaced by homogenizeValues before this copy.
                rolesPermissionInfo.add(ImmutableList.copyOf(homogenizeValues(subValues)));
            });
            return rolesPermissionInfo.build();
        } else {
            // No privileges gives one flat list with an empty string per selected sub-field; for
            // example, three sub-fields give ["", "", ""].
            return reportField.getSelectedSubFields()
                    .stream()
                    .map(s -> "")
                    .collect(ImmutableList.toImmutableList());


        }
    }
}
