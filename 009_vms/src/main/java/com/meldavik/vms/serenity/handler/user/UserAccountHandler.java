/*
 * Reads and changes two per-user account flags, enabled and allow-run-as, at
 * /system/user_account/{user_id}. Both methods load the user first and check the caller's
 * permission against that record, so a missing user gives not found before any authorization
 * failure. The read adds an edit link only when the caller may update the account and is not that
 * user. The patch enforces the same two conditions as authorization checks. The patch changes the
 * flags inside a read-write transaction and then clears the cached permissions.
 */
package com.meldavik.vms.serenity.handler.user;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.UserAccount;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.net.URI;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Authorized(ResourceTypeEnum.USER_ACCOUNT)
@Path(UserAccountHandler.PATH)
@Component
public class UserAccountHandler implements RestSingleton {

    public static final String PATH = "/system/user_account/{user_id}";
    private static final Logger LOG = LoggerFactory.getLogger(UserAccountHandler.class);

    private Authorization auth;
    private DataStore dataStore;

    public static URI createUriForUserAccount(String userId) {
        // For example, user id "u1" gives /system/user_account/u1 by filling {user_id} in PATH.
        return UriBuilder
                .fromPath(UserAccountHandler.PATH)
                .build(userId);
    }

    @Inject
    public void bindAuth(Authorization auth) {
        this.auth = auth;
    }

    @Inject
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * This will return a single user account.
     *
     * @return the user account
     */

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public UserAccount getUserAccount(@PathParam("user_id") final String userId) {

        UserInfo userInfo = Preconditions.checkIsPresent(dataStore.getById(UserInfo.class, userId),
                Preconditions.NotFound);

        // Read permission is checked per record, so the result may depend on which user is being
        // read.
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.USER_ACCOUNT, userInfo, userId, CrudOperationEnum.READ));

        final URI uri = UserAccountHandler.createUriForUserAccount(userId);
        // The SELF link is always present. The same URI is reused for EDIT below, because the
        // PATCH method lives at this path.
        UserAccount.Builder builder = UserAccount.builder()
                .enabled(userInfo.isEnabled())
                .allowRunAs(userInfo.isAllowRunAs())
                .addLinks(SerenityRelationEnum.SELF, uri);

        // You cannot change your account status so don't give them a link
        if (auth.isPermissible(ResourceTypeEnum.USER_ACCOUNT, userInfo, userId, CrudOperationEnum.UPDATE)
                && !auth.getContextUser().map(UserInfo::getId).orElse("").equals(userId)) {
            builder.addLinks(SerenityRelationEnum.EDIT, uri);
        }

        // Every returned account carries the system id from SystemIdProvider.
        return builder
                .systemId(SystemIdProvider.getSystemId())
                .build();
    }

    @PATCH
    @Consumes("application/vnd.meldavik.patch+json")
    public void patch(@PathParam("user_id") final String userId,
                      @PatchReader.Validate(UserAccount.FieldEnum.class) final UserAccount.Patch patch) {

        // A missing patch body is rejected before the transaction opens.
        Preconditions.checkValid(patch != null, "Must provide patch");

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {

            // The lookup happens inside the transaction, so the later changes are made to the
            // record read here.
            final UserInfo userInfo = Preconditions.checkIsPresent(dataStore.getById(UserInfo.class, userId),
                    Preconditions.NotFound);
            Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.USER_ACCOUNT, userInfo, userId,
                    CrudOperationEnum.UPDATE));
            // With no context user the comparison uses an empty string, so this check passes
            // unless userId itself is empty.
            Preconditions.checkAuthorization(!auth.getContextUser().map(UserInfo::getId).orElse("").equals(userId));

            if (patch.isEnabledSet()) {
                // A flag marked as set but carrying no value enables the account. allowRunAs, by
                // contrast, falls back to false in the same case.
                final Boolean enabled = patch.isEnabled().orElse(Boolean.TRUE);
                LOG.info("{} user {}", (enabled ? "Enabled" : "Disabled"), userInfo.getName());
                userInfo.setEnabled(enabled);
            }
            if (patch.isAllowRunAsSet()) {
                // The account a member system's aggregator (VxPro) logs in with acts for its users.
                userInfo.setAllowRunAs(patch.isAllowRunAs().orElse(Boolean.FALSE));
            }
            // Commits the flag changes before the try closes the transaction.
            tx.commit();
        }

        // Runs only when the transaction completed without an exception, after it has closed, so
        // later permission checks are not answered from the cache.
        auth.invalidateCachedPermissions();
    }
}
