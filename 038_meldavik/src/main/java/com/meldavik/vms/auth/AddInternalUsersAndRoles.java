/*
 * Ensures on every startup that a fixed set of internal roles and local users exists in the data
 * store. runTask first gets or creates four roles through createRole, each committed in its own
 * read-write transaction. It then opens one more transaction and walks the internal user names.
 * Missing users are built by createUser and inserted, and existing ones are repaired in place. The
 * product type decides which users are skipped and who gets run-as, and createUser relies on the
 * injected authentication, so bindAuthentication must run before runTask.
 */
package com.meldavik.vms.auth;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authentication;
import com.meldavik.vms.auth.api.PasswordType;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.SerenityConstants;
import com.meldavik.vms.serenity.types.PermissionIDEnum;
import com.meldavik.vms.util.debug.FirstRun;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;
import com.meldavik.vms.vxs.db.types.RoleInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Add internal usernames and role in the Serenity database if they do not yet exit. Also
 * update the privileges of the administrator role.
 */
@Component
@FirstRun
public class AddInternalUsersAndRoles implements RunOnce {
  private static final Logger LOG = LoggerFactory.getLogger(AddInternalUsersAndRoles.class);

  /**
   * runTask iterates these names and looks each one up in userRoles and userPasswordTypes, so the
   * names and the map keys go together.
   */
  private static final Set<String> internalUsers = SerenityConstants.INTERNAL_USER_NAMES;
  private static final String ADMIN_ROLE_NAME = "administrator";

  /**
   * Permissions for the internal_snmp role; createRole only adds the ones the role lacks and never
   * removes extra privileges.
   */
  private static final Set<PermissionIDEnum> snmpPermissions =
      ImmutableSet.<PermissionIDEnum>builder()
          .add(PermissionIDEnum.EVENTS_VIEWSYSEVENTS)
          .add(PermissionIDEnum.SURVEIL_VIDEO)
          .add(PermissionIDEnum.SYS_VIEWHEALTH)
          .build();

  /**
   * Permissions for the cloud_agent role, added the same additive way as snmpPermissions.
   */
  private static final Set<PermissionIDEnum> cloudAgentPermissions =
      ImmutableSet.<PermissionIDEnum>builder()
          .add(PermissionIDEnum.EVENTS_VIEWSYSEVENTS)
          .add(PermissionIDEnum.INVEST_CLIPS)
          .add(PermissionIDEnum.SURVEIL_VIDEO)
          .add(PermissionIDEnum.SYS_RECORDING)
          .add(PermissionIDEnum.SYS_VIEWHEALTH)
          .build();

  /**
   * Filled by bindAuthentication; createUser calls it, so it must be bound before runTask runs.
   */
  private Authentication authentication;

  @Inject
  public void bindAuthentication(Authentication authentication) {
    this.authentication = authentication;
  }

  /**
   * Builds a LOCAL-domain user but does not insert it; the caller inserts the result. Every user
   * built here has password expiration disabled and bypasses LDAP. forcePasswordChange stores the
   * epoch (DateTime(0)) as the last password change, the marker that runTask's repair branch
   * preserves; otherwise the current time is stored.
   */
  UserInfo createUser(
      String user,
      RoleInfo role,
      boolean forcePasswordChange,
      String password,
      PasswordType passwordType,
      boolean isHidden,
      DataStore datastore,
      boolean allowRunAs) {
    Preconditions.checkNotNull(password, "password must not be null");
    Preconditions.checkNotNull(passwordType, "Password type cannot be null");
    // The caller must already hold an open transaction, as runTask does around its user loop.
    datastore.assertInsideTransaction(true);
    UserInfo.Builder builder =
        UserInfo.builder()
            .id(UUID.randomUUID().toString())
            .addRoles(role)
            .name(user)
            .passwordType(passwordType)
            .upnInLowerCase(user.toLowerCase(Locale.ROOT))
            .domain("LOCAL")
            .passwordExpirationDisabled(true)
            .lastPasswordChanged(forcePasswordChange ? new DateTime(0) : DateTime.now())
            .bypassLdap(true)
            .allowRunAs(allowRunAs)
            .hidden(isHidden);
    // Runs before build() so whatever it writes into the builder ends up in the returned user.
    authentication.setInitialUserInfo(builder, password, passwordType, false);
    return builder.build();
  }

  /**
   * Gets or creates the named role, then inserts one privilege for each permission in perms that
   * the role does not yet hold, and commits. For example, if administrator already holds
   * INTERNAL_ADMIN, Sets.difference is empty and nothing is inserted, so repeated startups add no
   * duplicates.
   */
  RoleInfo createRole(String name, Set<PermissionIDEnum> perms, DataStore datastore) {
    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
      RoleInfo basicRole = addBasicRole(name, datastore);
      // Collectors.toMap throws IllegalStateException if two of the role's privileges share a
      // permission.
      Map<PermissionIDEnum, PrivilegeInfo> currentPerms =
          basicRole
              .getPrivileges()
              .stream()
              .collect(Collectors.toMap(PrivilegeInfo::getPermission, Function.identity()));
      for (PermissionIDEnum perm : Sets.difference(perms, currentPerms.keySet())) {
        PrivilegeInfo privilege =
            PrivilegeInfo.builder()
                .role(basicRole)
                .id(UUID.randomUUID().toString())
                .permission(perm)
                .build();
        // The privilege is attached to the in-memory role as well as inserted, so the returned
        // role includes it.
        basicRole.addPrivileges(privilege);
        datastore.insert(privilege);
      }
      tx.commit();
      return basicRole;
    }
  }

  /**
   * Returns the role with the given name, adding it as an internal role if it does not exist.
   *
   * @param datastore data store in which to search
   * @param roleName the role name that we are testing
   * @return the existing or new role
   */
  private RoleInfo addBasicRole(String roleName, DataStore datastore) {
    // Matches on the exact name; an existing role is returned as-is, and only a newly inserted one
    // is marked internal.
    Optional<RoleInfo> roleOpt = datastore.readOne(RoleInfo.class, RoleInfo.Field.NAME.isEqualTo(roleName));

    if (roleOpt.isPresent()) {
      return roleOpt.get();
    } else {
      LOG.info("Adding {} role", roleName);
      RoleInfo role =
          datastore.insert(
              RoleInfo.builder()
                  .id(UUID.randomUUID().toString())
                  .name(roleName)
                  .internal(true)
                  .build());
      return role;
    }
  }

  @Override
  public void runTask(ProductInformation product, DataStore datastore) throws Exception {
    // These four roles are committed before the user transaction below begins, and the users
    // reference them.
    RoleInfo adminRole = createRole(ADMIN_ROLE_NAME, ImmutableSet.of(PermissionIDEnum.INTERNAL_ADMIN), datastore);
    RoleInfo snmpRole = createRole("internal_snmp", snmpPermissions, datastore);
    RoleInfo cloudAgentRole = createRole("cloud_agent", cloudAgentPermissions, datastore);
    RoleInfo surveilVideoRole =
        createRole("_analyticserver", ImmutableSet.of(PermissionIDEnum.SURVEIL_VIDEO), datastore);

    // The admin, internal and rule_engine users all share the administrator role.
    Map<String, RoleInfo> userRoles =
        ImmutableMap.<String, RoleInfo>builder()
            .put("admin", adminRole)
            .put("internal", adminRole)
            .put("snmp", snmpRole)
            .put("cloud_agent", cloudAgentRole)
            .put("rule_engine", adminRole)
            .put("_analyticserver", surveilVideoRole)
            .build();

    Map<String, PasswordType> userPasswordTypes =
        ImmutableMap.<String, PasswordType>builder()
            .put("admin", PasswordType.HASH_PBKDF2_512_100)
            .put("internal", PasswordType.AES_128)
            .put("snmp", PasswordType.HASH_PBKDF2_512_100)
            .put("cloud_agent", PasswordType.HASH_PBKDF2_512_100)
            .put("rule_engine", PasswordType.AES_128)
            .put("_analyticserver", PasswordType.AES_128)
            .build();

    // Hidden is applied only when a user is created; the repair branch never changes it.
    Set<String> hiddenUsers = ImmutableSet.of("internal", "_analyticserver");

    // On these products only admin is created or repaired, and admin is granted run-as.
    boolean productOnlyUsesAdmin =
        product.getProductType() == ProductInformation.ProductType.VXANALYTICS
            || product.getProductType() == ProductInformation.ProductType.VXS;

    // Only these products get the _analyticserver user.
    boolean isManager = product.getProductType() == ProductInformation.ProductType.VXCORE
            || product.getProductType() == ProductInformation.ProductType.VXPRO;

    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
      // Trace on VXS: _analyticserver is skipped because VXS is not a manager, and snmp is skipped
      // because only admin is used.
      for (String userName : internalUsers) {
        // if this isn't a recording manger then don't create analyticserver
        if (userName.equals("_analyticserver") && !isManager) {
          continue;
        }

        boolean isAdmin = userName.equals("admin");
        if (productOnlyUsesAdmin && !isAdmin) {
          continue;
        }

        // Matches on name and the LOCAL domain that createUser assigns, so a same-named user in
        // another domain is not taken for the internal one.
        Optional<UserInfo> userOpt = datastore.readOne(UserInfo.class,
                Query.and(
                    UserInfo.Field.NAME.isEqualTo(userName),
                    UserInfo.Field.DOMAIN.isEqualTo("LOCAL"))
        );

        if (!userOpt.isPresent()) {
          LOG.info("Adding {} user", userName);
          // Every user other than admin gets a random UUID as its password.
          String password = isAdmin ? userName : UUID.randomUUID().toString();
          boolean isHidden = hiddenUsers.contains(userName);
          // Always force admin password change.  Do not force any other users
          boolean forcePasswordChange = isAdmin ? true : false;
          UserInfo userInfo = createUser(userName, userRoles.get(userName), forcePasswordChange,
                                         password, userPasswordTypes.get(userName), isHidden, datastore,
                                         productOnlyUsesAdmin);
          datastore.insert(userInfo);
        } else {
          // Existing users keep their password and roles; only the flags below and, if empty, the
          // role list are changed.
          UserInfo existing = userOpt.get();
          if (!existing.isBypassLdap()) {
            // don't attempt ldap for internal users!
            existing.setBypassLdap(true);
          }
          // only admin needs run-as in vxs & analytics
          if (productOnlyUsesAdmin && isAdmin) {
            // Run-as is only ever granted here, never revoked.
            existing.setAllowRunAs(true);
          }
          // always force this just to be ultra-safe
          if (!existing.isPasswordExpirationDisabled()) {
            existing.setPasswordExpirationDisabled(true);
            // The change date is reset together with disabling expiry, so the stored date is
            // current, unless it holds the forced-change marker.
            if (existing.getLastPasswordChanged() == null
                || existing.getLastPasswordChanged().getMillis() != 0) {
              existing.setLastPasswordChanged(DateTime.now());
            }
          }
          // on the off chance someone deleted the role of an internal user, restore it.
          if (existing.getRoles().isEmpty()) {
            existing.addRoles(userRoles.get(userName));
          }
        }
      }
      // One commit covers all users; an exception in the loop leaves the block without committing.
      tx.commit();
    }
  }

  @Override
  public String getActionName() {
    return "AddInternalUsersAndRoles";
  }

  @Override
  public HowOften howOftenToRun() {
    // Runs on every startup, which is why each step above checks for existing roles, privileges
    // and users first.
    return HowOften.ONCE_PER_STARTUP;
  }

  @Override
  public double getExecutionOrder() {
    return 1d;
  }
}
