/*
 * Authenticates ephemeral users that stand for an organization or a connection and carry a token
 * instead of a stored account. queryEphemeralUserByUpn turns a UPN back into an id and builds an
 * in-memory UserInfo from the matching organization or connection record.
 * authenticateWithSerenityToken then compares a presented token with that user's stored encrypted
 * token and checks its expiry, returning a principal. Ephemeral user names are a fixed prefix plus
 * the id, and getEphemeralUpn and getEphemeralId convert between the two.
 */
package com.meldavik.vms.authentication;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldavik.vms.auth.api.AuthenticationException;
import com.meldavik.vms.auth.api.SerenityPrincipal;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.serenity.types.Upn;
import com.meldavik.vms.util.StringUtils;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.vxs.db.types.OrganizationInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.VxConnectionInfo;

import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SerenityTokenAuth {

  private static final Logger LOG = LoggerFactory.getLogger(SerenityTokenAuth.class);

  private static final String EPHEMERAL_USER_PREFIX = "connector";

  private final DataStore datastore;
  private final ObjectMapper objectMapper;

  public SerenityTokenAuth(DataStore datastore, ObjectMapper objectMapper) {
    this.datastore = datastore;
    this.objectMapper = objectMapper;
  }

  /**
   * The connection's token is used if the user has a connection, otherwise the organization's. The
   * expiry is one year from now for a connection and the stored expiration for an organization.
   * With neither it is now, which fails isAfterNow. Any failed check throws
   * AuthenticationException.
   */
  Pair<SerenityPrincipal, UserInfo> authenticateWithSerenityToken(SerenityToken serenityToken,
      Optional<String> agent, UserInfo userInfo) {

    String encryptedToken =
        userInfo.getVxConnection().map(VxConnectionInfo::getToken)
            .or(() -> userInfo.getOrganization().flatMap(OrganizationInfo::getToken)).orElse(null);
    DateTime tokenExpiration =
        userInfo.getVxConnection().map(c -> DateTime.now().plusYears(1)).or(
            () -> userInfo.getOrganization().flatMap(OrganizationInfo::getTokenExpiration))
            .orElse(DateTime.now());

    if (validateToken(serenityToken, encryptedToken, tokenExpiration)) {
      SerenityPrincipal principal =
          SerenityPrincipal.builder()
              .agent(agent.orElse(null))
              .domain(userInfo.getDomain())
              .user(userInfo.getName())
              .useAuthToken(false)
              .build();
      return Pair.of(principal, userInfo);
    }
    throw new AuthenticationException("Invalid organization or token");
  }

  /**
   * The token and both ids are serialized to JSON, then base64-encoded; a serialization failure is
   * rethrown unchecked.
   */
  String buildSerenityToken(String token, String organizationId, String connectionId) {
    SerenityToken serenityToken = new SerenityToken(token, organizationId, connectionId);
    try {
      return StringUtils.base64Encode(objectMapper.writeValueAsString(serenityToken));
    } catch (JsonProcessingException ex) {
      LOG.error("Could not marshal serenity token", ex);
      throw new RuntimeException("Could not marshal serenity token", ex);
    }
  }

  private boolean validateToken(SerenityToken serenityToken, String encryptedToken,
      DateTime expiration) {
    // A missing presented token or expiration fails before any decryption.
    if (serenityToken.getToken() == null || expiration == null) {
      return false;
    }
    // Expiry is checked first, so an expired token is rejected without decrypting.
    if (!expiration.isAfterNow()
        || !serenityToken.getToken().equals(CryptoUtil.decryptString(encryptedToken))) {
      return false;
    }
    return true;
  }

  Optional<UserInfo> queryEphemeralUserByUpn(Upn upn) {
    String userId = getEphemeralId(upn);
    // An organization with this id wins; a connection is looked up only when none exists.
    return datastore.getById(OrganizationInfo.class, userId)
        .map(this::buildEphemeralUser)
        .or(() -> datastore.getById(VxConnectionInfo.class, userId)
            .map(this::buildEphemeralUser));
  }

  private UserInfo buildEphemeralUser(VxConnectionInfo connection) {
    // The connection's own organization supplies the org fields.
    return buildEphemeralUser(connection.getOrganization(), Optional.of(connection));
  }

  private UserInfo buildEphemeralUser(OrganizationInfo org) {
    return buildEphemeralUser(org, Optional.empty());
  }

  private UserInfo buildEphemeralUser(OrganizationInfo org, Optional<VxConnectionInfo> connection) {
    // The connection id is used when present, else the org id; the same id forms the UPN, so
    // getEphemeralId recovers it.
    String id = connection.map(VxConnectionInfo::getId).orElse(org.getId());
    Upn upn = getEphemeralUpn(id);
    // Token preference mirrors the id: connection first, then organization.
    String token = connection.map(VxConnectionInfo::getToken).or(org::getToken).orElse(null);
    UserInfo.Builder userBuilder =
        UserInfo.builder().name(upn.getUserName()).domain("LOCAL")
            .upnInLowerCase(upn.toString().toLowerCase(Locale.ROOT)).organization(org).id(id)
            .password(token).passwordSalt("NaCl").currentUserToken(token)
            .userTokenRefreshTime(DateTime.now().minusHours(1));
    connection.ifPresent(userBuilder::vxConnection);
    return userBuilder.build();
  }

  /**
   * Builds the connector's ephemeral UPN (user & domain) value for a org or connection id.
   *
   * @param userId the organization or connector ID.
   */
  Upn getEphemeralUpn(String userId) {
    // Example: id "abc" gives user name "connectorabc" in domain "local".
    String username = EPHEMERAL_USER_PREFIX + userId;
    return new Upn(username, "LOCAL".toLowerCase(Locale.ROOT));
  }

  /**
   * Returns the organization or connector ID from the full Upn value
   * 
   * @param upn the ephemeral upn
   */
  private String getEphemeralId(Upn upn) {
    // Example: "connectorabc" becomes "abc", reversing getEphemeralUpn.
    return upn.getUserName().replace(EPHEMERAL_USER_PREFIX, "");
  }
}
