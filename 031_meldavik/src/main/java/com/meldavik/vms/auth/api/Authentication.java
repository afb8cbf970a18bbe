package com.meldavik.vms.auth.api;

import com.meldavik.vms.vxs.db.types.LdapConfigInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Optional;

import javax.ws.rs.core.NewCookie;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Authentication API that provides methods to authenticate users with various
 * authentication mechanisms.
 */
public interface Authentication {

    /**
     * Authenticates a user against serenity.
     * 
     * @param credentials
     *            Credentials for the user attempting to be authenticated.
     * @return The {@link SerenityPrincipal} of the authenticated user and its
     *         associated {@link UserInfo} object.
     * @throws AuthenticationException
     *             If the user cannot be authenticated.
     */
    public Pair<SerenityPrincipal, UserInfo> authenticate(SerenityCredentials credentials)
        throws AuthenticationException;

    /**
     * Generates an authentication token cookie for the provided principal.
     * 
     * @param principal
     *            The principal to generate the authentication token for.
     * @param persistent
     *            If true, the generate auth token cookie will be set to expire
     *            in the future. If false, the auth token cookie will not be
     *            assigned an expiry - resulting in a session cookie.
     * @return The generated auth token cookie.
     * @throws AuthenticationException
     */
    public NewCookie generateAuthTokenCookie(SerenityPrincipal principal, boolean persistent)
        throws AuthenticationException;

    /**
     * Generates a NewCookie Object with input auth token set to null and with
     * year elapse date as expire date
     * 
     * @return NewCookie object that is unauthenticated
     */
    public NewCookie generateDeleteAuthTokenCookie();

    /**
     * Generates a WWW-Authenticate header for a digest authentication header.
     * 
     * @param realm
     *            The authentication realm.
     * @return The generated authentication header.
     */
    public String generateDigestWwwAuthenticateHeader(String realm);

    /**
     * Sets the initial user info and password. If the password is null, a
     * random password is generated and set.
     * 
     * @param userInfo
     *            The initial user info to set on the user.
     * @param password
     *            The password to set on the user.
     * @param passwordType
     *            {@link PasswordType}
     * @param checkStrength
     *            true if the password should be checked to make sure it is
     *            above minimum strength.
     * @return The final validation result for the password set operation.
     */
    public PasswordValidationResult setInitialUserInfo(UserInfo.Builder userInfo, String password,
        PasswordType passwordType, boolean checkStrength);

    /**
     * Attempts to update the password on the provided user object.
     * 
     * @param user
     *            The user to update the password on.
     * @param password
     *            The password to set on the user.
     * @param checkStrength
     *            true if the password should be checked to make sure it is
     *            above minimum strength.
     * @return If the password was updated, the previous password will be in the
     *         password history for the user and the user's authentication token
     *         will be expired. If the user does not have an associated role or
     *         the user does not have a username, the password is not updated
     *         and a new OperationResult will be returned with a failure state
     *         and appropriate messages.
     */
    public PasswordValidationResult updatePassword(UserInfo user, String password, boolean checkStrength);

    /**
     * Identifies whether or not LDAP is enabled for the system.
     *
     * @return Returns TRUE to indicate that LDAP authentication is enabled.
     *         Returns FALSE to indicate that LDAP authentication is disabled.
     */
    public boolean isLdapEnabled();

    /**
     * Verifies that the provided LDAP configuration is valid by connecting to
     * the LDAP server with the provided credentials. Will return true if
     * connection information is not specified.
     *
     * @param bindDN
     *            The LDAP super user to use to bind to the LDAP server.
     * @param bindPw
     *            The LDAP super user password to use.
     * @param config
     *            The LDAP configuration to validate.
     * @return Returns true if the provided configuration was successfully used
     *         to connect to the LDAP server. Returns false, if connection
     *         information is not specified or on exception connecting to the
     *         LDAP server.
     */
    public boolean validateLdapConfiguration(Optional<String> bindDN, Optional<String> bindPw, LdapConfigInfo config);

    /**
     * Expires auth tokens for external (non-local) users.
     */
    public void expireExternalUserAuthTokens();

    /**
     * Expires the auth token of the given user.
     */
    public void expireAuthTokenForUser(UserInfo userInfo);

}
