/*
 * Serves the LDAP settings as a REST resource at /system/config/ldap. GET reads the stored LDAP
 * config and returns it with self, edit and validate links. PATCH copies chosen fields onto that
 * config inside a read-write transaction, then makes the authenticator reread it and expires
 * external user tokens. POST to the validate sub-path builds an unsaved config from the submitted
 * credentials and hands it to the authenticator to try. Read and update permissions are checked
 * against the local recorder's id, and the three collaborators are bound through OSGi references.
 */
package com.meldavik.vms.serenity.handler.config;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.auth.api.LdapAuthenticator;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.types.ConfigLdap;
import com.meldavik.vms.serenity.types.ConfigLdapValidationCredentials;
import com.meldavik.vms.serenity.types.ResourceBoolean;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.LdapConfigInfo;
import com.meldavik.vms.vxs.db.types.RecorderDeviceInfo;

import java.net.URI;

import javax.naming.AuthenticationException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * LDAP config handler implementation.
 */
@Path(ConfigLdapHandler.PATH)
@Authorized(ResourceTypeEnum.CONFIG_LDAP)
@Component(immediate = true)
public class ConfigLdapHandler implements RestSingleton {

    public static final String PATH = "/system/config/ldap";
    /**
     * Sub-path segment for validation; appended to PATH it gives "/system/config/ldap/validate".
     */
    private static final String VALIDATE = "validate";

    private Authorization auth;
    private LdapAuthenticator ldapAuth;
    private DataStore datastore;


    /**
     * Used for both the self and the edit link, because reads and patches share one path.
     */
    public static URI createUriForLdapConfig() {
        return UriBuilder.fromPath(PATH).build();
    }

    public static URI createUriForLdapConfigValidate() {
        return UriBuilder.fromPath(PATH).path(VALIDATE).build();
    }

    /**
     * The handlers below dereference auth, ldapAuth and datastore without null checks, so they
     * depend on the OSGi runtime calling these binders first.
     */
    @Reference
    public void bindAuth(Authorization auth) {
        this.auth = auth;
    }

    @Reference
    public void bindLdapAuth(LdapAuthenticator ldapAuth) {
        this.ldapAuth = ldapAuth;
    }

    @Reference
    public void bindDataStore(DataStore datastore) {
        this.datastore = datastore;
    }

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public ConfigLdap getConfigLdap() {

        // The recorder flagged LOCAL supplies the resource id that the permission check is scoped
        // to.
        RecorderDeviceInfo localRecorder = datastore.readOne(RecorderDeviceInfo.class, 
                RecorderDeviceInfo.Field.LOCAL.isEqualTo(true)).get();
        Preconditions.checkAuthorization(auth.isPermissible(
                ResourceTypeEnum.CONFIG_LDAP, localRecorder.getId(), CrudOperationEnum.READ));

        // Only the first LdapConfigInfo from readAll is used. An empty store fails the NotFound
        // precondition.
        LdapConfigInfo ldapConfigInfo = Preconditions
                .checkIsPresent(
                        datastore.readAll(LdapConfigInfo.class).stream().findFirst(),
                        Preconditions.NotFound);

        ConfigLdap.Builder builder = ConfigLdap.builder()
                .systemId(SystemIdProvider.getSystemId())
                .addLinks(SerenityRelationEnum.SELF, createUriForLdapConfig())
                .addLinks(SerenityRelationEnum.EDIT, createUriForLdapConfig())
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_VALIDATE, createUriForLdapConfigValidate());

        // An absent search DN or object class list is returned as "". The search DN password is
        // never copied into the response.
        builder.baseDn(ldapConfigInfo.getBaseDn())
                .searchDn(ldapConfigInfo.getSearchDn().orElse(""))
                .serverName(ldapConfigInfo.getServerName())
                .serverPort(ldapConfigInfo.getServerPort())
                .enabled(ldapConfigInfo.isEnabled())
                .objectClasses(ldapConfigInfo.getObjectClasses().orElse(""))
                .searchAttributes(ldapConfigInfo.getSearchAttributes())
                .serverTlsEnabled(ldapConfigInfo.isServerTlsEnabled());
        return builder.build();
    }

    @PATCH
    @Consumes("application/vnd.meldavik.patch+json")
    public Response modifyConfigLdap(@PatchReader.Validate(ConfigLdap.FieldEnum.class)
                                     ConfigLdap.Patch patch) throws DataStoreException {
        Preconditions.checkNotNull(patch, Preconditions.BadRequest, "Must provide a patch");

        // Authorization, lookup and field updates all run inside the transaction. commit is
        // reached only when every precondition passes.
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {

            RecorderDeviceInfo localRecorder = datastore.readOne(RecorderDeviceInfo.class, 
                    RecorderDeviceInfo.Field.LOCAL.isEqualTo(true)).get();
            Preconditions.checkAuthorization(auth.isPermissible(
                    ResourceTypeEnum.CONFIG_LDAP, localRecorder.getId(), CrudOperationEnum.UPDATE));

            LdapConfigInfo ldapConfigInfo = Preconditions
                    .checkIsPresent(
                            datastore.readAll(LdapConfigInfo.class).stream().findFirst(),
                            Preconditions.NotFound);

            // A field changes only when the patch both marks it set and carries a value. A field
            // set to null is therefore ignored and cannot be cleared this way.
            if (patch.isBaseDnSet() && patch.getBaseDn().isPresent()) {
                ldapConfigInfo.setBaseDn(patch.getBaseDn().get());
            }

            if (patch.isEnabledSet() && patch.isEnabled().isPresent()) {
                ldapConfigInfo.setEnabled(patch.isEnabled().get());
            }

            if (patch.isObjectClassesSet() && patch.getObjectClasses().isPresent()) {
                ldapConfigInfo.setObjectClasses(patch.getObjectClasses().get());
            }

            if (patch.isServerNameSet() && patch.getServerName().isPresent()) {
                ldapConfigInfo.setServerName(patch.getServerName().get());
            }

            if (patch.isServerPortSet() && patch.getServerPort().isPresent()) {
                ldapConfigInfo.setServerPort(patch.getServerPort().get());
            }

            if (patch.isServerTlsEnabledSet() && patch.isServerTlsEnabled().isPresent()) {
                ldapConfigInfo.setServerTlsEnabled(patch.isServerTlsEnabled().get());
            }

            if (patch.isSearchDnSet() && patch.getSearchDn().isPresent()) {
                ldapConfigInfo.setSearchDn(patch.getSearchDn().get());
            }

            // The password is handled differently from the other fields: a set-but-empty value
            // stores null, which clears the saved password.
            if (patch.isSearchDnPasswordSet()) {
                ldapConfigInfo.setSearchDnPassword(patch.getSearchDnPassword().orElse(null));
            }

            // Search attributes are gated on presence alone, not on the set flag.
            if (patch.getSearchAttributes().isPresent()) {
                ldapConfigInfo.setSearchAttributes(patch.getSearchAttributes().get());
            }
            tx.commit();
        }

        // These calls run after the transaction block, so the authenticator rereads the committed
        // settings and tokens issued to external users are expired afterwards.
        ldapAuth.reloadConfigFromDb();
        auth.expireExternalUserAuthTokens();

        return Response.noContent().build();
    }

    @POST
    @Path(VALIDATE)
    @Consumes("application/vnd.meldavik.resource+json")
    public ResourceBoolean validateLdap(ConfigLdapValidationCredentials ldapCredentials) {

        Preconditions.checkNotNull(ldapCredentials, Preconditions.BadRequest,
                "Must provide Ldap credentials");

        // Only AuthenticationException maps to false. Any other exception from validation
        // propagates out of the handler.
        ResourceBoolean.Builder results = ResourceBoolean.builder();

        try {
            validateLdapCredentials(ldapCredentials);
            results.value(true);
        }
        catch (AuthenticationException e) {
            results.value(false);
        }

        return results.build();
    }

    private void validateLdapCredentials(final ConfigLdapValidationCredentials ldapCredentials)
            throws AuthenticationException {
        // The probe config is always marked enabled. Missing optional values become "": for
        // example, no search DN password is sent as an empty password.
        LdapConfigInfo ldapConfigInfo = LdapConfigInfo.builder()
                .baseDn(ldapCredentials.getBaseDn())
                .enabled(true)
                .objectClasses(ldapCredentials.getObjectClasses().orElse(""))
                .serverName(ldapCredentials.getServerName())
                .serverPort(ldapCredentials.getServerPort())
                .searchAttributes(ldapCredentials.getSearchAttributes())
                .searchDn(ldapCredentials.getSearchDn().orElse(""))
                .searchDnPassword(ldapCredentials.getSearchDnPassword().orElse(""))
                .serverTlsEnabled(ldapCredentials.isServerTlsEnabled())
                .build();
        // An absent user password is passed as "".
        ldapAuth.validateConfiguration(ldapCredentials.getUserName(),
                ldapCredentials.getPassword().orElse(""), ldapConfigInfo);
    }
}
