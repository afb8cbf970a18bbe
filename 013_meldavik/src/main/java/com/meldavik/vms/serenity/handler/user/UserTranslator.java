/*
 * Turns stored user records into API resources, either a full User with links, field limits and an
 * optional password expiry date, or a reduced UserInfo. translateWithAuthCheck gates the full form
 * through TranslatorBase.rejectItem, and translateToInfo gates the reduced form with a READ
 * permission check on USER_INFO. Links come from buildLinks and then pass through the base class's
 * filterLinks. Password expiry and the new-password link both depend on the same LDAP and bypass
 * state. The auth and LDAP configuration is read again from Authentication on every translate
 * call.
 */
package com.meldavik.vms.serenity.handler.user;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authentication;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityConstants;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.ui.TagsHandler;
import com.meldavik.vms.serenity.translator.TranslatorBase;
import com.meldavik.vms.serenity.types.EmailAddress;
import com.meldavik.vms.serenity.types.LimitString;
import com.meldavik.vms.serenity.types.PhoneNumber;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SASLString;
import com.meldavik.vms.serenity.types.User;
import com.meldavik.vms.util.collections.ImmutableListCollector;
import com.meldavik.vms.vxs.db.types.PhoneNumberInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class UserTranslator extends TranslatorBase {
   private static final Logger LOG = LoggerFactory.getLogger(UserTranslator.class);

   private final Authorization auth;
   private final Authentication authentication;

   /**
    * Cluster and DataStore are accepted for injection but not kept; the base class is bound to the
    * USER resource type.
    */
   @Inject
   public UserTranslator(final Authorization auth, final Authentication authentication, final Cluster cluster,
         final DataStore datastore) {
      super(ResourceTypeEnum.USER);
      LOG.debug("Creating a new user translator");
      this.auth = auth;
      this.authentication = authentication;
   }

   /**
    * Returns empty when the base class rejects the record, checked by its id; otherwise it returns
    * the full translation.
    */
   public Optional<User> translateWithAuthCheck(final UserInfo user) {
      if (rejectItem(user, user.getId(), Optional.empty())) {
         return Optional.empty();
      }
      return Optional.of(translate(user));
   }

   /**
    * Does no authorization of its own, so a caller exposing the result without its own check
    * should use translateWithAuthCheck.
    */
   public User translate(final UserInfo user) {
      final User.Builder builder = User.builder();

      // Expiry is computed only when password expiration is switched on in the auth config.
      if (this.authentication.getAuthConfig()
            .get()
            .get()
            .isPasswordExpirationEnabled()) {
         final int days = this.authentication.getAuthConfig()
               .get()
               .get()
               .getPasswordExpiration();
         final boolean ldapEnabled = this.authentication.getLdapConfig()
               .get()
               .get()
               .isEnabled();
         // Only locally authenticated passwords expire: the user must not have opted out, and
         // either LDAP is off or the user bypasses it. For example, with days = 90 and a last
         // change on the 1st, expiry falls on the 91st day. Otherwise passwordExpiration is left
         // unset.
         if (!user.isPasswordExpirationDisabled() &&
               (ldapEnabled == false || (ldapEnabled && user.isBypassLdap()))) {
            builder.passwordExpiration(user.getLastPasswordChanged()
                  .plusDays(days));
         }
      }

      // Absent optional fields are passed as null. Each of the four free-text fields gets a
      // LimitString keyed by its API field name, and systemId comes from the shared
      // SystemIdProvider.
      return builder.name(new SASLString(user.getName()))
            .firstName(user.getFirstName()
                  .orElse(null))
            .lastName(user.getLastName()
                  .orElse(null))
            .phoneNumbers(translatePhoneNumbers(user.getPhoneNumbers()))
            .domain(user.getDomain())
            .employeeId(user.getEmployeeId()
                  .orElse(null))
            .note(user.getNote()
                  .orElse(null))
            .id(user.getId())
            .email(EmailAddress.of(user.getEmail()
                  .orElse(null)))
            .addLinks(filteredLinks(user))
            .addLimits("first_name", LimitString.builder()
                  .fieldName("first_name")
                  .build())
            .addLimits("last_name", LimitString.builder()
                  .fieldName("last_name")
                  .build())
            .addLimits("employee_id", LimitString.builder()
                  .fieldName("employee_id")
                  .build())
            .addLimits("note", LimitString.builder()
                  .fieldName("note")
                  .build())
            .systemId(SystemIdProvider.getSystemId())
            .lastModified(user.getLastModified())
            .build();
   }

   /**
    * Checks READ on USER_INFO rather than USER, so a caller may get this reduced view without the
    * full record. The name is the UPN built by UserUtil, and the single SELF link is not filtered.
    */
   public Optional<com.meldavik.vms.serenity.types.UserInfo> translateToInfo(final UserInfo user) {
      if (!this.auth.isPermissible(ResourceTypeEnum.USER_INFO, user,
            user.getId(), CrudOperationEnum.READ)) {
         return Optional.empty();
      }

      final com.meldavik.vms.serenity.types.UserInfo.Builder builder =
            com.meldavik.vms.serenity.types.UserInfo.builder();

      builder.name(UserUtil.makeUpn(user))
            .firstName(user.getFirstName()
                  .orElse(null))
            .lastName(user.getLastName()
                  .orElse(null))
            .phoneNumbers(translatePhoneNumbers(user.getPhoneNumbers()))
            .employeeId(user.getEmployeeId()
                  .orElse(null))
            .note(user.getNote()
                  .orElse(null))
            .systemId(SystemIdProvider.getSystemId())
            .addLinks(SerenityRelationEnum.SELF,
                  UsersHandler.createUriForUserInfo(user.getId()));

      return Optional.of(builder.build());
   }

   /**
    * Builds a reference from a UPN and a system id alone, with no lookup or permission check. The
    * SELF link is derived from both values.
    */
   public com.meldavik.vms.serenity.types.UserInfo translateToInfo(final String userUpn, final String systemId) {
      return com.meldavik.vms.serenity.types.UserInfo.builder()
            .name(userUpn)
            .addLinks(SerenityRelationEnum.SELF,
                  UsersHandler.createUriForUserInfoFromName(userUpn, systemId))
            .systemId(systemId)
            .build();
   }

   /**
    * Maps each stored number and type one to one; the result follows the set's iteration order.
    */
   private ImmutableList<PhoneNumber> translatePhoneNumbers(
         final Set<PhoneNumberInfo> phoneNumbers) {
      return phoneNumbers.stream()
            .map(pn -> new PhoneNumber(pn.getNumber(), pn.getType()))
            .collect(ImmutableListCollector.create());
   }

   /**
    * Hands the full candidate map to the base class's filterLinks, keyed by this user and its id.
    */
   private ImmutableMap<SerenityRelationEnum, URI> filteredLinks(final UserInfo user) {
      return filterLinks(user, user.getId(), Optional.empty(), buildLinks(user));
   }

   /**
    * Self, tags, account, data objects and roles links are offered to every user. The remaining
    * links depend on whether the name is in INTERNAL_USER_NAMES and on LDAP state. Resource-typed
    * entries pass their ResourceTypeEnum to LinkBuilder along with the relation.
    */
   private Map<SerenityRelationEnum, URI> buildLinks(final UserInfo user) {
      final boolean isInternal = SerenityConstants.INTERNAL_USER_NAMES.contains(user.getName());
      final String userId = user.getId();

      final LinkBuilder builder = new LinkBuilder(user, userId, Optional.empty());
      builder.addOwnLink(SerenityRelationEnum.SELF, UsersHandler.createUriForSingleUser(userId))
            .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_TAGS,
                  TagsHandler.createUriForTags(userId))
            .addOwnLink(ResourceTypeEnum.USER_ACCOUNT,
                  SerenityRelationEnum.MELDAVIK_REL_ACCOUNT,
                  UserAccountHandler.createUriForUserAccount(userId))
            .addCollectionLink(ResourceTypeEnum.DATA_OBJECTS,
                  SerenityRelationEnum.MELDAVIK_REL_DATA_OBJECTS,
                  DataObjectsHandler.createLinkForObjectsOfUser(userId))
            .addCollectionLink(ResourceTypeEnum.ROLES,
                  SerenityRelationEnum.MELDAVIK_REL_ROLES,
                  RolesHandler.createUriForRolesOfUser(userId));

      // Same rule as password expiry, but internal users always qualify, and LDAP state comes from
      // isLdapEnabled rather than the LDAP config.
      if ((isInternal) ||
            (authentication.isLdapEnabled() == false) ||
            (user.isBypassLdap())) {
         builder.addOwnLink(SerenityRelationEnum.MELDAVIK_REL_NEW_PASSWORD,
               UsersHandler.createUriForNewPassword(userId));
      }

      // Internal users never get edit, auth or delete links.
      if (!isInternal) {
         builder.addOwnLink(SerenityRelationEnum.EDIT,
               UsersHandler.createUriForSingleUser(userId))
               .addOwnLink(ResourceTypeEnum.USER_AUTH,
                     SerenityRelationEnum.MELDAVIK_REL_AUTH,
                     AuthHandler.createUriForAuthOfUser(userId));

         // Don't offer delete link if we're the user that the data is for.
         if (!auth.getContextUser()
               .map(UserInfo::getId)
               .orElse("")
               .equals(userId)) {
            builder.addOwnLink(SerenityRelationEnum.MELDAVIK_REL_DELETE,
                  UsersHandler.createUriForSingleUser(userId));
         }
      }

      return builder.build();
   }

   /**
    * Provides the injected Authorization to TranslatorBase for its reject and filter checks.
    */
   @Override
   protected Authorization getAuth() {
      return auth;
   }
}
