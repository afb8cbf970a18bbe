/*
 * Seeds the local user store when the component activates. It makes sure an internal administrator
 * role and an internal SNMP role exist with their required permissions, then creates any internal
 * user missing from the LOCAL domain. Each role is prepared in its own committed transaction
 * before the user transaction opens, so the users can be attached to them. Existing roles and
 * users are reused as they are, apart from gaining any missing permissions, so a second run only
 * fills gaps.
 */
package com.meldavik.vms.auth;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.serenity.SerenityConstants;
import com.meldavik.vms.serenity.types.PermissionIDEnum;
import com.meldavik.vms.util.debug.FirstRun;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;
import com.meldavik.vms.vxs.db.types.RoleInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@FirstRun
public class AddInternalUsersAndRoles {
    private final static Logger LOG = LoggerFactory.getLogger(AddInternalUsersAndRoles.class);
    private static final Set<String> internalUsers = SerenityConstants.INTERNAL_USER_NAMES;
    private static final String ADMIN_ROLE_NAME = "administrator";
    /**
     * Permissions granted to the internal SNMP role; the administrator role gets only
     * INTERNAL_ADMIN.
     */
    private static final Set<PermissionIDEnum> snmpPermissions = ImmutableSet.<PermissionIDEnum>builder()
            .add(PermissionIDEnum.EVENTS_VIEWSYSEVENTS,
                 PermissionIDEnum.SURVEIL_VIDEO,
                 PermissionIDEnum.SYS_VIEWHEALTH)
            .build();
    private ProductInformation product;
    private DataStore datastore;

    @Reference
    public void bindDataStore(DataStore ds) {
        this.datastore = ds;
    }

    @Reference
    public void bindProductInformation(ProductInformation pi) {
        product = pi;
    }

    /**
     * Both roles are resolved before the user loop starts, so each newly created user can be given
     * one of them.
     */
    @Activate
    public void start() throws DataStoreException {
        RoleInfo adminRole = createRole(ADMIN_ROLE_NAME, ImmutableSet.of(PermissionIDEnum.INTERNAL_ADMIN));
        RoleInfo snmpRole = createRole("internal_snmp", snmpPermissions);
        try(DbTransaction tx = datastore.beginReadWriteTransaction()){
            for (String userName : internalUsers) {
                // Users are matched by exact name within the LOCAL domain, so a user with the same
                // name in another domain does not stop the internal one from being created.
                Optional<UserInfo> userOpt = datastore.readOne(UserInfo.class,
                        Query.and(UserInfo.Field.NAME.isEqualTo(userName),
                                UserInfo.Field.DOMAIN.isEqualTo("LOCAL")));
                if (!userOpt.isPresent()) {
                    LOG.info("Adding {} user", userName);
                    // Only the exact name snmp gets the SNMP role; every other internal name,
                    // admin included, gets the administrator role.
                    boolean isAdmin = userName.equals("admin");
                    boolean isSnmp = userName.equals("snmp");
                    // admin starts with its own name as its password; every other user gets a
                    // random UUID string.
                    String password = isAdmin ? userName : UUID.randomUUID().toString();
                    //admin password must be changed on first login
                    boolean forcePasswordChange = isAdmin;
                    UserInfo.Builder builder = UserInfo.builder()
                                              .id(UUID.randomUUID().toString())
                                              .addRoles(isSnmp?snmpRole:adminRole)
                                              .name(userName)
                                              .nameInLowerCase(userName.toLowerCase())
                                              .forcePasswordReset(forcePasswordChange)
                                              .domain("LOCAL");
                    // UserUtil fills the password fields from the plain password before the user
                    // is built and inserted.
                    UserUtil.setPasswordFields(builder, password);
                    datastore.insert(builder.build());
                }
            }
            // All inserted users are committed together; if an exception escapes first, the
            // transaction closes without this commit.
            tx.commit();
        }
    }

    private RoleInfo createRole(String name, Set<PermissionIDEnum> perms) {
        try(DbTransaction tx = datastore.beginReadWriteTransaction()) {
            RoleInfo basicRole = addBasicRole(name);
            // Indexes the role's current privileges by permission; Collectors.toMap throws
            // IllegalStateException if the role holds two privileges for the same permission.
            Map<PermissionIDEnum, PrivilegeInfo> currentPerms = basicRole.getPrivileges().stream()
                    .collect(Collectors.toMap(PrivilegeInfo::getPermission, Function.identity()));
            // Only permissions the role lacks are added, and privileges outside the requested set
            // are kept; for example, an existing internal_snmp role holding SYS_VIEWHEALTH gets
            // EVENTS_VIEWSYSEVENTS and SURVEIL_VIDEO added.
            for (PermissionIDEnum perm : Sets.difference(perms, currentPerms.keySet())) {
                basicRole.addPrivileges(PrivilegeInfo.builder()
                                                     .role(basicRole)
                                                     .id(UUID.randomUUID().toString())
                                                     .permission(perm)
                                                     .build());
            }
            tx.commit();
            return basicRole;
        }
    }

    private RoleInfo addBasicRole(String roleName) {
        // Roles are looked up by name alone, so an existing role with this name is reused whether
        // or not it is marked internal.
        Optional<RoleInfo> roleOpt = datastore.readOne(RoleInfo.class, RoleInfo.Field.NAME.isEqualTo(roleName));
        if (roleOpt.isPresent()) {
            return roleOpt.get();
        }
        LOG.info("Adding {} role", roleName);
        RoleInfo role = datastore.insert(RoleInfo.builder().id(UUID.randomUUID().toString()).name(roleName).internal(true).build());
        return role;
    }
}
