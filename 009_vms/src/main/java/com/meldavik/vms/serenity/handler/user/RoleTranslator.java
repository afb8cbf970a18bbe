/*
 * Turns stored role records into API Role resources. Roles whose name is in
 * RolesHandler.HIDDEN_ROLE_NAMES are dropped, as are roles the base class's rejectItem check
 * refuses. The stream overload sends each record through the single-record translate and keeps
 * only the present results, so a rejected role disappears from the output instead of ending the
 * stream. Each role's links are built here and then narrowed by the base class's filterLinks.
 * Internal roles never receive edit or delete links. The Authorization passed to the constructor
 * reaches the base class through getAuth.
 */
package com.meldavik.vms.serenity.handler.user;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.translator.TranslatorBase;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Role;
import com.meldavik.vms.serenity.types.SerenityLinks;
import com.meldavik.vms.vxs.db.types.RoleInfo;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleTranslator extends TranslatorBase {

    private static final Logger LOG = LoggerFactory.getLogger(RoleTranslator.class);

    private Authorization auth;

    public RoleTranslator(Authorization auth) {
        super(ResourceTypeEnum.ROLE);
        LOG.debug("Creating role translator");
        this.auth = auth;
    }

    /**
     * The stream is lazy, so no role is translated until the caller consumes it. Order is kept and
     * an empty input gives an empty output.
     */
    public Stream<Role> translate(Stream<RoleInfo> roles) {
        return roles
            .map(r -> translate(r))
            .filter(Optional::isPresent)
            .map(Optional::get);
    }

    public Optional<Role> translate(RoleInfo role) {
        // The || short-circuits, so rejectItem is only consulted for roles whose name is not
        // hidden.
        if (RolesHandler.HIDDEN_ROLE_NAMES.contains(role.getName()) ||
            rejectItem(role, role.getId(), Optional.empty())) {
            return Optional.empty();
        }

        // lastModified is the time of translation, not a value read from the stored record, so two
        // reads of an unchanged role report different times.
        Role serenityRole = Role.builder()
            .name(role.getName())
            .id(role.getId())
            .internal(role.isInternal())
            .addLinks(filteredLinks(role))
            .systemId(SystemIdProvider.getSystemId())
            .lastModified(DateTime.now())
            .build();
        return Optional.of(serenityRole);
    }

    private ImmutableMap<SerenityRelationEnum, URI> filteredLinks(RoleInfo role) {
        // The same role id and empty third argument given to rejectItem are passed to filterLinks
        // along with the full link map built below.
        return filterLinks(role, role.getId(), Optional.empty(), buildLinks(role.isInternal(), role.getId()));
    }

    /**
     * SELF, privileges and users links are always added. For id "abc", SELF, EDIT and delete all
     * point to /system/roles/abc, and the other two come from their own handlers.
     */
    private Map<SerenityRelationEnum, URI> buildLinks(boolean internal, String id) {
        ImmutableMap.Builder<SerenityRelationEnum, URI> builder = SerenityLinks.<SerenityRelationEnum, URI>builder()
            .put(SerenityRelationEnum.SELF, RolesHandler.createUriForSingleRole(id))
            .put(SerenityRelationEnum.MELDAVIK_REL_PRIVILEGES, PrivilegesHandler.createUriForPrivileges(id))
            .put(SerenityRelationEnum.MELDAVIK_REL_USERS, UsersHandler.createUriForUsersOfRole(id));

        // Internal roles are read-only through this API, which matches deleteRole refusing them.
        if(!internal) {
            builder
                .put(SerenityRelationEnum.EDIT, RolesHandler.createUriForSingleRole(id))
                .put(SerenityRelationEnum.MELDAVIK_REL_DELETE, RolesHandler.createUriForSingleRole(id));
        }

        return builder.build();
    }

    @Override
    protected Authorization getAuth() {
        return auth;
    }
}
