package com.meldavik.vms.auth.api;

import com.meldavik.vms.db.api.SingletonDataCache;
import com.meldavik.vms.serenity.types.SerenityError;
import com.meldavik.vms.vxs.db.types.AuthConfigInfo;
import com.meldavik.vms.vxs.db.types.LdapConfigInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Optional;

import javax.ws.rs.core.NewCookie;

import org.apache.commons.lang3.tuple.Pair;

/**
 * This interface handles all operations related to authentication
 */
public interface Authentication {

    /**
     * Authenticate the passed in credentials.
     * @param creds the credentials to be authenticated
     * @return the principal representing the user authenticated by the credentials, the user info for this user
     * @throws AuthenticationException if user cannot be authenticated
     */
    Pair<SerenityPrincipal, UserInfo> authenticate(SerenityCredentials creds) throws AuthenticationException;

    /**
     * Constructs a VMS generated authentication token and returns credentials to add this as a cookie
     *
     * @param principal which authenticated user to create token for
     * @param discardOther whether or not to discard sessions for this user other than the one being created
     * @return NewCookie containing the constructed authentication token for the given principal
     * @throws AuthenticationException if authentication token cannot be created for user
     */
    NewCookie generateAuthTokenCookie(SerenityPrincipal principal, boolean discardOther) throws AuthenticationException;

    /**
     * Returns a cookie that can be used to delete the client's cookie
     *
     * @return NewCookie that will remove client cookie
     */
    NewCookie generateDeleteAuthTokenCookie();

    /**
     * Generate a random challenge for inclusion in a WWW-Authenticate header field.
     * @param serenityToken the token of the session the challenge is stored in, so that the opaque and nonce can be
     * matched to the session when the Authorization header comes back in
     * @return a String which can be included in the www authenticate string
     */
    String generateDigestWwwAuthenticateHeader(String serenityToken);

    /**
     * Generates the salted password from the cleartext password and sets that, the appropriate password type, and
     * the changeRequired flag into the passed in UserInfo.Builder. The method does not actually persist the
     * UserInfo
     *
     * @param userInfoBuilder
     * @param cleartextPassword
     * @param passwordType
     * @param changeRequired
     * @return the result of validating the password
     */
    PasswordValidationResult setInitialUserInfo(UserInfo.Builder userInfoBuilder, String cleartextPassword, PasswordType passwordType, boolean changeRequired);

    /**
     * Validates and updates the password for a user. Does not persist the UserInfo object
     *
     * @param userInfo
     * @param cleartextPassword
     * @param changeRequired
     * @return the result of validating the password
     */
    PasswordValidationResult updatePassword(UserInfo userInfo, String cleartextPassword, boolean changeRequired);


    /**
     * Whether LDAP is the enabled authentication source, as opposed to only local users.
     */
    boolean isLdapEnabled();

    /**
     * Checks an LDAP configuration before it is used. An empty result means it passed, otherwise
     * the error found. The user name and password are optional so a configuration can be checked
     * without a bind account.
     */
    Optional<SerenityError> validateLdapConfiguration(Optional<String> userName, Optional<String> password,
                                                      LdapConfigInfo ldapConfig);

    /**
     * Whether users and their roles are both taken from LDAP, rather than users alone.
     */
    boolean isLdapUsersAndRoles();

    /**
     * Expires tokens from 'external' users
     */
    void expireExternalUserAuthTokens();

    /**
     * Expires tokens from a given user
     *
     * @param userToExpire The user whose tokens to expire
     */
    void expireAuthTokenForUser(UserInfo userToExpire);

    /**
     * Determines if the authentication method supports 'Negotiate'.
     *
     * @return true if Negotiate is to be expected, false otherwise
     */
    boolean supportsNegotiate();

    /**
     * The LDAP configuration currently in effect.
     */
    SingletonDataCache<LdapConfigInfo> getLdapConfig();

    /**
     * The authentication configuration currently in effect.
     */
    SingletonDataCache<AuthConfigInfo> getAuthConfig();

    /**
     * Generates a Serenity token for the passed user and agent.
     *
     * @param user  to generate the token for
     * @param agent in which to be used
     * @param domain of the user
     * @return the generated token
     */
    String buildSerenityToken(String user, String agent, String domain);

    /**
     * Looks up a user that exists only for the given auth token. Empty when the token has no such
     * user.
     */
    public Optional<UserInfo> getEphemeralUser(String authToken);

    /**
     * Issues an auth token that acts as the given user on the given agent, without that user's
     * credentials.
     */
    String generateAuthTokenToImpersonate(UserInfo user, String agent);

}
