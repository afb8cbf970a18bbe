/*
 * Exposes the single LDAP configuration as a REST resource: a GET that reads it, a PATCH that
 * edits it, and a POST to a "validate" sub-path that tests candidate settings. The GET and PATCH
 * both use the first LdapConfigInfo row in the datastore, and a missing row yields NotFound. The
 * PATCH applies only the fields present in the patch and checks the merged result through
 * Authentication when it is enabled. It commits and then expires external-user auth tokens. The
 * validate endpoint builds a transient LdapConfigInfo from the posted values and runs the same
 * Authentication check with the supplied user credentials.
 */
package com.meldavik.vms.serenity.handler.config;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authentication;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.types.ConfigLdap;
import com.meldavik.vms.serenity.types.ConfigLdapValidationCredentials;
import com.meldavik.vms.serenity.types.ResourceBoolean;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityError;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.vxs.db.types.LdapConfigInfo;

import java.net.URI;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

@Component
@Path(ConfigLdapHandler.PATH)
@Authorized(ResourceTypeEnum.CONFIG_LDAP)
public class ConfigLdapHandler implements RestSingleton {

    public static final String PATH = "/system/{version}/config/ldap";

    private static final String VALIDATE = "validate";

    private Authorization auth;
    private DataStore datastore;
    private Authentication authentication;

    public static URI createUriForLdapConfig() {
        return UriBuilder.fromPath(PATH).build(RequestContext.getVersion());
    }

    /**
     * This builds the same URI as the POST endpoint's route, and the GET advertises it under the
     * VALIDATE relation.
     */
    public static URI createUriForLdapConfigValidate() {
        return UriBuilder.fromPath(PATH).path(VALIDATE).build(RequestContext.getVersion());
    }

    @Inject
    public ConfigLdapHandler(Authorization auth, DataStore datastore, Authentication authentication) {
        this.auth = auth;
        this.datastore = datastore;
        this.authentication = authentication;
    }

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public ConfigLdap getConfigLdap() {
        // The empty string stands for the resource id because there is one LDAP configuration and
        // not a collection.
        SerenityPreconditions.checkAuthorization(
                auth.isPermissible(ResourceTypeEnum.CONFIG_LDAP, "", CrudOperationEnum.READ));
        // Only the first row of readAll is used. If several rows existed, which one counts would
        // depend on the datastore's ordering.
        LdapConfigInfo ldapConfigInfo = SerenityPreconditions
                .checkIsPresent(datastore.readAll(LdapConfigInfo.class).stream().findFirst(), SerenityPreconditions.NotFound);
        ConfigLdap.Builder builder = ConfigLdap.builder()
                .systemId(SystemIdProvider.getSystemId())
                .addLinks(SerenityRelationEnum.SELF, ConfigLdapHandler.createUriForLdapConfig())
                .addLinks(SerenityRelationEnum.EDIT, ConfigLdapHandler.createUriForLdapConfig())
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_VALIDATE, createUriForLdapConfigValidate());
        // Absent optionals map two ways: searchDn and objectClasses become "", and the vx DNs and
        // ssoDomain become null. The stored search DN password is never copied into the response.
        builder.baseDn(ldapConfigInfo.getBaseDn())
                .searchDn(ldapConfigInfo.getSearchDn().orElse(""))
                .serverName(new Host(ldapConfigInfo.getServerName()))
                .serverPort(ldapConfigInfo.getServerPort())
                .enabled(ldapConfigInfo.isEnabled())
                .ldapUsersAndRoles(ldapConfigInfo.isLdapUsersAndRoles())
                .objectClasses(ldapConfigInfo.getObjectClasses().orElse(""))
                .searchAttributes(ldapConfigInfo.getSearchAttributes())
                .serverTlsEnabled(ldapConfigInfo.isServerTlsEnabled())
                .vxRootDn(ldapConfigInfo.getVxRootDn().orElse(null))
                .vxSystemDn(ldapConfigInfo.getVxSystemDn().orElse(null))
                .twoStageBinding(ldapConfigInfo.isTwoStageBinding())
                .sso(ldapConfigInfo.isSso())
                .ssoDomain(ldapConfigInfo.getSsoDomain().orElse(null));

        return builder.build();
    }

    @PATCH
    @Consumes("application/vnd.meldavik.patch+json")
    public Response modifyConfigLdap(@PatchReader.Validate(ConfigLdap.FieldEnum.class) ConfigLdap.Patch patch)
            throws DataStoreException {
        // A null patch is rejected as BadRequest before a transaction is opened.
        SerenityPreconditions.checkNotNull(patch, SerenityPreconditions.BadRequest, "Must provide a patch");

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            // Authorization is checked inside the transaction, before the row is read or modified.
            SerenityPreconditions.checkAuthorization(
                    auth.isPermissible(ResourceTypeEnum.CONFIG_LDAP, "", CrudOperationEnum.UPDATE));
            LdapConfigInfo ldapConfigInfo = SerenityPreconditions
                    .checkIsPresent(datastore.readAll(LdapConfigInfo.class).stream().findFirst(), SerenityPreconditions.NotFound);

            // Each field is copied only when present in the patch. Absent fields keep their stored
            // values.
            if (patch.getBaseDn().isPresent()) {
                ldapConfigInfo.setBaseDn(patch.getBaseDn().get());
            }

            if (patch.isEnabled().isPresent()) {
                ldapConfigInfo.setEnabled(patch.isEnabled().get());
            }

            if (patch.isLdapUsersAndRoles().isPresent()) {
                ldapConfigInfo.setLdapUsersAndRoles(patch.isLdapUsersAndRoles().get());
            }

            if (patch.getObjectClasses().isPresent()) {
                ldapConfigInfo.setObjectClasses(patch.getObjectClasses().get());
            }

            if (patch.getServerName().isPresent()) {
                // The patch carries the server name as a typed value, so it is stored as its
                // trimmed string form.
                ldapConfigInfo.setServerName(patch.getServerName().get().toString().trim());
            }

            if (patch.getServerPort().isPresent()) {
                ldapConfigInfo.setServerPort(patch.getServerPort().get());
            }

            // This needs both the "set" flag and a value. An explicit null for TLS or search DN
            // leaves the stored value unchanged rather than clearing it.
            if (patch.isServerTlsEnabledSet() && patch.isServerTlsEnabled().isPresent()) {
                ldapConfigInfo.setServerTlsEnabled(patch.isServerTlsEnabled().get());
            }

            if (patch.isSearchDnSet() && patch.getSearchDn().isPresent()) {
                // Trimming before emptyToNull means a blank value such as "   " is stored as null,
                // not as an empty string.
                ldapConfigInfo.setSearchDn(Strings.emptyToNull(patch.getSearchDn().get().trim()));
            }

            // Unlike the fields above, an explicit null or "" here clears the password to null.
            // Any other value is encrypted with CryptoUtil before storage, the same form
            // validateLdapCredentials produces.
            if (patch.isSearchDnPasswordSet()) {
                String searchDnPassword = Strings.isNullOrEmpty(patch.getSearchDnPassword().orElse(null)) ? null
                        : CryptoUtil.encryptString(patch.getSearchDnPassword().get());
                ldapConfigInfo.setSearchDnPassword(searchDnPassword);
            }

            if (patch.getSearchAttributes().isPresent()) {
                ldapConfigInfo.setSearchAttributes(patch.getSearchAttributes().get().trim());
            }

            if (patch.getVxRootDn().isPresent()) {
                // Blank DNs and a blank SSO domain are stored as null, matching the null the GET
                // returns for an absent value.
                ldapConfigInfo.setVxRootDn(Strings.emptyToNull(patch.getVxRootDn().get().trim()));
            }

            if (patch.getVxSystemDn().isPresent()) {
                ldapConfigInfo.setVxSystemDn(Strings.emptyToNull(patch.getVxSystemDn().get().trim()));
            }

            if (patch.isTwoStageBinding().isPresent()) {
                ldapConfigInfo.setTwoStageBinding(patch.isTwoStageBinding().get());
            }

            if (patch.isSso().isPresent()) {
                ldapConfigInfo.setSso(patch.isSso().get());
            }

            if (patch.getSsoDomain().isPresent()) {
                ldapConfigInfo.setSsoDomain(Strings.emptyToNull(patch.getSsoDomain().get().trim()));
            }

            // Validation runs on the merged configuration, not the patch alone, and only when it
            // ends up enabled. A disabled configuration is saved without contacting the server. No
            // user credentials are passed, so only the configuration itself is checked.
            if (ldapConfigInfo.isEnabled()) {
                Optional<SerenityError> errorOpt =
                        authentication.validateLdapConfiguration(Optional.empty(), Optional.empty(), ldapConfigInfo);

                if (errorOpt.isPresent()) {
                    // This return happens before tx.commit() runs, and the token expiry below is
                    // also skipped.
                    return Response.status(Response.Status.FORBIDDEN).entity(errorOpt.get()).build();
                }
            }

            tx.commit();
        }

        // Tokens are expired only after a successful commit, so external users authenticated under
        // the old settings must sign in again.
        authentication.expireExternalUserAuthTokens();
        return Response.noContent().build();
    }

    @POST
    @Path(VALIDATE)
    @Consumes("application/vnd.meldavik.resource+json")
    public Response validateLdap(ConfigLdapValidationCredentials ldapCredentials) {
        SerenityPreconditions.checkAuthorization(
                auth.isPermissible(ResourceTypeEnum.CONFIG_LDAP, "", CrudOperationEnum.UPDATE));
        SerenityPreconditions.checkNotNull(
                ldapCredentials, SerenityPreconditions.BadRequest, "Must provide Ldap credentials");

        Optional<SerenityError> errorOpt = validateLdapCredentials(ldapCredentials);
        // Clients older than V5_3 always get 200 with a boolean that is true when there is no
        // error. Newer clients get 204 on success or 403 carrying the SerenityError.
        if (RequestContext.isVersionLessThan(SerenityVersion.V5_3)) {
            return Response.ok(ResourceBoolean.builder()
                    .value(!errorOpt.isPresent())
                    .build())
                    .build();
        } else {
            if (errorOpt.isPresent()) {
                return Response.status(Response.Status.FORBIDDEN).entity(errorOpt.get()).build();
            } else {
                return Response.noContent().build();
            }
        }
    }

    /**
     * Builds an enabled LdapConfigInfo that is never stored. Its fields are trimmed, blanks are
     * nulled and the password is encrypted exactly as modifyConfigLdap would, so validation sees
     * what a save would store. Absent boolean options default to false.
     */
    private Optional<SerenityError> validateLdapCredentials(ConfigLdapValidationCredentials ldapCredentials) {

        String searchDnPassword = Strings.isNullOrEmpty(ldapCredentials.getSearchDnPassword().orElse(null)) ? null
                : CryptoUtil.encryptString(ldapCredentials.getSearchDnPassword().get());

        LdapConfigInfo ldapConfigInfo = LdapConfigInfo.builder()
                .baseDn(ldapCredentials.getBaseDn())
                .enabled(true)
                .objectClasses(ldapCredentials.getObjectClasses().orElse(null))
                .serverName(ldapCredentials.getServerName().toString().trim())
                .serverPort(ldapCredentials.getServerPort())
                .searchAttributes(ldapCredentials.getSearchAttributes().trim())
                .searchDn(Strings.emptyToNull(ldapCredentials.getSearchDn().map(s -> s.trim()).orElse(null)))
                .searchDnPassword(searchDnPassword)
                .serverTlsEnabled(ldapCredentials.isServerTlsEnabled())
                .ldapUsersAndRoles(ldapCredentials.isLdapUsersAndRoles().orElse(false))
                .vxRootDn(Strings.emptyToNull(ldapCredentials.getVxRootDn().map(s -> s.trim()).orElse(null)))
                .vxSystemDn(Strings.emptyToNull(ldapCredentials.getVxSystemDn().map(s -> s.trim()).orElse(null)))
                .twoStageBinding(ldapCredentials.isTwoStageBinding().orElse(false))
                .sso(ldapCredentials.isSso().orElse(false))
                .ssoDomain(Strings.emptyToNull(ldapCredentials.getSsoDomain().map(s -> s.trim()).orElse(null)))
                .build();

        // Unlike the PATCH path, the posted user name and password are passed, so the check can
        // include a login as that user.
        return authentication.validateLdapConfiguration(ldapCredentials.getUserName(), ldapCredentials.getPassword(),
                ldapConfigInfo);
    }
}
