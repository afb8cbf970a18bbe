/*
 * Turns a role's stored privilege records into API Privilege objects with hypermedia links. The
 * collection form of translate maps each record through the single-record form and drops the
 * rejected ones. The single form asks the TranslatorBase filterItem check first, then copies the
 * record's fields and adds links. buildLinks assembles the full link map and filteredLinks passes
 * it through filterLinks. The Authorization given to the constructor is handed to the base class
 * through getAuth.
 */
package com.meldavik.vms.serenity.handler.user;

import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_DELETE;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_LINK;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_NA_RESOURCES;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_RESOURCES;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_UNLINK;
import static com.meldavik.vms.serenity.SerenityRelationEnum.SELF;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.datasources.DataSourcesHandler;
import com.meldavik.vms.serenity.handler.devices.DevicesHandler;
import com.meldavik.vms.serenity.handler.ui.DrawingsHandler;
import com.meldavik.vms.serenity.translator.TranslatorBase;
import com.meldavik.vms.serenity.types.Privilege;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityLinks;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrivilegeTranslator extends TranslatorBase {

    private static final Logger LOG = LoggerFactory.getLogger(PrivilegeTranslator.class);
    /**
     * Assigned once in the constructor and only read through getAuth.
     */
    private Authorization auth;

    public PrivilegeTranslator(Authorization auth) {
        super(ResourceTypeEnum.PRIVILEGE);
        LOG.debug("Creating Privilege translator");

        this.auth = auth;
    }

    /**
     * The stream is lazy, so no record is translated until the caller consumes it. Rejected
     * records become empty Optionals and are dropped, so the result can be shorter than the input
     * collection.
     */
    public Stream<Privilege> translate(String roleId, Collection<PrivilegeInfo> privileges) {
        return privileges.stream()
            .map(p -> translate(roleId, p))
            .filter(Optional::isPresent)
            .map(Optional::get);
    }

    public Optional<Privilege> translate(String roleId, PrivilegeInfo privilege) {
        // When filterItem rejects the record, no Privilege is produced at all, not even one
        // without links.
        if (!filterItem(privilege, privilege.getId(), Optional.of(roleId))) {
            return Optional.empty();
        }

        Privilege serenityPrivilege = Privilege.builder()
            .permission(privilege.getPermission())
            .restricted(privilege.isRestricted())
            .id(privilege.getId())
            .priority(privilege.getPriority())
            .excludeRestricted(privilege.isExcludingRestrictions())
            .addLinks(filteredLinks(roleId, privilege))
            .systemId(SystemIdProvider.getSystemId())
            .lastModified(privilege.getLastModified())
            .build();

        return Optional.of(serenityPrivilege);
    }

    /**
     * The complete link set is built first, then filterLinks from the base class decides which
     * entries survive, given the privilege, its id and the role id.
     */
    private ImmutableMap<SerenityRelationEnum, URI> filteredLinks(String roleId, PrivilegeInfo privilege) {
        return filterLinks(privilege, privilege.getId(), Optional.of(roleId),
            buildLinks(roleId, privilege.getId(), privilege));
    }

    private Map<SerenityRelationEnum, URI> buildLinks(String roleId, String id, PrivilegeInfo privilege) {
        ImmutableMap.Builder<SerenityRelationEnum, URI> builder = SerenityLinks.builder();

        // SELF is added for every privilege. For roles that are not internal, EDIT and DELETE
        // reuse this same single-privilege URI and differ only in their relation.
        builder.put(SELF, PrivilegesHandler.createUriForSinglePrivilege(roleId, id));

        // privileges of internal roles are read-only
        if (!privilege.getRole().isInternal()) {
            builder.put(SerenityRelationEnum.EDIT, PrivilegesHandler.createUriForSinglePrivilege(roleId, id))
                .put(MELDAVIK_REL_DELETE, PrivilegesHandler.createUriForSinglePrivilege(roleId, id));

            // if the permission is about a specific type it supports linking
            if (privilege.getPermission().getRestrictedResourceType() != ResourceTypeEnum.NONE) {
                // Link, unlink and resources relations are added only when the permission is
                // restricted to a resource type other than NONE.
                builder.put(MELDAVIK_REL_LINK, PrivilegesHandler.createUriForLink(roleId, id))
                    .put(MELDAVIK_REL_UNLINK, PrivilegesHandler.createUriForUnlink(roleId, id))
                    .put(MELDAVIK_REL_RESOURCES, PrivilegesHandler.createUriForResources(roleId, id));

                // A privilege with no restriction tag still gets a not-tagged URI, built from the
                // literal "empty". For example, a DEVICE permission without a tag gets
                // DevicesHandler.createUriForNotTagged("empty").
                String tagId = privilege.getRestrictions().map(TagInfo::getId).orElse("empty");

                // according to the restricted resource type
                // create the NA (not applicable) URI:
                // the resources that are not tagged by this privilege's restriction
                switch (privilege.getPermission().getRestrictedResourceType()) {
                    // Only data sources, devices, drawings and users have a not-tagged URI here.
                    case DATA_SOURCE:
                        builder.put(MELDAVIK_REL_NA_RESOURCES, DataSourcesHandler.createUriForNotTagged(tagId));
                        break;
                    case DEVICE:
                        builder.put(MELDAVIK_REL_NA_RESOURCES, DevicesHandler.createUriForNotTagged(tagId));
                        break;
                    case DRAWING:
                        builder.put(MELDAVIK_REL_NA_RESOURCES, DrawingsHandler.createUriForNotTagged(tagId));
                        break;
                    case USER:
                        builder.put(MELDAVIK_REL_NA_RESOURCES, UsersHandler.createUriForNotTagged(tagId));
                        break;
                    // Any other restricted type only logs a warning and gets no NA_RESOURCES link,
                    // while the link, unlink and resources relations added above are kept.
                    default:
                        LOG.warn("What permission restricts on {}? {}", privilege.getPermission().getRestrictedResourceType(),
                            privilege.getPermission());
                        break;
                }
            }
        }

        return builder.build();
    }

    @Override
    protected Authorization getAuth() {
        return this.auth;
    }
}
