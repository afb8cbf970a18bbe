/*
 * Converts database user records into the API User and API UserInfo forms, dropping any record
 * that the authorization check rejects. The collection and stream overloads of translate both
 * funnel into the single-record translate, which copies fields, converts phone numbers and
 * attaches a link map. That link map is built by buildLinks and then narrowed by the base class
 * filterLinks. buildLinks decides which action links to offer from four facts: whether the name is
 * internal, whether it is "aggregator", whether LDAP is enabled, and whether the record is the
 * current context user. Authorization and LdapAuthenticator arrive through OSGi references and
 * must be bound before any translation runs.
 */
package com.meldavik.vms.serenity.handler.user;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.LdapAuthenticator;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityConstants;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.ui.TagsHandler;
import com.meldavik.vms.serenity.translator.TranslatorBase;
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
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = UserTranslator.class)
public class UserTranslator extends TranslatorBase {
    private static final Logger LOG = LoggerFactory.getLogger(UserTranslator.class);

    /**
     * Used directly by translateToInfo and handed to the base class through getAuth; it stays null
     * until bindAuthorization runs.
     */
    private Authorization auth;
    /**
     * Consulted only in buildLinks, to decide whether a new-password link is offered.
     */
    private LdapAuthenticator ldap;

    public UserTranslator() {
        // Fixes the resource type the base class works with to USER.
        super(ResourceTypeEnum.USER);
        LOG.debug("Creating a new user translator");
    }

    @Reference
    public void bindAuthorization(Authorization auth) {
        this.auth = auth;
    }

    @Reference
    public void bindLdapAuthenticator(LdapAuthenticator ldap) {
        this.ldap = ldap;
    }

    /**
     * Translate user info to user stream.
     *
     * @param users user info collection
     * @return user stream
     */
    public Stream<User> translate(Collection<UserInfo> users) {
        return translate(users.stream());
    }

    /**
     * Translate user info stream to user stream.
     *
     * @param users user info stream to translate
     * @return user stream
     */
    public Stream<User> translate(Stream<UserInfo> users) {
        // Each rejected record becomes an empty Optional and is dropped, so the output can be
        // shorter than the input. Because streams are lazy, the permission checks run only when
        // the caller consumes the stream.
        return users.map(u -> translate(u)).filter(Optional::isPresent).map(Optional::get);
    }

    /**
     * Translate user info to user.
     *
     * @param user user info to translate
     * @return optional user
     */
    public Optional<User> translate(UserInfo user) {
        // The base class filter gets the record, its id and no extra optional argument; a refusal
        // yields an empty result instead of an exception.
        if (!filterItem(user, user.getId(), Optional.empty())) {
            return Optional.empty();
        }
        return Optional.of(User.builder()
                .name(new SASLString(user.getName()))
                .firstName(user.getFirstName().orElse(null))
                .lastName(user.getLastName().orElse(null))
                .phoneNumbers(translatePhoneNumbers(user.getPhoneNumbers()))
                .domain(user.getDomain())
                .employeeId(user.getEmployeeId().orElse(null))
                .note(user.getNote().orElse(null))
                .id(user.getId())
                .addLinks(filteredLinks(user))
                .addLimits("first_name", LimitString.builder().fieldName("first_name").build())
                .addLimits("last_name", LimitString.builder().fieldName("last_name").build())
                .addLimits("employee_id", LimitString.builder().fieldName("employee_id").build())
                .addLimits("note", LimitString.builder().fieldName("note").build())
                .hasRole(!user.getRoles().isEmpty())
                .systemId(SystemIdProvider.getSystemId())
                .lastModified(user.getLastModified())
                .build());
    }

    /**
     * Translate database user info to the API user info.
     *
     * @param user user info to translate
     * @return optional user info
     */
    public Optional<com.meldavik.vms.serenity.types.UserInfo> translateToInfo(UserInfo user) {
        // Checks READ on USER_INFO instead of using filterItem, so this view is permitted
        // separately from the full USER resource.
        if (!auth.isPermissible(ResourceTypeEnum.USER_INFO, user, user.getId(), CrudOperationEnum.READ)) {
            return Optional.empty();
        }
        com.meldavik.vms.serenity.types.UserInfo.Builder builder = com.meldavik.vms.serenity.types.UserInfo.builder();
        // The name is the UPN built by UserUtil, whereas translate wraps the raw name in a
        // SASLString.
        builder.name(UserUtil.makeUpn(user))
                .firstName(user.getFirstName().orElse(null))
                .lastName(user.getLastName().orElse(null))
                .phoneNumbers(translatePhoneNumbers(user.getPhoneNumbers()))
                .employeeId(user.getEmployeeId().orElse(null))
                .note(user.getNote().orElse(null))
                .systemId(SystemIdProvider.getSystemId())
                .addLinks(SerenityRelationEnum.SELF, UsersHandler.createUriForUserInfo(user.getId()));
        return Optional.of(builder.build());
    }

    private ImmutableList<PhoneNumber> translatePhoneNumbers(List<PhoneNumberInfo> phoneNumbers) {
        // Keeps the input order; an empty list produces an empty immutable list.
        return phoneNumbers
                .stream()
                .map(pn -> new PhoneNumber(pn.getNumber(), pn.getType()))
                .collect(ImmutableListCollector.create());
    }

    private ImmutableMap<SerenityRelationEnum, URI> filteredLinks(UserInfo user) {
        // Passes the same item, id and empty optional that filterItem receives, so links are
        // filtered in the same context as the record.
        return filterLinks(user, user.getId(), Optional.empty(), buildLinks(user));
    }

    private Map<SerenityRelationEnum, URI> buildLinks(UserInfo user) {
        // An internal name always gets the new-password link but never the edit, auth, account or
        // delete links added in the block below.
        boolean isInternal = SerenityConstants.INTERNAL_USER_NAMES.contains(user.getName());
        boolean isAggregator = "aggregator".equals(user.getName());
        String userId = user.getId();
        LinkBuilder builder = new LinkBuilder(user, userId, Optional.empty());
        builder.addOwnLink(SerenityRelationEnum.SELF, UsersHandler.createUriForSingleUser(userId))
                .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_TAGS, TagsHandler.createUriForTags(userId))
                .addCollectionLink(ResourceTypeEnum.DATA_OBJECTS,
                        SerenityRelationEnum.MELDAVIK_REL_DATA_OBJECTS,
                        DataObjectsHandler.createLinkForObjectsOfUser(userId))
                .addCollectionLink(ResourceTypeEnum.ROLES, SerenityRelationEnum.MELDAVIK_REL_ROLES,
                        RolesHandler.createUriForRolesOfUser(userId));
        // With LDAP enabled, only internal users are offered a password change. With LDAP
        // disabled, every user is.
        if (isInternal || !ldap.isEnabled()) {
            builder.addOwnLink(SerenityRelationEnum.MELDAVIK_REL_NEW_PASSWORD,
                    UsersHandler.createUriForNewPassword(userId));
        }
        if (!isInternal) {
            builder.addOwnLink(SerenityRelationEnum.EDIT, UsersHandler.createUriForSingleUser(userId))
                    .addOwnLink(ResourceTypeEnum.USER_AUTH, SerenityRelationEnum.MELDAVIK_REL_AUTH,
                            AuthHandler.createUriForAuthOfUser(userId))
                    .addOwnLink(ResourceTypeEnum.USER_ACCOUNT, SerenityRelationEnum.MELDAVIK_REL_ACCOUNT,
                            UserAccountHandler.createUriForUserAccount(userId));
            // When there is no context user, the fallback value keeps the comparison below
            // null-free.
            String contextUserId = auth
                .getContextUser()
                .map(UserInfo::getId)
                .orElse("");
            // A user is never offered a delete link for their own record.
            if (!contextUserId.equals(userId)) {
                builder.addOwnLink(SerenityRelationEnum.MELDAVIK_REL_DELETE, UsersHandler.createUriForSingleUser(userId));
            }
        }

        // Adds the account link for "aggregator" by name, so it appears even when the internal
        // branch above skipped it.
        if (isAggregator) {
            builder.addOwnLink(ResourceTypeEnum.USER_ACCOUNT, SerenityRelationEnum.MELDAVIK_REL_ACCOUNT,
                    UserAccountHandler.createUriForUserAccount(userId));
        }

        return builder.build();
    }

    @Override
    protected Authorization getAuth() {
        return auth;
    }
}
